/*
 * Talks to each forum module's server and keeps the answers in one Account per module id. Every
 * call builds its URL from the module's base URL plus a path and goes through request, which reads
 * the whole reply as one JSON object. loadConfig, signIn, connect and signOut write the Account's
 * config, user and session, and getStatistics reads that session. One user name and password are
 * held for all modules, and signIn sends them to whichever module it is called for.
 */
package com.wellaren.manager;

import com.wellaren.data.forum.ForumStatistics;
import com.wellaren.model.forum.Account;
import com.wellaren.model.forum.ForumConfig;
import com.wellaren.model.forum.User;
import com.wellaren.util.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * The forum client: one Account per forum module of the settings, kept up to date through the
 * module's forum server (JSON over HTTP, form-encoded POST).
 */
public class ModuleStore {
	/** The credentials that signIn sends. */
	public String userName;
	public String password;

	private final Map<Long, Account> accounts = new HashMap<Long, Account>();
	private final Map<Long, String> urls = new HashMap<Long, String>();

	/**
	 * A duplicate id keeps the later module's URL and replaces the Account with a fresh one. A
	 * missing id or url throws JSONException.
	 */
	public ModuleStore(JSONArray modules) throws JSONException {
		for (int i = 0; i < modules.length(); i++) {
			JSONObject module = modules.getJSONObject(i);
			long id = module.getLong("id");
			accounts.put(id, new Account(id));
			urls.put(id, module.getString("url"));
		}
	}

	public Account getAccount(long moduleId) {
		return accounts.get(moduleId);
	}

	public boolean hasCredentials() {
		return userName != null;
	}

	public void setCredentials(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public void loadConfig(long moduleId) throws IOException, JSONException {
		JSONObject json = request(moduleId, "config", null);
		ForumConfig config = new ForumConfig();
		config.guestSearch = json.optString("guestSearch", null);
		config.peopleDisabled = json.optString("peopleDisabled", null);
		config.messageSupported = json.optString("messageSupported", null);
		config.conversationSupported = json.optString("conversationSupported", null);
		config.guestMemberList = json.optString("guestMemberList", null);
		config.signUpEnabled = json.optString("signUpEnabled", null);
		// Flags missing from the reply stay null, and the Account's checks read null as off.
		getAccount(moduleId).forumConfig = config;
	}

	/** Signs in with the held credentials; without a user name, or when refused, nothing changes. */
	public void signIn(long moduleId) throws IOException, JSONException {
		if (userName == null) {
			return;
		}
		JSONObject json = request(moduleId, "login", "user=" + encode(userName) + "&password=" + encode(password));
		if (json.optBoolean("success")) {
			User user = new User();
			// user_id, user_name and session are required. If one is missing, getString throws
			// JSONException before the account is changed.
			user.userId = json.getString("user_id");
			user.userName = json.getString("user_name");
			user.avatarUrl = json.optString("avatar", null);
			Account account = getAccount(moduleId);
			account.session = json.getString("session");
			account.user = user;
		}
	}

	/** Ends the account's session on the server; returns whether the server agreed. */
	public boolean signOut(long moduleId) {
		Account account = getAccount(moduleId);
		try {
			// Any failure of the request or of reading its reply is logged and counted as the
			// server not agreeing.
			return request(moduleId, "logout", "session=" + encode(account.session)).optBoolean("success");
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return false;
		} finally {
			// The local session is cleared in every case, even when the server refused or could
			// not be reached. The user is left as it is.
			account.session = null;
		}
	}

	/** Opens a guest session. */
	public void connect(long moduleId) throws IOException, JSONException {
		getAccount(moduleId).session = request(moduleId, "connect", "").getString("session");
	}

	public ServiceResult<ForumStatistics> getStatistics(long moduleId) throws IOException, JSONException {
		// The session goes in the query string of a GET. A refused session gives success false
		// with the server's message, and data stays null.
		JSONObject json = request(moduleId, "statistics?session=" + encode(getAccount(moduleId).session), null);
		ServiceResult<ForumStatistics> result = new ServiceResult<ForumStatistics>();
		result.success = json.optBoolean("success");
		result.message = json.optString("message", null);
		if (result.success) {
			result.data = new ForumStatistics();
			result.data.totalThreads = figure(json, "total_threads");
			result.data.totalPosts = figure(json, "total_posts");
			result.data.totalMembers = figure(json, "total_members");
			result.data.activeMembers = figure(json, "active_members");
			result.data.totalOnline = figure(json, "total_online");
			result.data.guestOnline = figure(json, "guest_online");
		}
		return result;
	}

	private static Integer figure(JSONObject json, String name) throws JSONException {
		return json.has(name) ? json.getInt(name) : null;
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}

	/** GETs the path, or POSTs the form when there is one, and reads the JSON answer. */
	private JSONObject request(long moduleId, String path, String form) throws IOException, JSONException {
		// The base URL is joined to the path with no separator, so the base must end with its own
		// separator, for example "/".
		HttpURLConnection connection = (HttpURLConnection) new URL(urls.get(moduleId) + path).openConnection();
		try {
			// Setting doOutput makes HttpURLConnection send a POST. An empty form such as
			// connect's still posts, because only a null form means GET.
			if (form != null) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
			// An empty body becomes "", which the JSONObject constructor rejects with
			// JSONException. An error status makes getInputStream throw IOException.
			return new JSONObject(in.hasNext() ? in.next() : "");
		} finally {
			connection.disconnect();
		}
	}

	public static class ServiceResult<T> {
		public boolean success;
		public String message;
		public T data;
	}
}
