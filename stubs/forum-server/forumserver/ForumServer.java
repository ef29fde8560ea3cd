// Stand-in for a forum module's forum server, which can't be had here: the JDK's HttpServer
// answering the app's forum protocol (config, connect, login, logout, statistics) by computing
// from forum-data.json beside it and from its live sessions.
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the forum protocol from a JDK HttpServer on localhost at the forum url's port, using
 * forum-data.json and the sessions map. Each request merges query and body form fields, with the
 * body winning on duplicate keys, and dispatches on the path without its leading slash. Connect
 * and login add a random-UUID session, logout removes one, and statistics needs a live one,
 * counting member post authors as active and empty-named sessions as guests. Unknown paths give
 * 404; exceptions give success false.
 */
public class ForumServer {
	/** Live sessions: session id to member name, "" for a guest. */
	public final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final JSONObject data;
	private final HttpServer server;

	/** Starts the stand-in on the port of the forum url, on this machine. */
	public static ForumServer start(String forumUrl) throws Exception {
		return new ForumServer(URI.create(forumUrl).getPort());
	}

	private ForumServer(int port) throws Exception {
		try (InputStream in = ForumServer.class.getResourceAsStream("forum-data.json")) {
			data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		JSONObject answer;
		try {
			Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
			form.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			answer = answer(exchange.getRequestURI().getPath().substring(1), form);
		} catch (Exception ex) {
			answer = new JSONObject(Map.of("success", false, "message", String.valueOf(ex)));
		}
		byte[] body = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private JSONObject answer(String path, Map<String, String> form) throws Exception {
		JSONObject answer = new JSONObject();
		switch (path) {
			case "config":
				return data.getJSONObject("config");
			case "connect":
				return answer.put("session", open(""));
			case "login":
				JSONArray members = data.getJSONArray("members");
				for (int i = 0; i < members.length(); i++) {
					JSONObject member = members.getJSONObject(i);
					if (member.getString("name").equals(form.get("user")) && member.getString("password").equals(form.get("password"))) {
						return answer.put("success", true).put("session", open(member.getString("name")))
								.put("user_id", member.getString("id")).put("user_name", member.getString("name"))
								.put("avatar", member.getString("avatar"));
					}
				}
				return answer.put("success", false).put("message", "Wrong user name or password");
			case "logout":
				String session = form.get("session");
				return answer.put("success", session != null && sessions.remove(session) != null);
			case "statistics":
				if (form.get("session") == null || !sessions.containsKey(form.get("session"))) {
					return answer.put("success", false).put("message", "Your session has expired");
				}
				return statistics(answer.put("success", true));
			default:
				return null;
		}
	}

	private JSONObject statistics(JSONObject answer) throws Exception {
		JSONArray threads = data.getJSONArray("threads");
		JSONArray members = data.getJSONArray("members");
		Set<String> memberNames = new HashSet<>();
		for (int i = 0; i < members.length(); i++) {
			memberNames.add(members.getJSONObject(i).getString("name"));
		}
		int posts = 0;
		Set<String> authors = new HashSet<>();
		for (int i = 0; i < threads.length(); i++) {
			JSONArray threadPosts = threads.getJSONObject(i).getJSONArray("posts");
			posts += threadPosts.length();
			for (int j = 0; j < threadPosts.length(); j++) {
				authors.add(threadPosts.getString(j));
			}
		}
		authors.retainAll(memberNames);
		long guests = sessions.values().stream().filter(String::isEmpty).count();
		return answer.put("total_threads", threads.length()).put("total_posts", posts)
				.put("total_members", members.length()).put("active_members", authors.size())
				.put("total_online", sessions.size()).put("guest_online", guests);
	}

	private String open(String member) {
		String session = UUID.randomUUID().toString();
		sessions.put(session, member);
		return session;
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> values = new HashMap<>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				String[] parts = pair.split("=", 2);
				values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
						parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		}
		return values;
	}
}
