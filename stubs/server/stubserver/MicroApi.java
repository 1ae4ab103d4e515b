// Part of the backend stand-in (see StubServer): micro-lessons, RSS and the other content pages.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The API of micro-lessons, RSS and the other content pages, answered from the store. The
 * lessons of the data file's "micro" object are copied into "micro.lessons" and their videos into
 * "micro.videos" ({resourceId, data (Base64)}) at the start; the app adds its uploads there and
 * its comments to "micro.comments", and every opening of a lesson is logged in "micro.viewlogs".
 * The data file also gives what the school's web side makes: the grades and tags offered as
 * filters, the RSS feeds, the app center's apps (their icons are served as plain placeholders)
 * and banners, and the classes' timetables. Lessons shared with all schools (isShare "1") make the
 * public list; those of other schools carry their author's and school's names (name, schoolName).
 */
public class MicroApi {

	static void register(StubServer server) {
		Store store = server.store;
		JsonObject micro = store.object("micro");
		for (String what : new String[] { "lessons", "videos" }) {
			if (micro.has(what)) {
				for (JsonElement e : micro.getAsJsonArray(what)) {
					store.list("micro." + what).add(e.deepCopy());
				}
			}
		}

		// The lessons of the user's school by course: [{"courseName", "resList": [lesson]}], one
		// page of courses; the filters are optional.
		server.route("GET", "xiaoxun/services/lexin/courseMicro/(\\w+)/list/?", req -> {
			JsonObject user = store.user(req.group(1));
			String search = req.param("searchParam");
			JsonArray groups = new JsonArray();
			for (JsonElement c : store.list("courses")) {
				JsonObject course = c.getAsJsonObject();
				JsonArray lessons = new JsonArray();
				for (JsonElement e : store.list("micro.lessons")) {
					JsonObject lesson = e.getAsJsonObject();
					if (is(lesson, "schoolId", user.get("schoolId").getAsString())
							&& is(lesson, "courseId", course.get("id").getAsString())
							&& is(lesson, "courseId", req.param("subjectId"))
							&& is(lesson, "levelId", req.param("levelId"))
							&& is(lesson, "uid", req.param("teacherId"))
							&& (search == null || lesson.get("resourceName").getAsString().contains(search))) {
						lessons.add(lessonOf(store, lesson));
					}
				}
				if (lessons.size() > 0) {
					JsonObject group = new JsonObject();
					group.addProperty("courseName", course.get("courseName").getAsString());
					group.add("resList", lessons);
					groups.add(group);
				}
			}
			return StubServer.page(groups.asList(), req);
		});
		// The filters of that list: the teachers with lessons, the grades and the subjects.
		server.route("GET", "xiaoxun/services/lexin/course/micro/(\\w+)/subject/?", req -> {
			JsonObject user = store.user(req.group(1));
			JsonArray teachers = new JsonArray();
			List<String> seen = new ArrayList<String>();
			for (JsonElement e : store.list("micro.lessons")) {
				JsonObject lesson = e.getAsJsonObject();
				String uid = lesson.get("uid").getAsString();
				if (is(lesson, "schoolId", user.get("schoolId").getAsString()) && !seen.contains(uid)) {
					seen.add(uid);
					JsonObject teacher = new JsonObject();
					teacher.addProperty("teacherId", uid);
					teacher.addProperty("authorName", store.user(uid).get("name").getAsString());
					teachers.add(teacher);
				}
			}
			JsonObject sift = new JsonObject();
			sift.add("teacherList", teachers);
			sift.add("gradLevelList", micro.has("grades") ? micro.get("grades") : new JsonArray());
			sift.add("subjectList", subjects(store));
			JsonArray answer = new JsonArray();
			answer.add(sift);
			return answer;
		});
		// A lesson.
		server.route("GET", "xiaoxun/(?:services/lexin/)?coursemicro/info/(\\w+)/(\\w+)", req -> {
			JsonObject lesson = store.find("micro.lessons", "id", req.group(2));
			return lesson == null ? "" : lessonOf(store, lesson);
		});
		// Opening a lesson: logged, and the lesson's views go up.
		server.route("GET", "xiaoxun/services/lexin/coursemicro/viewlog/(\\w+)/(\\w+)", req -> {
			JsonObject lesson = store.find("micro.lessons", "id", req.group(2));
			JsonObject log = new JsonObject();
			log.addProperty("uid", req.group(1));
			log.addProperty("microId", req.group(2));
			log.addProperty("moduleType", req.param("moduleType"));
			log.addProperty("time", now());
			store.add("micro.viewlogs", "id", log);
			if (lesson != null) {
				synchronized (store) {
					lesson.addProperty("views", lesson.get("views").getAsInt() + 1);
				}
			}
			return result(lesson != null);
		});
		// The video of a lesson, by its resource id.
		server.route("GET", "xiaoxun/micro/play", req -> store.fileData(req.param("id")));

		// The comments of a lesson, the newest first.
		server.route("GET", "xiaoxun/services/lexin/courseMicroComment/(\\w+)/list/?", req -> {
			JsonArray answer = new JsonArray();
			for (JsonElement e : store.list("micro.comments")) {
				JsonObject comment = e.getAsJsonObject();
				if (is(comment, "microId", req.group(1))) {
					answer.add(commentOf(store, comment));
				}
			}
			JsonArray newestFirst = new JsonArray();
			for (int i = answer.size() - 1; i >= 0; i--) {
				newestFirst.add(answer.get(i));
			}
			return newestFirst;
		});
		// A comment on a lesson, or a reply to one of its comments (replyId).
		server.route("POST", "xiaoxun/services/lexin/courseMicro/(\\w+)/(\\w+)/comment", req -> {
			if (store.find("micro.lessons", "id", req.group(2)) == null) {
				return result(false);
			}
			JsonObject comment = new JsonObject();
			comment.addProperty("microId", req.group(2));
			comment.addProperty("uid", req.group(1));
			comment.addProperty("replyId", req.param("replyId"));
			comment.addProperty("moduleType", req.param("moduleType"));
			comment.addProperty("message", req.param("msg"));
			comment.addProperty("showTime", now());
			store.add("micro.comments", "id", comment);
			JsonObject answer = result(true);
			answer.add("comment", commentOf(store, comment));
			return answer;
		});
		// Removing one's own comment.
		server.route("GET", "xiaoxun/services/lexin/courseMicroComment/(\\w+)/(\\w+)/remove/?", req -> {
			JsonObject comment = store.find("micro.comments", "id", req.group(2));
			boolean own = comment != null && is(comment, "uid", req.group(1));
			if (own) {
				synchronized (store) {
					store.list("micro.comments").remove(comment);
				}
			}
			return result(own);
		});

		// The courses a teacher may publish a lesson for, one page.
		server.route("GET", "xiaoxun/services/lexin/global/micro/course/(\\w+)/list", req -> {
			JsonArray courses = new JsonArray();
			for (JsonElement c : store.list("courses")) {
				JsonObject course = new JsonObject();
				course.addProperty("id", c.getAsJsonObject().get("id").getAsString());
				course.addProperty("courseName", c.getAsJsonObject().get("courseName").getAsString());
				courses.add(course);
			}
			return StubServer.page(courses.asList(), req);
		});
		// A teacher publishes a lesson: the video (one file part) for a course, with a description.
		server.route("POST", "xiaoxun/services/lexin/course/(\\w+)/uploadSmallClass", req -> {
			JsonObject user = store.user(req.group(1));
			if (user == null || !"teacher".equals(user.get("role").getAsString()) || req.files.size() != 1
					|| store.find("courses", "id", req.param("courseId")) == null) {
				return result(false);
			}
			String part = req.files.keySet().iterator().next();
			String fileName = new java.io.File(req.fileNames.get(part)).getName();
			int dot = fileName.lastIndexOf('.');
			String resourceId = store.nextId();
			JsonObject video = new JsonObject();
			video.addProperty("resourceId", resourceId);
			video.addProperty("data", Base64.getEncoder().encodeToString(req.files.get(part)));
			store.add("micro.videos", "resourceId", video);
			JsonObject lesson = new JsonObject();
			lesson.addProperty("resourceId", resourceId);
			lesson.addProperty("resourceName", dot < 0 ? fileName : fileName.substring(0, dot));
			lesson.addProperty("suffix", dot < 0 ? "" : fileName.substring(dot + 1));
			lesson.addProperty("courseId", req.param("courseId"));
			JsonObject firstClass = store.find("classes", "id", user.get("classIds").getAsString().split(",")[0]);
			lesson.addProperty("levelId", firstClass == null ? null : firstClass.get("level").getAsString());
			lesson.addProperty("uid", req.group(1));
			lesson.addProperty("schoolId", user.get("schoolId").getAsString());
			lesson.addProperty("description", req.param("description"));
			lesson.addProperty("isCanView", req.param("isCanView"));
			lesson.addProperty("dateline", now());
			lesson.addProperty("views", 0);
			store.add("micro.lessons", "id", lesson);
			JsonObject answer = result(true);
			answer.addProperty("id", lesson.get("id").getAsString());
			return answer;
		});

		// The public lessons (isShare "1", of any school: the out-of-school tab), newest first, one
		// page; grade, subject, tag and a word of the name narrow them.
		server.route("POST", "xiaoxun/services/lexin/global/micro/resource/list/?", req -> {
			JsonArray found = new JsonArray();
			JsonArray all = store.list("micro.lessons");
			for (int i = all.size() - 1; i >= 0; i--) {
				JsonObject lesson = all.get(i).getAsJsonObject();
				if (is(lesson, "isShare", "1") && is(lesson, "levelId", req.param("levelId"))
						&& is(lesson, "courseId", req.param("subjectId")) && is(lesson, "tagId", req.param("tagId"))
						&& (req.param("searchParam") == null || lesson.get("resourceName").getAsString().contains(req.param("searchParam")))) {
					found.add(lessonOf(store, lesson));
				}
			}
			return StubServer.page(found.asList(), req);
		});
		// The filters of the public lessons: the grades, the tags and the subjects.
		server.route("GET", "xiaoxun/services/lexin/global/micro/sift/?", req -> {
			JsonObject sift = new JsonObject();
			sift.add("gradLevelList", micro.has("grades") ? micro.get("grades") : new JsonArray());
			sift.add("tagList", micro.has("tags") ? micro.get("tags") : new JsonArray());
			sift.add("subjectList", subjects(store));
			return sift;
		});
		// The lessons related to a public lesson: the public lessons of its course, itself among
		// them: {"about": [lesson]}.
		server.route("GET", "xiaoxun/services/lexin/global/micro/(\\w+)/recommed/(\\w+)/list", req -> {
			JsonObject shown = store.find("micro.lessons", "id", req.group(2));
			JsonArray about = new JsonArray();
			for (JsonElement e : store.list("micro.lessons")) {
				JsonObject lesson = e.getAsJsonObject();
				if (shown != null && is(lesson, "isShare", "1") && is(lesson, "courseId", shown.get("courseId").getAsString())) {
					about.add(lessonOf(store, lesson));
				}
			}
			JsonObject answer = new JsonObject();
			answer.add("about", about);
			return answer;
		});

		// The RSS feeds of the user's school.
		server.route("GET", "xiaoxun/services/lexin/rss/(\\w+)/list", req -> {
			JsonObject user = store.user(req.group(1));
			JsonArray feeds = new JsonArray();
			for (JsonElement e : rss(micro)) {
				JsonObject feed = e.getAsJsonObject();
				if (is(feed, "schoolId", user.get("schoolId").getAsString())) {
					JsonObject item = new JsonObject();
					item.addProperty("id", feed.get("id").getAsString());
					item.addProperty("name", feed.get("name").getAsString());
					feeds.add(item);
				}
			}
			return feeds;
		});
		// The articles of a feed: {"list": [{"title", "description", "link", "image"}]}.
		server.route("GET", "xiaoxun/services/lexin/rss/(\\w+)/content/list", req -> {
			JsonObject answer = new JsonObject();
			for (JsonElement e : rss(micro)) {
				if (is(e.getAsJsonObject(), "id", req.group(1))) {
					answer.add("list", e.getAsJsonObject().get("list"));
				}
			}
			return answer;
		});

		// The applications tab: the app center's apps of the user's school and the banners, each
		// under "result".
		server.route("GET", "opencampus/api/v1/app/list", req -> {
			JsonObject user = store.find("users", "username", req.param("username"));
			JsonArray apps = new JsonArray();
			for (JsonElement e : micro.has("apps") ? micro.getAsJsonArray("apps") : new JsonArray()) {
				if (user != null && is(e.getAsJsonObject(), "schoolId", user.get("schoolId").getAsString())) {
					apps.add(e);
				}
			}
			JsonObject answer = new JsonObject();
			answer.add("result", apps);
			return answer;
		});
		// The icons the apps name (on their own hosts, reached through the stand-in as a proxy,
		// so only the path is seen): a plain placeholder picture each.
		server.route("GET", "(?!xiaoxun/|opencampus/).+\\.png", req -> {
			for (JsonElement e : micro.has("apps") ? micro.getAsJsonArray("apps") : new JsonArray()) {
				if (e.getAsJsonObject().get("icon").getAsString().endsWith("/" + req.path)) {
					return placeholder();
				}
			}
			return null;
		});
		server.route("GET", "opencampus/api/v1/banner/list", req -> {
			JsonObject answer = new JsonObject();
			answer.add("result", micro.has("banners") ? micro.get("banners") : new JsonArray());
			return answer;
		});

		// The timetable page of the user's class (a web page the app shows): the week's lessons
		// by weekday and period, headed by the class and the date asked for.
		server.route("GET", "xiaoxun/app/courseSchedule", req -> {
			JsonObject user = store.user(req.param("uid"));
			String classId = user.get("classIds").getAsString().split(",")[0];
			StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h3>")
					.append(store.find("classes", "id", classId).get("name").getAsString()).append(' ')
					.append(req.param("date")).append("</h3><table><tr>");
			String[] weekdays = { "星期一", "星期二", "星期三", "星期四", "星期五" };
			for (String weekday : weekdays) {
				page.append("<th>").append(weekday).append("</th>");
			}
			page.append("</tr>");
			JsonArray days = new JsonArray();
			for (JsonElement e : micro.has("timetables") ? micro.getAsJsonArray("timetables") : new JsonArray()) {
				if (is(e.getAsJsonObject(), "classId", classId)) {
					days = e.getAsJsonObject().getAsJsonArray("days");
				}
			}
			for (int period = 0; days.size() > 0 && period < days.get(0).getAsJsonArray().size(); period++) {
				page.append("<tr>");
				for (JsonElement day : days) {
					String courseId = day.getAsJsonArray().get(period).getAsString();
					page.append("<td>").append(store.find("courses", "id", courseId).get("courseName").getAsString())
							.append("</td>");
				}
				page.append("</tr>");
			}
			return page.append("</table></body></html>").toString();
		});
	}

	/** The lesson as the app reads it (a WeiKeDTO): with its author's and school's names. */
	private static JsonObject lessonOf(Store store, JsonObject lesson) {
		JsonObject dto = lesson.deepCopy();
		JsonObject author = store.user(lesson.get("uid").getAsString());
		JsonObject school = store.find("schools", "id", lesson.get("schoolId").getAsString());
		// Another school's lesson names its author and school itself.
		if (author != null) {
			dto.addProperty("name", author.get("name").getAsString());
			dto.addProperty("schoolName", school == null ? null : school.get("name").getAsString());
		}
		int comments = 0;
		for (JsonElement e : store.list("micro.comments")) {
			if (is(e.getAsJsonObject(), "microId", lesson.get("id").getAsString())) {
				comments++;
			}
		}
		dto.addProperty("commentCount", String.valueOf(comments));
		return dto;
	}

	/** A comment as the app reads it (a WeiKeCommentDTO): author is the name of the one replied to. */
	private static JsonObject commentOf(Store store, JsonObject comment) {
		JsonObject user = store.user(comment.get("uid").getAsString());
		JsonObject dto = new JsonObject();
		dto.addProperty("id", comment.get("id").getAsString());
		dto.addProperty("uid", comment.get("uid").getAsString());
		dto.addProperty("name", user.get("name").getAsString());
		dto.addProperty("role", user.get("role").getAsString());
		JsonObject replied = comment.get("replyId").isJsonNull() ? null
				: store.find("micro.comments", "id", comment.get("replyId").getAsString());
		if (replied != null) {
			dto.addProperty("author", store.user(replied.get("uid").getAsString()).get("name").getAsString());
		}
		dto.addProperty("message", comment.get("message").getAsString());
		dto.addProperty("showTime", comment.get("showTime").getAsString());
		return dto;
	}

	private static JsonArray rss(JsonObject micro) {
		return micro.has("rss") ? micro.getAsJsonArray("rss") : new JsonArray();
	}

	/** Whether the object's field has the value; a null value (no filter) always matches. */
	private static boolean is(JsonObject o, String field, String value) {
		return value == null || (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(value));
	}

	/** The courses as the filters offer them: {subjectId, subjectName}. */
	private static JsonArray subjects(Store store) {
		JsonArray subjects = new JsonArray();
		for (JsonElement c : store.list("courses")) {
			JsonObject subject = new JsonObject();
			subject.addProperty("subjectId", c.getAsJsonObject().get("id").getAsString());
			subject.addProperty("subjectName", c.getAsJsonObject().get("courseName").getAsString());
			subjects.add(subject);
		}
		return subjects;
	}

	private static JsonObject result(boolean success) {
		JsonObject answer = new JsonObject();
		answer.addProperty("success", success);
		return answer;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	/**
	 * A plain placeholder picture: a solid square, as PNG (also a video's thumbnail, as the
	 * stand-in cuts no frame out of a video).
	 */
	static byte[] placeholder() throws IOException {
		BufferedImage image = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(new Color(0x4A90D9));
		g.fillRect(0, 0, 60, 60);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
