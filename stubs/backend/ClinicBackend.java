/*
 * Stand-in for the clinic's backend at http://backend.example, which can't be had here: a small working
 * replacement of the four endpoints the app calls, on port 80 of 127.0.0.1 (stubs/hosts maps backend.example
 * there). It cannot make the dental simulation, so a simulation's photo is the one it was sent.
 */
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClinicBackend {

	private static final Pattern SIMULATION_PATH = Pattern.compile("/simulation/(\\d+)(/photo)?");

	private static ClinicBackend running;

	private final HttpServer server;

	private final AtomicLong lastId = new AtomicLong();

	private final Map<Long, JsonObject> simulations = new ConcurrentHashMap<>();

	private final Map<Long, byte[]> photos = new ConcurrentHashMap<>();

	private final List<JsonObject> schedules = new CopyOnWriteArrayList<>();

	/** Starts this JVM's one instance, or returns it when it already runs. */
	public static synchronized ClinicBackend start() throws IOException {
		if (running == null) {
			running = new ClinicBackend();
		}
		return running;
	}

	public static synchronized void stop() {
		if (running != null) {
			running.server.stop(0);
			running = null;
		}
	}

	private ClinicBackend() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
		server.createContext("/mobile/simulation/new", this::newSimulation);
		server.createContext("/simulation/", this::getSimulation);
		server.createContext("/mobile/schedule/new", this::newSchedule);
		server.start();
	}

	/** Stores a simulation's name, email, phone and gcmId with its photo under the next id. */
	public long addSimulation(JsonObject fields, byte[] photo) {
		long id = lastId.incrementAndGet();
		simulations.put(id, fields);
		photos.put(id, photo);
		System.out.println("backend: stored simulation " + id + " " + fields + " with a photo of " + photo.length + " bytes");
		return id;
	}

	public Map<Long, JsonObject> simulations() {
		return simulations;
	}

	public byte[] photo(long id) {
		return photos.get(id);
	}

	public List<JsonObject> schedules() {
		return schedules;
	}

	private void newSimulation(HttpExchange exchange) throws IOException {
		JsonObject json = JsonParser.parseString(body(exchange)).getAsJsonObject();
		byte[] photo = Base64.getDecoder().decode(json.remove("photo").getAsString());
		answer(exchange, 200, "application/json", "{\"id\":" + addSimulation(json, photo) + "}");
	}

	private void getSimulation(HttpExchange exchange) throws IOException {
		Matcher matcher = SIMULATION_PATH.matcher(exchange.getRequestURI().getPath());
		Long id = matcher.matches() ? Long.valueOf(matcher.group(1)) : null;
		JsonObject fields = id == null ? null : simulations.get(id);
		if (fields == null) {
			answer(exchange, 404, "text/plain", "no such simulation");
		} else if (matcher.group(2) != null) {
			answer(exchange, 200, "image/jpeg", photos.get(id));
		} else {
			JsonObject simulation = new JsonObject();
			simulation.addProperty("id", id);
			for (String field : new String[] { "name", "email", "phone" }) {
				simulation.add(field, fields.get(field));
			}
			simulation.addProperty("photoSimulationUrl", "http://backend.example/simulation/" + id + "/photo");
			answer(exchange, 200, "application/json", simulation.toString());
		}
	}

	private void newSchedule(HttpExchange exchange) throws IOException {
		JsonObject schedule = JsonParser.parseString(body(exchange)).getAsJsonObject();
		schedules.add(schedule);
		System.out.println("backend: stored schedule " + schedule);
		answer(exchange, 200, "application/json", schedule.toString());
	}

	/** JSON bodies are UTF-8. */
	private static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
		answer(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
