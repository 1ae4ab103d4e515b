// Part of the backend stand-in (see StubServer): class and group files, group notices.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The API of class and group files, group notices, answered from the store. Lists:
 * "files.classFiles" (a file and the ids of the classes it belongs to), "files.groupFiles" (a file
 * and its forum and field), "files.notices" (a group notice with its attachment list) and
 * "files.attachments" (a notice attachment's bytes). A stored file keeps its bytes in base64 under
 * "data", which answers leave out. The resource routes serve the bytes of any area's stored files
 * by id.
 */
public class FilesApi {

	private static final String LEXIN = "xiaoxun/services/lexin/";

	static void register(StubServer server) {
		Store store = server.store;
		// A user's class files: those of his classes, filtered by a part of the name.
		server.route("GET", LEXIN + "user/([^/]+)/class/lib/list", req -> {
			List<String> classes = ids(store.user(req.group(1)).get("classIds").getAsString());
			String name = req.param("name");
			List<JsonObject> files = new ArrayList<JsonObject>();
			for (JsonElement e : store.list("files.classFiles")) {
				JsonObject file = e.getAsJsonObject();
				if (!Collections.disjoint(classes, ids(file.get("classIds").getAsString()))
						&& (name == null || file.get("resName").getAsString().contains(name))) {
					files.add(file);
				}
			}
			return page(files, req);
		});
		// An upload to the chosen classes (classIds), or to all the uploader's classes when none
		// are named.
		server.route("POST", LEXIN + "user/([^/]+)/class/lib/save", req -> {
			JsonObject file = file(store, req);
			String classIds = req.param("classIds");
			file.addProperty("classIds",
					classIds != null ? classIds : store.user(req.group(1)).get("classIds").getAsString());
			return saved(store.add("files.classFiles", "id", file));
		});
		// forum/{uid}/{forumId}/{fieldId}/lib/list: a group's files, as {"list": [...]}.
		server.route("GET", LEXIN + "forum/([^/]+)/([^/]+)/([^/]+)/lib/list", req -> {
			JsonObject answer = new JsonObject();
			answer.add("list", page(ofGroup(store, "files.groupFiles", req), req));
			return answer;
		});
		server.route("POST", LEXIN + "forum/([^/]+)/([^/]+)/([^/]+)/lib/save", req -> {
			JsonObject file = file(store, req);
			file.addProperty("forumId", req.group(2));
			file.addProperty("fieldId", req.group(3));
			return saved(store.add("files.groupFiles", "id", file));
		});
		server.route("GET", LEXIN + "forum/([^/]+)/([^/]+)/([^/]+)/lib/remove", req -> removed(store, "files.groupFiles", req));
		// A group's notices, newest first, page (from 1) by limit, as {"list": [...]}.
		server.route("GET", LEXIN + "forum/([^/]+)/([^/]+)/([^/]+)/notice/list", req -> {
			List<JsonObject> notices = ofGroup(store, "files.notices", req);
			Collections.reverse(notices);
			int limit = Integer.parseInt(req.param("limit"));
			int from = (Integer.parseInt(req.param("page")) - 1) * limit;
			JsonArray list = new JsonArray();
			for (JsonObject notice : notices.subList(Math.min(from, notices.size()),
					Math.min(from + limit, notices.size()))) {
				list.add(notice);
			}
			JsonObject answer = new JsonObject();
			answer.add("list", list);
			return answer;
		});
		// A new notice: title, content, the voice's duration and its files (pictures, documents,
		// the voice), each kept as an attachment.
		server.route("POST", LEXIN + "forum/([^/]+)/([^/]+)/([^/]+)/notice/save", req -> {
			JsonObject notice = new JsonObject();
			notice.addProperty("id", store.nextId());
			notice.addProperty("forumId", req.group(2));
			notice.addProperty("fieldId", req.group(3));
			notice.addProperty("title", req.param("title"));
			notice.addProperty("content", req.param("content"));
			notice.addProperty("duration", req.param("duration"));
			notice.addProperty("name", store.user(req.group(1)).get("name").getAsString());
			notice.addProperty("dateline", System.currentTimeMillis() / 1000);
			JsonArray attachments = new JsonArray();
			for (Map.Entry<String, byte[]> part : req.files.entrySet()) {
				String fileName = req.fileNames.get(part.getKey());
				JsonObject data = new JsonObject();
				data.addProperty("id", store.nextId());
				data.addProperty("data", Base64.getEncoder().encodeToString(part.getValue()));
				store.add("files.attachments", "id", data);
				JsonObject attachment = new JsonObject();
				attachment.addProperty("id", data.get("id").getAsString());
				attachment.addProperty("resModuleId", data.get("id").getAsString());
				attachment.addProperty("name", baseName(fileName));
				attachment.addProperty("resSuffix", suffix(fileName));
				attachment.addProperty("type", attachmentType(suffix(fileName)));
				attachments.add(attachment);
			}
			notice.add("attachmentList", attachments);
			return saved(store.add("files.notices", "id", notice));
		});
		server.route("GET", LEXIN + "forum/([^/]+)/([^/]+)/([^/]+)/notice/remove", req -> removed(store, "files.notices", req));
		// A stored file's bytes by its id, whichever area stored it: as a download, or as a
		// picture (a picture's thumbnail and its source are its own bytes here; a lesson's video
		// has MicroApi's placeholder).
		server.route("GET", "xiaoxun/resource/([^/]+)/download", req -> store.fileData(req.group(1)));
		server.route("GET", "xiaoxun/resource/view/img_(?:thumb|src)/([^/]+)", req -> store.find("micro.videos",
				"resourceId", req.group(1)) == null ? store.fileData(req.group(1)) : MicroApi.placeholder());
	}

	/** A file of a multipart upload, as the app's ClassFileDTO shows it, with its bytes. */
	private static JsonObject file(Store store, StubServer.Req req) {
		Map.Entry<String, byte[]> part = req.files.entrySet().iterator().next();
		String fileName = req.fileNames.get(part.getKey());
		JsonObject file = new JsonObject();
		file.addProperty("id", store.nextId());
		file.addProperty("resName", baseName(fileName));
		file.addProperty("suffix", suffix(fileName));
		file.addProperty("size", part.getValue().length);
		file.addProperty("dateline", System.currentTimeMillis() / 1000);
		String type = attachmentType(suffix(fileName));
		file.addProperty("fileType", "image".equals(type) ? 1 : "video".equals(type) ? 2 : 0);
		file.addProperty("uid", req.param("uid"));
		file.addProperty("data", Base64.getEncoder().encodeToString(part.getValue()));
		return file;
	}

	private static JsonObject saved(JsonObject o) {
		JsonObject answer = new JsonObject();
		answer.addProperty("success", true);
		answer.addProperty("id", o.get("id").getAsLong());
		return answer;
	}

	/** Removes the group's objects of the list (see ofGroup) whose id is in ids (comma separated). */
	private static JsonObject removed(Store store, String list, StubServer.Req req) {
		synchronized (store) {
			for (JsonObject o : ofGroup(store, list, req)) {
				if (ids(req.param("ids")).contains(o.get("id").getAsString())) {
					store.list(list).remove(o);
				}
			}
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("success", true);
		return answer;
	}

	/** The objects of the list that belong to the forum and field of the path (groups 2 and 3). */
	private static List<JsonObject> ofGroup(Store store, String list, StubServer.Req req) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonElement e : store.list(list)) {
			JsonObject o = e.getAsJsonObject();
			if (o.get("forumId").getAsString().equals(req.group(2))
					&& o.get("fieldId").getAsString().equals(req.group(3))) {
				found.add(o);
			}
		}
		return found;
	}

	/**
	 * Files newest first (by dateline, then id), those older than maxIdNotIncludeSelf or newer than
	 * minIdNotIncludeSelf when given, at most limit of them, without their bytes.
	 */
	private static JsonArray page(List<JsonObject> files, StubServer.Req req) {
		List<JsonObject> sorted = new ArrayList<JsonObject>(files);
		Collections.sort(sorted, (a, b) -> a.get("dateline").getAsLong() != b.get("dateline").getAsLong()
				? Long.compare(b.get("dateline").getAsLong(), a.get("dateline").getAsLong())
				: Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
		String max = req.param("maxIdNotIncludeSelf");
		String min = req.param("minIdNotIncludeSelf");
		int limit = Integer.parseInt(req.param("limit"));
		JsonArray page = new JsonArray();
		for (JsonObject file : sorted) {
			long id = file.get("id").getAsLong();
			if ((max == null || id < Long.parseLong(max)) && (min == null || id > Long.parseLong(min))
					&& page.size() < limit) {
				JsonObject shown = file.deepCopy();
				shown.remove("data");
				page.add(shown);
			}
		}
		return page;
	}

	private static List<String> ids(String commaSeparated) {
		return Arrays.asList(commaSeparated.split(","));
	}

	private static String baseName(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? fileName : fileName.substring(0, dot);
	}

	private static String suffix(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}

	/** "image", "audio" or "video" for those kinds of file, otherwise the suffix itself. */
	private static String attachmentType(String suffix) {
		String s = suffix.toLowerCase();
		if (Arrays.asList("png", "jpg", "jpeg", "gif", "bmp").contains(s)) {
			return "image";
		} else if (Arrays.asList("amr", "mp3", "wav").contains(s)) {
			return "audio";
		} else if (Arrays.asList("mp4", "3gp", "avi", "mov", "wmv", "rm", "rmvb", "amv").contains(s)) {
			return "video";
		}
		return s;
	}
}
