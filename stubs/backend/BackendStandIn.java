package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the company's web service (the *.svc endpoints), so the app can run on this
 * machine. It serves every endpoint the app's request classes call, from the data file
 * stubs/backend/backend-data.json (or the path in the system property backend.data), keeps in
 * memory what the app posts and answers later requests from that state. Every answer is HTTP 200
 * with the app's envelope {success, webServiceUrl, error:{code,message}, data}, where webServiceUrl
 * is the data's "webServiceUrl" or "" when it has none. The login never grants a licence:
 * appfeatures is always empty.
 * <p>
 * Tests call start() (a free loopback port) and stop(), and read what the app sent from data().
 * Alone: java -cp ... backend.BackendStandIn 18080
 */
public class BackendStandIn {

	private static final Object LOCK = new Object();
	private static final long MINUTE = 60000L;

	private static HttpServer server;
	private static ExecutorService executor;
	private static JSONObject state;
	private static String baseUrl;

	/** Starts on a free port of 127.0.0.1 with fresh data and returns "http://127.0.0.1:PORT/". */
	public static synchronized String start() {
		stop();
		return open(0);
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	/** The live state: the data file's arrays plus everything the app posted. */
	public static JSONObject data() {
		return state;
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		System.out.println("Backend stand-in listening on " + open(port));
	}

	private static String open(int port) {
		try {
			state = load();
			executor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "backend-stand-in");
				t.setDaemon(true);
				return t;
			});
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", BackendStandIn::handle);
			server.setExecutor(executor);
			server.start();
			baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			return baseUrl;
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("Backend stand-in did not start: " + e, e);
		}
	}

	private static JSONObject load() throws IOException, JSONException {
		String path = System.getProperty("backend.data", "stubs/backend/backend-data.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		resolveTimes(json, now(), today);
		return json;
	}

	/** Replaces every {"fromNow": m} or {"fromToday": m} by epoch milliseconds. */
	private static Object resolveTimes(Object value, long now, long today) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject o = (JSONObject) value;
			if (o.length() == 1 && o.has("fromNow")) {
				return now + o.getLong("fromNow") * MINUTE;
			}
			if (o.length() == 1 && o.has("fromToday")) {
				return today + o.getLong("fromToday") * MINUTE;
			}
			for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
				String key = keys.next();
				o.put(key, resolveTimes(o.get(key), now, today));
			}
		} else if (value instanceof JSONArray) {
			JSONArray a = (JSONArray) value;
			for (int i = 0; i < a.length(); i++) {
				a.put(i, resolveTimes(a.get(i), now, today));
			}
		}
		return value;
	}

	/**
	 * Wall-clock time. Instant is used rather than System.currentTimeMillis, which Robolectric
	 * replaces by its fake clock in the classes it loads.
	 */
	private static long now() {
		return Instant.now().toEpochMilli();
	}

	// ---------------------------------------------------------------- HTTP

	/** One request: method, path without the leading "/", query, headers and body. */
	private static final class Req {
		String method;
		String path;
		Map<String, String> query = new HashMap<>();
		HttpExchange exchange;
		byte[] body;

		String header(String name) {
			String v = exchange.getRequestHeaders().getFirst(name);
			return v == null ? "" : v;
		}

		String q(String name) {
			String v = query.get(name);
			return v == null ? "" : v;
		}

		int qInt(String name) {
			try {
				return Integer.parseInt(q(name).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		int userId() {
			try {
				return Integer.parseInt(header("X-User-Id").trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		/** UTF-8 when the bytes are valid UTF-8, otherwise ISO-8859-1 (StringEntity's default). */
		String text() {
			try {
				return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(body)).toString();
			} catch (CharacterCodingException e) {
				return new String(body, StandardCharsets.ISO_8859_1);
			}
		}

		JSONObject json() throws JSONException {
			return new JSONObject(text());
		}

		JSONArray array() throws JSONException {
			return new JSONArray(text());
		}
	}

	/** An error answer: success false with this code and message. */
	private static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Object answer;
		try {
			Req r = new Req();
			r.exchange = exchange;
			r.method = exchange.getRequestMethod();
			r.path = exchange.getRequestURI().getPath().substring(1);
			r.body = readAll(exchange.getRequestBody());
			String raw = exchange.getRequestURI().getRawQuery();
			if (raw != null) {
				for (String pair : raw.split("&")) {
					int eq = pair.indexOf('=');
					String key = eq < 0 ? pair : pair.substring(0, eq);
					String value = eq < 0 ? "" : pair.substring(eq + 1);
					try {
						value = URLDecoder.decode(value, "UTF-8");
					} catch (IllegalArgumentException e) {
						// left as sent
					}
					r.query.put(key, value);
				}
			}
			synchronized (LOCK) {
				answer = route(r);
			}
		} catch (Fail f) {
			answer = envelope(false, f.code, f.getMessage(), null);
		} catch (Exception e) {
			e.printStackTrace();
			answer = envelope(false, 500, String.valueOf(e), null);
		}
		byte[] out;
		if (answer instanceof byte[]) {
			out = (byte[]) answer;
			exchange.getResponseHeaders().set("Content-Type",
					exchange.getRequestURI().getPath().endsWith(".apk") ? "application/vnd.android.package-archive" : "image/png");
		} else {
			out = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		}
		exchange.sendResponseHeaders(200, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	private static JSONObject envelope(boolean success, int code, String message, Object data) {
		try {
			JSONObject error = new JSONObject().put("code", code).put("message", message == null ? "" : message);
			JSONObject env = new JSONObject().put("success", success).put("webServiceUrl", state.optString("webServiceUrl", "")).put("error", error);
			if (data != null) {
				env.put("data", data);
			}
			return env;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject ok(Object data) {
		return envelope(true, 0, "", data);
	}

	private static Object route(Req r) throws Exception {
		boolean post = "POST".equals(r.method);
		checkCredentials(r);
		switch (r.path) {
			// UserService.svc
			case "UserService.svc/login": return login(r);
			case "UserService.svc/update": return ok(updateInfo());
			case "UserService.svc/image":
			case "UserService.svc/image_job": return png(r.qInt("size"), r.path.hashCode() ^ (r.qInt("id") * 0x9E3779B1));
			// AssignmentService.svc
			case "AssignmentService.svc/get": return ok(assignmentsFor(r.userId()));
			case "AssignmentService.svc/": return ok(createShift(r.q("identification"), r.userId()));
			case "AssignmentService.svc/synchronize": return ok(synchronizeShifts(r.json()));
			case "AssignmentService.svc/getLastNextAssignment":
				return ok(new JSONObject().put("modelLastNextAssignment", lastNext(r.q("identification"), r.qInt("currentAssignmentId"))));
			// ResourceService.svc
			case "ResourceService.svc/book": return ok(book(r.json()));
			case "ResourceService.svc/return": return ok(giveBack(r.json()));
			case "ResourceService.svc/booked": return ok(holdings(r.qInt("userId"), -1, false));
			case "ResourceService.svc/my": return ok(holdings(r.userId(), r.qInt("jobid"), true));
			case "ResourceService.svc/get": return ok(resourceInformation(r));
			case "ResourceService.svc/headings": return ok(all("headings"));
			case "ResourceService.svc/resources": return ok(where("resources", "groupId", r.qInt("resId")));
			case "ResourceService.svc/synchronize": return ok(synchronizeResources(r.array(), r.userId()));
			// StorageService.svc
			case "StorageService.svc/storages": return ok(storages());
			case "StorageService.svc/content": return ok(storageContent(r.qInt("id")));
			case "StorageService.svc/quantity": return ok(quantity(r.qInt("storageId"), r.qInt("resId")));
			// ReceiptService.svc
			case "ReceiptService.svc/":
				return ok(post ? createReceipt(r) : receiptItems(r.qInt("id"), "inbound".equals(r.q("type"))));
			case "ReceiptService.svc/signature": return ok(signature(r));
			// WorkerService.svc and JobService.svc
			case "WorkerService.svc/get": return ok(worker(workerByIdentification(r.q("identification"))));
			case "WorkerService.svc/search": return ok(searchWorkers(r.q("query")));
			case "JobService.svc/search": return ok(searchJobs(r.q("query"), r.q("type")));
			// CheckpointService.svc
			case "CheckpointService.svc/": return ok(checkpoints());
			case "CheckpointService.svc/getOccasions": return ok(occasionsOf(r.qInt("id")));
			case "CheckpointService.svc/findTours": return findTours(r.json(), r.userId());
			case "CheckpointService.svc/saveOccasions": return ok(saveOccasions(r.json(), r.userId()));
			case "CheckpointService.svc/writeLastTagTime": return ok(writeTagTimes(r.array(), r.userId()));
			// WarningService.svc
			case "WarningService.svc/getEventTypes": return ok(all("eventTypes"));
			case "WarningService.svc/layouts": return ok(layoutsFor(r.qInt("job")));
			case "WarningService.svc/layout": return ok(layout(r.qInt("id")));
			case "WarningService.svc/details": return ok(eventDetails(eventById(r.qInt("id"))));
			case "WarningService.svc/getOccasionsDetails": return ok(occasionsDetails());
			case "WarningService.svc/getBrabeviaSettings": return ok(all("settings"));
			case "WarningService.svc/event": return ok(saveEvent(r.json(), r.userId()));
			case "WarningService.svc/new": return ok(saveEvents(r.json(), r.userId()));
			case "WarningService.svc/image":
				return post ? ok(savePicture(r)) : picture(r.qInt("id"));
			case "WarningService.svc/thumb": return picture(r.qInt("id"));
			// the rest
			case "GcmService.svc/register": return ok(registerPush(r));
			case "GcmService.svc/unregister": return ok(unregisterPush(r.q("id")));
			case "ScanPictureService.svc/saveScan": return ok(saveScanPicture(r.json(), r.userId()));
			case "StaffCardService.svc/staffcard": return ok(saveStaffCard(r.json(), r.userId()));
			case "LogUploadService.svc/UploadLogs": return ok(saveLogUpload(r));
			default:
				// The update package, at whatever address the data's update answer names.
				if (("/" + r.path).equals(URI.create(updateInfo().optString("address")).getPath())) {
					return apk();
				}
				throw new Fail(404, "No such endpoint: " + r.method + " " + r.path);
		}
	}

	/**
	 * A light check: a known login with a non-empty wrong password is refused. Empty credentials
	 * (log upload while logged out) and image requests pass.
	 */
	private static void checkCredentials(Req r) throws JSONException {
		if (r.path.equals("UserService.svc/login")) {
			return;
		}
		JSONObject user = first("users", "login", r.header("X-User-Login"));
		String pass = r.header("X-User-Pass");
		if (user != null && !pass.isEmpty() && !pass.equals(user.getString("password"))) {
			throw new Fail(3, "Wrong password");
		}
	}

	// ---------------------------------------------------------------- state helpers

	private static JSONArray all(String name) throws JSONException {
		if (!state.has(name)) {
			state.put(name, new JSONArray());
		}
		return state.getJSONArray(name);
	}

	private static List<JSONObject> list(String name) throws JSONException {
		JSONArray a = all(name);
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			out.add(a.getJSONObject(i));
		}
		return out;
	}

	private static JSONObject first(String name, String key, Object value) throws JSONException {
		for (JSONObject o : list(name)) {
			if (String.valueOf(value).equals(o.optString(key))) {
				return o;
			}
		}
		return null;
	}

	private static JSONObject byId(String name, int id) throws JSONException {
		return first(name, "id", id);
	}

	private static JSONArray where(String name, String key, int value) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject o : list(name)) {
			if (o.optInt(key) == value) {
				out.put(o);
			}
		}
		return out;
	}

	private static void remove(String name, JSONObject item) throws JSONException {
		JSONArray a = all(name);
		for (int i = 0; i < a.length(); i++) {
			if (a.get(i) == item) {
				a.remove(i);
				return;
			}
		}
	}

	private static int newId() throws JSONException {
		int id = state.getInt("nextId");
		state.put("nextId", id + 1);
		return id;
	}

	private static boolean contains(JSONArray ids, int id) throws JSONException {
		for (int i = 0; i < ids.length(); i++) {
			if (ids.getInt(i) == id) {
				return true;
			}
		}
		return false;
	}

	private static JSONObject copy(JSONObject o) throws JSONException {
		return new JSONObject(o.toString());
	}

	// ---------------------------------------------------------------- users, workers, jobs

	private static JSONObject login(Req r) throws JSONException {
		String code = r.header("X-User-Code");
		if (code.isEmpty()) {
			throw new Fail(2, "No code");
		}
		if (first("users", "code", code) == null) {
			throw new Fail(1, "Unknown code");
		}
		JSONObject user = null;
		for (JSONObject u : list("users")) {
			if (u.getString("code").equals(code) && u.getString("login").equalsIgnoreCase(r.header("X-User-Login"))) {
				user = u;
			}
		}
		if (user == null || !user.getString("password").equals(r.header("X-User-Pass"))) {
			throw new Fail(3, "Wrong login or password");
		}
		boolean job = "JOB".equals(user.getString("type"));
		JSONObject data = job ? new JSONObject() : worker(byId("workers", user.getInt("id")));
		if (job) {
			JSONObject j = byId("jobs", user.getInt("jobId"));
			data.put("id", user.getInt("id")).put("name", j.getString("name")).put("number", j.getString("number"))
					.put("hasPicture", false);
		}
		data.put("user_type", job ? 2 : "MULTIJOB".equals(user.getString("type")) ? 3 : 1)
				.put("hasProfilePicture", data.optBoolean("hasPicture"))
				.put("kioskPin", user.getString("kioskPin"))
				.put("org_name", user.getString("orgName"))
				.put("db_name", user.getString("dbName"))
				.put("userOrg", user.getInt("userOrg"))
				// The stand-in refuses every licence, whatever the data says.
				.put("appfeatures", new JSONArray());
		return ok(data);
	}

	/** W: a worker as ModelWorker reads it; the identifications as one list, each ending in ";". */
	private static JSONObject worker(JSONObject w) throws JSONException {
		if (w == null) {
			throw new Fail(4, "Worker not found");
		}
		StringBuilder ids = new StringBuilder();
		JSONArray list = w.getJSONArray("identifications");
		for (int i = 0; i < list.length(); i++) {
			ids.append(list.getString(i)).append(';');
		}
		return new JSONObject().put("id", w.getInt("id")).put("name", w.getString("name"))
				.put("firstName", w.getString("firstName")).put("number", w.getString("number"))
				.put("Identification", ids.toString()).put("hasPicture", w.optBoolean("hasPicture"));
	}

	/** By any ";"-separated part of the code (a written card holds the whole list). */
	private static JSONObject workerByIdentification(String identification) throws JSONException {
		for (String part : identification.split(";")) {
			JSONObject w = workerByCode(part.trim());
			if (w != null) {
				return w;
			}
		}
		return null;
	}

	/** By a card or tag code, "stf:ID" or the staff number. */
	private static JSONObject workerByCode(String ident) throws JSONException {
		if (ident.startsWith("stf:")) {
			try {
				return byId("workers", Integer.parseInt(ident.substring(4)));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		for (JSONObject w : list("workers")) {
			JSONArray ids = w.getJSONArray("identifications");
			for (int i = 0; i < ids.length(); i++) {
				if (ids.getString(i).equalsIgnoreCase(ident)) {
					return w;
				}
			}
			if (w.getString("number").equals(ident)) {
				return w;
			}
		}
		return null;
	}

	private static JSONArray searchWorkers(String query) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject w : list("workers")) {
			JSONObject json = worker(w);
			String text = (json.getString("firstName") + " " + json.getString("name") + " " + json.getString("number")
					+ " " + json.getString("Identification")).toLowerCase();
			if (text.contains(query.trim().toLowerCase())) {
				out.put(json);
			}
		}
		return out;
	}

	private static JSONObject job(JSONObject j) throws JSONException {
		return new JSONObject().put("id", j.getInt("id")).put("name", j.getString("name")).put("number", j.getString("number"));
	}

	private static JSONArray searchJobs(String query, String type) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject j : list("jobs")) {
			JSONArray types = j.optJSONArray("types");
			boolean typeOk = type.isEmpty() || types == null || types.toString().contains("\"" + type + "\"");
			String text = (j.getString("name") + " " + j.getString("number")).toLowerCase();
			if (typeOk && text.contains(query.trim().toLowerCase())) {
				out.put(job(j));
			}
		}
		return out;
	}

	private static JSONObject updateInfo() throws JSONException {
		JSONObject u = copy(state.getJSONObject("update"));
		String address = u.optString("address");
		if (!address.isEmpty() && !address.startsWith("http")) {
			u.put("address", baseUrl + address);
		}
		return u;
	}

	// ---------------------------------------------------------------- shifts (assignments)

	private static JSONObject jop(JSONObject jop) throws JSONException {
		JSONObject job = byId("jobs", jop.getInt("jobId"));
		return new JSONObject().put("id", jop.getInt("id")).put("name", jop.getString("name"))
				.put("icode", jop.getString("icode")).put("jobName", job == null ? "" : job.getString("name"));
	}

	private static int jobOfJop(int jopId) throws JSONException {
		JSONObject jop = byId("jops", jopId);
		return jop == null ? 0 : jop.getInt("jobId");
	}

	/** A as ModelScheduleAssignment reads it; each break carries its tms. */
	private static JSONObject assignment(JSONObject a) throws JSONException {
		JSONObject out = copy(a);
		JSONArray breaks = out.getJSONArray("breaks");
		for (int i = 0; i < breaks.length(); i++) {
			breaks.getJSONObject(i).put("tms", a.getInt("id"));
		}
		return out;
	}

	/** The shifts a user sees: a USER their own, a JOB terminal those of its job, others all. */
	private static List<JSONObject> visibleShifts(int userId) throws JSONException {
		JSONObject user = byId("users", userId);
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject a : list("assignments")) {
			if (user == null || "MULTIJOB".equals(user.getString("type"))
					|| ("USER".equals(user.getString("type")) && a.getInt("user") == userId)
					|| ("JOB".equals(user.getString("type")) && jobOfJop(a.getInt("jop")) == user.getInt("jobId"))) {
				out.add(a);
			}
		}
		return out;
	}

	private static JSONObject assignmentsFor(int userId) throws JSONException {
		JSONArray assignments = new JSONArray();
		JSONArray offline = new JSONArray();
		Set<Integer> workerIds = new LinkedHashSet<>();
		Set<Integer> jopIds = new LinkedHashSet<>();
		JSONObject user = byId("users", userId);
		for (JSONObject jop : list("jops")) {
			if (user != null && jop.getInt("jobId") == user.optInt("jobId")) {
				jopIds.add(jop.getInt("id"));
			}
		}
		for (JSONObject a : visibleShifts(userId)) {
			assignments.put(assignment(a));
			workerIds.add(a.getInt("user"));
			jopIds.add(a.getInt("jop"));
			offline.put(lastNextEntry(a));
		}
		// Entries with an id of 0 carry only the offline last/next data.
		assignments.put(new JSONObject().put("id", 0).put("user", 0).put("jop", 0).put("listLastNextAssignmentsOffline", offline));
		JSONArray users = new JSONArray();
		for (int id : workerIds) {
			JSONObject w = byId("workers", id);
			if (w != null) {
				users.put(worker(w));
			}
		}
		JSONArray jops = new JSONArray();
		for (int id : jopIds) {
			jops.put(jop(byId("jops", id)));
		}
		JSONObject data = new JSONObject().put("jops", jops).put("users", users).put("assignments", assignments)
				.put("removedAssignments", all("removedAssignments")).put("lastUpdateIncrement", state.getInt("increment"));
		JSONObject job = user != null && user.has("jobId") ? byId("jobs", user.getInt("jobId")) : null;
		if (job != null && job.has("assignmentSettings")) {
			data.put("job_assignment_settings", job.getJSONArray("assignmentSettings"));
		}
		return data;
	}

	private static JSONObject lastNextEntry(JSONObject a) throws JSONException {
		long begin = a.optLong("beginConfirmTime") != 0 ? a.getLong("beginConfirmTime") : a.getLong("beginTime");
		return new JSONObject().put("tmsId", a.getInt("id")).put("stfId", a.getInt("user"))
				.put("lastAssignment", begin).put("nextAssignment", a.getLong("beginTime"))
				.put("nextAssignmentEnd", a.getLong("endTime")).put("currentAssignmentEnd", a.getLong("endTime"))
				.put("nextAssignmentDescription", a.getString("description"))
				.put("nextAssignmentJopName", byId("jops", a.getInt("jop")).getString("name"));
	}

	/** LN for one worker: the last shift begun before now and the next one after now. */
	private static JSONObject lastNext(String identification, int currentId) throws JSONException {
		JSONObject w = workerByIdentification(identification);
		if (w == null) {
			throw new Fail(4, "Worker not found");
		}
		long now = now();
		JSONObject last = null, next = null, current = byId("assignments", currentId);
		for (JSONObject a : list("assignments")) {
			long begin = a.getLong("beginTime");
			if (a.getInt("user") != w.getInt("id") || a.getInt("id") == currentId) {
				continue;
			}
			if (begin <= now && a.getLong("endTime") >= now && current == null) {
				current = a;
			} else if (begin < now && (last == null || begin > last.getLong("beginTime"))) {
				last = a;
			} else if (begin > now && (next == null || begin < next.getLong("beginTime"))) {
				next = a;
			}
		}
		JSONObject ln = new JSONObject().put("stfId", w.getInt("id")).put("tmsId", current == null ? 0 : current.getInt("id"));
		if (last != null) {
			ln.put("lastAssignment", lastNextEntry(last).getLong("lastAssignment"));
		}
		if (next != null) {
			JSONObject e = lastNextEntry(next);
			ln.put("nextAssignment", e.get("nextAssignment")).put("nextAssignmentEnd", e.get("nextAssignmentEnd"))
					.put("nextAssignmentDescription", e.get("nextAssignmentDescription"))
					.put("nextAssignmentJopName", e.get("nextAssignmentJopName"));
		}
		if (current != null) {
			ln.put("currentAssignmentEnd", current.getLong("endTime"));
		}
		return ln;
	}

	/** POST AssignmentService.svc/?identification=: a shift from now on, checked in. */
	private static JSONObject createShift(String identification, int userId) throws JSONException {
		JSONObject w = workerByIdentification(identification);
		if (w == null) {
			throw new Fail(4, "No worker with this identification");
		}
		JSONObject user = byId("users", userId);
		JSONObject jop = null;
		for (JSONObject j : list("jops")) {
			if (jop == null && (user == null || !user.has("jobId") || j.getInt("jobId") == user.getInt("jobId"))) {
				jop = j;
			}
		}
		for (JSONObject a : list("assignments")) {
			if (a.getInt("user") == w.getInt("id") && (user == null || !user.has("jobId"))) {
				jop = byId("jops", a.getInt("jop"));
			}
		}
		if (jop == null) {
			throw new Fail(5, "No job part to create a shift for");
		}
		long now = now();
		JSONObject a = new JSONObject().put("id", newId()).put("user", w.getInt("id")).put("jop", jop.getInt("id"))
				.put("beginTime", now).put("endTime", now + 8 * 60 * MINUTE).put("description", "Created on site")
				.put("canBeModified", true).put("isPlanned", false).put("beginConfirmTime", now).put("endConfirmTime", 0)
				.put("breaks", new JSONArray()).put("createdBy", userId);
		all("assignments").put(a);
		all("createdShifts").put(a);
		state.put("increment", state.getInt("increment") + 1);
		return new JSONObject().put("assignment", assignment(a)).put("worker", worker(w)).put("jop", jop(jop));
	}

	/** Applies confirmations, changed workers and breaks; answers the changed shifts. */
	private static JSONArray synchronizeShifts(JSONObject body) throws JSONException {
		Set<Integer> changed = new LinkedHashSet<>();
		JSONArray posted = body.optJSONArray("assignments");
		for (int i = 0; posted != null && i < posted.length(); i++) {
			JSONObject p = posted.getJSONObject(i);
			JSONObject a = byId("assignments", p.getInt("id"));
			if (a == null) {
				continue;
			}
			if (p.optInt("user") > 0) {
				a.put("user", p.getInt("user"));
			}
			if (p.optInt("jop") > 0) {
				a.put("jop", p.getInt("jop"));
			}
			for (String key : new String[]{"beginTime", "endTime", "beginConfirmTime", "endConfirmTime"}) {
				if (p.has(key)) {
					a.put(key, p.getLong(key));
				}
			}
			changed.add(a.getInt("id"));
		}
		JSONArray breaks = body.optJSONArray("breaks");
		for (int i = 0; breaks != null && i < breaks.length(); i++) {
			JSONObject p = breaks.getJSONObject(i);
			JSONObject a = byId("assignments", p.optInt("tms"));
			if (a == null) {
				continue;
			}
			JSONObject b = null;
			JSONArray list = a.getJSONArray("breaks");
			for (int j = 0; j < list.length(); j++) {
				JSONObject o = list.getJSONObject(j);
				// A new break (id <= 0) sent again before its id came back is matched by its begin.
				if (p.getInt("id") > 0 ? o.getInt("id") == p.getInt("id")
						: p.has("actualBegin") && o.optLong("actualBegin") == p.getLong("actualBegin")) {
					b = o;
				}
			}
			if (b == null) {
				b = new JSONObject().put("id", newId());
				list.put(b);
			}
			for (String key : new String[]{"actualBegin", "actualEnd"}) {
				if (p.has(key)) {
					b.put(key, p.getLong(key));
				}
			}
			changed.add(a.getInt("id"));
		}
		if (!changed.isEmpty()) {
			state.put("increment", state.getInt("increment") + 1);
		}
		JSONArray out = new JSONArray();
		for (int id : changed) {
			out.put(assignment(byId("assignments", id)));
		}
		return out;
	}

	// ---------------------------------------------------------------- resources and storages

	private static JSONObject resource(int id, String nfc) throws JSONException {
		JSONObject r = id > 0 ? byId("resources", id) : nfc.isEmpty() ? null : first("resources", "nfcNumber", nfc);
		if (r == null) {
			throw new Fail(4, "Resource not found");
		}
		return r;
	}

	private static JSONObject contentEntry(int storageId, int resId, boolean create) throws JSONException {
		JSONObject storage = byId("storages", storageId);
		if (storage == null) {
			throw new Fail(3, "Storage not found");
		}
		JSONArray content = storage.getJSONArray("content");
		for (int i = 0; i < content.length(); i++) {
			if (content.getJSONObject(i).getInt("resId") == resId) {
				return content.getJSONObject(i);
			}
		}
		if (!create) {
			return null;
		}
		JSONObject entry = new JSONObject().put("resId", resId).put("count", 0);
		content.put(entry);
		return entry;
	}

	/** The open booking of one resource held by one worker (for one job when jobId >= 0). */
	private static JSONObject holding(int toId, int resId, int jobId) throws JSONException {
		for (JSONObject b : list("bookings")) {
			if (b.getInt("toId") == toId && b.getInt("resId") == resId && (jobId < 0 || b.getInt("jobId") == jobId)) {
				return b;
			}
		}
		return null;
	}

	private static void movement(String kind, JSONObject booking, int count, int storage, long time) throws JSONException {
		all("movements").put(new JSONObject().put("id", newId()).put("kind", kind).put("resId", booking.getInt("resId"))
				.put("workerId", booking.getInt("toId")).put("jobId", booking.getInt("jobId")).put("storage", storage)
				.put("count", count).put("beginTime", booking.getLong("beginTime")).put("time", time).put("receiptId", 0));
	}

	/** POST ResourceService.svc/book with TP: takes the count out of the storage and books it. */
	private static JSONObject book(JSONObject tp) throws JSONException {
		JSONObject res = resource(tp.optInt("resId"), tp.optString("nfcnum"));
		int resId = res.getInt("id");
		int storageId = tp.optInt("storage");
		int count = Math.max(1, tp.optInt("count", 1));
		int stock = 0;
		boolean warning = false;
		if (storageId != 0) {
			JSONObject entry = contentEntry(storageId, resId, false);
			if (entry == null) {
				throw new Fail(5, "Resource is not in this storage");
			}
			stock = entry.getInt("count") - count;
			if (stock < 0 && !res.getBoolean("canBeNegative")) {
				throw new Fail(5, "Not enough in this storage");
			}
			entry.put("count", stock);
			warning = stock <= res.getInt("stockWarning");
		}
		long time = tp.optLong("beginTime") != 0 ? tp.getLong("beginTime") : now();
		JSONObject b = holding(tp.optInt("toId"), resId, tp.optInt("jobId"));
		if (b == null) {
			b = new JSONObject().put("id", newId()).put("resId", resId).put("jobId", tp.optInt("jobId"))
					.put("toId", tp.optInt("toId")).put("count", 0).put("endTime", 0);
			all("bookings").put(b);
		}
		b.put("count", b.getInt("count") + count).put("fromId", tp.optInt("fromId")).put("storage", storageId).put("beginTime", time);
		movement("book", b, count, storageId, time);
		return new JSONObject().put("availableInStorage", stock).put("showStockWarning", warning)
				.put("resource", res).put("planed", b);
	}

	/** POST ResourceService.svc/return with TP: the worker (toId) gives the count back to a storage. */
	private static JSONObject giveBack(JSONObject tp) throws JSONException {
		JSONObject res = resource(tp.optInt("resId"), tp.optString("nfcnum"));
		int resId = res.getInt("id");
		JSONObject b = holding(tp.optInt("toId"), resId, tp.optInt("jobId"));
		b = b != null ? b : holding(tp.optInt("toId"), resId, -1);
		if (b == null || b.getInt("count") <= 0) {
			throw new Fail(6, "Resource is not booked to this worker");
		}
		int count = Math.max(1, tp.optInt("count", 1));
		if (count > b.getInt("count")) {
			throw new Fail(7, "Only " + b.getInt("count") + " booked");
		}
		int storageId = tp.optInt("storage");
		if (storageId != 0) {
			JSONObject entry = contentEntry(storageId, resId, true);
			entry.put("count", entry.getInt("count") + count);
		}
		long time = tp.optLong("endTime") != 0 ? tp.getLong("endTime") : now();
		b.put("count", b.getInt("count") - count);
		JSONObject planed = copy(b).put("storage", storageId);
		if (b.getInt("count") == 0) {
			// Closed: the answer carries the end time and the count returned.
			remove("bookings", b);
			planed.put("endTime", time).put("count", count);
		}
		movement("return", b, count, storageId, time);
		return new JSONObject().put("planed", planed).put("resource", res);
	}

	/** booked (a worker's bookings) and my (the caller's, per job when jobId > 0). */
	private static JSONObject holdings(int toId, int jobId, boolean withJobs) throws JSONException {
		JSONArray planned = new JSONArray();
		Map<Integer, JSONObject> resources = new HashMap<>();
		Map<Integer, JSONObject> jobs = new HashMap<>();
		List<JSONObject> bookings = list("bookings");
		for (int i = bookings.size() - 1; i >= 0; i--) {
			JSONObject b = bookings.get(i);
			if (b.getInt("toId") == toId && (jobId <= 0 || b.getInt("jobId") == jobId)) {
				planned.put(b);
				resources.put(b.getInt("resId"), byId("resources", b.getInt("resId")));
				JSONObject job = byId("jobs", b.getInt("jobId"));
				if (job != null) {
					jobs.put(job.getInt("id"), job(job));
				}
			}
		}
		JSONObject data = new JSONObject().put("resources", new JSONArray(resources.values())).put("planedResources", planned);
		if (withJobs) {
			data.put("jobs", new JSONArray(jobs.values()));
		}
		return data;
	}

	private static JSONObject resourceInformation(Req r) throws JSONException {
		JSONObject res = r.qInt("id") > 0 ? byId("resources", r.qInt("id"))
				: !r.q("nfcNum").isEmpty() ? first("resources", "nfcNumber", r.q("nfcNum"))
				: !r.q("serialNumber").isEmpty() ? first("resources", "serialNumber", r.q("serialNumber")) : null;
		if (res == null) {
			throw new Fail(4, "Resource not found");
		}
		return new JSONObject().put("Resource", res).put("ResourceHeading", byId("headings", res.getInt("groupId")));
	}

	/** The unused-by-now offline queue: each TP is a booking (endTime 0) or a return. */
	private static JSONObject synchronizeResources(JSONArray items, int userId) throws JSONException {
		boolean mine = false;
		Set<Integer> users = new LinkedHashSet<>();
		Set<Integer> storages = new LinkedHashSet<>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject tp = items.getJSONObject(i);
			try {
				if (tp.optLong("endTime") == 0) {
					book(tp);
				} else {
					giveBack(tp);
				}
			} catch (Fail f) {
				tp.put("error", f.code);
				all("failedResourceSync").put(tp);
			}
			mine |= tp.optInt("toId") == userId || tp.optInt("jobId") > 0;
			users.add(tp.optInt("toId"));
			if (tp.optInt("storage") != 0) {
				storages.add(tp.optInt("storage"));
			}
		}
		return new JSONObject().put("synchronizeMyRes", mine).put("synchronizeUsers", new JSONArray(users))
				.put("synchronizeStorages", new JSONArray(storages));
	}

	private static JSONArray storages() throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject s : list("storages")) {
			out.put(new JSONObject().put("id", s.getInt("id")).put("name", s.getString("name")).put("icode", s.getString("icode")));
		}
		return out;
	}

	/** resources and content in the same order and length. */
	private static JSONObject storageContent(int storageId) throws JSONException {
		JSONObject storage = byId("storages", storageId);
		if (storage == null) {
			throw new Fail(3, "Storage not found");
		}
		JSONArray resources = new JSONArray();
		JSONArray content = new JSONArray();
		JSONArray entries = storage.getJSONArray("content");
		for (int i = 0; i < entries.length(); i++) {
			JSONObject res = byId("resources", entries.getJSONObject(i).getInt("resId"));
			if (res != null) {
				resources.put(res);
				content.put(entries.getJSONObject(i));
			}
		}
		return new JSONObject().put("resources", resources).put("content", content);
	}

	private static JSONObject quantity(int storageId, int resId) throws JSONException {
		JSONObject entry = contentEntry(storageId, resId, false);
		JSONObject res = byId("resources", resId);
		if (entry == null || res == null) {
			throw new Fail(3, "Resource is not in this storage");
		}
		return new JSONObject().put("stock", entry.getInt("count")).put("canBeNegative", res.getBoolean("canBeNegative"));
	}

	// ---------------------------------------------------------------- receipts

	/** outbound: bookings handed to the worker; inbound: returns; each until a receipt covers it. */
	private static JSONArray receiptItems(int workerId, boolean inbound) throws JSONException {
		if (byId("workers", workerId) == null) {
			throw new Fail(4, "Worker not found");
		}
		JSONArray out = new JSONArray();
		for (JSONObject m : list("movements")) {
			if (m.getInt("workerId") == workerId && m.getInt("receiptId") == 0 && m.getString("kind").equals(inbound ? "return" : "book")) {
				JSONObject item = new JSONObject().put("id", m.getInt("id")).put("count", m.getInt("count"))
						.put("name", byId("resources", m.getInt("resId")).getString("icode"))
						.put("beginTime", inbound ? m.getLong("beginTime") : m.getLong("time"));
				out.put(inbound ? item.put("endTime", m.getLong("time")) : item);
			}
		}
		return out;
	}

	/** POST ReceiptService.svc/?type=&id=[&identification=] with [{id, count}]: the receipt id. */
	private static int createReceipt(Req r) throws JSONException {
		JSONObject w = byId("workers", r.qInt("id"));
		if (w == null) {
			throw new Fail(4, "Worker not found");
		}
		String identification = r.query.get("identification");
		if (identification != null && workerByIdentification(identification) != w) {
			throw new Fail(5, "Identification does not belong to this worker");
		}
		JSONArray items = r.array();
		String kind = "inbound".equals(r.q("type")) ? "return" : "book";
		List<JSONObject> movements = new ArrayList<>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject m = byId("movements", items.getJSONObject(i).getInt("id"));
			if (m == null || m.getInt("workerId") != w.getInt("id") || !m.getString("kind").equals(kind) || m.getInt("receiptId") != 0) {
				throw new Fail(6, "Not an open item of this worker: " + items.getJSONObject(i).getInt("id"));
			}
			movements.add(m);
		}
		if (movements.isEmpty()) {
			throw new Fail(6, "No items");
		}
		JSONObject receipt = new JSONObject().put("id", newId()).put("type", r.q("type")).put("workerId", w.getInt("id"))
				.put("items", items).put("identification", identification == null ? "" : identification)
				.put("signed", identification != null).put("signatureId", 0).put("createdBy", r.userId()).put("time", now());
		for (JSONObject m : movements) {
			m.put("receiptId", receipt.getInt("id"));
		}
		all("receipts").put(receipt);
		return receipt.getInt("id");
	}

	private static boolean signature(Req r) throws JSONException {
		JSONObject receipt = byId("receipts", r.qInt("id"));
		if (receipt == null) {
			throw new Fail(6, "Receipt not found");
		}
		byte[] image = filePart(r);
		JSONObject sig = new JSONObject().put("id", newId()).put("receiptId", receipt.getInt("id"))
				.put("size", image.length).put("base64", Base64.getEncoder().encodeToString(image));
		all("signatures").put(sig);
		receipt.put("signed", true).put("signatureId", sig.getInt("id"));
		return true;
	}

	// ---------------------------------------------------------------- checkpoints and tours

	private static JSONObject checkpoint(JSONObject c, int sort) throws JSONException {
		JSONObject job = byId("jobs", c.getInt("jobId"));
		JSONObject out = new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name"))
				.put("description", c.getString("description")).put("jobId", c.getInt("jobId"))
				.put("job", job == null ? "" : job.getString("name")).put("tagWritten", c.getLong("tagWritten"))
				.put("scanTimeMilis", 0);
		return sort > 0 ? out.put("sort", sort) : out;
	}

	/** GET CheckpointService.svc/: all checkpoints with the time of their last scan. */
	private static JSONArray checkpoints() throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject c : list("checkpoints")) {
			JSONObject json = checkpoint(c, 0);
			for (JSONObject o : list("occasions")) {
				if (o.getInt("checkpointId") == c.getInt("id") && o.getInt("status") == 1
						&& o.getLong("scanTimeMilis") > json.getLong("scanTimeMilis")) {
					json.put("scanTimeMilis", o.getLong("scanTimeMilis"));
				}
			}
			out.put(json);
		}
		return out;
	}

	/**
	 * POST findTours with OCC: the tours holding the scanned checkpoint, with the shift (tms) that
	 * covers now. 5: no tour; 7: not the first checkpoint of a strictly ordered tour; 4: no shift.
	 * A scan that finds exactly one tour is stored here, as saveOccasions would store it.
	 */
	private static JSONObject findTours(JSONObject occasion, int userId) throws JSONException {
		int checkpointId = occasion.optInt("checkpointId");
		List<JSONObject> found = new ArrayList<>();
		boolean outOfOrder = false;
		for (JSONObject t : list("tours")) {
			JSONArray ids = t.getJSONArray("checkpoints");
			if (!contains(ids, checkpointId)) {
				continue;
			}
			if (t.getInt("order") == 2 && ids.getInt(0) != checkpointId) {
				outOfOrder = true;
			} else {
				found.add(t);
			}
		}
		if (found.isEmpty()) {
			throw outOfOrder ? new Fail(7, "Wrong order") : new Fail(5, "No tour for this checkpoint");
		}
		int jobId = found.get(0).getInt("jobId");
		JSONObject shift = null;
		long now = now();
		for (JSONObject a : list("assignments")) {
			if (jobOfJop(a.getInt("jop")) == jobId && a.getLong("beginTime") <= now && a.getLong("endTime") >= now
					&& (shift == null || a.getInt("user") == userId)) {
				shift = a;
			}
		}
		if (shift == null) {
			throw new Fail(4, "No shift for this tour now");
		}
		JSONArray tours = new JSONArray();
		for (JSONObject t : found) {
			JSONArray points = new JSONArray();
			JSONArray ids = t.getJSONArray("checkpoints");
			for (int i = 0; i < ids.length(); i++) {
				points.put(checkpoint(byId("checkpoints", ids.getInt(i)), i + 1));
			}
			tours.put(new JSONObject().put("id", t.getInt("id")).put("name", t.getString("name"))
					.put("description", t.getString("description")).put("order", t.getInt("order")).put("checkpoint", points));
		}
		if (found.size() == 1) {
			// The app takes a scan that finds exactly one tour as stored by this call.
			JSONArray ids = found.get(0).getJSONArray("checkpoints");
			int sort = 0;
			while (ids.getInt(sort) != checkpointId) {
				sort++;
			}
			record(copy(occasion).put("tourId", found.get(0).getInt("id")).put("checkpointSort", sort + 1).put("jobId", jobId),
					shift.getInt("id"), userId);
		}
		JSONObject job = byId("jobs", jobId);
		JSONObject jop = byId("jops", shift.getInt("jop"));
		JSONObject tms = new JSONObject().put("id", shift.getInt("id")).put("beginTime", shift.getLong("beginTime"))
				.put("endTime", shift.getLong("endTime")).put("jobId", jobId).put("jopId", jop.getInt("id"))
				.put("customerId", job.getInt("customerId")).put("customerName", job.getString("customerName"))
				.put("jobName", job.getString("name")).put("jopName", jop.getString("name"));
		// CheckpointIntentService reads jobId from the top level of the answer.
		return ok(new JSONObject().put("tours", tours).put("tms", tms)).put("jobId", jobId);
	}

	/**
	 * POST saveOccasions {tms, occasions}: stores new scans (a repeated one is skipped). 7 when the
	 * scans of a strictly ordered tour, in time order since its start, leave its checkpoint order.
	 */
	private static boolean saveOccasions(JSONObject body, int userId) throws JSONException {
		JSONObject tms = body.getJSONObject("tms");
		JSONArray posted = body.getJSONArray("occasions");
		List<JSONObject> fresh = new ArrayList<>();
		for (int i = 0; i < posted.length(); i++) {
			JSONObject o = posted.getJSONObject(i);
			boolean known = false;
			for (JSONObject s : list("occasions")) {
				known |= s.getInt("checkpointId") == o.getInt("checkpointId") && s.getLong("scanTimeMilis") == o.getLong("scanTimeMilis")
						&& s.getInt("status") == o.optInt("status");
			}
			if (!known) {
				fresh.add(o);
			}
		}
		for (JSONObject t : list("tours")) {
			if (t.getInt("order") != 2) {
				continue;
			}
			List<JSONObject> scans = new ArrayList<>();
			for (JSONObject s : list("occasions")) {
				if (s.getInt("tourId") == t.getInt("id") && s.getInt("tmsId") == tms.optInt("id")) {
					scans.add(s);
				}
			}
			boolean mine = false;
			for (JSONObject o : fresh) {
				if (o.optInt("tourId") == t.getInt("id")) {
					scans.add(o);
					mine = true;
				}
			}
			scans.sort((a, b) -> Long.compare(a.optLong("scanTimeMilis"), b.optLong("scanTimeMilis")));
			int position = 0;
			JSONArray order = t.getJSONArray("checkpoints");
			for (JSONObject s : scans) {
				position = s.optBoolean("newTourStarted") ? 0 : position;
				if (s.optInt("status") == 0) {
					continue;
				}
				if (mine && (position >= order.length() || order.getInt(position) != s.getInt("checkpointId"))) {
					throw new Fail(7, "Checkpoints of tour " + t.getInt("id") + " out of order");
				}
				position++;
			}
		}
		for (JSONObject o : fresh) {
			record(o, tms.optInt("id"), userId);
		}
		return true;
	}

	private static void record(JSONObject o, int tmsId, int userId) throws JSONException {
		all("occasions").put(new JSONObject().put("id", newId()).put("checkpointId", o.getInt("checkpointId"))
				.put("scanTimeMilis", o.getLong("scanTimeMilis")).put("status", o.optInt("status"))
				.put("tourId", o.optInt("tourId")).put("checkpointSort", o.optInt("checkpointSort"))
				.put("jobId", o.optInt("jobId")).put("newTourStarted", o.optBoolean("newTourStarted"))
				.put("tmsId", tmsId).put("userId", userId));
	}

	private static boolean writeTagTimes(JSONArray times, int userId) throws JSONException {
		for (int i = 0; i < times.length(); i++) {
			JSONObject t = times.getJSONObject(i);
			JSONObject c = byId("checkpoints", t.getInt("checkpointId"));
			if (c != null) {
				c.put("tagWritten", t.getLong("time"));
				all("tagWrites").put(new JSONObject().put("checkpointId", t.getInt("checkpointId"))
						.put("time", t.getLong("time")).put("userId", userId));
			}
		}
		return true;
	}

	/** getOccasions?id=: the checkpoint's scans and events, newest first. */
	private static JSONArray occasionsOf(int checkpointId) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject o : list("occasions")) {
			if (o.getInt("checkpointId") == checkpointId && o.getInt("status") == 1) {
				out.add(new JSONObject().put("isCheckpoint", true).put("scanTimeMilis", o.getLong("scanTimeMilis")).put("id", o.getInt("id")));
			}
		}
		for (JSONObject e : list("events")) {
			if (e.optInt("checkpoint_id") == checkpointId) {
				out.add(new JSONObject().put("isCheckpoint", false).put("scanTimeMilis", e.getLong("create_date")).put("id", e.getInt("id")));
			}
		}
		out.sort((a, b) -> Long.compare(b.optLong("scanTimeMilis"), a.optLong("scanTimeMilis")));
		return new JSONArray(out);
	}

	// ---------------------------------------------------------------- events and layouts

	private static JSONArray layoutsFor(int jobId) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject l : list("layouts")) {
			JSONArray jobs = l.optJSONArray("jobIds");
			if (jobs == null || contains(jobs, jobId)) {
				out.put(new JSONObject().put("id", l.getInt("id")).put("name", l.getString("name")).put("description", l.getString("description")));
			}
		}
		return out;
	}

	private static JSONObject layout(int id) throws JSONException {
		JSONObject l = byId("layouts", id);
		if (l == null) {
			throw new Fail(4, "Layout not found");
		}
		JSONObject out = copy(l);
		out.remove("jobIds");
		JSONArray fields = out.getJSONArray("fields");
		for (int i = 0; i < fields.length(); i++) {
			fields.getJSONObject(i).put("layoutId", id);
		}
		return out;
	}

	private static JSONObject eventById(int id) throws JSONException {
		JSONObject e = byId("events", id);
		if (e == null) {
			throw new Fail(4, "Event not found");
		}
		return e;
	}

	/** POST WarningService.svc/event: stored as sent, plus id, user and pictures; data = id. */
	private static int saveEvent(JSONObject event, int userId) throws JSONException {
		event.put("id", newId()).put("userId", userId).put("pictures", new JSONArray());
		all("events").put(event);
		return event.getInt("id");
	}

	/** POST WarningService.svc/new {tms, occasions}: each event as in saveEvent; data = [ids]. */
	private static JSONArray saveEvents(JSONObject body, int userId) throws JSONException {
		JSONArray ids = new JSONArray();
		JSONArray posted = body.getJSONArray("occasions");
		for (int i = 0; i < posted.length(); i++) {
			JSONObject o = posted.getJSONObject(i);
			ids.put(saveEvent(new JSONObject().put("layout_id", 0).put("tour_id", o.optInt("tourId"))
					.put("checkpoint_id", o.optInt("checkpointId")).put("job_id", o.optInt("jobId"))
					.put("type", o.optInt("type")).put("description", o.optString("description"))
					.put("create_date", o.optLong("scanTimeMilis", now())).put("checkpoint_tour_sort", o.optInt("checkpointSort"))
					.put("fields", new JSONArray()).put("tmsId", body.getJSONObject("tms").optInt("id")), userId));
		}
		return ids;
	}

	private static JSONObject eventDetails(JSONObject e) throws JSONException {
		JSONObject tour = byId("tours", e.optInt("tour_id"));
		JSONObject job = byId("jobs", e.optInt("job_id"));
		JSONObject w = byId("workers", e.optInt("userId"));
		JSONObject shift = byId("assignments", e.optInt("tmsId"));
		JSONObject jop = shift == null ? null : byId("jops", shift.getInt("jop"));
		return new JSONObject().put("tourName", tour == null ? "" : tour.getString("name"))
				.put("job", job == null ? "" : job.getString("name")).put("jop", jop == null ? "" : jop.getString("name"))
				.put("customer", job == null ? "" : job.getString("customerName"))
				.put("description", e.optString("description")).put("userId", e.optInt("userId"))
				.put("userName", w == null ? "" : w.getString("name")).put("userFirstName", w == null ? "" : w.getString("firstName"))
				.put("eventType", e.optInt("type")).put("attachments", e.getJSONArray("pictures"));
	}

	/** getOccasionsDetails: every event, newest first, as ModelOccasionDetails reads it. */
	private static JSONArray occasionsDetails() throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject e : list("events")) {
			JSONObject c = byId("checkpoints", e.optInt("checkpoint_id"));
			out.add(eventDetails(e).put("scanTimeMilis", e.getLong("create_date")).put("occId", e.getInt("id"))
					.put("checkpointName", c == null ? "" : c.getString("name"))
					.put("occAtt", e.getJSONArray("pictures").length() > 0 ? 1 : 0));
		}
		out.sort((a, b) -> Long.compare(b.optLong("scanTimeMilis"), a.optLong("scanTimeMilis")));
		return new JSONArray(out);
	}

	/** POST WarningService.svc/image?id=<event>: the multipart picture, kept with its own id. */
	private static boolean savePicture(Req r) throws JSONException {
		JSONObject event = eventById(r.qInt("id"));
		byte[] image = filePart(r);
		JSONObject picture = new JSONObject().put("id", newId()).put("eventId", event.getInt("id"))
				.put("size", image.length).put("base64", Base64.getEncoder().encodeToString(image));
		all("pictures").put(picture);
		event.getJSONArray("pictures").put(picture.getInt("id"));
		return true;
	}

	private static byte[] picture(int id) throws JSONException {
		JSONObject p = byId("pictures", id);
		if (p == null) {
			throw new Fail(4, "Picture not found");
		}
		return Base64.getDecoder().decode(p.getString("base64"));
	}

	// ---------------------------------------------------------------- uploads of all kinds

	private static boolean registerPush(Req r) throws JSONException {
		String token = r.q("id");
		String old = r.q("old");
		for (JSONObject p : list("pushRegistrations")) {
			if (p.getString("token").equals(token) || p.getString("token").equals(old)) {
				remove("pushRegistrations", p);
			}
		}
		all("pushRegistrations").put(new JSONObject().put("token", token).put("old", old)
				.put("events", r.array()).put("userId", r.userId()).put("time", now()));
		return true;
	}

	private static boolean unregisterPush(String token) throws JSONException {
		for (JSONObject p : list("pushRegistrations")) {
			if (p.getString("token").equals(token)) {
				remove("pushRegistrations", p);
			}
		}
		all("pushUnregistrations").put(new JSONObject().put("token", token).put("time", now()));
		return true;
	}

	private static int saveScanPicture(JSONObject scan, int userId) throws JSONException {
		scan.put("id", newId()).put("userId", userId);
		all("scanPictures").put(scan);
		return scan.getInt("id");
	}

	/** A written staff card: kept, and its tag uid becomes one of the worker's identifications. */
	private static int saveStaffCard(JSONObject card, int userId) throws JSONException {
		JSONObject w = byId("workers", card.getInt("cardStaff"));
		if (w == null) {
			throw new Fail(4, "Worker not found");
		}
		card.put("id", newId()).put("userId", userId);
		all("staffCards").put(card);
		if (workerByIdentification(card.getString("nfcUid")) != w) {
			w.getJSONArray("identifications").put(card.getString("nfcUid"));
		}
		return card.getInt("id");
	}

	/** The log as sent, with its text decoded from Base64 (and gzip when isCompressed). */
	private static boolean saveLogUpload(Req r) throws JSONException {
		JSONObject log = r.json();
		String text;
		try {
			byte[] bytes = Base64.getMimeDecoder().decode(log.optString("logContent"));
			if (log.optBoolean("isCompressed")) {
				bytes = readAll(new GZIPInputStream(new ByteArrayInputStream(bytes)));
			}
			text = new String(bytes, StandardCharsets.UTF_8);
		} catch (IOException | IllegalArgumentException e) {
			text = log.optString("logContent");
		}
		all("logUploads").put(log.put("id", newId()).put("text", text).put("userId", r.userId()).put("login", r.header("X-User-Login")));
		return true;
	}

	// ---------------------------------------------------------------- bytes

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** The file part of a multipart body (ImageUploader's part "stream"). */
	private static byte[] filePart(Req r) {
		String type = r.header("Content-Type");
		int at = type.indexOf("boundary=");
		if (at < 0) {
			return r.body;
		}
		String boundary = type.substring(at + 9).split(";")[0].replace("\"", "").trim();
		int start = indexOf(r.body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
		start = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start) + 4;
		int end = indexOf(r.body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
		if (start < 4 || end < 0) {
			throw new Fail(400, "No file part");
		}
		byte[] part = new byte[end - start];
		System.arraycopy(r.body, start, part, 0, part.length);
		return part;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}

	/** A solid-colour square PNG (profile and job pictures). */
	private static byte[] png(int size, int seed) throws IOException {
		int side = size <= 0 ? 64 : Math.min(size, 256);
		int[] pixels = new int[side * side];
		java.util.Arrays.fill(pixels, 0x404040 | (seed & 0xBFBFBF));
		BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, side, side, pixels, 0, side);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The "update" package: a small zip, enough for the download and the installer hand-off. */
	private static byte[] apk() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("stand-in.txt"));
			zip.write(("Update package " + state.optJSONObject("update").optString("version") + " of the backend stand-in\n")
					.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return out.toByteArray();
	}
}
