/*
 * Keeps every account, follow link, track, training and picture in in-memory maps and serves them
 * over HTTP on the loopback address. One context sends each request to handle, which runs route
 * under the instance lock, so only one request touches the maps at a time. The recovery page,
 * data/ pictures, ws/token and ws/signup need no login. Every other ws/ call needs an access-token
 * cookie that maps to a user id, and is then sent to the user, track, training or global handler.
 * A handler ends early by throwing Reply with a status. Tracks and trainings are stored without
 * their notes, laps and points; withNested puts these back when they are read.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * Stand-in for the app's REST server (ws/ calls, data/ pictures, recovery page), which can't be had.
 * It answers the calls the client makes, keeping users, follows, social info, tracks with notes and
 * points, trainings with laps and lap points, and pictures in memory. Start it with the port as the
 * only argument; it listens on 127.0.0.1. Dates are yyyyMMddHHmmss in UTC.
 */
public class RestServer {
	public final HttpServer http;
	/**
	 * Serialises every reply body that is neither a String nor a byte array.
	 */
	public final Gson gson = new GsonBuilder().setPrettyPrinting().create();

	/**
	 * Keyed by user id; a LinkedHashMap, so search results, follower lists and recommendations
	 * come out in signup order.
	 */
	public final Map<Long, JsonObject> users = new LinkedHashMap<>();
	public final Map<Long, String> passwords = new HashMap<>();
	/**
	 * Access token to user id; login and signup add entries and nothing here removes them, so
	 * every token ever issued stays valid.
	 */
	public final Map<String, Long> tokens = new HashMap<>();
	public final Map<Long, JsonObject> socialInfos = new HashMap<>();
	/** Follow links as "from>to". */
	public final Set<String> follows = new HashSet<>();
	public final Map<String, JsonObject> tracks = new LinkedHashMap<>();
	/**
	 * Track uuid to note uuid to note; the inner LinkedHashMap keeps notes in upload order.
	 */
	public final Map<String, Map<String, JsonObject>> notes = new HashMap<>();
	/**
	 * Track uuid to points keyed by Progressive, so points are always read back in Progressive
	 * order.
	 */
	public final Map<String, TreeMap<Integer, JsonObject>> trackPoints = new HashMap<>();
	public final Map<String, JsonObject> trainings = new LinkedHashMap<>();
	/**
	 * Training uuid to laps keyed by their Progressive.
	 */
	public final Map<String, TreeMap<Integer, JsonObject>> laps = new HashMap<>();
	/** Lap points by "trainingUuid|lapProgressive". */
	public final Map<String, TreeMap<Integer, JsonObject>> lapPoints = new HashMap<>();
	/** JPEG bytes by "users/id", "tracks/uuid", "trainings/uuid"; their times in pictureTimes. */
	public final Map<String, byte[]> pictures = new HashMap<>();
	/**
	 * Upload time in milliseconds, rounded down to a whole second.
	 */
	public final Map<String, Long> pictureTimes = new HashMap<>();
	/**
	 * Incremented once per signup, so ids start at 1 and are never reused.
	 */
	long nextUserId = 1;

	public static void main(String[] args) throws IOException {
		// Port 0 lets the system pick a free port, which url() then reports.
		RestServer server = new RestServer(Integer.parseInt(args[0]));
		// The constructor has already started the server, so main only prints the address and
		// returns while the server's threads keep running.
		System.out.println("Stand-in server at " + server.url());
	}

	public RestServer(int port) throws IOException {
		// Backlog 0 asks for the system default; only local clients can connect.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		// Requests run on pooled threads, but handle lets only one of them work on the maps at a
		// time.
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	/** An answer: status and body (JSON text, JPEG bytes or nothing). */
	static class Reply extends RuntimeException {
		final int status;
		final Object body;

		Reply(int status, Object body) {
			// No message, no cause, no suppression and no stack trace, so throwing it costs
			// little.
			super(null, null, false, false);
			this.status = status;
			this.body = body;
		}
	}

	static Reply status(int code) {
		return new Reply(code, null);
	}

	public static String now() {
		// A fresh formatter on each call, because SimpleDateFormat keeps mutable state. The
		// fixed-width digits make string order match time order, which the Date comparisons below
		// depend on.
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			synchronized (this) {
				// The raw path loses its leading slash and is split with limit -1, which keeps a
				// trailing empty segment: "/ws/user/5/" gives [ws, user, 5, ""], so sub is "".
				// Percent escapes stay in the segments until a handler decodes them.
				Object body = route(ex, ex.getRequestMethod(), ex.getRequestURI().getRawPath().substring(1).split("/", -1),
						query(ex.getRequestURI().getRawQuery()),
						new String(ex.getRequestBody().readAllBytes(), charset(ex)));
				// A handler that returns normally gives 200; a null body becomes an empty reply.
				reply = new Reply(200, body);
			}
		} catch (Reply r) {
			reply = r;
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = new Reply(400, e.toString());
		}
		// Bytes are sent unchanged, a String is sent as its text, and any other object is sent as
		// Gson's JSON.
		byte[] bytes = reply.body instanceof byte[] ? (byte[]) reply.body
				: reply.body == null ? new byte[0]
				: (reply.body instanceof String ? (String) reply.body : gson.toJson(reply.body)).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", reply.body instanceof byte[] ? "image/jpeg"
				: reply.body instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
		// A length of -1 tells HttpExchange that no body follows; 0 would mean chunked.
		ex.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The body's charset as its Content-Type names it: UTF-8, else HTTP's default ISO-8859-1. */
	static java.nio.charset.Charset charset(HttpExchange ex) {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		// The test ignores case, so "charset=utf-8" also matches. Any other named charset, such as
		// UTF-16, still reads as ISO-8859-1.
		return type != null && type.toUpperCase().contains("CHARSET=UTF-8") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
	}

	/**
	 * "a=1&b&c=x+y" gives {a: "1", b: null, c: "x y"}. Empty pairs from "&&" are skipped, and a
	 * repeated key keeps its last value.
	 */
	static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&"))
				if (!pair.isEmpty()) {
					int eq = pair.indexOf('=');
					map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? null : decode(pair.substring(eq + 1)));
				}
		return map;
	}

	static String decode(String s) {
		// A '+' becomes a space and each %XX becomes the one ISO-8859-1 character for that byte.
		return URLDecoder.decode(s, StandardCharsets.ISO_8859_1);
	}

	Object route(HttpExchange ex, String method, String[] p, Map<String, String> q, String body) {
		// Rejoined so that whole paths can be matched exactly below.
		String path = String.join("/", p);
		// Answers any method without a token; the String reply is sent as HTML.
		if (p[0].equals("recovery"))
			return "<html><body>Password recovery" + (q.get("email") != null ? " for " + q.get("email") : "") + "</body></html>";
		// Only the kind and id segments pick the picture; the fourth and fifth segments are not
		// checked.
		if (p[0].equals("data") && p.length == 5 && method.equals("GET"))
			return picture(ex, p[1] + "/" + p[2]);
		if (!p[0].equals("ws") || p.length < 2)
			throw status(404);
		// Both read a form-encoded body through the same parser used for query strings, and both
		// return a fresh token.
		if (path.equals("ws/token") && method.equals("POST"))
			return login(query(body));
		if (path.equals("ws/signup") && method.equals("POST"))
			return signup(query(body));
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		// The greedy pattern removes everything up to the last "access-token=", and the split
		// drops any later cookies: "a=1; access-token=abc; b=2" becomes "abc". A cookie without
		// that name is looked up whole and is normally not found, which gives 401.
		Long me = cookie == null ? null : tokens.get(cookie.replaceFirst(".*access-token=", "").split(";")[0]);
		if (me == null)
			throw status(401);
		switch (p[1]) {
		case "user":
			return user(me, method, p, q, body);
		case "track":
			return track(me, method, p, q, body);
		case "training":
			return training(me, method, p, body);
		case "global":
			// The item count comes from the fourth segment, as in ws/global/x/20.
			return globalTrainings(me, q, Integer.parseInt(p[3]));
		}
		throw status(404);
	}

	// ----------------------------------------------------------------- accounts

	Object login(Map<String, String> form) {
		// A fb-token login matches the token stored in social info, and the last match found wins.
		// Otherwise the email is compared without case and the password exactly. Each login issues
		// a new token, and older tokens stay valid.
		Long id = null;
		if (form.containsKey("fb-token")) {
			for (Map.Entry<Long, JsonObject> e : socialInfos.entrySet())
				if (form.get("fb-token").equals(str(e.getValue(), "Facebooktoken")))
					id = e.getKey();
		} else
			for (JsonObject u : users.values())
				if (u.get("Email").getAsString().equalsIgnoreCase(form.get("email"))
						&& passwords.get(u.get("Uuid").getAsLong()).equals(form.get("password")))
					id = u.get("Uuid").getAsLong();
		if (id == null)
			throw status(403);
		return token(id);
	}

	/**
	 * An email that differs only in case from an existing one gives 409. The new user is logged in
	 * at once through the returned token.
	 */
	public Object signup(Map<String, String> form) {
		for (JsonObject u : users.values())
			if (u.get("Email").getAsString().equalsIgnoreCase(form.get("email")))
				throw status(409);
		long id = nextUserId++;
		JsonObject u = new JsonObject();
		u.addProperty("Uuid", id);
		u.addProperty("Email", form.get("email"));
		u.addProperty("Name", form.get("name"));
		u.addProperty("Surname", form.get("surname"));
		// Only "1" counts as true; any other value or no value gives false.
		u.addProperty("Gender", "1".equals(form.get("gender")));
		u.addProperty("City", form.get("city"));
		// The client's country is stored under State; proxy reads it back as Country.
		u.addProperty("State", form.get("country"));
		u.addProperty("Bestsport", form.get("sport"));
		u.addProperty("Accounttype", 0);
		u.addProperty("Signupdate", now());
		u.addProperty("Lastedit", now());
		users.put(id, u);
		passwords.put(id, form.get("password"));
		return token(id);
	}

	public JsonObject token(long id) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, id);
		JsonObject t = new JsonObject();
		t.addProperty("Token", token);
		t.addProperty("Useruuid", id);
		return t;
	}

	// ----------------------------------------------------------------- users

	Object user(long me, String method, String[] p, Map<String, String> q, String body) {
		// For ws/user/search/{term}, the term is decoded, trimmed and lowercased, then looked for
		// inside "Name Surname": "an" matches "Anna Smith". The matches are then paged.
		if (p[2].equals("search"))
			return page(filter(users.values(), u -> (str(u, "Name") + " " + str(u, "Surname")).toLowerCase()
					.contains(decode(p[3]).trim().toLowerCase())), q).stream().map(u -> userOut(me, u)).collect(toArray());
		long id = Long.parseLong(p[2]);
		JsonObject u = users.get(id);
		if (u == null)
			throw status(404);
		String sub = p.length > 3 ? p[3] : "";
		boolean write = !method.equals("GET");
		// Any method other than GET on another user's path gives 403, including unfollowing,
		// adding to circles, social info and picture uploads.
		if (write && id != me)
			throw status(403);
		switch (sub) {
		case "":
			if (write) {
				// The body replaces the stored user whole, so fields it leaves out are dropped.
				// The password goes to the passwords map and out of the stored object; Uuid, Email
				// and Lastimageedit stay the stored values.
				JsonObject in = JsonParser.parseString(body).getAsJsonObject();
				if (in.has("password"))
					passwords.put(id, in.remove("password").getAsString());
				in.addProperty("Uuid", id);
				in.addProperty("Email", str(u, "Email"));
				keep(u, in, "Lastimageedit");
				users.put(id, in);
			}
			return userOut(me, users.get(id));
		case "followings":
		case "followers":
			// With a user in p[4], both followings and followers test the link "id>p[4]"; DELETE
			// removes that link first, then isLinkUp reports whether it still exists.
			if (p.length > 4 && !p[4].isEmpty()) {
				if (method.equals("DELETE"))
					follows.remove(id + ">" + p[4]);
				JsonObject link = new JsonObject();
				link.addProperty("isLinkUp", follows.contains(id + ">" + p[4]));
				return link;
			}
			boolean followings = sub.equals("followings");
			// followings lists the users that id follows (id>o); followers lists those who follow
			// id (o>id).
			return page(filter(users.values(), o -> follows.contains(followings ? id + ">" + uid(o) : uid(o) + ">" + id)), q)
					.stream().map(o -> userOut(me, o)).collect(toArray());
		case "circles":
			// For ws/user/{id}/circles/x/{other}, the target in p[5] must exist; p[4] is not read.
			// Adding a link that already exists changes nothing, since follows is a set.
			if (!users.containsKey(Long.parseLong(p[5])))
				throw status(404);
			follows.add(id + ">" + p[5]);
			return null;
		case "social-info":
			// Created on first access, even by GET, holding only Id until something is written.
			JsonObject s = socialInfos.computeIfAbsent(id, k -> new JsonObject());
			s.addProperty("Id", id);
			if (write) {
				// Settings come from the query string, not the body; only "1" counts as true.
				s.addProperty("Facebookautosync", "1".equals(q.get("facebook-autosync")));
				s.addProperty("Facebookautoshare", "1".equals(q.get("facebook-autoshare")));
				s.addProperty("Facebooktoken", q.get("facebook-token"));
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				s.addProperty("Facebooktokenlastsync", f.format(new Date()));
			}
			return s;
		case "picture":
			// The body is base64 text. The new Lastimageedit is what proxy and keep later return.
			putPicture("users/" + id, body);
			u.addProperty("Lastimageedit", now());
			return null;
		case "tracks":
			// Other users' tracks and trainings are limited to those visible to the caller.
			return withNested(filter(tracks.values(), t -> owner(t) == id && visible(me, t)));
		case "trainings":
			return withNested(filter(trainings.values(), t -> owner(t) == id && visible(me, t)));
		case "recent-tracks":
			return recent(filter(tracks.values(), t -> owner(t) == id && visible(me, t)), q);
		case "recent-trainings":
			return recent(filter(trainings.values(), t -> owner(t) == id && visible(me, t)), q);
		case "stats":
			return stats(id, q);
		case "recommended-users":
			return recommended(me, id);
		}
		throw status(404);
	}

	static long uid(JsonObject u) {
		return u.get("Uuid").getAsLong();
	}

	JsonObject userOut(long me, JsonObject u) {
		// A copy, so the per-caller flags never reach the stored user. YouAreFollower tests me>u
		// and YouAreFollowing tests u>me.
		JsonObject o = u.deepCopy();
		o.addProperty("YouAreFollower", follows.contains(me + ">" + uid(u)));
		o.addProperty("YouAreFollowing", follows.contains(uid(u) + ">" + me));
		o.addProperty("active", true);
		return o;
	}

	JsonObject proxy(long id) {
		// A user that is not found gives an object holding only Id.
		JsonObject u = users.get(id), o = new JsonObject();
		o.addProperty("Id", id);
		if (u != null) {
			o.addProperty("Name", str(u, "Name"));
			o.addProperty("Surname", str(u, "Surname"));
			o.addProperty("Country", str(u, "State"));
			o.addProperty("BestSport", str(u, "Bestsport"));
			o.addProperty("Gender", u.has("Gender") && u.get("Gender").getAsBoolean());
			o.addProperty("Lastimageedit", str(u, "Lastimageedit"));
			o.addProperty("HasImage", pictures.containsKey("users/" + id));
		}
		return o;
	}

	/** Per year from fromYear to toYear (default: this year), distance and time summed by mode. */
	Object stats(long id, Map<String, String> q) {
		// The default year comes from the local calendar; with fromYear two below toYear, history
		// holds three entries.
		int to = q.containsKey("toYear") ? Integer.parseInt(q.get("toYear")) : Calendar.getInstance().get(Calendar.YEAR);
		int from = q.containsKey("fromYear") ? Integer.parseInt(q.get("fromYear")) : to;
		// The top level holds totals over all years; history holds one entry per year.
		JsonObject all = yearStats(id, null);
		JsonArray history = new JsonArray();
		for (int y = from; y <= to; y++)
			history.add(yearStats(id, y));
		all.add("history", history);
		all.addProperty("referenceYear", to);
		return all;
	}

	JsonObject yearStats(long id, Integer year) {
		// A TreeMap, so sports are listed in ascending mode number.
		Map<Integer, long[]> byMode = new TreeMap<>();
		for (JsonObject t : trainings.values())
			if (owner(t) == id && (year == null || str(t, "Date").startsWith(year.toString()))) {
				long[] sums = byMode.computeIfAbsent((int) num(t, "Mode"), k -> new long[2]);
				sums[0] += num(t, "Totallength");
				sums[1] += num(t, "Totaltime");
			}
		JsonObject s = new JsonObject();
		s.addProperty("userId", id);
		s.addProperty("timestamp", System.currentTimeMillis());
		JsonArray sports = new JsonArray();
		byMode.forEach((mode, sums) -> {
			JsonObject sport = new JsonObject();
			sport.addProperty("id", mode);
			sport.addProperty("length", sums[0]);
			sport.addProperty("duration", sums[1]);
			sports.add(sport);
		});
		s.add("sports", sports);
		if (year != null)
			s.addProperty("referenceYear", year);
		return s;
	}

	/** Users followed by those the user follows, and the users with most trainings; neither the user nor those followed. */
	Object recommended(long me, long id) {
		// If id follows 2 and 2 follows 3, user 3 is second-level. A follow string split at ">"
		// gives the follower first. The caller only sets the follow flags.
		Predicate<JsonObject> candidate = u -> uid(u) != id && !follows.contains(id + ">" + uid(u));
		List<JsonObject> second = filter(users.values(), u -> candidate.test(u)
				&& follows.stream().anyMatch(f -> f.endsWith(">" + uid(u)) && follows.contains(id + ">" + f.split(">")[0])));
		List<JsonObject> active = filter(users.values(), u -> candidate.test(u) && !second.contains(u));
		// Sorted by training count, highest first; the sort is stable, so ties keep signup order.
		active.sort(Comparator.comparingLong(u -> -trainings.values().stream().filter(t -> owner(t) == uid(u)).count()));
		JsonObject r = new JsonObject();
		r.add("topSecondLevelUsers", second.stream().limit(10).map(u -> userOut(me, u)).collect(toArray()));
		r.add("topActiveUsers", active.stream().limit(10).map(u -> userOut(me, u)).collect(toArray()));
		return r;
	}

	// ----------------------------------------------------------------- tracks

	Object track(long me, String method, String[] p, Map<String, String> q, String body) {
		// Search is ws/track/{order}/{access}/{page}/{size}. An access of -1 matches any track,
		// and any other value must share a bit with the track's Access. The name filter is a
		// case-insensitive substring test.
		if (p.length == 6) {
			List<JsonObject> found = filter(tracks.values(), t -> visible(me, t)
					&& str(t, "Name").toLowerCase().contains(q.getOrDefault("name", "").toLowerCase())
					&& (p[3].equals("-1") || (num(t, "Access") & Integer.parseInt(p[3])) != 0));
			// by-difficulty sorts easiest first, by-length longest first, and any other order word
			// newest Date first.
			Comparator<JsonObject> order = p[2].equals("by-difficulty") ? Comparator.comparingLong(t -> num(t, "Difficulty"))
					: p[2].equals("by-length") ? Comparator.comparingLong(t -> -num(t, "Length"))
					: Comparator.comparing(t -> str(t, "Date"), Comparator.reverseOrder());
			found.sort(order);
			int page = Integer.parseInt(p[4]), size = Integer.parseInt(p[5]);
			// Ceiling of results over page size, at least 1: 23 results at size 10 give 3 pages,
			// and page 3 shows the neighbourhood 1, 2, 3 and results 20 to 22. A size of 0 divides
			// by zero and ends as 400.
			int last = Math.max(1, (found.size() + size - 1) / size);
			JsonObject r = new JsonObject();
			JsonArray near = new JsonArray();
			for (int n = Math.max(1, page - 2); n <= Math.min(last, page + 2); n++)
				near.add(n);
			r.add("neighbourhood", near);
			r.addProperty("lastPage", last);
			r.addProperty("currentPage", page);
			// Both bounds are clamped, so a page past the last gives an empty list.
			r.add("results", withNested(found.subList(Math.min(found.size(), (page - 1) * size), Math.min(found.size(), page * size))));
			return r;
		}
		String uuid = p[2];
		JsonObject t = tracks.get(uuid);
		String sub = p.length > 3 ? p[3] : "";
		// Only the owner may delete, but an unknown uuid succeeds with nothing removed. With any
		// sub-path, the note uuid in p[4] is removed instead of the whole track.
		if (method.equals("DELETE")) {
			if (t != null && owner(t) != me)
				throw status(403);
			if (sub.isEmpty()) {
				tracks.remove(uuid);
				notes.remove(uuid);
				trackPoints.remove(uuid);
				pictures.remove("tracks/" + uuid);
			} else if (notes.containsKey(uuid))
				notes.get(uuid).remove(p[4]);
			return null;
		}
		if (method.equals("PUT")) {
			// An existing track may be changed only by its owner (403 otherwise). A new uuid
			// accepts only the whole-track PUT (404 otherwise), so t is never null in the picture
			// case.
			if (t != null ? owner(t) != me : !sub.isEmpty())
				throw status(t != null ? 403 : 404);
			switch (sub) {
			case "":
				// The owner is always the caller. User is dropped because withNested rebuilds it.
				// Notes and points are moved into their own maps and merged with what is there,
				// not replaced.
				JsonObject in = JsonParser.parseString(body).getAsJsonObject();
				in.addProperty("Useruuid", me);
				in.remove("User");
				keep(t, in, "Imagelastedit");
				if (in.has("Notes"))
					for (JsonElement n : in.remove("Notes").getAsJsonArray())
						notes.computeIfAbsent(uuid, k -> new LinkedHashMap<>()).put(str(n.getAsJsonObject(), "Uuid"), n.getAsJsonObject());
				if (in.has("points"))
					merge(trackPoints.computeIfAbsent(uuid, k -> new TreeMap<>()), in.remove("points"));
				tracks.put(uuid, in);
				return null;
			case "track-note":
				// The note is stored under the uuid from the path, not the one in its body.
				notes.computeIfAbsent(uuid, k -> new LinkedHashMap<>()).put(p[4], JsonParser.parseString(body).getAsJsonObject());
				return null;
			case "track-point":
				merge(trackPoints.computeIfAbsent(uuid, k -> new TreeMap<>()), JsonParser.parseString(body));
				return null;
			case "picture":
				putPicture("tracks/" + uuid, body);
				t.addProperty("Imagelastedit", now());
				return null;
			}
		}
		// GET, and any method not handled above, reads the track.
		if (t == null)
			throw status(404);
		if (!visible(me, t))
			throw status(403);
		switch (sub) {
		case "":
			return withNested(List.of(t)).get(0);
		case "track-note":
			return array(notes.getOrDefault(uuid, Map.of()).values());
		case "track-point":
			// Points come back in Progressive order.
			return array(trackPoints.getOrDefault(uuid, new TreeMap<>()).values());
		}
		throw status(404);
	}

	// ----------------------------------------------------------------- trainings

	Object training(long me, String method, String[] p, String body) {
		String uuid = p[2];
		JsonObject t = trainings.get(uuid);
		String sub = p.length > 3 ? p[3] : "";
		// Whatever the sub-path, DELETE removes the whole training with its laps, every "uuid|"
		// lap-point list and its picture; an unknown uuid succeeds with nothing removed.
		if (method.equals("DELETE")) {
			if (t != null && owner(t) != me)
				throw status(403);
			trainings.remove(uuid);
			laps.remove(uuid);
			lapPoints.keySet().removeIf(k -> k.startsWith(uuid + "|"));
			pictures.remove("trainings/" + uuid);
			return null;
		}
		if (method.equals("PUT")) {
			if (t != null ? owner(t) != me : !sub.isEmpty())
				throw status(t != null ? 403 : 404);
			// A picture body is base64 text, not JSON.
			JsonElement in = sub.equals("picture") ? null : JsonParser.parseString(body);
			switch (sub) {
			case "":
				JsonObject o = in.getAsJsonObject();
				// Authoruuid is what tells a training from a track: owner checks it first, and
				// withNested treats only objects with Useruuid as tracks.
				o.addProperty("Authoruuid", me);
				o.remove("User");
				keep(t, o, "Imagelastedit");
				// o is the stored object itself, so removing Laps after the put still keeps them
				// out of what is stored.
				trainings.put(uuid, o);
				if (o.has("Laps"))
					putLaps(uuid, o.remove("Laps"));
				return null;
			case "lap":
				// ws/training/{uuid}/lap/{progressive}/x merges the points of one lap; a plain
				// .../lap takes an array of laps.
				if (p.length > 5)
					merge(lapPoints.computeIfAbsent(uuid + "|" + p[4], k -> new TreeMap<>()), in);
				else
					putLaps(uuid, in);
				return null;
			case "picture":
				putPicture("trainings/" + uuid, body);
				t.addProperty("Imagelastedit", now());
				return null;
			}
		}
		if (t == null)
			throw status(404);
		if (!visible(me, t))
			throw status(403);
		if (sub.isEmpty())
			return withNested(List.of(t)).get(0);
		if (p.length > 5)
			return array(lapPoints.getOrDefault(uuid + "|" + p[4], new TreeMap<>()).values());
		return array(laps.getOrDefault(uuid, new TreeMap<>()).values());
	}

	/**
	 * Each lap loses its "training" field and its points, which go to lapPoints under
	 * "uuid|Progressive". A lap replaces an earlier one with the same Progressive, and a lap
	 * without Progressive ends the request as 400.
	 */
	void putLaps(String uuid, JsonElement in) {
		for (JsonElement e : in.getAsJsonArray()) {
			JsonObject lap = e.getAsJsonObject();
			lap.remove("training");
			if (lap.has("points"))
				merge(lapPoints.computeIfAbsent(uuid + "|" + lap.get("Progressive").getAsInt(), k -> new TreeMap<>()), lap.remove("points"));
			laps.computeIfAbsent(uuid, k -> new TreeMap<>()).put(lap.get("Progressive").getAsInt(), lap);
		}
	}

	/** The feed: visible trainings before fromDate, newest first, of those following or followed by a user. */
	Object globalTrainings(long me, Map<String, String> q, int count) {
		// Dates are compared as yyyyMMddHHmmss strings, keeping only those strictly before
		// fromDate. followersOf=X keeps owners who follow X; followingsOf=X keeps owners whom X
		// follows. Both filters may be given together.
		String from = q.get("fromDate"), followersOf = q.get("followersOf"), followingsOf = q.get("followingsOf");
		List<JsonObject> list = filter(trainings.values(), t -> visible(me, t)
				&& (from == null || str(t, "Date").compareTo(from) < 0)
				&& (followersOf == null || follows.contains(owner(t) + ">" + followersOf))
				&& (followingsOf == null || follows.contains(followingsOf + ">" + owner(t))));
		list.sort(Comparator.comparing(t -> str(t, "Date"), Comparator.reverseOrder()));
		return withNested(list.subList(0, Math.min(count, list.size())));
	}

	// ----------------------------------------------------------------- shared

	long owner(JsonObject o) {
		// Trainings carry Authoruuid and tracks carry Useruuid; an object with neither ends the
		// request as 400.
		return o.has("Authoruuid") ? o.get("Authoruuid").getAsLong() : o.get("Useruuid").getAsLong();
	}

	/** Owner, everyone, or a user named in the Visibility's users. */
	boolean visible(long me, JsonObject o) {
		// Anything without a Visibility object is public.
		if (owner(o) == me || !o.has("Visibility"))
			return true;
		JsonObject v = o.getAsJsonObject("Visibility");
		return (v.has("everyone") && v.get("everyone").getAsBoolean())
				|| (v.has("users") && v.getAsJsonArray("users").contains(new com.google.gson.JsonPrimitive(String.valueOf(me))));
	}

	/** Copies with the nested lists the client reads: a track's Notes, a training's Laps; and the owner's User. */
	JsonArray withNested(List<JsonObject> items) {
		JsonArray out = new JsonArray();
		for (JsonObject i : items) {
			// Copied, so the stored objects never hold the nested lists or the User proxy.
			JsonObject o = i.deepCopy();
			boolean track = o.has("Useruuid");
			String uuid = str(o, "Uuid");
			o.add(track ? "Notes" : "Laps", array(track ? notes.getOrDefault(uuid, Map.of()).values()
					: laps.getOrDefault(uuid, new TreeMap<>()).values()));
			o.add("User", proxy(owner(o)));
			out.add(o);
		}
		return out;
	}

	/** Newest first, after the lastDate/lastUUID cursor, at most limit items. */
	JsonArray recent(List<JsonObject> list, Map<String, String> q) {
		// Sorted by Date, then by Uuid, both descending. The cursor keeps only items strictly
		// older than "lastDate|lastUUID", which holds because Dates are fixed width: with the
		// cursor "D|b", "D|a" stays and "D|b" and "D|c" go.
		Comparator<JsonObject> newest = Comparator.comparing((JsonObject t) -> str(t, "Date")).thenComparing(t -> str(t, "Uuid")).reversed();
		list.sort(newest);
		String lastDate = q.get("lastDate"), lastUuid = q.getOrDefault("lastUUID", "");
		if (lastDate != null)
			list.removeIf(t -> (str(t, "Date") + "|" + str(t, "Uuid")).compareTo(lastDate + "|" + lastUuid) >= 0);
		// Without a limit, every remaining item is returned.
		int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : list.size();
		return withNested(list.subList(0, Math.min(limit, list.size())));
	}

	static <T> List<T> page(List<T> list, Map<String, String> q) {
		// Defaults to page 1 of 50. Page 2 covers indices 50 to 99, clamped to the list's size. A
		// page of 0 or below gives a negative start and ends as 400.
		int size = Integer.parseInt(q.getOrDefault("numberPerPage", "50")), page = Integer.parseInt(q.getOrDefault("page", "1"));
		return list.subList(Math.min(list.size(), (page - 1) * size), Math.min(list.size(), page * size));
	}

	static List<JsonObject> filter(Iterable<JsonObject> items, Predicate<JsonObject> keep) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject i : items)
			if (keep.test(i))
				out.add(i);
		return out;
	}

	static JsonArray array(Iterable<JsonObject> items) {
		JsonArray a = new JsonArray();
		// Adds the objects themselves, not copies; they are serialised only when the reply is
		// written.
		items.forEach(a::add);
		return a;
	}

	static java.util.stream.Collector<JsonObject, JsonArray, JsonArray> toArray() {
		// The combiner appends one partial array to the other, for use by parallel streams.
		return java.util.stream.Collector.of(JsonArray::new, JsonArray::add, (a, b) -> { a.addAll(b); return a; });
	}

	/** Points keyed by their Progressive, a later upload replacing an earlier one. */
	static void merge(TreeMap<Integer, JsonObject> into, JsonElement points) {
		// The points must be a JSON array of objects, each with a Progressive.
		for (JsonElement e : points.getAsJsonArray())
			into.put(e.getAsJsonObject().get("Progressive").getAsInt(), e.getAsJsonObject());
	}

	static long num(JsonObject o, String key) {
		return o.has(key) ? o.get(key).getAsLong() : 0;
	}

	static String str(JsonObject o, String key) {
		// A missing key or a JSON null gives "", so callers that compare or search strings never
		// meet null.
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	/** The picture dates are the server's: set when a picture is stored, kept when the item is stored again. */
	static void keep(JsonObject stored, JsonObject in, String key) {
		// A new item keeps nothing, and a stored value always overrides one the client sent.
		if (stored != null && stored.has(key))
			in.add(key, stored.get(key));
	}

	void putPicture(String key, String base64) {
		// The MIME decoder accepts line breaks in the base64 text; text that is not base64 makes
		// the decoder throw, which ends as 400.
		pictures.put(key, Base64.getMimeDecoder().decode(base64.trim()));
		// Rounded down to the second that Last-Modified can express: 1234567 ms becomes 1234000.
		pictureTimes.put(key, System.currentTimeMillis() / 1000 * 1000);
	}

	/** data/{users|tracks|trainings}/{id}/pictures/{name}.jpg: every size is the one stored JPEG. */
	Object picture(HttpExchange ex, String key) {
		byte[] jpeg = pictures.get(key);
		if (jpeg == null)
			throw status(404);
		// The HTTP date format in GMT, with a US locale for English day and month names.
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		// putPicture always records a time with each picture, so the lookup finds one.
		ex.getResponseHeaders().set("Last-Modified", f.format(new Date(pictureTimes.get(key))));
		return jpeg;
	}
}
