// Part of the backend stand-in (see StubServer): settings, profiles, registration and joining a school or class.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Base64;

/**
 * The API of settings, profiles, registration and joining a school or class, answered from the
 * store. Privacy settings are kept in "settings.privacy" (server values: 3 minus the app's),
 * registered accounts join "users" (and the XMPP server) so that they can log in, and the class
 * codes that the school's web side hands out come from the data file's "settings" object
 * ("classCodes": [{"code", "classId"}]), and so do the usage agreement and the levels and
 * grades of a school that a class is searched by ("levels": [{"id", "schoolId", "levelName"}],
 * "grades": [{"id", "levelId", "gradeName"}]; a class's "level" is the id of its grade).
 * Uploaded avatars and space covers are kept in "settings.avatars" and "settings.covers" ({"uid",
 * "data" in Base64}; a cover chosen from the app's own pictures has its number in "front" and no
 * data).
 */
public class SettingsApi {

	static void register(StubServer server) {
		Store store = server.store;
		JsonObject settings = store.object("settings");

		// The avatar of a user: the picture uploaded last, nothing before one was.
		server.route("GET", "xiaoxun/account/([^/]+)/avatar", req -> picture(store, "settings.avatars", req.group(1)));
		server.route("POST", "xiaoxun/services/lexin/user/([^/]+)/avatar/upload", req -> {
			for (byte[] file : req.files.values()) {
				keep(store, "settings.avatars", req.group(1), file, null);
			}
			return result(!req.files.isEmpty(), null);
		});

		// The cover of a user's space: an uploaded picture, or the number of one of the app's own
		// ("front"), whose picture the app keeps itself; answered with the time of the change.
		server.route("GET", "xiaoxun/space/([^/]+)/frontcover", req -> picture(store, "settings.covers", req.group(1)));
		server.route("POST", "xiaoxun/services/lexin/user/([^/]+)/cover/upload", req -> {
			byte[] file = req.files.isEmpty() ? null : req.files.values().iterator().next();
			if (file == null && req.param("front") == null) {
				return "0";
			}
			keep(store, "settings.covers", req.group(1), file, req.param("front"));
			return String.valueOf(System.currentTimeMillis() / 1000);
		});

		// The signature (the user's status), answered "true" when it was stored.
		server.route("POST", "xiaoxun/services/lexin/user/([^/]+)/update/status", req -> {
			synchronized (store) {
				store.user(req.group(1)).addProperty("status", req.param("text"));
			}
			return "true";
		});

		// The privacy settings of a user (a PrivacySettingDTO); the defaults until the user sets
		// them: the space open to the whole school, messages from friends only.
		server.route("GET", "xiaoxun/services/lexin/user/([^/]+)/privacy", req -> {
			JsonObject user = store.user(req.group(1));
			JsonObject stored = store.find("settings.privacy", "uid", req.group(1));
			JsonObject answer = result(true, null);
			answer.addProperty("role", user.get("role").getAsString());
			answer.addProperty("spacePrivacy", stored == null ? privacy(user, 0) : stored.get("spacePrivacy").getAsInt());
			answer.addProperty("messagePrivacy", stored == null ? privacy(user, 2) : stored.get("messagePrivacy").getAsInt());
			return answer;
		});
		server.route("POST", "xiaoxun/services/lexin/user/([^/]+)/privacy/update", req -> {
			synchronized (store) {
				JsonObject stored = store.find("settings.privacy", "uid", req.group(1));
				if (stored == null) {
					stored = new JsonObject();
					stored.addProperty("uid", req.group(1));
					store.list("settings.privacy").add(stored);
				}
				stored.addProperty("spacePrivacy", Integer.parseInt(req.param("spacePrivacy")));
				stored.addProperty("messagePrivacy", Integer.parseInt(req.param("messagePrivacy")));
			}
			return result(true, null);
		});

		// The usage and privacy agreement (a web page the log-in and about screens show), from the
		// data file's "settings" object ("agreement": {"title", "paragraphs"}).
		server.route("GET", "xiaoxun/login/useAndPrivacyAgreement", req -> {
			JsonObject agreement = settings.getAsJsonObject("agreement");
			StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h3>")
					.append(agreement.get("title").getAsString()).append("</h3>");
			for (JsonElement paragraph : agreement.getAsJsonArray("paragraphs")) {
				page.append("<p>").append(paragraph.getAsString()).append("</p>");
			}
			return page.append("</body></html>").toString();
		});

		// Registration: whether the mobile or user name is still free, then the account itself
		// (teacher and parent log in with their mobile, a student with a user name; a parent
		// names the child by the child's user name).
		server.route("POST", "xiaoxun/services/lexin/registerValidate", req -> {
			String name = req.param("username") != null ? req.param("username") : req.param("mobile");
			boolean free = store.find("users", "username", name) == null;
			return result(free, free ? null : "该账号已被注册");
		});
		server.route("POST", "xiaoxun/services/lexin/register/(teacher|student|parent)", req -> {
			String role = req.group(1);
			String username = "student".equals(role) ? req.param("username") : req.param("mobile");
			JsonObject user = new JsonObject();
			synchronized (store) {
				if (store.find("users", "username", username) != null) {
					return result(false, "该账号已被注册");
				}
				String schoolId = "";
				String classIds = "";
				if ("teacher".equals(role) && req.param("schoolId") != null) {
					schoolId = req.param("schoolId");
				} else if ("parent".equals(role)) {
					JsonObject child = store.find("users", "username", req.param("childCode"));
					if (child == null || !"student".equals(child.get("role").getAsString())) {
						return result(false, "学号不存在");
					}
					schoolId = child.get("schoolId").getAsString();
					classIds = child.get("classIds").getAsString();
				}
				user.addProperty("userId", store.nextId());
				user.addProperty("username", username);
				user.addProperty("password", req.param("password"));
				user.addProperty("name", req.param("name"));
				user.addProperty("role", role);
				user.addProperty("schoolId", schoolId);
				user.addProperty("classIds", classIds);
				user.addProperty("status", "");
				user.addProperty("director", false);
				user.addProperty("ecampus", false);
				user.addProperty("apps", "");
				if (req.param("email") != null) {
					user.addProperty("email", req.param("email"));
				}
				store.list("users").add(user);
			}
			XmppAccounts.register(user.get("userId").getAsString());
			JsonObject answer = user.deepCopy();
			answer.remove("password");
			answer.addProperty("success", true);
			answer.addProperty("approve", false);
			return answer;
		});

		// Joining a class by the code the school gave it: first its name (as the message), then
		// the join itself, which also puts the user in the class's school.
		server.route("GET", "xiaoxun/services/lexin/(?:[^/]+/)?classcode/([^/]+)/info", req -> {
			JsonObject clazz = classOfCode(store, settings, req.group(1));
			return result(clazz != null, clazz == null ? "班级码不存在" : clazz.get("name").getAsString());
		});
		server.route("GET", "xiaoxun/services/lexin/([^/]+)/json/join/classcode/([^/]+)", req -> {
			JsonObject clazz = classOfCode(store, settings, req.group(2));
			if (clazz == null) {
				return result(false, "班级码不存在");
			}
			join(store, req.group(1), clazz);
			JsonObject answer = result(true, null);
			answer.addProperty("classId", clazz.get("id").getAsString());
			return answer;
		});
		// Joining a class found by level, grade and class: the school's levels, a level's grades,
		// a grade's classes (by level and grade), then the join, answered "true".
		server.route("GET", "xiaoxun/services/lexin/([^/]+)/level/list", req -> {
			JsonArray levels = new JsonArray();
			for (JsonElement e : settings.getAsJsonArray("levels")) {
				if (e.getAsJsonObject().get("schoolId").getAsString().equals(req.group(1))) {
					levels.add(e);
				}
			}
			return levels;
		});
		server.route("GET", "xiaoxun/services/lexin/([^/]+)/([^/]+)/grade/list", req -> {
			JsonArray grades = new JsonArray();
			for (JsonElement e : settings.getAsJsonArray("grades")) {
				if (e.getAsJsonObject().get("levelId").getAsString().equals(req.group(2))) {
					grades.add(e);
				}
			}
			return grades;
		});
		server.route("GET", "xiaoxun/services/lexin/([^/]+)/([^/]+)/class/list", req -> {
			JsonArray classes = new JsonArray();
			for (JsonElement e : store.list("classes")) {
				JsonObject clazz = e.getAsJsonObject();
				JsonObject grade = find(settings.getAsJsonArray("grades"), clazz.get("level").getAsString());
				if (grade != null && grade.get("levelId").getAsString().equals(req.group(1))
						&& grade.get("id").getAsString().equals(req.group(2))) {
					JsonObject item = new JsonObject();
					item.add("id", clazz.get("id"));
					item.add("className", clazz.get("name"));
					classes.add(item);
				}
			}
			return classes;
		});
		server.route("GET", "xiaoxun/services/lexin/([^/]+)/join/classid/([^/]+)", req -> {
			JsonObject clazz = store.find("classes", "id", req.group(2));
			if (clazz == null) {
				return "false";
			}
			join(store, req.group(1), clazz);
			return "true";
		});

		// Joining a school: the schools whose name holds the query (pageNum, limit), then the join,
		// which the stand-in's schools grant at once.
		server.route("POST", "xiaoxun/services/lexin/school/search", req -> {
			int page = Integer.parseInt(req.param("pageNum"));
			int limit = Integer.parseInt(req.param("limit"));
			JsonArray found = new JsonArray();
			for (JsonElement e : store.list("schools")) {
				if (e.getAsJsonObject().get("name").getAsString().contains(req.param("query"))) {
					found.add(e);
				}
			}
			return StubServer.page(found.asList(), page, limit);
		});
		server.route("GET", "xiaoxun/services/lexin/([^/]+)/join/school/([^/]+)", req -> {
			if (store.find("schools", "id", req.group(2)) == null) {
				return result(false, "学校不存在");
			}
			synchronized (store) {
				store.user(req.group(1)).addProperty("schoolId", req.group(2));
			}
			JsonObject answer = result(true, null);
			answer.addProperty("approve", false);
			return answer;
		});
	}

	/** Puts the user in the class and in the class's school. */
	private static void join(Store store, String uid, JsonObject clazz) {
		String classId = clazz.get("id").getAsString();
		synchronized (store) {
			JsonObject user = store.user(uid);
			String classIds = user.get("classIds").getAsString();
			if (!("," + classIds + ",").contains("," + classId + ",")) {
				user.addProperty("classIds", classIds.isEmpty() ? classId : classIds + "," + classId);
			}
			user.addProperty("schoolId", clazz.get("schoolId").getAsString());
		}
	}

	/** The object of the array with that id, or null. */
	private static JsonObject find(JsonArray array, String id) {
		for (JsonElement e : array) {
			if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** Keeps the user's picture (or the number of one of the app's) in place of the earlier one. */
	private static void keep(Store store, String list, String uid, byte[] data, String front) {
		synchronized (store) {
			JsonObject kept = store.find(list, "uid", uid);
			if (kept == null) {
				kept = new JsonObject();
				kept.addProperty("uid", uid);
				store.list(list).add(kept);
			}
			kept.remove("data");
			kept.remove("front");
			if (data != null) {
				kept.addProperty("data", Base64.getEncoder().encodeToString(data));
			}
			if (front != null) {
				kept.addProperty("front", front);
			}
		}
	}

	/** The bytes of the user's picture kept in the list, or null. */
	private static byte[] picture(Store store, String list, String uid) {
		JsonObject kept = store.find(list, "uid", uid);
		return kept == null || !kept.has("data") ? null : Base64.getDecoder().decode(kept.get("data").getAsString());
	}

	/** A privacy value of the app in the server's form (see PrivacySettingDTO). */
	private static int privacy(JsonObject user, int nativeValue) {
		if ("parent".equals(user.get("role").getAsString())) {
			return nativeValue == 2 ? 0 : 3 - nativeValue;
		}
		return 3 - nativeValue;
	}

	private static JsonObject classOfCode(Store store, JsonObject settings, String code) {
		if (settings.has("classCodes")) {
			for (JsonElement e : settings.getAsJsonArray("classCodes")) {
				if (e.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(code)) {
					return store.find("classes", "id", e.getAsJsonObject().get("classId").getAsString());
				}
			}
		}
		return null;
	}

	/** {"success", "message"}, as the app's Result and ServerResult read it. */
	private static JsonObject result(boolean success, String message) {
		JsonObject answer = new JsonObject();
		answer.addProperty("success", success);
		if (message != null) {
			answer.addProperty("message", message);
		}
		return answer;
	}
}
