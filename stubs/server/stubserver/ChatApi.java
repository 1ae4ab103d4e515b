// Part of the backend stand-in (see StubServer): chat and contacts (people, friends, groups, conversations).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * The API of chat and contacts (people, friends, groups, conversations), answered from the store:
 * the users and classes of the data file, its school-made groups ("chat" object, "forums") copied
 * to the list chat.forums (with the groups the app creates), and what the app writes: chat.applies (friend applications),
 * chat.friends (pairs uid/fuid), chat.messages (the chats the XMPP server relayed, see
 * ChatRecorder and GroupRelay), chat.resources (the pictures and voices sent in chats, with their
 * bytes), chat.removed (the conversations each user deleted), chat.reads (those each user read).
 */
public class ChatApi {

	static void register(StubServer server) {
		final Store store = server.store;
		JsonObject chat = store.object("chat");
		if (chat.has("forums")) {
			for (JsonElement forum : chat.getAsJsonArray("forums")) {
				store.add("chat.forums", "id", forum.getAsJsonObject().deepCopy());
			}
		}
		ChatRecorder.follow(store);

		// The contact groups of a user as a tree: groups of people ("userList") and the groups the
		// user is a member of ("forumList"); with "search", the people of these groups whose name
		// holds it ("data").
		server.route("POST", "xiaoxun/services/lexin/u/([^/]+)/contacts", req -> {
			if (req.param("search") != null) {
				JsonArray found = new JsonArray();
				List<JsonObject> seen = new ArrayList<JsonObject>();
				for (Group group : groups(store, req.group(1))) {
					for (JsonObject user : group.users) {
						if (!seen.contains(user) && user.get("name").getAsString().contains(req.param("search"))) {
							seen.add(user);
							JsonObject item = person(user);
							item.addProperty("deptName", classNames(store, user));
							found.add(item);
						}
					}
				}
				JsonObject answer = new JsonObject();
				answer.add("data", found);
				return answer;
			}
			JsonArray tree = new JsonArray();
			for (Group group : groups(store, req.group(1))) {
				JsonArray users = new JsonArray();
				for (JsonObject user : group.users) {
					JsonObject item = new JsonObject();
					item.addProperty("id", Long.parseLong(user.get("userId").getAsString()));
					item.addProperty("text", user.get("name").getAsString());
					item.addProperty("roles", user.get("role").getAsString());
					users.add(item);
				}
				JsonObject node = new JsonObject();
				node.addProperty("text", group.name);
				node.addProperty("type", "user");
				node.add("userList", users);
				tree.add(node);
			}
			JsonArray forums = new JsonArray();
			for (JsonObject forum : forumsOf(store, req.group(1))) {
				JsonObject item = new JsonObject();
				item.addProperty("id", Long.parseLong(forum.get("id").getAsString()));
				item.addProperty("text", forum.get("name").getAsString());
				item.addProperty("type", "forum");
				forums.add(item);
			}
			JsonObject node = new JsonObject();
			node.addProperty("text", "我的群组");
			node.addProperty("type", "forum");
			node.add("forumList", forums);
			tree.add(node);
			JsonObject answer = new JsonObject();
			answer.add("treeList", tree);
			return answer;
		});
		// The same groups of people by role, under the keys of the groups.
		server.route("GET", "xiaoxun/services/lexin/pm/([^/]+)/receivers/group/classify", req -> {
			JsonObject answer = new JsonObject();
			for (Group group : groups(store, req.group(1))) {
				JsonArray users = new JsonArray();
				for (JsonObject user : group.users) {
					users.add(person(user));
				}
				answer.add(group.key, users);
			}
			return answer;
		});
		// postMessage/essay/{uid}/recipient: the people the user may name (@) in a post or a
		// group notice, those of his contact groups, each once, as {"name", "user": "user:<id>"}.
		server.route("GET", "xiaoxun/services/lexin/postMessage/essay/([^/]+)/recipient", req -> {
			JsonArray answer = new JsonArray();
			List<JsonObject> seen = new ArrayList<JsonObject>();
			for (Group group : groups(store, req.group(1))) {
				for (JsonObject user : group.users) {
					if (!seen.contains(user)) {
						seen.add(user);
						JsonObject recipient = new JsonObject();
						recipient.addProperty("name", user.get("name").getAsString());
						recipient.addProperty("user", "user:" + user.get("userId").getAsString());
						answer.add(recipient);
					}
				}
			}
			return answer;
		});

		// Users whose name or user name holds the key, with their classes and their relation to
		// the searcher: no "friend" field, "0" applied, "1" friends.
		server.route("POST", "xiaoxun/services/lexin/u/([^/]+)/searchUser", req -> {
			String uid = req.group(1);
			String key = req.param("search");
			JsonArray answer = new JsonArray();
			for (JsonElement e : store.list("users")) {
				JsonObject user = e.getAsJsonObject();
				if (!user.get("name").getAsString().contains(key) && !user.get("username").getAsString().contains(key)) {
					continue;
				}
				String id = user.get("userId").getAsString();
				JsonObject item = new JsonObject();
				item.addProperty("id", Long.parseLong(id));
				item.addProperty("text", user.get("name").getAsString());
				item.addProperty("roles", user.get("role").getAsString());
				item.addProperty("deptName", classNames(store, user));
				if (isFriend(store, uid, id)) {
					item.addProperty("friend", "1");
				} else if (pendingApply(store, uid, id) != null) {
					item.addProperty("friend", "0");
				}
				answer.add(item);
			}
			return answer;
		});
		// A friend application from uid to fuid, with its note ("script").
		server.route("POST", "xiaoxun/services/lexin/([^/]+)/friend/([^/]+)/apply", req -> {
			String uid = req.group(1);
			String fuid = req.group(2);
			JsonObject answer = new JsonObject();
			if (store.user(fuid) == null || uid.equals(fuid) || isFriend(store, uid, fuid)) {
				answer.addProperty("success", false);
				return answer;
			}
			if (pendingApply(store, uid, fuid) == null) {
				JsonObject apply = new JsonObject();
				apply.addProperty("uid", uid);
				apply.addProperty("fuid", fuid);
				apply.addProperty("post_script", req.param("script"));
				apply.addProperty("state", "0");
				store.add("chat.applies", "friend_id", apply);
			}
			answer.addProperty("success", true);
			answer.addProperty("message", "好友申请已发送");
			return answer;
		});
		// The applications waiting for the user's answer.
		server.route("GET", "xiaoxun/services/lexin/friend/([^/]+)/apply/list", req -> {
			JsonArray answer = new JsonArray();
			for (JsonElement e : store.list("chat.applies")) {
				JsonObject apply = e.getAsJsonObject();
				if (apply.get("fuid").getAsString().equals(req.group(1)) && "0".equals(apply.get("state").getAsString())) {
					JsonObject applicant = store.user(apply.get("uid").getAsString());
					JsonObject item = new JsonObject();
					item.addProperty("friend_id", apply.get("friend_id").getAsString());
					item.addProperty("uid", apply.get("uid").getAsString());
					item.addProperty("name", applicant.get("name").getAsString());
					item.addProperty("role", applicant.get("role").getAsString());
					item.add("post_script", apply.get("post_script"));
					answer.add(item);
				}
			}
			return answer;
		});
		// Agrees to or ignores the applications "ids" made to the user; agreeing makes friends.
		server.route("GET", "xiaoxun/services/lexin/friend/([^/]+)/apply/deel", req -> {
			boolean agree = Boolean.parseBoolean(req.param("agree"));
			for (String id : req.param("ids").split(",")) {
				JsonObject apply = store.find("chat.applies", "friend_id", id);
				if (apply == null || !apply.get("fuid").getAsString().equals(req.group(1))
						|| !"0".equals(apply.get("state").getAsString())) {
					return "false";
				}
				apply.addProperty("state", agree ? "1" : "2");
				if (agree) {
					JsonObject pair = new JsonObject();
					pair.addProperty("uid", apply.get("uid").getAsString());
					pair.addProperty("fuid", apply.get("fuid").getAsString());
					store.list("chat.friends").add(pair);
				}
			}
			return "true";
		});

		// The user ends the friendship with fuid.
		server.route("POST", "xiaoxun/services/lexin/([^/]+)/friend/([^/]+)/remove", req -> {
			JsonArray friends = store.list("chat.friends");
			boolean done = false;
			for (int i = friends.size() - 1; i >= 0; i--) {
				JsonObject pair = friends.get(i).getAsJsonObject();
				if (Arrays.asList(req.group(1), req.group(2)).containsAll(Arrays.asList(pair.get("uid").getAsString(),
						pair.get("fuid").getAsString()))) {
					friends.remove(i);
					done = true;
				}
			}
			JsonObject answer = new JsonObject();
			answer.addProperty("success", done);
			return answer;
		});

		// A group as its member sees it: name, own member type and message setting, members.
		server.route("GET", "xiaoxun/services/lexin/([^/]+)/forum/([^/]+)/([^/]+)/data", req -> {
			String uid = req.group(1);
			JsonObject forum = store.find("chat.forums", "id", req.group(2));
			if (forum == null || !isMember(forum, uid)) {
				return "";
			}
			JsonArray members = new JsonArray();
			for (String id : membersInOrder(forum)) {
				members.add(member(store, id));
			}
			JsonObject answer = new JsonObject();
			answer.addProperty("name", forum.get("name").getAsString());
			answer.addProperty("memberType", memberType(forum, uid));
			JsonObject sets = forum.has("sets") ? forum.getAsJsonObject("sets") : new JsonObject();
			answer.addProperty("set", sets.has(uid) ? sets.get(uid).getAsInt() : 0);
			answer.addProperty("total", members.size());
			answer.add("members", members);
			return answer;
		});
		// A group's members by rank: the creator, the admins, the others.
		server.route("GET", "xiaoxun/services/lexin/forum/([^/]+)/([^/]+)/member", req -> {
			JsonObject forum = store.find("chat.forums", "id", req.group(1));
			if (forum == null) {
				return "";
			}
			JsonObject answer = new JsonObject();
			JsonArray admin = new JsonArray();
			JsonArray ordinary = new JsonArray();
			for (String id : membersInOrder(forum)) {
				String type = memberType(forum, id);
				if ("2".equals(type)) {
					answer.add("creater", member(store, id));
				} else if ("1".equals(type)) {
					admin.add(member(store, id));
				} else {
					ordinary.add(member(store, id));
				}
			}
			answer.add("admin", admin);
			answer.add("ordinary", ordinary);
			return answer;
		});
		// The member's message setting of a group: 0 receive and alert, 1 receive only, 2 none.
		server.route("POST", "xiaoxun/services/lexin/([^/]+)/forum/([^/]+)/([^/]+)/set/update", req -> {
			JsonObject forum = store.find("chat.forums", "id", req.group(2));
			JsonObject answer = new JsonObject();
			if (forum == null || !isMember(forum, req.group(1))) {
				answer.addProperty("success", "false");
				return answer;
			}
			if (!forum.has("sets")) {
				forum.add("sets", new JsonObject());
			}
			forum.getAsJsonObject("sets").addProperty(req.group(1), Integer.parseInt(req.param("set")));
			answer.addProperty("success", "true");
			return answer;
		});

		// The user's conversations, latest first: one per person or group, with the last message
		// and the number of messages to the user not yet read.
		server.route("GET", "xiaoxun/services/lexin/pm/([^/]+)/list", req -> ChatRecorder.conversations(store,
				req.group(1), Integer.parseInt(req.param("page")), Integer.parseInt(req.param("limit"))));

		// A chat attachment of the user, a picture (or a voice with its "duration"): its bytes kept
		// in chat.resources, answered as the body of the message that carries it (the sender's name,
		// the kind, the file name and its addresses on the resource routes, see FilesApi).
		server.route("POST", "xiaoxun/services/lexin/resource/user/([^/]+)/upload", req -> {
			String base = "http://127.0.0.1:" + server.port() + "/xiaoxun/resource/";
			JsonArray beans = new JsonArray();
			for (Map.Entry<String, byte[]> part : req.files.entrySet()) {
				JsonObject resource = new JsonObject();
				resource.addProperty("uid", req.group(1));
				resource.addProperty("data", Base64.getEncoder().encodeToString(part.getValue()));
				String id = store.add("chat.resources", "id", resource).get("id").getAsString();
				JsonObject bean = new JsonObject();
				bean.add("userName", store.user(req.group(1)).get("name"));
				bean.addProperty("name", req.fileNames.get(part.getKey()));
				if (req.param("duration") != null) {
					bean.addProperty("t", 2);
					bean.addProperty("size", Integer.parseInt(req.param("duration")));
					bean.addProperty("source", base + id + "/download");
				} else {
					bean.addProperty("t", 1);
					bean.addProperty("source", base + "view/img_src/" + id);
					bean.addProperty("thumb", base + "view/img_thumb/" + id);
				}
				beans.add(bean);
			}
			JsonObject answer = new JsonObject();
			answer.add("resourceList", beans);
			return answer;
		});

		// Deletes a conversation from the user's list: a person's (the id a uid) or a group's (the
		// forum id, with or without its "fieldId"), up to its latest message; a newer one brings it
		// back.
		server.route("GET", "xiaoxun/services/lexin/pm/([^/]+)/removeSession/([^/]+)", req -> {
			String id = req.group(2);
			return mark(store, "chat.removed", req.group(1),
					req.param("fieldId") == null && store.user(id) != null ? "u" + id : "g" + id);
		});
		// The user read the conversation with a person (the id a uid) or a group (the forum id): its
		// messages up to now are no longer new.
		server.route("GET", "xiaoxun/services/lexin/pm/([^/]+)/conversation/([^/]+)/readed", req -> mark(store,
				"chat.reads", req.group(1), (store.user(req.group(2)) != null ? "u" : "g") + req.group(2)));
		// The creator renames the group.
		server.route("POST", "xiaoxun/services/lexin/forum/([^/]+)/user/([^/]+)/name/update", req -> {
			JsonObject forum = store.find("chat.forums", "id", req.group(1));
			boolean done = forum != null && "2".equals(memberType(forum, req.group(2)));
			if (done) {
				forum.addProperty("name", req.param("name"));
			}
			JsonObject answer = new JsonObject();
			answer.addProperty("success", done);
			return answer;
		});
		// The creator or an admin changes the members "uids": adds them (neither "admin" nor
		// "cancel"), removes them ("cancel"), makes them admins ("admin") or no longer ("admin" and
		// "cancel").
		server.route("GET", "xiaoxun/services/lexin/forum/([^/]+)/user/([^/]+)/member/operate", req -> {
			JsonObject forum = store.find("chat.forums", "id", req.group(1));
			boolean done = forum != null && isMember(forum, req.group(2)) && !"0".equals(memberType(forum, req.group(2)));
			boolean admin = Boolean.parseBoolean(req.param("admin"));
			boolean cancel = Boolean.parseBoolean(req.param("cancel"));
			for (String uid : done ? req.param("uids").split(",") : new String[0]) {
				JsonPrimitive id = new JsonPrimitive(uid);
				if (admin) {
					forum.getAsJsonArray("admins").remove(id);
					if (!cancel && isMember(forum, uid)) {
						forum.getAsJsonArray("admins").add(id);
					}
				} else if (cancel) {
					forum.getAsJsonArray("members").remove(id);
					forum.getAsJsonArray("admins").remove(id);
				} else if (!isMember(forum, uid) && store.user(uid) != null) {
					forum.getAsJsonArray("members").add(id);
				}
			}
			JsonObject answer = new JsonObject();
			answer.addProperty("success", done);
			return answer;
		});
		// The uids of the group's members, for the member's add-member list.
		server.route("GET", "xiaoxun/services/lexin/forum/([^/]+)/user/([^/]+)/member/uid", req -> {
			JsonObject forum = store.find("chat.forums", "id", req.group(1));
			JsonArray uids = new JsonArray();
			for (String id : forum != null && isMember(forum, req.group(2)) ? membersInOrder(forum) : new ArrayList<String>()) {
				uids.add(Long.parseLong(id));
			}
			return uids;
		});
		// The member leaves the group; the creator's leaving dissolves it.
		server.route("GET", "xiaoxun/services/lexin/forum/([^/]+)/user/([^/]+)/cancel", req -> {
			JsonObject forum = store.find("chat.forums", "id", req.group(1));
			if (forum == null || !isMember(forum, req.group(2))) {
				return "false";
			}
			if ("2".equals(memberType(forum, req.group(2)))) {
				store.list("chat.forums").remove(forum);
			} else {
				forum.getAsJsonArray("members").remove(new JsonPrimitive(req.group(2)));
				forum.getAsJsonArray("admins").remove(new JsonPrimitive(req.group(2)));
			}
			return "true";
		});
		// A new group of the user (its creator) and the people "fuids", named by its members.
		server.route("GET", "xiaoxun/services/lexin/forum/user/([^/]+)/create", req -> {
			JsonArray members = new JsonArray();
			StringBuilder name = new StringBuilder();
			for (String id : (req.group(1) + "," + req.param("fuids")).split(",")) {
				if (store.user(id) != null && !members.contains(new JsonPrimitive(id))) {
					members.add(id);
					name.append(name.length() > 0 ? "、" : "").append(store.user(id).get("name").getAsString());
				}
			}
			JsonObject forum = new JsonObject();
			forum.addProperty("name", name.toString());
			forum.addProperty("creater", req.group(1));
			forum.add("admins", new JsonArray());
			forum.add("members", members);
			store.add("chat.forums", "id", forum);
			JsonObject answer = new JsonObject();
			answer.addProperty("success", true);
			answer.addProperty("forumId", Long.parseLong(forum.get("id").getAsString()));
			answer.addProperty("name", name.toString());
			answer.addProperty("memberType", "2");
			answer.addProperty("total", members.size());
			return answer;
		});
		// The groups the user is a member of, as the groups list shows them.
		server.route("GET", "xiaoxun/services/lexin/forum/([^/]+)/list", req -> {
			JsonArray answer = new JsonArray();
			for (JsonObject forum : forumsOf(store, req.group(1))) {
				JsonObject item = new JsonObject();
				item.addProperty("id", Long.parseLong(forum.get("id").getAsString()));
				item.addProperty("name", forum.get("name").getAsString());
				item.addProperty("memberType", memberType(forum, req.group(1)));
				item.addProperty("total", forum.getAsJsonArray("members").size());
				answer.add(item);
			}
			return answer;
		});
		// The organisation of the user's school: its classes, each with its number of people.
		server.route("POST", "xiaoxun/services/lexin/u/([^/]+)/orgTree", req -> {
			JsonArray answer = new JsonArray();
			for (JsonElement e : store.list("classes")) {
				JsonObject clazz = e.getAsJsonObject();
				if (clazz.get("schoolId").getAsString().equals(store.user(req.group(1)).get("schoolId").getAsString())) {
					JsonObject item = new JsonObject();
					item.addProperty("id", Long.parseLong(clazz.get("id").getAsString()));
					item.addProperty("text", clazz.get("name").getAsString());
					item.addProperty("count", classPeople(store, clazz.get("id").getAsString()).size());
					answer.add(item);
				}
			}
			return answer;
		});
		// The people of a class of that organisation.
		server.route("POST", "xiaoxun/services/lexin/u/([^/]+)/orgTree/([^/]+)/users", req -> {
			JsonArray answer = new JsonArray();
			for (JsonObject user : classPeople(store, req.group(2))) {
				JsonObject item = new JsonObject();
				item.addProperty("id", Long.parseLong(user.get("userId").getAsString()));
				item.addProperty("text", user.get("name").getAsString());
				item.addProperty("roles", user.get("role").getAsString());
				item.addProperty("deptName", classNames(store, user));
				answer.add(item);
			}
			return answer;
		});
		// The user's receivers as the class ("clazz": the people of the user's groups) and the
		// friends ("friend").
		server.route("GET", "xiaoxun/services/lexin/pm/([^/]+)/receivers/classify", req -> {
			JsonArray clazz = new JsonArray();
			JsonArray friend = new JsonArray();
			for (Group group : groups(store, req.group(1))) {
				for (JsonObject user : group.users) {
					JsonArray to = "friends".equals(group.key) ? friend : clazz;
					JsonObject item = person(user);
					if (!to.contains(item)) {
						to.add(item);
					}
				}
			}
			JsonObject answer = new JsonObject();
			answer.add("clazz", clazz);
			answer.add("friend", friend);
			return answer;
		});

		// What is new for the user, as the app polls it: the unread chat messages to the user (as in
		// the conversations) and the id of the latest, whether applications wait for the
		// user's answer, the posts of others newer than the app's latest ("feedId") and the latest's
		// id, whether a homework the user receives is unread, the entries concerning the user since
		// he last read them ("count") and who made them ("users"). Nothing else keeps a read state: 0.
		server.route("GET", "xiaoxun/services/lexin/user/([^/]+)/new/count", req -> {
			String uid = req.group(1);
			ChatRecorder.listen(store);
			int newPm = 0;
			long pmid = 0;
			synchronized (store) {
				for (JsonElement e : store.list("chat.messages")) {
					JsonObject r = e.getAsJsonObject();
					if (r.get("to").getAsString().equals(uid)) {
						newPm += ChatRecorder.unread(store, uid, r) ? 1 : 0;
						pmid = Math.max(pmid, r.get("id").getAsLong());
					}
				}
			}
			boolean newApply = false;
			for (JsonElement e : store.list("chat.applies")) {
				JsonObject apply = e.getAsJsonObject();
				newApply |= apply.get("fuid").getAsString().equals(uid) && "0".equals(apply.get("state").getAsString());
			}
			int newFeed = 0;
			long feedid = 0;
			if (req.param("feedId") != null) {
				for (JsonObject tweet : FeedApi.tweetsFor(store, uid, null)) {
					long id = tweet.get("id").getAsLong();
					if (id > Long.parseLong(req.param("feedId")) && !tweet.get("uid").getAsString().equals(uid)) {
						newFeed++;
						feedid = Math.max(feedid, id);
					}
				}
			}
			boolean newHomework = false;
			for (JsonElement e : store.list(HomeworkApi.HOMEWORKS)) {
				JsonObject hw = e.getAsJsonObject();
				newHomework |= HomeworkApi.has(hw, "receivers", uid) && !HomeworkApi.has(hw, "readers", uid);
			}
			JsonObject answer = new JsonObject();
			answer.addProperty("success", true);
			answer.addProperty("newPm", newPm);
			answer.addProperty("pmid", pmid);
			answer.addProperty("newApply", newApply);
			answer.addProperty("newFeed", newFeed);
			answer.addProperty("feedid", feedid);
			answer.addProperty("newHomework", newHomework);
			answer.addProperty("newNotice", false);
			answer.addProperty("newExam", false);
			answer.addProperty("newMicro", false);
			long read = FeedApi.relatedRead(store, uid);
			int related = 0;
			JsonArray users = new JsonArray();
			for (JsonObject o : FeedApi.related(store, uid)) {
				if (o.get("dateline").getAsLong() > read) {
					related++;
					if (!users.contains(new JsonPrimitive(o.get("uid").getAsLong()))) {
						users.add(o.get("uid").getAsLong());
					}
				}
			}
			answer.addProperty("count", String.valueOf(related));
			answer.add("users", users);
			return answer;
		});
	}

	/** A group of people: its name, its key in the classify answer, its users. */
	private static class Group {
		final String name;
		final String key;
		final List<JsonObject> users;

		Group(String name, String key, List<JsonObject> users) {
			this.name = name;
			this.key = key;
			this.users = users;
		}
	}

	/**
	 * Marks the user's conversation of that key (see ChatRecorder) in the list (chat.removed,
	 * chat.reads) up to its latest message.
	 */
	private static JsonObject mark(Store store, String list, String uid, String key) {
		JsonObject mark = new JsonObject();
		mark.addProperty("uid", uid);
		mark.addProperty("key", key);
		mark.addProperty("upTo", store.nextId());
		store.add(list, "id", mark);
		JsonObject answer = new JsonObject();
		answer.addProperty("success", true);
		return answer;
	}

	/**
	 * The user's groups of people, friends first: a teacher's students, parents (of the
	 * teacher's classes) and the teachers of the school; a parent's teachers and parents, a
	 * student's teachers and classmates (of the user's classes).
	 */
	private static List<Group> groups(Store store, String uid) {
		JsonObject owner = store.user(uid);
		List<Group> groups = new ArrayList<Group>();
		List<JsonObject> friends = new ArrayList<JsonObject>();
		for (JsonElement e : store.list("chat.friends")) {
			JsonObject pair = e.getAsJsonObject();
			if (pair.get("uid").getAsString().equals(uid)) {
				friends.add(store.user(pair.get("fuid").getAsString()));
			} else if (pair.get("fuid").getAsString().equals(uid)) {
				friends.add(store.user(pair.get("uid").getAsString()));
			}
		}
		groups.add(new Group("我的好友", "friends", friends));
		String role = owner.get("role").getAsString();
		if ("teacher".equals(role)) {
			groups.add(new Group("我的学生", "students", classmates(store, owner, "student")));
			groups.add(new Group("家长", "parents", classmates(store, owner, "parent")));
			List<JsonObject> teachers = new ArrayList<JsonObject>();
			for (JsonElement e : store.list("users")) {
				JsonObject user = e.getAsJsonObject();
				if ("teacher".equals(user.get("role").getAsString()) && user != owner
						&& user.get("schoolId").getAsString().equals(owner.get("schoolId").getAsString())) {
					teachers.add(user);
				}
			}
			groups.add(new Group("全体老师", "teachers", teachers));
		} else if ("parent".equals(role)) {
			groups.add(new Group("我的老师", "teachers", classmates(store, owner, "teacher")));
			groups.add(new Group("家长", "parents", classmates(store, owner, "parent")));
		} else {
			groups.add(new Group("我的老师", "teachers", classmates(store, owner, "teacher")));
			groups.add(new Group("我的同学", "classmates", classmates(store, owner, "student")));
		}
		return groups;
	}

	/** The other users of the given role that share a class with the owner. */
	private static List<JsonObject> classmates(Store store, JsonObject owner, String role) {
		List<String> classes = Arrays.asList(owner.get("classIds").getAsString().split(","));
		List<JsonObject> users = new ArrayList<JsonObject>();
		for (JsonElement e : store.list("users")) {
			JsonObject user = e.getAsJsonObject();
			if (user == owner || !role.equals(user.get("role").getAsString())) {
				continue;
			}
			for (String classId : user.get("classIds").getAsString().split(",")) {
				if (classes.contains(classId)) {
					users.add(user);
					break;
				}
			}
		}
		return users;
	}

	/** The users of the class. */
	private static List<JsonObject> classPeople(Store store, String classId) {
		List<JsonObject> users = new ArrayList<JsonObject>();
		for (JsonElement e : store.list("users")) {
			if (Arrays.asList(e.getAsJsonObject().get("classIds").getAsString().split(",")).contains(classId)) {
				users.add(e.getAsJsonObject());
			}
		}
		return users;
	}

	private static String classNames(Store store, JsonObject user) {
		StringBuilder names = new StringBuilder();
		for (String classId : user.get("classIds").getAsString().split(",")) {
			JsonObject clazz = store.find("classes", "id", classId);
			if (clazz != null) {
				names.append(names.length() > 0 ? " " : "").append(clazz.get("name").getAsString());
			}
		}
		return names.toString();
	}

	private static boolean isFriend(Store store, String a, String b) {
		for (JsonElement e : store.list("chat.friends")) {
			JsonObject pair = e.getAsJsonObject();
			String uid = pair.get("uid").getAsString();
			String fuid = pair.get("fuid").getAsString();
			if (uid.equals(a) && fuid.equals(b) || uid.equals(b) && fuid.equals(a)) {
				return true;
			}
		}
		return false;
	}

	private static JsonObject pendingApply(Store store, String uid, String fuid) {
		for (JsonElement e : store.list("chat.applies")) {
			JsonObject apply = e.getAsJsonObject();
			if (apply.get("uid").getAsString().equals(uid) && apply.get("fuid").getAsString().equals(fuid)
					&& "0".equals(apply.get("state").getAsString())) {
				return apply;
			}
		}
		return null;
	}

	private static List<JsonObject> forumsOf(Store store, String uid) {
		List<JsonObject> forums = new ArrayList<JsonObject>();
		for (JsonElement e : store.list("chat.forums")) {
			if (isMember(e.getAsJsonObject(), uid)) {
				forums.add(e.getAsJsonObject());
			}
		}
		return forums;
	}

	static boolean isMember(JsonObject forum, String uid) {
		for (JsonElement id : forum.getAsJsonArray("members")) {
			if (id.getAsString().equals(uid)) {
				return true;
			}
		}
		return false;
	}

	/** "2" the creator, "1" an admin, "0" any other member. */
	private static String memberType(JsonObject forum, String uid) {
		if (forum.get("creater").getAsString().equals(uid)) {
			return "2";
		}
		for (JsonElement id : forum.getAsJsonArray("admins")) {
			if (id.getAsString().equals(uid)) {
				return "1";
			}
		}
		return "0";
	}

	/** The members' ids: the creator, the admins, then the others in their order. */
	private static List<String> membersInOrder(JsonObject forum) {
		List<String> ids = new ArrayList<String>();
		for (String type : new String[] { "2", "1", "0" }) {
			for (JsonElement id : forum.getAsJsonArray("members")) {
				if (type.equals(memberType(forum, id.getAsString()))) {
					ids.add(id.getAsString());
				}
			}
		}
		return ids;
	}

	/** A user as the contact search and the classify answer give it: userId, name, role. */
	private static JsonObject person(JsonObject user) {
		JsonObject person = new JsonObject();
		person.addProperty("userId", Long.parseLong(user.get("userId").getAsString()));
		person.addProperty("name", user.get("name").getAsString());
		person.addProperty("role", user.get("role").getAsString());
		return person;
	}

	private static JsonObject member(Store store, String uid) {
		JsonObject user = store.user(uid);
		JsonObject member = new JsonObject();
		member.addProperty("uid", uid);
		member.addProperty("name", user.get("name").getAsString());
		member.addProperty("role", user.get("role").getAsString());
		return member;
	}
}
