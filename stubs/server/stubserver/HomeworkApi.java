// Part of the backend stand-in (see StubServer): homework.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The API of homework, answered from the store. A homework is kept in "homework.homeworks" as
 * {id, teacherId, content, dateline (seconds), receivers (student uids), resList (attachments),
 * readers, stars}; a student's handed-in work in "homework.answers" as {homeworkId, uid, dateline,
 * answers (attachments)}; the bytes of the files of both in "homework.files" as {resourceId,
 * data (Base64)}, which the resource download route serves. The app hands in no work: that is done on the
 * school's web side, so the data file's "homework" object may hold homeworks, answers and their
 * files made there.
 */
public class HomeworkApi {

	static final String HOMEWORKS = "homework.homeworks";
	static final String ANSWERS = "homework.answers";
	static final String FILES = "homework.files";

	static void register(StubServer server) {
		Store store = server.store;
		JsonObject made = store.object("homework");
		for (String what : new String[] { "homeworks", "answers", "files" }) {
			if (made.has(what)) {
				for (JsonElement e : made.getAsJsonArray(what)) {
					store.list("homework." + what).add(e.deepCopy());
				}
			}
		}
		// homework/list/<uid>: the homeworks the user published (teacher) or receives, newest
		// first; flag 1 keeps those not yet handed in, 3 those the user starred; teacherId keeps
		// those of the listed teachers.
		server.route("GET", "xiaoxun/services/lexin/homework/list/([^/]+)", req -> {
			String uid = req.group(1);
			String flag = req.param("flag");
			List<String> teachers = req.param("teacherId") == null ? null : Arrays.asList(req.param("teacherId").split(","));
			List<JsonObject> found = new ArrayList<JsonObject>();
			for (JsonObject hw : homeworksOf(store, uid)) {
				int submitted = answersOf(store, hw.get("id").getAsString()).size();
				if ("3".equals(flag) && !has(hw, "stars", uid)) {
					continue;
				}
				if ("1".equals(flag) && (isTeacher(store, uid) ? submitted >= hw.getAsJsonArray("receivers").size()
						: answerOf(store, hw.get("id").getAsString(), uid) != null)) {
					continue;
				}
				if (teachers != null && !teachers.contains(hw.get("teacherId").getAsString())) {
					continue;
				}
				JsonObject item = new JsonObject();
				item.add("id", hw.get("id"));
				item.add("content", hw.get("content"));
				item.add("dateline", hw.get("dateline"));
				item.addProperty("readed", has(hw, "readers", uid) ? 1 : 0);
				item.addProperty("star", has(hw, "stars", uid) ? 1 : 0);
				item.addProperty("stdCount", String.valueOf(hw.getAsJsonArray("receivers").size()));
				item.addProperty("submitCount", submitted);
				found.add(item);
			}
			return StubServer.page(found, req);
		});
		// homework/<uid>/content/<id>: the content and attachments; the homework counts as read.
		server.route("GET", "xiaoxun/services/lexin/homework/([^/]+)/content/([^/]+)", req -> {
			JsonObject hw = store.find(HOMEWORKS, "id", req.group(2));
			JsonObject answer = new JsonObject();
			if (hw == null) {
				answer.addProperty("message", "作业已被删除");
				return answer;
			}
			mark(hw, "readers", req.group(1), true);
			answer.add("content", hw.get("content"));
			answer.add("resList", hw.get("resList"));
			return answer;
		});
		// homework/<uid>/teacher/list: the teachers of the homeworks the user receives.
		server.route("GET", "xiaoxun/services/lexin/homework/([^/]+)/teacher/list", req -> {
			Set<String> uids = new LinkedHashSet<String>();
			for (JsonObject hw : homeworksOf(store, req.group(1))) {
				uids.add(hw.get("teacherId").getAsString());
			}
			JsonArray answer = new JsonArray();
			for (String teacher : uids) {
				JsonObject t = new JsonObject();
				t.addProperty("uid", teacher);
				t.add("name", store.user(teacher).get("name"));
				answer.add(t);
			}
			return answer;
		});
		// homework/<uid>/answers/<id>/get: for the homework's teacher each receiver with the work
		// handed in (count empty when none); for a student the files of the own work.
		server.route("GET", "xiaoxun/services/lexin/homework/([^/]+)/answers/([^/]+)/get", req -> {
			String uid = req.group(1);
			JsonObject hw = store.find(HOMEWORKS, "id", req.group(2));
			List<JsonObject> found = new ArrayList<JsonObject>();
			if (uid.equals(hw.get("teacherId").getAsString())) {
				for (JsonElement receiver : hw.getAsJsonArray("receivers")) {
					JsonObject student = store.user(receiver.getAsString());
					JsonObject work = new JsonObject();
					work.add("uid", student.get("userId"));
					work.add("name", student.get("name"));
					work.add("className", classOf(store, student.get("classIds").getAsString().split(",")[0]).get("name"));
					JsonObject answer = answerOf(store, hw.get("id").getAsString(), receiver.getAsString());
					if (answer != null) {
						work.addProperty("count", String.valueOf(answer.getAsJsonArray("answers").size()));
						work.add("dateline", answer.get("dateline"));
						work.add("answers", answer.get("answers"));
					}
					found.add(work);
				}
			} else {
				JsonObject answer = answerOf(store, hw.get("id").getAsString(), uid);
				if (answer != null) {
					for (JsonElement file : answer.getAsJsonArray("answers")) {
						found.add(file.getAsJsonObject());
					}
				}
			}
			return StubServer.page(found, req);
		});
		// homework/<uid>/clazz/list/: the teacher's classes.
		server.route("GET", "xiaoxun/services/lexin/homework/([^/]+)/clazz/list/?", req -> {
			JsonArray answer = new JsonArray();
			for (String classId : store.user(req.group(1)).get("classIds").getAsString().split(",")) {
				JsonObject c = new JsonObject();
				c.addProperty("id", classId);
				c.add("name", classOf(store, classId).get("name"));
				answer.add(c);
			}
			return answer;
		});
		// homework/clazz/<classId>/stds: the students of a class, as receivers.
		server.route("GET", "xiaoxun/services/lexin/homework/clazz/([^/]+)/stds", req -> {
			JsonArray answer = new JsonArray();
			for (JsonObject student : studentsOf(store, req.group(1))) {
				answer.add(receiver(store, student, req.group(1)));
			}
			return answer;
		});
		// homework/<uid>/student/search: the students of the teacher's classes whose name holds
		// the text.
		server.route("POST", "xiaoxun/services/lexin/homework/([^/]+)/student/search", req -> {
			JsonArray answer = new JsonArray();
			for (String classId : store.user(req.group(1)).get("classIds").getAsString().split(",")) {
				for (JsonObject student : studentsOf(store, classId)) {
					if (student.get("name").getAsString().contains(req.param("name"))
							&& answer.size() < Integer.parseInt(req.param("limit"))) {
						answer.add(receiver(store, student, classId));
					}
				}
			}
			return answer;
		});
		// homework/publish/<uid>: content, the classes sent whole, the students picked one by one
		// and the files (pictures, then a voice with its duration); answers the new id.
		server.route("POST", "xiaoxun/services/lexin/homework/publish/([^/]+)", req -> {
			Set<String> receivers = new LinkedHashSet<String>();
			if (req.param("classes") != null) {
				for (String classId : req.param("classes").split(",")) {
					for (JsonObject student : studentsOf(store, classId)) {
						receivers.add(student.get("userId").getAsString());
					}
				}
			}
			if (req.param("students") != null) {
				receivers.addAll(Arrays.asList(req.param("students").split(",")));
			}
			JsonObject hw = new JsonObject();
			hw.addProperty("id", store.nextId());
			hw.addProperty("teacherId", req.group(1));
			hw.addProperty("content", req.param("content"));
			hw.addProperty("dateline", FeedApi.now());
			JsonArray list = new JsonArray();
			for (String receiver : receivers) {
				list.add(receiver);
			}
			hw.add("receivers", list);
			JsonArray resList = new JsonArray();
			for (Map.Entry<String, byte[]> file : req.files.entrySet()) {
				String name = req.fileNames.get(file.getKey());
				String suffix = name.substring(name.lastIndexOf('.') + 1);
				JsonObject res = new JsonObject();
				res.addProperty("id", store.nextId());
				res.addProperty("resourceId", store.nextId());
				res.addProperty("resourceName", name);
				res.addProperty("suffix", suffix);
				res.addProperty("fileType", "amr".equals(suffix) ? "audio" : "image");
				res.addProperty("size", String.valueOf(file.getValue().length));
				if ("amr".equals(suffix)) {
					res.addProperty("duration", req.param("duration"));
				}
				resList.add(res);
				JsonObject data = new JsonObject();
				data.add("resourceId", res.get("resourceId"));
				data.addProperty("data", Base64.getEncoder().encodeToString(file.getValue()));
				store.add(FILES, "id", data);
			}
			hw.add("resList", resList);
			store.add(HOMEWORKS, "id", hw);
			return hw.get("id").getAsString();
		});
		// homework/<uid>/fav/<id>/star?flag=1|0: stars the homework for the user or takes the star.
		server.route("GET", "xiaoxun/services/lexin/homework/([^/]+)/fav/([^/]+)/star", req -> {
			mark(store.find(HOMEWORKS, "id", req.group(2)), "stars", req.group(1), "1".equals(req.param("flag")));
			JsonObject answer = new JsonObject();
			answer.addProperty("success", true);
			return answer;
		});
	}

	static boolean isTeacher(Store store, String uid) {
		return "teacher".equals(store.user(uid).get("role").getAsString());
	}

	/** The homeworks the user published (teacher) or receives (student; a parent's class), newest first. */
	static List<JsonObject> homeworksOf(Store store, String uid) {
		JsonObject user = store.user(uid);
		List<String> classIds = Arrays.asList(user.get("classIds").getAsString().split(","));
		List<JsonObject> list = new ArrayList<JsonObject>();
		JsonArray all = store.list(HOMEWORKS);
		for (int i = all.size() - 1; i >= 0; i--) {
			JsonObject hw = all.get(i).getAsJsonObject();
			boolean mine;
			if (isTeacher(store, uid)) {
				mine = uid.equals(hw.get("teacherId").getAsString());
			} else if ("parent".equals(user.get("role").getAsString())) {
				mine = false;
				for (JsonElement receiver : hw.getAsJsonArray("receivers")) {
					String classIdsOfReceiver = store.user(receiver.getAsString()).get("classIds").getAsString();
					mine |= !Collections.disjoint(classIds, Arrays.asList(classIdsOfReceiver.split(",")));
				}
			} else {
				mine = has(hw, "receivers", uid);
			}
			if (mine) {
				list.add(hw);
			}
		}
		return list;
	}

	static List<JsonObject> answersOf(Store store, String homeworkId) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : store.list(ANSWERS)) {
			if (homeworkId.equals(e.getAsJsonObject().get("homeworkId").getAsString())) {
				list.add(e.getAsJsonObject());
			}
		}
		return list;
	}

	static JsonObject answerOf(Store store, String homeworkId, String uid) {
		for (JsonObject answer : answersOf(store, homeworkId)) {
			if (uid.equals(answer.get("uid").getAsString())) {
				return answer;
			}
		}
		return null;
	}

	/** The students whose classes hold the class. */
	static List<JsonObject> studentsOf(Store store, String classId) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : store.list("users")) {
			JsonObject user = e.getAsJsonObject();
			if ("student".equals(user.get("role").getAsString())
					&& Arrays.asList(user.get("classIds").getAsString().split(",")).contains(classId)) {
				list.add(user);
			}
		}
		return list;
	}

	static JsonObject classOf(Store store, String classId) {
		return store.find("classes", "id", classId);
	}

	private static JsonObject receiver(Store store, JsonObject student, String classId) {
		JsonObject r = new JsonObject();
		r.add("uid", student.get("userId"));
		r.add("name", student.get("name"));
		r.addProperty("classId", classId);
		r.add("className", classOf(store, classId).get("name"));
		return r;
	}

	/** Whether the list field of the object holds the uid. */
	static boolean has(JsonObject o, String field, String uid) {
		if (!o.has(field)) {
			return false;
		}
		for (JsonElement e : o.getAsJsonArray(field)) {
			if (uid.equals(e.getAsString())) {
				return true;
			}
		}
		return false;
	}

	/** Puts the uid into the list field of the object, or takes it out. */
	static synchronized void mark(JsonObject o, String field, String uid, boolean on) {
		if (!o.has(field)) {
			o.add(field, new JsonArray());
		}
		JsonArray list = o.getAsJsonArray(field);
		for (int i = list.size() - 1; i >= 0; i--) {
			if (uid.equals(list.get(i).getAsString())) {
				list.remove(i);
			}
		}
		if (on) {
			list.add(uid);
		}
	}
}
