/*
 * A simulation as it is carried between screens, with plain getters and setters and no checks. It
 * is Serializable so a whole instance can travel as an Intent extra: GcmBroadcastReceiverTest
 * reads one back with getSerializableExtra, and ScheduleTest hands one to Schedule.
 */
package com.renretec.mobile.domain;

import java.io.Serializable;

public class MobileSimulation implements Serializable {

	/**
	 * A fixed version id lets a serialized instance be read back into this class while its fields
	 * stay the same.
	 */
	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	private String email;

	private String phone;

	private String gcmId;

	/**
	 * Raw photo bytes. The tests never set this field; they give Schedule photoSimulationUrl
	 * instead.
	 */
	private byte[] photo;

	private String photoSimulationUrl;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getGcmId() {
		return gcmId;
	}

	public void setGcmId(String gcmId) {
		this.gcmId = gcmId;
	}

	public byte[] getPhoto() {
		return photo;
	}

	public void setPhoto(byte[] photo) {
		this.photo = photo;
	}

	public String getPhotoSimulationUrl() {
		return photoSimulationUrl;
	}

	public void setPhotoSimulationUrl(String photoSimulationUrl) {
		this.photoSimulationUrl = photoSimulationUrl;
	}
}
