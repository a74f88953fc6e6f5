/*
 * Filled field by field through setters and never read back in this class. ScheduleTest expects
 * the dates as text like 15/1/2027. simulationId is a Long here, while MobileSimulation keeps its
 * id as a String.
 */
package com.renretec.mobile.domain;

/**
 * A visit booked for a simulation: its field names are the JSON that Schedule posts.
 */
public class MobileSchedule {

	private String name;

	private String email;

	private String phone;

	private String firstDate;

	private String secondDate;

	private String observation;

	private Long simulationId;

	public void setName(String name) {
		this.name = name;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setFirstDate(String firstDate) {
		this.firstDate = firstDate;
	}

	public void setSecondDate(String secondDate) {
		this.secondDate = secondDate;
	}

	public void setObservation(String observation) {
		this.observation = observation;
	}

	public void setSimulationId(Long simulationId) {
		this.simulationId = simulationId;
	}
}
