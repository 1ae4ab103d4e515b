// Part of the backend stand-in (see StubServer): the class feed (tweets, comments, likes, votes, shares,
// reports, class notices) and the teacher and parent channels.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * The API of the class feed (tweets, comments, likes, votes), answered from the store. Posts are
 * kept in "feed.tweets" in the shape the app reads (its TweetDTO: id, uid, name, role, content,
 * dateline in seconds, type, perm, likeUsers, comments, attachments, vote), newest with the
 * highest id; "love" is worked out for each reader from likeUsers. A post with a vote (made by
 * the school's web side) also has "voteId"; the choices made are kept in "feed.voteAnswers".
 * Class notices are kept in "feed.notices" (see newNotice). A share of a post is a post of type
 * "share" with the shared post under "share"; the class albums' uploads become "class_album" posts
 * (see postAlbumUpload); reports are kept in "feed.reports", the readings of what concerns a user in
 * "feed.relatedReads"; the channels' threads, which the school's forum makes, come from the data
 * file (feed.threads).
 */
public class FeedApi {

	static void register(StubServer server) {
		Store store = server.store;
		// feed/<uid>/list/<page>: the reader's feed, newest first; minIdNotIncludeSelf asks for
		// newer posts, maxIdNotIncludeSelf for older ones, filter for a kind ("type:essay",
		// "user:me", ...). Each post carries the count of posts newer than the reader's head.
		server.route("GET", "xiaoxun/services/lexin/feed/([^/]+)/list/(\\d+)", req -> {
			String uid = req.group(1);
			long min = req.param("minIdNotIncludeSelf") == null ? -1 : Long.parseLong(req.param("minIdNotIncludeSelf"));
			long max = req.param("maxIdNotIncludeSelf") == null ? Long.MAX_VALUE : Long.parseLong(req.param("maxIdNotIncludeSelf"));
			int limit = req.param("limit") == null ? 15 : Integer.parseInt(req.param("limit"));
			List<JsonObject> found = new ArrayList<JsonObject>();
			for (JsonObject t : tweetsFor(store, uid, req.param("filter"))) {
				long id = t.get("id").getAsLong();
				if (id > min && id < max) {
					found.add(t);
				}
			}
			JsonArray answer = new JsonArray();
			for (JsonObject t : found.subList(0, Math.min(limit, found.size()))) {
				JsonObject a = forReader(store, t, uid);
				a.addProperty("totalCount", found.size());
				a.addProperty("updateTime", now());
				answer.add(a);
			}
			// Since the reader's last refresh (dateline), the new counts, likes and comments of
			// the posts the reader already has go with the first entry, or with an entry of their
			// own (no id) when no post is new.
			if (req.param("dateline") != null) {
				JsonArray updates = new JsonArray();
				for (JsonObject t : tweetsFor(store, uid, req.param("filter"))) {
					if (t.get("updateTime").getAsLong() >= Long.parseLong(req.param("dateline")) && !found.contains(t)) {
						JsonObject a = forReader(store, t, uid);
						JsonObject u = new JsonObject();
						u.add("id", a.get("id"));
						u.add("commentCount", a.get("commentCount"));
						u.add("likeCount", a.get("likeCount"));
						u.addProperty("love", a.get("love").getAsBoolean() ? 1 : 0);
						StringBuilder names = new StringBuilder();
						for (JsonElement like : a.getAsJsonArray("likeUsers")) {
							names.append(names.length() > 0 ? "," : "").append(like.getAsJsonObject().get("name").getAsString());
						}
						u.addProperty("likeUsers", names.toString());
						u.add("comments", a.get("comments"));
						updates.add(u);
					}
				}
				if (updates.size() > 0) {
					if (answer.size() == 0) {
						JsonObject head = new JsonObject();
						head.addProperty("updateTime", now());
						answer.add(head);
					}
					answer.get(0).getAsJsonObject().add("updateData", updates);
				}
			}
			return answer;
		});
		// postMessage/essay/<uid>/publish: a text post (content, permission, mood, relative) with
		// its pictures and voice as multipart files; the answer is the new post's id as text.
		server.route("POST", "xiaoxun/services/lexin/postMessage/essay/([^/]+)/publish", req -> {
			JsonObject t = newPost(store, req.group(1), "essay", req.param("content"));
			t.addProperty("perm", Integer.parseInt(req.param("permission")));
			if (req.param("relative") != null) {
				t.addProperty("relative", req.param("relative"));
			}
			if (req.param("mood") != null) {
				// An emotion post shows the emotion as an image whose id is the mood (51 to 59).
				JsonObject mood = new JsonObject();
				mood.addProperty("id", req.param("mood"));
				mood.addProperty("type", "image");
				t.getAsJsonArray("attachments").add(mood);
			}
			for (String part : req.files.keySet()) {
				t.getAsJsonArray("attachments").add(storeFile(store, req, part));
			}
			return store.add("feed.tweets", "id", t).get("id").getAsString();
		});
		// user/<uid>/<tweetId>/feedcomment: a comment (msg, replyId of the comment answered, a
		// voice as a multipart file with its duration); the answer holds the stored comment.
		server.route("POST", "xiaoxun/services/lexin/user/([^/]+)/([^/]+)/feedcomment", req -> {
			JsonObject t = store.find("feed.tweets", "id", req.group(2));
			if (t == null) {
				return failure("该动态已被删除");
			}
			JsonObject user = store.user(req.group(1));
			JsonObject c = new JsonObject();
			c.addProperty("id", store.nextId());
			c.addProperty("uid", req.group(1));
			c.addProperty("name", user.get("name").getAsString());
			c.addProperty("role", user.get("role").getAsString());
			c.addProperty("msg", req.param("msg"));
			c.addProperty("dateline", now());
			if (req.param("replyId") != null) {
				JsonObject answered = comment(t, req.param("replyId"));
				c.addProperty("replyId", req.param("replyId"));
				c.addProperty("replyName", answered.get("name").getAsString());
				c.addProperty("replyUid", answered.get("uid").getAsString());
			}
			JsonArray files = new JsonArray();
			for (String part : req.files.keySet()) {
				files.add(storeFile(store, req, part));
			}
			c.add("attachments", files);
			synchronized (store) {
				t.getAsJsonArray("comments").add(c);
				t.addProperty("commentCount", t.getAsJsonArray("comments").size());
				t.addProperty("updateTime", now());
			}
			JsonObject answer = success();
			answer.add("comment", c);
			return answer;
		});
		// feed/<tweetId>/comments/<page>: the post's comments, newest first, limit to a page.
		server.route("GET", "xiaoxun/services/lexin/feed/([^/]+)/comments/(\\d+)", req -> {
			JsonObject t = store.find("feed.tweets", "id", req.group(1));
			int page = Integer.parseInt(req.group(2));
			int limit = Integer.parseInt(req.param("limit"));
			List<JsonElement> comments = new ArrayList<JsonElement>(t.getAsJsonArray("comments").asList());
			Collections.reverse(comments);
			return StubServer.page(comments, page, limit);
		});
		// user/<uid>/feed/<id>/praise: likes the post, or takes the like back when the user
		// already likes it; the answer holds the new count of likes.
		server.route("GET", "xiaoxun/services/lexin/user/([^/]+)/feed/([^/]+)/praise", req -> {
			JsonObject t = store.find("feed.tweets", "id", req.group(2));
			if (t == null) {
				return failure("该动态已被删除");
			}
			JsonObject user = store.user(req.group(1));
			JsonArray likes = t.getAsJsonArray("likeUsers");
			synchronized (store) {
				JsonElement mine = null;
				for (JsonElement u : likes) {
					if (u.getAsJsonObject().get("uid").getAsString().equals(req.group(1))) {
						mine = u;
					}
				}
				if (mine != null) {
					likes.remove(mine);
				} else {
					JsonObject like = new JsonObject();
					like.addProperty("uid", req.group(1));
					like.addProperty("name", user.get("name").getAsString());
					like.addProperty("role", user.get("role").getAsString());
					like.addProperty("dateline", now());
					likes.add(like);
				}
				t.addProperty("likeCount", likes.size());
				t.addProperty("updateTime", now());
			}
			JsonObject answer = success();
			answer.addProperty("count", likes.size());
			return answer;
		});
		// user/<uid>/save/vote/<voteId>/answer: the user's choice (answerIds, comma-separated);
		// the answer holds the vote with its counts.
		server.route("POST", "xiaoxun/services/lexin/user/([^/]+)/save/vote/([^/]+)/answer", req -> {
			String uid = req.group(1);
			JsonObject t = store.find("feed.tweets", "voteId", req.group(2));
			if (t == null) {
				return failure("该投票已被删除");
			}
			synchronized (store) {
				for (JsonElement a : store.list("feed.voteAnswers")) {
					JsonObject o = a.getAsJsonObject();
					if (o.get("voteId").getAsString().equals(req.group(2)) && o.get("uid").getAsString().equals(uid)) {
						return failure("您已经投过票了");
					}
				}
				JsonObject a = new JsonObject();
				a.addProperty("voteId", req.group(2));
				a.addProperty("uid", uid);
				a.addProperty("answerIds", req.param("answerIds"));
				store.list("feed.voteAnswers").add(a);
			}
			JsonObject answer = success();
			answer.add("vote", voteFor(store, t.getAsJsonObject("vote"), uid));
			return answer;
		});
		// user/<uid>/space/<suid>/feed/list: a user's space, the posts of <suid> the reader may
		// see (page, limit) and the space's counts; each first page a visitor asks for counts as
		// a visit.
		server.route("GET", "xiaoxun/services/lexin/user/([^/]+)/space/([^/]+)/feed/list", req -> {
			String uid = req.group(1);
			String suid = req.group(2);
			int page = Integer.parseInt(req.param("page"));
			int limit = Integer.parseInt(req.param("limit"));
			if (page == 1 && !uid.equals(suid)) {
				JsonObject visit = new JsonObject();
				visit.addProperty("suid", suid);
				visit.addProperty("uid", uid);
				store.list("feed.spaceVisits").add(visit);
			}
			List<JsonObject> posts = new ArrayList<JsonObject>();
			for (JsonObject t : tweetsFor(store, uid, null)) {
				if (t.get("uid").getAsString().equals(suid)) {
					posts.add(t);
				}
			}
			JsonArray list = new JsonArray();
			for (JsonElement post : StubServer.page(posts, page, limit)) {
				list.add(forReader(store, post.getAsJsonObject(), uid));
			}
			JsonObject answer = new JsonObject();
			answer.addProperty("feedError", false);
			answer.add("list", list);
			JsonObject info = new JsonObject();
			info.addProperty("name", store.user(suid).get("name").getAsString());
			info.addProperty("dateline", String.valueOf(now()));
			info.addProperty("viewCount", visits(store, suid));
			info.addProperty("essayCount", posts.size());
			info.addProperty("friendStatus", friendStatus(store, uid, suid));
			answer.add("spaceInfo", info);
			return answer;
		});
		// user/<uid>/space/<suid>/info: the profile of <suid>: name, role, classes, the counts of
		// the space, the friendship of <uid> with <suid>.
		server.route("GET", "xiaoxun/services/lexin/user/([^/]+)/space/([^/]+)/info", req -> {
			JsonObject user = store.user(req.group(2));
			JsonObject answer = new JsonObject();
			answer.addProperty("id", req.group(2));
			answer.addProperty("name", user.get("name").getAsString());
			answer.addProperty("role", user.get("role").getAsString());
			answer.addProperty("status", user.get("status").getAsString());
			StringBuilder classNames = new StringBuilder();
			for (String id : user.get("classIds").getAsString().split(",")) {
				JsonObject clazz = store.find("classes", "id", id);
				if (clazz != null) {
					classNames.append(classNames.length() > 0 ? "," : "").append(clazz.get("name").getAsString());
				}
			}
			answer.addProperty("classNames", classNames.toString());
			int essays = 0;
			for (JsonElement t : store.list("feed.tweets")) {
				essays += t.getAsJsonObject().get("uid").getAsString().equals(req.group(2)) ? 1 : 0;
			}
			answer.addProperty("essayCount", String.valueOf(essays));
			answer.addProperty("viewCount", String.valueOf(visits(store, req.group(2))));
			answer.addProperty("friendStatus", friendStatus(store, req.group(1), req.group(2)));
			return answer;
		});
		// <uid>/relative/<page>/list: what concerns the user, newest first, ten a page: comments on
		// the user's posts or answering the user ("comment"), likes of them ("like"), posts
		// naming the user ("relative"), comments on posts the user commented on or liked
		// ("comment_like"); type picks one kind.
		server.route("GET", "xiaoxun/services/lexin/([^/]+)/relative/(\\d+)/list", req -> {
			String uid = req.group(1);
			int page = Integer.parseInt(req.group(2));
			List<JsonObject> items = related(store, uid);
			// The first page read is what the poll's count of new entries counts from.
			if (page == 1) {
				JsonObject read = new JsonObject();
				read.addProperty("uid", uid);
				read.addProperty("dateline", now());
				store.list("feed.relatedReads").add(read);
			}
			String type = req.param("type");
			items.removeIf(o -> type != null && !type.equals(o.get("type").getAsString()));
			return StubServer.page(items, page, 10);
		});
		// user/<uid>/feed/<id>/message: one post as the reader gets it in the feed.
		server.route("GET", "xiaoxun/services/lexin/user/([^/]+)/feed/([^/]+)/message", req -> {
			JsonObject t = store.find("feed.tweets", "id", req.group(2));
			if (t == null) {
				return failure("该动态已被删除");
			}
			JsonObject answer = forReader(store, t, req.group(1));
			answer.addProperty("success", true);
			return answer;
		});
		// user/<uid>/feed/<id>/stateCount: a post's counts for its detail view, the names of those
		// who like it, and the rest of a long text the feed cut short.
		server.route("GET", "xiaoxun/services/lexin/user/([^/]+)/feed/([^/]+)/stateCount", req -> {
			JsonObject t = store.find("feed.tweets", "id", req.group(2));
			if (t == null) {
				return failure("该动态已被删除");
			}
			JsonObject a = forReader(store, t, req.group(1));
			JsonObject answer = success();
			String content = t.get("content").getAsString();
			if (content.length() > SHORT) {
				answer.addProperty("content", content.substring(SHORT));
			}
			if (t.has("share") && t.getAsJsonObject("share").get("content").getAsString().length() > SHORT) {
				answer.addProperty("shareContent", t.getAsJsonObject("share").get("content").getAsString().substring(SHORT));
			}
			answer.addProperty("likeCount", t.getAsJsonArray("likeUsers").size());
			answer.addProperty("commentCount", t.getAsJsonArray("comments").size());
			StringBuilder names = new StringBuilder();
			for (JsonElement u : t.getAsJsonArray("likeUsers")) {
				names.append(names.length() > 0 ? "," : "").append(u.getAsJsonObject().get("name").getAsString());
			}
			answer.addProperty("likeUser", names.toString());
			answer.add("love", a.get("love"));
			return answer;
		});
		// user/<uid>/refresh/<voteId>/vote: the vote with its counts as they are now.
		server.route("GET", "xiaoxun/services/lexin/user/([^/]+)/refresh/([^/]+)/vote", req -> {
			JsonObject t = store.find("feed.tweets", "voteId", req.group(2));
			JsonObject answer = new JsonObject();
			answer.add("vote", voteFor(store, t.getAsJsonObject("vote"), req.group(1)));
			return answer;
		});
		// user/<uid>/class/user/receivers: those the user may send a class notice to, by class
		// (id, name, list of {id, name}): the other members of each of the user's classes.
		server.route("GET", "xiaoxun/services/lexin/user/([^/]+)/class/user/receivers", req -> {
			JsonArray groups = new JsonArray();
			for (String classId : store.user(req.group(1)).get("classIds").getAsString().split(",")) {
				JsonArray members = new JsonArray();
				for (JsonElement e : store.list("users")) {
					JsonObject u = e.getAsJsonObject();
					if (!u.get("userId").getAsString().equals(req.group(1)) && inClass(u, classId)) {
						JsonObject member = new JsonObject();
						member.add("id", u.get("userId"));
						member.add("name", u.get("name"));
						members.add(member);
					}
				}
				JsonObject group = new JsonObject();
				group.addProperty("id", classId);
				group.add("name", store.find("classes", "id", classId).get("name"));
				group.add("list", members);
				groups.add(group);
			}
			return groups;
		});
		// class/notice/<uid>/publish: a class notice (title, content, receipt "1" when the
		// receivers are to confirm it, permissions: the receivers' ids, comma-separated) with its
		// pictures and voice as multipart files; the answer is the notice's id as text.
		server.route("POST", "xiaoxun/services/lexin/class/notice/([^/]+)/publish", req -> {
			JsonObject n = newNotice(store, req.group(1), req.param("title"), req.param("content"),
					"1".equals(req.param("receipt")), req.param("permissions").split(","));
			for (String part : req.files.keySet()) {
				n.getAsJsonArray("attachments").add(storeFile(store, req, part));
			}
			return store.add("feed.notices", "id", n).get("id").getAsString();
		});
		// user/<uid>/class/<classId>/notice/<page>: the notices the user sent or received, newest
		// first, limit to a page; a class other than "0" keeps those sent to its members. A
		// notice that asks no receipt counts as read by a receiver once it reaches him.
		server.route("GET", "xiaoxun/services/lexin/user/([^/]+)/class/([^/]+)/notice/(\\d+)", req -> {
			String uid = req.group(1);
			int page = Integer.parseInt(req.group(3));
			int limit = Integer.parseInt(req.param("limit"));
			List<JsonObject> found = new ArrayList<JsonObject>();
			JsonArray all = store.list("feed.notices");
			for (int i = all.size() - 1; i >= 0; i--) {
				JsonObject n = all.get(i).getAsJsonObject();
				boolean toClass = "0".equals(req.group(2));
				for (JsonElement r : n.getAsJsonArray("receivers")) {
					toClass |= inClass(store.user(r.getAsString()), req.group(2));
				}
				if (toClass && (n.get("uid").getAsString().equals(uid) || receives(n, uid))) {
					found.add(n);
				}
			}
			JsonArray answer = new JsonArray();
			for (JsonElement e : StubServer.page(found, page, limit)) {
				JsonObject n = e.getAsJsonObject();
				if (receives(n, uid) && !n.get("receipt").getAsBoolean()) {
					read(n, uid);
				}
				answer.add(noticeFor(store, n, uid));
			}
			return answer;
		});
		// user/<uid>/receipt/class/notice/<id>: the receiver confirms he has the notice.
		server.route("GET", "xiaoxun/services/lexin/user/([^/]+)/receipt/class/notice/([^/]+)", req -> {
			JsonObject n = store.find("feed.notices", "id", req.group(2));
			if (n == null || !receives(n, req.group(1))) {
				return failure("该通知已被删除");
			}
			read(n, req.group(1));
			return success();
		});
		// class/notice/<id>/<way>/sms: the sender reminds the receivers of uids (comma-separated)
		// who have not read it, by message ("pm") or by phone ("mobile"); the way is kept for each.
		server.route("POST", "xiaoxun/services/lexin/class/notice/([^/]+)/([^/]+)/sms", req -> {
			JsonObject n = store.find("feed.notices", "id", req.group(1));
			if (n == null) {
				return failure("该通知已被删除");
			}
			for (String uid : req.param("uids").split(",")) {
				n.getAsJsonObject("reminded").addProperty(uid, req.group(2));
			}
			return success();
		});
		// class/notice/<id>/read/user/list: the notice's receivers who have read it (with when)
		// and those who have not, with the way each was reminded.
		server.route("GET", "xiaoxun/services/lexin/class/notice/([^/]+)/read/user/list", req -> {
			JsonObject n = store.find("feed.notices", "id", req.group(1));
			JsonArray read = new JsonArray();
			JsonArray unread = new JsonArray();
			for (JsonElement r : n.getAsJsonArray("receivers")) {
				JsonObject user = store.user(r.getAsString());
				JsonObject o = new JsonObject();
				o.addProperty("uid", Long.parseLong(r.getAsString()));
				o.add("role", user.get("role"));
				o.add("name", user.get("name"));
				JsonElement when = n.getAsJsonObject("reads").get(r.getAsString());
				if (when != null) {
					o.add("dateline", when);
					read.add(o);
				} else {
					o.add("smsType", n.getAsJsonObject("reminded").get(r.getAsString()));
					unread.add(o);
				}
			}
			JsonObject answer = new JsonObject();
			answer.add("read", read);
			answer.add("unread", unread);
			return answer;
		});
		// user/<uid>/share/<id>: shares the post with the user's words (message) to those the
		// permission names; a share of a share shares the first post. The answer holds the new
		// post's id.
		server.route("POST", "xiaoxun/services/lexin/user/([^/]+)/share/([^/]+)", req -> {
			JsonObject shared = store.find("feed.tweets", "id", req.group(2));
			if (shared == null) {
				return failure("该动态已被删除");
			}
			JsonObject t = newPost(store, req.group(1), "share", req.param("message") == null ? "" : req.param("message"));
			t.addProperty("perm", Integer.parseInt(req.param("permission")));
			JsonObject share = shared.has("share") ? shared.getAsJsonObject("share").deepCopy() : new JsonObject();
			if (!shared.has("share")) {
				for (String field : new String[] { "id", "uid", "name", "role", "content" }) {
					share.add(field, shared.get(field));
				}
			}
			t.add("share", share);
			t.add("attachments", shared.getAsJsonArray("attachments").deepCopy());
			JsonObject answer = success();
			answer.addProperty("feedId", store.add("feed.tweets", "id", t).get("id").getAsString());
			return answer;
		});
		// user/<uid>/feed/<id>/message/delete: the user deletes a post of his.
		server.route("GET", "xiaoxun/services/lexin/user/([^/]+)/feed/([^/]+)/message/delete", req -> {
			synchronized (store) {
				JsonObject t = store.find("feed.tweets", "id", req.group(2));
				if (t == null || !t.get("uid").getAsString().equals(req.group(1))) {
					return failure("该动态已被删除");
				}
				store.list("feed.tweets").remove(t);
			}
			return success();
		});
		// user/<uid>/comment/<id>/delete: the user deletes a comment of his.
		server.route("GET", "xiaoxun/services/lexin/user/([^/]+)/comment/([^/]+)/delete", req -> {
			synchronized (store) {
				for (JsonElement e : store.list("feed.tweets")) {
					JsonObject t = e.getAsJsonObject();
					JsonObject c = comment(t, req.group(2));
					if (c != null && c.get("uid").getAsString().equals(req.group(1))) {
						t.getAsJsonArray("comments").remove(c);
						t.addProperty("commentCount", t.getAsJsonArray("comments").size());
						t.addProperty("updateTime", now());
						return success();
					}
				}
			}
			return failure("该评论已被删除");
		});
		// <uid>/praise/<module>/<id>/users: those who like the post, newest first, page (from 1)
		// by limit.
		server.route("GET", "xiaoxun/services/lexin/([^/]+)/praise/([^/]+)/([^/]+)/users", req -> {
			JsonObject t = store.find("feed.tweets", "id", req.group(3));
			if (t == null) {
				return failure("该动态已被删除");
			}
			int page = Integer.parseInt(req.param("page"));
			int limit = Integer.parseInt(req.param("limit"));
			List<JsonElement> likes = new ArrayList<JsonElement>(t.getAsJsonArray("likeUsers").asList());
			Collections.reverse(likes);
			JsonArray answer = new JsonArray();
			for (JsonElement liker : StubServer.page(likes, page, limit)) {
				JsonObject like = new JsonObject();
				for (String field : new String[] { "uid", "name", "role" }) {
					like.add(field, liker.getAsJsonObject().get(field));
				}
				answer.add(like);
			}
			return answer;
		});
		// user/<uid>/<type>/<id>/report: the user reports a post (type: its kind) or a comment
		// (type "comment") of targetUid, with the reason; kept in "feed.reports".
		server.route("POST", "xiaoxun/services/lexin/user/([^/]+)/([^/]+)/([^/]+)/report", req -> {
			boolean found = false;
			for (JsonElement e : store.list("feed.tweets")) {
				JsonObject t = e.getAsJsonObject();
				found |= "comment".equals(req.group(2)) ? comment(t, req.group(3)) != null
						: t.get("id").getAsString().equals(req.group(3));
			}
			if (!found) {
				return failure("该动态已被删除");
			}
			JsonObject report = new JsonObject();
			report.addProperty("uid", req.group(1));
			report.addProperty("type", req.group(2));
			report.addProperty("id", req.group(3));
			report.addProperty("targetUid", req.param("targetUid"));
			report.addProperty("reason", req.param("reason"));
			report.addProperty("dateline", now());
			store.list("feed.reports").add(report);
			return success();
		});
		// <uid>/bbs/thread/list: the threads of the teacher or parent channel (type) of the
		// user's school, newest first, limit to a page; the app refreshes with page 0, so 0 and 1
		// are both the first. The threads are the school forum's (data file: feed.threads).
		server.route("GET", "xiaoxun/services/lexin/([^/]+)/bbs/thread/list", req -> {
			JsonObject reader = store.user(req.group(1));
			int page = Math.max(1, Integer.parseInt(req.param("page")));
			int limit = Integer.parseInt(req.param("limit"));
			List<JsonObject> threads = new ArrayList<JsonObject>();
			JsonArray all = store.object("feed").getAsJsonArray("threads");
			for (int i = all.size() - 1; i >= 0; i--) {
				JsonObject thread = all.get(i).getAsJsonObject();
				if (thread.get("type").getAsString().equals(req.param("type"))
						&& thread.get("schoolId").equals(reader.get("schoolId"))) {
					threads.add(thread);
				}
			}
			JsonArray answer = new JsonArray();
			for (JsonElement e : StubServer.page(threads, page, limit)) {
				JsonObject thread = e.getAsJsonObject().deepCopy();
				thread.addProperty("avatar", "http://127.0.0.1:" + server.port() + "/xiaoxun/account/"
						+ thread.get("authorid").getAsString() + "/avatar");
				answer.add(thread);
			}
			return answer;
		});
		// forum/bbs/thread/<tid>/index: the page of a thread, which a channel's row opens.
		server.route("GET", "xiaoxun/forum/bbs/thread/([^/]+)/index", req -> {
			for (JsonElement e : store.object("feed").getAsJsonArray("threads")) {
				JsonObject thread = e.getAsJsonObject();
				if (thread.get("tid").getAsString().equals(req.group(1))) {
					String author = thread.get("author").getAsString();
					return "<html><head><meta charset=\"utf-8\"></head><body><h3>" + thread.get("subject").getAsString()
							+ "</h3><p>" + (author.isEmpty() ? "匿名" : author) + " · " + thread.get("replies").getAsString()
							+ "</p></body></html>";
				}
			}
			return null;
		});
	}

	/**
	 * A new class notice of the user, as it is stored: its receivers' ids, whether they are to
	 * confirm it, and when each has read it ("reads", by id; none yet).
	 */
	public static JsonObject newNotice(Store store, String uid, String title, String content, boolean receipt,
			String... receivers) {
		JsonObject user = store.user(uid);
		JsonObject n = new JsonObject();
		n.addProperty("uid", uid);
		n.add("name", user.get("name"));
		n.add("role", user.get("role"));
		n.addProperty("title", title);
		n.addProperty("content", content);
		n.addProperty("receipt", receipt);
		JsonArray ids = new JsonArray();
		for (String id : receivers) {
			ids.add(id);
		}
		n.add("receivers", ids);
		n.addProperty("dateline", now());
		n.add("attachments", new JsonArray());
		n.add("reads", new JsonObject());
		n.add("reminded", new JsonObject());
		return n;
	}

	/**
	 * The notice as the user gets it in his list (the app's TweetDTO): its counts of receivers who
	 * have read it and not, the classes it went to (limitTitle), and receiptStatus: 1 while the
	 * user is to confirm it, 2 once he has.
	 */
	static JsonObject noticeFor(Store store, JsonObject n, String uid) {
		JsonObject a = new JsonObject();
		for (String field : new String[] { "id", "uid", "name", "role", "title", "content", "dateline", "attachments" }) {
			a.add(field, n.get(field));
		}
		int readCount = n.getAsJsonObject("reads").size();
		a.addProperty("readCount", readCount);
		a.addProperty("notReadCount", n.getAsJsonArray("receivers").size() - readCount);
		a.addProperty("receipt", n.get("receipt").getAsBoolean() ? 1 : 0);
		if (n.get("receipt").getAsBoolean() && receives(n, uid)) {
			a.addProperty("receiptStatus", n.getAsJsonObject("reads").has(uid) ? 2 : 1);
		}
		StringBuilder classes = new StringBuilder();
		for (JsonElement e : store.list("classes")) {
			JsonObject clazz = e.getAsJsonObject();
			for (JsonElement r : n.getAsJsonArray("receivers")) {
				if (inClass(store.user(r.getAsString()), clazz.get("id").getAsString())
						&& classes.indexOf(clazz.get("name").getAsString()) < 0) {
					classes.append(classes.length() > 0 ? "," : "").append(clazz.get("name").getAsString());
				}
			}
		}
		a.addProperty("limitTitle", classes.toString());
		return a;
	}

	static boolean receives(JsonObject notice, String uid) {
		return notice.getAsJsonArray("receivers").contains(new JsonPrimitive(uid));
	}

	/** Notes when the receiver read the notice, the first time only. */
	static void read(JsonObject notice, String uid) {
		synchronized (notice) {
			if (!notice.getAsJsonObject("reads").has(uid)) {
				notice.getAsJsonObject("reads").addProperty(uid, now());
			}
		}
	}

	static boolean inClass(JsonObject user, String classId) {
		return ("," + user.get("classIds").getAsString() + ",").contains("," + classId + ",");
	}

	/**
	 * The vote as the reader sees it: the count of voters, each choice's count, and the results
	 * shown once the reader has voted.
	 */
	static JsonObject voteFor(Store store, JsonObject vote, String uid) {
		JsonObject v = vote.deepCopy();
		int voters = 0;
		boolean voted = false;
		for (JsonElement e : v.getAsJsonArray("answerList")) {
			e.getAsJsonObject().addProperty("count", 0);
		}
		for (JsonElement a : store.list("feed.voteAnswers")) {
			JsonObject o = a.getAsJsonObject();
			if (!o.get("voteId").getAsString().equals(v.get("id").getAsString())) {
				continue;
			}
			voters++;
			voted |= o.get("uid").getAsString().equals(uid);
			for (String id : o.get("answerIds").getAsString().split(",")) {
				for (JsonElement e : v.getAsJsonArray("answerList")) {
					JsonObject item = e.getAsJsonObject();
					if (item.get("id").getAsString().equals(id)) {
						item.addProperty("count", item.get("count").getAsInt() + 1);
					}
				}
			}
		}
		v.addProperty("count", voters);
		v.addProperty("showResult", voted);
		return v;
	}

	/** What concerns the user (see the relative list route), newest first. */
	static List<JsonObject> related(Store store, String uid) {
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject t : tweetsFor(store, uid, null)) {
			boolean mine = t.get("uid").getAsString().equals(uid);
			boolean joined = false;
			for (JsonElement e : t.getAsJsonArray("likeUsers")) {
				JsonObject like = e.getAsJsonObject();
				joined |= like.get("uid").getAsString().equals(uid);
				if (mine && !like.get("uid").getAsString().equals(uid)) {
					items.add(relateItem(store, t, "like", like.get("uid").getAsString(), like.get("dateline").getAsLong(), null));
				}
			}
			for (JsonElement e : t.getAsJsonArray("comments")) {
				JsonObject c = e.getAsJsonObject();
				String by = c.get("uid").getAsString();
				if (by.equals(uid)) {
					joined = true;
				} else if (mine || (c.has("replyUid") && c.get("replyUid").getAsString().equals(uid))) {
					items.add(relateItem(store, t, "comment", by, c.get("dateline").getAsLong(), c));
				} else if (joined) {
					items.add(relateItem(store, t, "comment_like", by, c.get("dateline").getAsLong(), c));
				}
			}
			if (mentions(t, store.user(uid))) {
				items.add(relateItem(store, t, "relative", t.get("uid").getAsString(), t.get("dateline").getAsLong(), null));
			}
		}
		items.sort((a, b) -> Long.compare(b.get("dateline").getAsLong(), a.get("dateline").getAsLong()));
		return items;
	}

	/** When the user last read the first page of what concerns him (0 never). */
	static long relatedRead(Store store, String uid) {
		long read = 0;
		for (JsonElement e : store.list("feed.relatedReads")) {
			if (e.getAsJsonObject().get("uid").getAsString().equals(uid)) {
				read = Math.max(read, e.getAsJsonObject().get("dateline").getAsLong());
			}
		}
		return read;
	}

	/**
	 * An entry of the "related to me" list: who (uid, name) did what (type, comment) when, on
	 * which post (feedId, feedType, its owner fname, its text message, its first picture).
	 */
	static JsonObject relateItem(Store store, JsonObject t, String type, String by, long dateline, JsonObject comment) {
		JsonObject o = new JsonObject();
		o.addProperty("uid", by);
		o.addProperty("name", store.user(by).get("name").getAsString());
		o.addProperty("type", type);
		o.addProperty("dateline", dateline);
		if (comment != null) {
			o.addProperty("comment", comment.get("msg").getAsString());
			for (JsonElement a : comment.getAsJsonArray("attachments")) {
				o.addProperty("commentAudoResourceId", a.getAsJsonObject().get("id").getAsString());
			}
		}
		o.addProperty("feedId", t.get("id").getAsString());
		o.addProperty("feedType", t.get("type").getAsString());
		o.addProperty("fname", t.get("name").getAsString());
		o.addProperty("message", t.get("content").getAsString());
		for (JsonElement a : t.getAsJsonArray("attachments")) {
			if (!o.has("resourceId")) {
				o.addProperty("resourceId", a.getAsJsonObject().get("id").getAsString());
				o.addProperty("isImage", "image".equals(a.getAsJsonObject().get("type").getAsString()) ? "1" : "0");
			}
		}
		return o;
	}

	/** Whether the post names the user: the app sends the names as "@name :status,@name :status". */
	static boolean mentions(JsonObject t, JsonObject user) {
		return t.has("relative") && ("," + t.get("relative").getAsString()).contains(",@" + user.get("name").getAsString() + " :");
	}

	static int visits(Store store, String suid) {
		int count = 0;
		for (JsonElement v : store.list("feed.spaceVisits")) {
			count += v.getAsJsonObject().get("suid").getAsString().equals(suid) ? 1 : 0;
		}
		return count;
	}

	static JsonObject success() {
		JsonObject o = new JsonObject();
		o.addProperty("success", true);
		return o;
	}

	static JsonObject failure(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("success", false);
		o.addProperty("message", message);
		return o;
	}

	static JsonObject comment(JsonObject tweet, String id) {
		for (JsonElement c : tweet.getAsJsonArray("comments")) {
			if (c.getAsJsonObject().get("id").getAsString().equals(id)) {
				return c.getAsJsonObject();
			}
		}
		return null;
	}

	/** A new post of the user, as it is stored, with no likes or comments yet. */
	public static JsonObject newPost(Store store, String uid, String type, String content) {
		JsonObject user = store.user(uid);
		JsonObject t = new JsonObject();
		t.addProperty("uid", uid);
		t.addProperty("name", user.get("name").getAsString());
		t.addProperty("role", user.get("role").getAsString());
		JsonObject clazz = store.find("classes", "id", user.get("classIds").getAsString().split(",")[0]);
		if (clazz != null) {
			t.addProperty("className", clazz.get("name").getAsString());
		}
		t.addProperty("content", content);
		t.addProperty("type", type);
		t.addProperty("dateline", now());
		t.addProperty("updateTime", now());
		t.addProperty("likeCount", 0);
		t.addProperty("commentCount", 0);
		t.add("likeUsers", new JsonArray());
		t.add("comments", new JsonArray());
		t.add("attachments", new JsonArray());
		return t;
	}

	/**
	 * Keeps an uploaded file in "feed.files" (its bytes in Base64) and returns the post's
	 * attachment for it: a voice (.amr, with the duration sent) or a picture.
	 */
	static JsonObject storeFile(Store store, StubServer.Req req, String part) {
		String name = req.fileNames.get(part);
		JsonObject file = new JsonObject();
		file.addProperty("name", name);
		file.addProperty("data", Base64.getEncoder().encodeToString(req.files.get(part)));
		store.add("feed.files", "id", file);
		JsonObject a = new JsonObject();
		a.addProperty("id", file.get("id").getAsString());
		a.addProperty("resModuleId", file.get("id").getAsString());
		a.addProperty("name", name);
		a.addProperty("size", req.files.get(part).length);
		if (name.endsWith(".amr")) {
			a.addProperty("type", "audio");
			a.addProperty("duration", Long.parseLong(req.param("duration")));
		} else {
			a.addProperty("type", "image");
		}
		return a;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * The reader's friendship with the space's owner, as ChatApi keeps it ("chat.friends",
	 * "chat.applies"): "1" friends (his own space too), "0" applied, null none.
	 */
	static String friendStatus(Store store, String uid, String suid) {
		if (uid.equals(suid)) {
			return "1";
		}
		for (JsonElement e : store.list("chat.friends")) {
			JsonObject pair = e.getAsJsonObject();
			if (pair.get("uid").getAsString().equals(uid) && pair.get("fuid").getAsString().equals(suid)
					|| pair.get("uid").getAsString().equals(suid) && pair.get("fuid").getAsString().equals(uid)) {
				return "1";
			}
		}
		for (JsonElement e : store.list("chat.applies")) {
			JsonObject apply = e.getAsJsonObject();
			if (apply.get("uid").getAsString().equals(uid) && apply.get("fuid").getAsString().equals(suid)
					&& "0".equals(apply.get("state").getAsString())) {
				return "0";
			}
		}
		return null;
	}

	/**
	 * Posts an upload to a class album (AlbumsApi keeps its pictures in "albums.classPictures")
	 * to the feed: a "class_album" post of the uploader for the album's class, with the album's
	 * name as its title, the upload's description as its text and its pictures.
	 */
	static void postAlbumUpload(Store store, String uid, String albumId, String description, List<JsonObject> pictures) {
		JsonObject post = newPost(store, uid, "class_album", description == null ? "" : description);
		JsonObject album = store.find("albums.classAlbums", "id", albumId);
		post.add("title", album.get("name"));
		post.add("classId", album.get("classId"));
		for (JsonObject picture : pictures) {
			JsonObject a = new JsonObject();
			a.add("id", picture.get("resourceId"));
			a.add("resModuleId", picture.get("resourceModuleId"));
			a.addProperty("type", "image");
			post.getAsJsonArray("attachments").add(a);
		}
		store.add("feed.tweets", "id", post);
	}

	/**
	 * The posts the user may read under the filter, newest first: those of the user's school, and
	 * of a class album's uploads those of the user's classes.
	 */
	static List<JsonObject> tweetsFor(Store store, String uid, String filter) {
		JsonObject reader = store.user(uid);
		List<JsonObject> list = new ArrayList<JsonObject>();
		JsonArray all = store.list("feed.tweets");
		for (int i = all.size() - 1; i >= 0; i--) {
			JsonObject t = all.get(i).getAsJsonObject();
			JsonObject author = store.user(t.get("uid").getAsString());
			if (!author.get("schoolId").equals(reader.get("schoolId"))
					|| t.has("classId") && !inClass(reader, t.get("classId").getAsString())) {
				continue;
			}
			if (filter != null) {
				String[] f = filter.split(":", 2);
				if (f[0].equals("type") && f[1].equals("relative")) {
					if (!mentions(t, reader)) {
						continue;
					}
				} else if (f[0].equals("type") && !f[1].equals(t.get("type").getAsString())) {
					continue;
				} else if (filter.equals("user:me") && !uid.equals(t.get("uid").getAsString())) {
					continue;
				} else if (f[0].equals("user") && !f[1].equals("me") && !f[1].equals(t.get("role").getAsString())) {
					continue;
				}
			}
			list.add(t);
		}
		return list;
	}

	/** The length of text the feed shows; a longer post is cut there and marked "more". */
	static final int SHORT = 200;

	/**
	 * A copy of the stored post as the reader gets it: "love" tells whether the reader likes it,
	 * the vote has the reader's view of it, the newest comment comes first, a long text is cut
	 * short.
	 */
	static JsonObject forReader(Store store, JsonObject t, String uid) {
		JsonObject a = t.deepCopy();
		boolean love = false;
		for (JsonElement u : t.getAsJsonArray("likeUsers")) {
			love |= uid.equals(u.getAsJsonObject().get("uid").getAsString());
		}
		a.addProperty("love", love);
		String content = t.get("content").getAsString();
		if (content.length() > SHORT) {
			a.addProperty("content", content.substring(0, SHORT));
			a.addProperty("more", true);
		}
		if (t.has("share") && t.getAsJsonObject("share").get("content").getAsString().length() > SHORT) {
			JsonObject share = a.getAsJsonObject("share");
			share.addProperty("content", share.get("content").getAsString().substring(0, SHORT));
			share.addProperty("sharemore", true);
		}
		Collections.reverse(a.getAsJsonArray("comments").asList());
		if (t.has("vote")) {
			a.add("vote", voteFor(store, t.getAsJsonObject("vote"), uid));
		}
		return a;
	}
}
