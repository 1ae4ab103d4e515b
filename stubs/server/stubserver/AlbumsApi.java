// Part of the backend stand-in (see StubServer): class and group albums.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * The API of class and group albums, answered from the store. Lists: "albums.classAlbums" (an
 * album of a class: id, classId, uid of its maker, name, description, power, dateline),
 * "albums.classPictures" (a picture of a class album: resourceId for its thumbnail,
 * resourceModuleId for the whole picture, albumId), "albums.groupAlbums" (an album of a group:
 * id, forumId, fieldId, uid, name, description, dateline) and "albums.groupPictures" (a picture of
 * a group album: id, rId, resourceModuleId, albumId). A picture keeps its bytes in base64 under
 * "data", which answers leave out; the picture view serves them by either of its ids.
 */
public class AlbumsApi {

	private static final String LEXIN = "xiaoxun/services/lexin/";

	static void register(StubServer server) {
		Store store = server.store;
		// class/{uid}/album/list: the albums of the user's classes, newest first, page (from 1)
		// by limit.
		server.route("GET", LEXIN + "class/([^/]+)/album/list", req -> {
			JsonArray albums = new JsonArray();
			for (JsonObject album : page(classAlbumsOf(store, req.group(1)), req)) {
				albums.add(shownClassAlbum(store, album, req.group(1)));
			}
			return albums;
		});
		// {uid}/class/album/power/list: the albums the user may upload to, those of his classes.
		server.route("GET", LEXIN + "([^/]+)/class/album/power/list", req -> {
			JsonArray albums = new JsonArray();
			for (JsonObject album : classAlbumsOf(store, req.group(1))) {
				albums.add(shownClassAlbum(store, album, req.group(1)));
			}
			return albums;
		});
		// teacher/{uid}/classes: the classes of the teacher.
		server.route("GET", LEXIN + "teacher/([^/]+)/classes", req -> {
			JsonArray classes = new JsonArray();
			for (String classId : ids(store.user(req.group(1)).get("classIds").getAsString())) {
				classes.add(store.find("classes", "id", classId).deepCopy());
			}
			return classes;
		});
		// class/{classId}/{uid}/album/add: a new album of the class; "-1" (from those who choose
		// no class) stands for the maker's own class.
		server.route("POST", LEXIN + "class/([^/]+)/([^/]+)/album/add", req -> {
			String classId = req.group(1);
			if ("-1".equals(classId)) {
				classId = ids(store.user(req.group(2)).get("classIds").getAsString()).get(0);
			}
			JsonObject album = new JsonObject();
			album.addProperty("id", store.nextId());
			album.addProperty("classId", classId);
			album.addProperty("uid", req.group(2));
			album.addProperty("name", req.param("name"));
			album.addProperty("description", req.param("description"));
			album.addProperty("power", req.param("power"));
			album.addProperty("dateline", System.currentTimeMillis() / 1000);
			store.add("albums.classAlbums", "id", album);
			JsonObject answer = new JsonObject();
			answer.addProperty("success", true);
			answer.addProperty("albumId", album.get("id").getAsString());
			return answer;
		});
		// class/{albumId}/{uid}/album/edit: the album's new name, description and power.
		server.route("POST", LEXIN + "class/([^/]+)/([^/]+)/album/edit", req -> {
			JsonObject album = store.find("albums.classAlbums", "id", req.group(1));
			for (String field : new String[] { "name", "description", "power" }) {
				album.addProperty(field, req.param(field));
			}
			return success();
		});
		// class/{uid}/album/{albumId}/upload/photo: the pictures of a multipart upload, posted to
		// the feed as one; the answer gives their resource ids.
		server.route("POST", LEXIN + "class/([^/]+)/album/([^/]+)/upload/photo", req -> {
			JsonArray resourceIds = new JsonArray();
			List<JsonObject> pictures = new ArrayList<JsonObject>();
			for (byte[] data : req.files.values()) {
				JsonObject picture = picture(store, req.group(1), req.group(2), req.param("description"), data);
				picture.addProperty("resourceId", store.nextId());
				store.add("albums.classPictures", "resourceModuleId", picture);
				resourceIds.add(picture.get("resourceId").getAsString());
				pictures.add(picture);
			}
			FeedApi.postAlbumUpload(store, req.group(1), req.group(2), req.param("description"), pictures);
			JsonObject answer = new JsonObject();
			answer.add("resourceIds", resourceIds);
			return answer;
		});
		// class/album/{albumId}/photo/list: the album's pictures, newest first, page by limit.
		server.route("GET", LEXIN + "class/album/([^/]+)/photo/list", req -> {
			JsonArray pictures = new JsonArray();
			for (JsonObject picture : page(picturesOf(store, "albums.classPictures", req.group(1)), req)) {
				pictures.add(shown(picture));
			}
			return pictures;
		});
		// class/{uid}/album/{albumId}/photo/delete: removes the album's pictures whose
		// resourceModuleId is in moduleTypeIds (comma separated).
		server.route("POST", LEXIN + "class/([^/]+)/album/([^/]+)/photo/delete", req -> {
			removePictures(store, "albums.classPictures", "resourceModuleId", req.group(2),
					ids(req.param("moduleTypeIds")));
			return success();
		});

		// forum/{uid}/{forumId}/{fieldId}/album/list: the group's albums, newest first, as
		// {"success", "list"}.
		server.route("GET", LEXIN + "forum/([^/]+)/([^/]+)/([^/]+)/album/list", req -> {
			JsonArray albums = new JsonArray();
			for (JsonObject album : page(groupAlbumsOf(store, req.group(2), req.group(3)), req)) {
				JsonObject shown = album.deepCopy();
				List<JsonObject> pictures = picturesOf(store, "albums.groupPictures", album.get("id").getAsString());
				shown.addProperty("count", pictures.size());
				shown.addProperty("rId", pictures.isEmpty() ? 0 : pictures.get(0).get("rId").getAsLong());
				albums.add(shown);
			}
			return success(albums);
		});
		// forum/{uid}/{forumId}/{fieldId}/{albumId}/photo/list: the album's pictures, newest first.
		server.route("GET", LEXIN + "forum/([^/]+)/([^/]+)/([^/]+)/([^/]+)/photo/list", req -> {
			JsonArray pictures = new JsonArray();
			for (JsonObject picture : page(picturesOf(store, "albums.groupPictures", req.group(4)), req)) {
				pictures.add(shown(picture));
			}
			return success(pictures);
		});
		// forum/{uid}/{forumId}/{fieldId}/album/save: a new album (name, description) or, with
		// "id", an existing one, and the pictures of the upload added to it.
		server.route("POST", LEXIN + "forum/([^/]+)/([^/]+)/([^/]+)/album/save", req -> {
			JsonObject album = req.param("id") == null ? null : store.find("albums.groupAlbums", "id", req.param("id"));
			if (album == null) {
				album = new JsonObject();
				album.addProperty("id", store.nextId());
				album.addProperty("forumId", req.group(2));
				album.addProperty("fieldId", req.group(3));
				album.addProperty("uid", req.group(1));
				album.addProperty("name", req.param("name"));
				album.addProperty("description", req.param("description"));
				album.addProperty("dateline", System.currentTimeMillis() / 1000);
				store.add("albums.groupAlbums", "id", album);
			}
			for (byte[] data : req.files.values()) {
				JsonObject picture = picture(store, req.group(1), album.get("id").getAsString(),
						req.param("description"), data);
				picture.addProperty("rId", store.nextId());
				store.add("albums.groupPictures", "id", picture);
			}
			JsonObject answer = success();
			answer.addProperty("id", album.get("id").getAsLong());
			return answer;
		});
		// forum/{uid}/{forumId}/{fieldId}/{albumId}/photo/remove: removes the album's pictures
		// whose id is in ids (comma separated).
		server.route("GET", LEXIN + "forum/([^/]+)/([^/]+)/([^/]+)/([^/]+)/photo/remove", req -> {
			removePictures(store, "albums.groupPictures", "id", req.group(4), ids(req.param("ids")));
			return success();
		});
		// forum/{uid}/{forumId}/{fieldId}/album/{albumId}/remove: removes the group's album and its
		// pictures.
		server.route("GET", LEXIN + "forum/([^/]+)/([^/]+)/([^/]+)/album/([^/]+)/remove", req -> {
			synchronized (store) {
				store.list("albums.groupAlbums").remove(store.find("albums.groupAlbums", "id", req.group(4)));
				JsonArray pictures = store.list("albums.groupPictures");
				for (int i = pictures.size() - 1; i >= 0; i--) {
					if (pictures.get(i).getAsJsonObject().get("albumId").getAsString().equals(req.group(4))) {
						pictures.remove(i);
					}
				}
			}
			return success();
		});
	}

	/** The class albums of the user's classes, newest first. */
	private static List<JsonObject> classAlbumsOf(Store store, String uid) {
		List<String> classes = ids(store.user(uid).get("classIds").getAsString());
		List<JsonObject> albums = new ArrayList<JsonObject>();
		for (JsonElement e : store.list("albums.classAlbums")) {
			if (classes.contains(e.getAsJsonObject().get("classId").getAsString())) {
				albums.add(e.getAsJsonObject());
			}
		}
		Collections.reverse(albums);
		return albums;
	}

	/**
	 * A class album as the viewer sees it: its class's name, its count of pictures, the newest
	 * picture as its cover, and ismanager 1 for its maker and the teachers of its class.
	 */
	private static JsonObject shownClassAlbum(Store store, JsonObject album, String viewerId) {
		JsonObject shown = album.deepCopy();
		String id = album.get("id").getAsString();
		shown.addProperty("classFullName", store.find("classes", "id", album.get("classId").getAsString())
				.get("name").getAsString());
		List<JsonObject> pictures = picturesOf(store, "albums.classPictures", id);
		shown.addProperty("count", String.valueOf(pictures.size()));
		if (!pictures.isEmpty()) {
			shown.addProperty("resourceId", pictures.get(0).get("resourceId").getAsString());
		}
		JsonObject viewer = store.user(viewerId);
		boolean manager = viewerId.equals(album.get("uid").getAsString())
				|| ("teacher".equals(viewer.get("role").getAsString())
						&& ids(viewer.get("classIds").getAsString()).contains(album.get("classId").getAsString()));
		shown.addProperty("ismanager", manager ? 1 : 0);
		return shown;
	}

	/** The group albums of the forum's field, newest first. */
	private static List<JsonObject> groupAlbumsOf(Store store, String forumId, String fieldId) {
		List<JsonObject> albums = new ArrayList<JsonObject>();
		for (JsonElement e : store.list("albums.groupAlbums")) {
			JsonObject album = e.getAsJsonObject();
			if (album.get("forumId").getAsString().equals(forumId)
					&& album.get("fieldId").getAsString().equals(fieldId)) {
				albums.add(album);
			}
		}
		Collections.reverse(albums);
		return albums;
	}

	/** A new picture of the album, with its module id and its bytes. */
	private static JsonObject picture(Store store, String uid, String albumId, String description, byte[] data) {
		JsonObject picture = new JsonObject();
		picture.addProperty("resourceModuleId", store.nextId());
		picture.addProperty("albumId", albumId);
		picture.addProperty("uid", uid);
		picture.addProperty("description", description);
		picture.addProperty("dateline", System.currentTimeMillis() / 1000);
		picture.addProperty("data", Base64.getEncoder().encodeToString(data));
		return picture;
	}

	/** The pictures of the album in the list, newest first. */
	private static List<JsonObject> picturesOf(Store store, String list, String albumId) {
		List<JsonObject> pictures = new ArrayList<JsonObject>();
		for (JsonElement e : store.list(list)) {
			if (e.getAsJsonObject().get("albumId").getAsString().equals(albumId)) {
				pictures.add(e.getAsJsonObject());
			}
		}
		Collections.reverse(pictures);
		return pictures;
	}

	private static void removePictures(Store store, String list, String idField, String albumId, List<String> ids) {
		synchronized (store) {
			JsonArray pictures = store.list(list);
			for (int i = pictures.size() - 1; i >= 0; i--) {
				JsonObject picture = pictures.get(i).getAsJsonObject();
				if (picture.get("albumId").getAsString().equals(albumId)
						&& ids.contains(picture.get(idField).getAsString())) {
					pictures.remove(i);
				}
			}
		}
	}

	/** The page (from 1) of limit objects that the request asks for. */
	private static List<JsonObject> page(List<JsonObject> all, StubServer.Req req) {
		int limit = Integer.parseInt(req.param("limit"));
		int from = (Integer.parseInt(req.param("page")) - 1) * limit;
		return all.subList(Math.min(from, all.size()), Math.min(from + limit, all.size()));
	}

	private static JsonObject shown(JsonObject picture) {
		JsonObject shown = picture.deepCopy();
		shown.remove("data");
		return shown;
	}

	private static JsonObject success() {
		JsonObject answer = new JsonObject();
		answer.addProperty("success", true);
		return answer;
	}

	private static JsonObject success(JsonArray list) {
		JsonObject answer = success();
		answer.add("list", list);
		return answer;
	}

	private static List<String> ids(String commaSeparated) {
		return Arrays.asList(commaSeparated.split(","));
	}
}
