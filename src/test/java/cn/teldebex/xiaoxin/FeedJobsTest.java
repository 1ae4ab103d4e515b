/*
 * End-to-end Robolectric tests of the class feed run against a StubServer on its default loopback
 * port. Each test seeds the server's JSON store directly (storedPost, storedVote, classAlbum) or
 * over HTTP as another user's app would (call, upload). It then logs in through AppDriver, drives
 * the real screens by clicking views, and checks both the text the screens show and what the store
 * holds. Most UI checks go through texts, which flattens a view tree into its visible strings, and
 * through row, which polls until a post card shows a given text. Robolectric does not run started
 * services, so started and runUploadService take the app's queued service intents and run those
 * services by hand.
 */
package cn.teldebex.xiaoxin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import stubserver.FeedApi;
import stubserver.StubServer;

import cn.teldebex.xiaoxin.service.MessageService;
import cn.teldebex.xiaoxin.service.PlayerService;
import cn.teldebex.xiaoxin.service.UploadService;
import cn.teldebex.xiaoxin.view.LikeUserView;
import cn.teldebex.xiaoxin.view.Main;
import cn.teldebex.xiaoxin.view.NotePubView;
import cn.teldebex.xiaoxin.view.RelatedMeActivity;
import cn.teldebex.xiaoxin.view.ReportView;
import cn.teldebex.xiaoxin.view.ShareView;
import cn.teldebex.xiaoxin.view.TweetCommentView;
import cn.teldebex.xiaoxin.view.UserCenterRoom;
import cn.teldebex.xiaoxin.view.ViewDraftBox;
import cn.teldebex.xiaoxin.view.ViewSoftInput;

/**
 * The class feed's jobs, run from the start against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {

	/**
	 * The rule supplies the running server for each test. Tests seed and read its store through
	 * stub.server, and draftBox replaces that field when it restarts the server.
	 */
	@Rule
	public StubServerRule stub = new StubServerRule();

	/** Stores a post on the server as the publish route stores it. */
	private JsonObject storedPost(String uid, String text) {
		// The post goes into the "feed.tweets" collection keyed by "id". The returned object
		// carries the id the store assigned, and tests put that id into request paths such as the
		// comment and like routes.
		return stub.server.store.add("feed.tweets", "id", FeedApi.newPost(stub.server.store, uid, "essay", text));
	}

	/** Stores a post with a one-choice vote, as the school's web side makes it. */
	private JsonObject storedVote(String uid, String title, String... choices) {
		// The vote post starts from an empty text, so the vote's title is the only text the row
		// can be found by.
		JsonObject t = storedPost(uid, "");
		t.addProperty("type", "vote");
		JsonObject vote = new JsonObject();
		// Vote and choice ids come from the same counter nextId draws from, so they never coincide
		// with each other within one test.
		vote.addProperty("id", stub.server.store.nextId());
		vote.addProperty("title", title);
		// Type 0 with answerLimit 1 makes a single-choice vote, so the row offers radio buttons
		// and one answer id is sent.
		vote.addProperty("type", 0);
		vote.addProperty("answerLimit", 1);
		JsonArray list = new JsonArray();
		for (String choice : choices) {
			JsonObject item = new JsonObject();
			item.addProperty("id", stub.server.store.nextId());
			item.addProperty("title", choice);
			list.add(item);
		}
		vote.add("answerList", list);
		t.add("vote", vote);
		// The vote id is also copied onto the post as a string under "voteId", next to the nested
		// vote object.
		t.addProperty("voteId", vote.get("id").getAsString());
		return t;
	}

	/** Asks the server as another user's app does (a GET, or a form POST when a form is given). */
	private static void call(String path, String form) throws IOException {
		// Requests go to the loopback address on the stub's default port, the same server the app
		// under test talks to.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.DEFAULT_PORT + "/" + path).openConnection();
		// setDoOutput turns the request into a POST. Without a form it stays a plain GET, as the
		// like route is called.
		if (form != null) {
			c.setDoOutput(true);
			// The caller must URL-encode the form values, as the tests do with URLEncoder, because
			// the string is sent as given.
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		// getResponseCode is what actually sends the request. Any status other than 200 fails the
		// test before the app is even opened.
		assertEquals(200, c.getResponseCode());
		c.getInputStream().close();
	}

	/** Stores an album of the class as the app's teacher makes it; returns its id. */
	private String classAlbum(String classId, String name) {
		// The album belongs to class classId and is owned by uid 101. This is what lets the class
		// filter test show uploads only for the viewer's class.
		JsonObject album = new JsonObject();
		album.addProperty("classId", classId);
		album.addProperty("uid", "101");
		album.addProperty("name", name);
		// The album id is returned so it can be put into the upload path.
		return stub.server.store.add("albums.classAlbums", "id", album).get("id").getAsString();
	}

	/** Uploads pictures with their description as another user's app does (a multipart POST). */
	private static void upload(String path, String description, int pictures) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.DEFAULT_PORT + "/" + path).openConnection();
		c.setDoOutput(true);
		// Every part below is separated by the fixed boundary "B" declared here, and the body ends
		// with "--B--".
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
		// The description part comes first. The server stores it as the upload's text, which the
		// tests later look for in the feed.
		StringBuilder body = new StringBuilder("--B\r\nContent-Disposition: form-data; name=\"description\"\r\n\r\n" + description + "\r\n");
		for (int i = 0; i < pictures; i++) {
			// Each picture is a file part with a one-byte body. For example, pictures = 2 sends
			// 0.png and 1.png, which later shows as two attachments.
			body.append("--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + i + ".png\"\r\n\r\nx\r\n");
		}
		c.getOutputStream().write(body.append("--B--\r\n").toString().getBytes(StandardCharsets.UTF_8));
		// There is no input stream to close: only the 200 status is checked.
		assertEquals(200, c.getResponseCode());
	}

	/** The texts the view shows, its own and its children's. */
	private static String texts(View v) {
		StringBuilder s = new StringBuilder();
		// isShown is false when the view or any ancestor is hidden, so text in collapsed or gone
		// views is left out. EditTexts count too, since they are TextViews.
		if (v instanceof TextView && v.isShown()) {
			s.append(((TextView) v).getText()).append('\n');
		}
		// The walk is depth first in child order, so text in a higher row comes before text in a
		// lower one. The newest-first assertions rely on that order.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				s.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		// Each text ends with a newline, which is why single-view checks call trim().
		return s.toString();
	}

	private static String feedText(Main main) {
		// Only the rows the ListView currently has attached are walked, so posts scrolled out of
		// view are absent from this text.
		return texts(main.findViewById(R.id.view_tweets_listview));
	}

	/** The feed's row that shows the text, once the list shows it. */
	private static View row(Main main, String text) {
		return row((ViewGroup) main.findViewById(R.id.view_tweets_listview), text);
	}

	/** The list's row of a post that shows the text, once the list shows it. */
	private static View row(ViewGroup list, String text) {
		// A one-element array lets the polling lambda hand the found row back to this method.
		View[] found = new View[1];
		// waitUntil keeps polling the check until it returns true; the text is also passed in as
		// the label for the wait.
		StubServerRule.waitUntil(text, () -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				View child = list.getChildAt(i);
				// Only children holding a post card count, which skips list rows that are not
				// posts. Because a ListView attaches only the rows on screen, an off-screen post
				// is not found until the list is scrolled.
				if (child.findViewById(R.id.item_tweet_card) != null && texts(child).contains(text)) {
					found[0] = child;
					return true;
				}
			}
			return false;
		});
		// The row returned is the view attached at the moment of the check. A later call may find
		// a different view, because the list can rebind its rows.
		return found[0];
	}

	/** Opens the publishing screen from the home header's plus, as a text-and-picture post. */
	private static ActivityController<NotePubView> openPublish(Main main) {
		// The plus button opens a popup window. Its text-and-picture entry is clicked through the
		// application shadow, because the popup is not part of the activity's view tree.
		main.findViewById(R.id.view_home_header_btn_plus).performClick();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.view_home_header_post_text_image).performClick();
		// The intent the app started is taken from Robolectric's queue and checked to be the
		// publishing screen. It is then used to build that screen, since Robolectric does not
		// launch activities by itself.
		Intent intent = AppDriver.waitForNext(main);
		assertEquals(NotePubView.class.getName(), intent.getComponent().getClassName());
		// setup runs the screen through create, start and resume. The controller is returned so a
		// test can end the screen's life cycle itself, as the picture test does.
		return Robolectric.buildActivity(NotePubView.class, intent).setup();
	}

	/** Runs the upload service with the intent the app started it with (Robolectric starts none). */
	private static void runUploadService() {
		// Flags 0 and start id 1 are passed as for a first start. The service then does its one
		// pending job from the app's intent.
		started(UploadService.class).startCommand(0, 1);
	}

	/** The service of that class, made with the intent the app last started it with. */
	private static <T extends android.app.Service> ServiceController<T> started(Class<T> service) {
		Intent intent;
		// Each call to getNextStartedService removes one intent from the queue. Intents of other
		// services that are ahead of the wanted one are dropped on the way.
		do {
			intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!intent.getComponent().getClassName().equals(service.getName()));
		// Only create is run here. The caller decides when to deliver startCommand, and for the
		// message poll also when to destroy.
		return Robolectric.buildService(service, intent).create();
	}

	/** Long-presses the post's card in the feed and taps the operation of that name. */
	private static void operate(Main main, String text, int operation) {
		// A long press on the card opens a dialog whose list holds the post's operations.
		row(main, text).findViewById(R.id.item_tweet_card).performLongClick();
		ListView operations = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
		for (int i = 0; i < operations.getAdapter().getCount(); i++) {
			// Each item view is built fresh from the adapter, since the dialog's list may not have
			// laid out its children yet. An item is clicked when its text contains the operation's
			// label string.
			if (AppDriver.texts(operations.getAdapter().getView(i, null, operations)).contains(main.getString(operation))) {
				operations.performItemClick(null, i, 0);
			}
		}
	}

	/** Opens the post's detail from the feed, once it shows the post's text. */
	private static TweetCommentView detail(Main main, String text) {
		// Tapping the post's words opens the detail. Tests that tap the author's photo or the
		// comment count reach other screens instead.
		row(main, text).findViewById(R.id.item_tweet_words).performClick();
		TweetCommentView post = AppDriver.open(TweetCommentView.class, AppDriver.waitForNext(main));
		// The detail loads the post over the network, so the wait polls the whole window until the
		// text arrives.
		StubServerRule.waitUntil("the post", () -> texts(post.getWindow().getDecorView()).contains(text));
		return post;
	}

	@Test
	public void theFeedShowsTheStoredPosts() {
		// The post by uid 101 is stored before the one by uid 103, so the second post has the
		// later id.
		storedPost("101", "明天带水彩笔");
		storedPost("103", "谢谢王老师");
		Main main = AppDriver.main("lixiaoming", "secret2");
		StubServerRule.waitUntil("the posts", () -> feedText(main).contains("谢谢王老师"));
		String text = feedText(main);
		// The later-stored post must come first in the flattened text, which proves the feed lists
		// newest first.
		assertTrue(text, text.indexOf("谢谢王老师") < text.indexOf("明天带水彩笔"));
		// The name shown on uid 101's row comes from the seeded user data, not from the post
		// itself.
		assertEquals("王老师", texts(row(main, "明天带水彩笔").findViewById(R.id.item_tweet_username)).trim());
	}

	/** A recording given up while it runs ends the recorder's level meter with it. */
	@Test
	public void aRecordingGivenUpEndsItsLevelMeter() throws InterruptedException {
		// Switching to voice and tapping press-to-talk starts a recording that runs on its own
		// recorder thread.
		NotePubView pub = openPublish(AppDriver.main("wanglaoshi", "secret1")).get();
		pub.findViewById(R.id.view_note_publish_voice).performClick();
		pub.findViewById(R.id.view_note_publish_press_to_talk).performClick();
		// A real one-second sleep, not a looper idle, lets the recorder thread actually start and
		// run before the recording is removed.
		Thread.sleep(1000);
		pub.findViewById(R.id.remove_recording).performClick();
		// Thread.getAllStackTraces lists every live JVM thread. The wait ends only once no thread
		// of the recorder's nested RecordThread class is left.
		StubServerRule.waitUntil("the meter's end", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().equals("cn.teldebex.xiaoxin.common.XxinMediaRecorder$RecordThread")));
	}

	@Test
	public void aPublishedTextPostIsStoredAndShowsInTheFeed() {
		storedPost("103", "谢谢王老师");
		Main main = AppDriver.main("wanglaoshi", "secret1");
		// Waiting for the existing post first makes sure the feed has loaded before publishing
		// starts, so the new post has to come in through a later refresh.
		StubServerRule.waitUntil("the feed", () -> feedText(main).contains("谢谢王老师"));
		NotePubView pub = openPublish(main).get();
		((EditText) pub.findViewById(R.id.view_note_publish_words)).setText("下周一春游");
		pub.findViewById(R.id.post_view_btn_post).performClick();
		// The screen closes as soon as post is tapped. The actual send happens later in the upload
		// service, not in the screen.
		assertTrue(pub.isFinishing());
		// The post goes out through the upload service the app starts.
		runUploadService();
		StubServerRule.waitUntil("the new post in the feed", () -> feedText(main).contains("下周一春游"));
		JsonObject stored = stub.server.store.find("feed.tweets", "content", "下周一春游");
		// The publisher logged in as wanglaoshi, and the seed data gives that account uid 101,
		// which the server records on the post.
		assertEquals("101", stored.get("uid").getAsString());
	}

	@Test
	public void aCommentOnAPostIsStoredAndShowsUnderIt() {
		JsonObject post = storedPost("103", "谢谢王老师");
		Main main = AppDriver.main("wanglaoshi", "secret1");
		// Tapping the comment count opens the soft-input screen for a new comment, not the post's
		// detail.
		row(main, "谢谢王老师").findViewById(R.id.item_tweet_comment_count).performClick();
		ViewSoftInput input = AppDriver.open(ViewSoftInput.class, AppDriver.waitForNext(main));
		((EditText) input.findViewById(R.id.view_soft_input_content)).setText("不客气");
		input.findViewById(R.id.view_soft_input_send).performClick();
		StubServerRule.waitUntil("the comment under the post",
				() -> texts(row(main, "谢谢王老师")).contains("王老师: 不客气"));
		assertEquals("1", texts(row(main, "谢谢王老师").findViewById(R.id.item_tweet_comment_count)).trim());
		// The assertion reads the comments array from the object that storedPost returned.
		JsonObject comment = post.getAsJsonArray("comments").get(0).getAsJsonObject();
		assertEquals("不客气", comment.get("msg").getAsString());
		assertEquals("101", comment.get("uid").getAsString());
	}

	@Test
	public void aLikeIsStoredAndCounted() {
		JsonObject post = storedPost("101", "明天带水彩笔");
		Main main = AppDriver.main("lijiazhang", "secret3");
		row(main, "明天带水彩笔").findViewById(R.id.item_tweet_praise).performClick();
		StubServerRule.waitUntil("the count of likes",
				() -> texts(row(main, "明天带水彩笔").findViewById(R.id.item_tweet_praise)).trim().equals("1"));
		// The liker's uid, 103, is the uid of the lijiazhang login.
		assertEquals("103", post.getAsJsonArray("likeUsers").get(0).getAsJsonObject().get("uid").getAsString());
	}

	@Test
	public void aVoteIsStoredAndTheResultsShow() {
		JsonObject post = storedVote("101", "春游去哪里", "公园", "动物园");
		Main main = AppDriver.main("lixiaoming", "secret2");
		RadioGroup choices = (RadioGroup) row(main, "春游去哪里").findViewById(R.id.item_tweet_vote_radio_buttons);
		// Child 1 of the radio group is the second choice, so its id is the one expected in the
		// stored answer.
		choices.getChildAt(1).performClick();
		row(main, "春游去哪里").findViewById(R.id.item_tweet_vote_button).performClick();
		// With a single voter, the chosen option reaches 100%, which shows that the results
		// replaced the radio buttons.
		StubServerRule.waitUntil("the results", () -> texts(row(main, "春游去哪里")).contains("100%"));
		String text = texts(row(main, "春游去哪里"));
		// Each option shows its count after " ( ". The pattern requires 0 for the first option and
		// 1 for the second, in that order.
		assertTrue(text, text.matches("(?s).*公园 \\( 0.*动物园 \\( 1.*"));
		JsonObject answer = stub.server.store.list("feed.voteAnswers").get(0).getAsJsonObject();
		assertEquals("102", answer.get("uid").getAsString());
		JsonArray answerList = post.getAsJsonObject("vote").getAsJsonArray("answerList");
		// JsonElement equality compares the stored answerIds with the second choice's id value.
		// The voter's uid, 102, belongs to the lixiaoming login.
		assertEquals(answerList.get(1).getAsJsonObject().get("id"), answer.get("answerIds"));
	}

	/** A choice ticked in one vote is not sent by the vote button of another. */
	@Test
	public void aVoteButtonSendsOnlyAChoiceOfItsOwnVote() {
		JsonObject first = storedVote("101", "春游去哪里", "公园", "动物园").getAsJsonObject("vote");
		// The second vote is stored later, so it shows above the first one in the newest-first
		// feed.
		storedVote("101", "班会几点开", "两点", "三点");
		Main main = AppDriver.main("lixiaoming", "secret2");
		((RadioGroup) row(main, "班会几点开").findViewById(R.id.item_tweet_vote_radio_buttons)).getChildAt(1).performClick();
		ListView feed = (ListView) main.findViewById(R.id.view_tweets_listview);
		// Scrolling to the last position brings the older vote's row on screen. The ListView may
		// then reuse row views that were bound to the other vote.
		feed.setSelection(feed.getCount() - 1);
		// Idling the main looper lets the list lay out and bind the rows for the new scroll
		// position.
		ShadowLooper.idleMainLooper();
		// Nothing has been ticked in this vote yet, so sending must fail.
		row(main, "春游去哪里").findViewById(R.id.item_tweet_vote_button).performClick();
		// The failure shows a toast with the not-found message, read from the app's custom toast
		// layout.
		assertEquals(main.getString(R.string.ex_vote_msg_not_found), ((TextView) ShadowToast.getLatestToast().getView()
				.findViewById(R.id.widget_toast_content)).getText().toString());
		((RadioGroup) row(main, "春游去哪里").findViewById(R.id.item_tweet_vote_radio_buttons)).getChildAt(0).performClick();
		row(main, "春游去哪里").findViewById(R.id.item_tweet_vote_button).performClick();
		StubServerRule.waitUntil("the vote", () -> !stub.server.store.list("feed.voteAnswers").isEmpty());
		JsonObject answer = stub.server.store.list("feed.voteAnswers").get(0).getAsJsonObject();
		// The one stored answer names the first vote and that vote's first choice. The tick made
		// in the other vote was not sent with it.
		assertEquals(first.get("id"), answer.get("voteId"));
		assertEquals(first.getAsJsonArray("answerList").get(0).getAsJsonObject().get("id"), answer.get("answerIds"));
	}

	@Test
	public void aTapOnTheAuthorOpensTheirSpaceWithTheirPosts() {
		storedPost("103", "谢谢王老师");
		storedPost("101", "明天带水彩笔");
		storedPost("101", "下周一春游");
		Main main = AppDriver.main("lijiazhang", "secret3");
		// The author's photo on a card opens that author's space.
		row(main, "明天带水彩笔").findViewById(R.id.item_tweet_photo).performClick();
		UserCenterRoom space = AppDriver.open(UserCenterRoom.class, AppDriver.waitForNext(main));
		StubServerRule.waitUntil("the posts", () -> texts(space.getWindow().getDecorView()).contains("明天带水彩笔"));
		String text = texts(space.getWindow().getDecorView());
		// The space lists both posts by uid 101 and that user's name, but not the post by uid 103.
		assertTrue(text, text.contains("下周一春游") && text.contains("王老师") && !text.contains("谢谢王老师"));
		// Opening the space records a visit by the viewer, uid 103.
		assertEquals("103", stub.server.store.list("feed.spaceVisits").get(0).getAsJsonObject().get("uid").getAsString());
	}

	@Test
	public void relatedToMeListsTheCommentsAndLikesOfMyPosts() throws IOException {
		String id = storedPost("101", "明天带水彩笔").get("id").getAsString();
		// A comment by uid 103 and a like by uid 102 are made on uid 101's post, before uid 101
		// logs in.
		call("xiaoxun/services/lexin/user/103/" + id + "/feedcomment", "msg=" + URLEncoder.encode("收到", "UTF-8"));
		call("xiaoxun/services/lexin/user/102/feed/" + id + "/praise", null);
		Main main = AppDriver.main("wanglaoshi", "secret1");
		main.findViewById(R.id.view_main_tab_me).performClick();
		// The me tab's settings rows only exist once the looper has processed the tab switch.
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.view_settings_related_me_ll).performClick();
		RelatedMeActivity related = AppDriver.open(RelatedMeActivity.class, AppDriver.waitForNext(main));
		View list = related.findViewById(R.id.view_tweets_listview);
		// The wait ends once both users' names show, one for the comment and one for the like.
		StubServerRule.waitUntil("the list", () -> texts(list).contains("李小明") && texts(list).contains("李家长"));
		String text = texts(list);
		assertTrue(text, text.contains("收到") && text.contains("明天带水彩笔"));
		// An entry opens the post it concerns, with its comments.
		((ListView) list).performItemClick(((ListView) list).getChildAt(1), 1, 0);
		TweetCommentView post = AppDriver.open(TweetCommentView.class, AppDriver.waitForNext(related));
		View screen = post.getWindow().getDecorView();
		StubServerRule.waitUntil("the post and its comment",
				() -> texts(screen).contains("明天带水彩笔") && texts(screen).contains("收到"));
	}

	@Test
	public void aPictureTakenForAPostReachesTheServerAsAFile() throws IOException {
		Main main = AppDriver.main("lixiaoming", "secret2");
		ActivityController<NotePubView> screen = openPublish(main);
		NotePubView pub = screen.get();
		GridView pictures = (GridView) pub.findViewById(R.id.view_note_publish_pictures);
		// Idling lays out the grid, so that child 0 exists to be clicked.
		ShadowLooper.idleMainLooper();
		// The first grid cell opens a popup of picture sources, and the camera entry is picked
		// from it.
		pictures.performItemClick(pictures.getChildAt(0), 0, 0);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.item_popupwindows_camera).performClick();
		// The camera is another app: the test writes the photo where the app asked it to.
		Intent camera = Shadows.shadowOf(pub).getNextStartedActivityForResult().intent;
		// The app names the camera's output file in EXTRA_OUTPUT. The test creates that file's
		// folders and writes a 64 by 48 PNG there, as a camera app would.
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		photo.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
		// The app keeps the pictures it compresses on the storage card (put in only now: with a
		// card, Android asks the media scanner, which Robolectric lacks, about the camera's file).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Delivering RESULT_OK with the camera intent tells the screen that the photo is ready at
		// the path it asked for.
		Shadows.shadowOf(pub).receiveResult(camera, Activity.RESULT_OK, null);
		// The grid's adapter growing to two items shows that the screen has taken the photo in.
		StubServerRule.waitUntil("the picture in the grid", () -> pictures.getAdapter().getCount() == 2);
		((EditText) pub.findViewById(R.id.view_note_publish_words)).setText("春游的照片");
		pub.findViewById(R.id.post_view_btn_post).performClick();
		// The system ends the finished screen, which lets go of the pictures it picked.
		screen.pause().stop().destroy();
		runUploadService();
		StubServerRule.waitUntil("the post in the feed", () -> feedText(main).contains("春游的照片"));
		JsonObject picture = stub.server.store.find("feed.tweets", "content", "春游的照片")
				.getAsJsonArray("attachments").get(0).getAsJsonObject();
		assertEquals("image", picture.get("type").getAsString());
		// The attachment's id looks up the uploaded file in "feed.files". Its data is Base64, and
		// it must decode to at least one byte.
		JsonObject file = stub.server.store.find("feed.files", "id", picture.get("id").getAsString());
		assertTrue(Base64.getDecoder().decode(file.get("data").getAsString()).length > 0);
		// The feed row of the post shows a picture gallery.
		assertEquals(View.VISIBLE, row(main, "春游的照片").findViewById(R.id.item_tweet_picture_gallery).getVisibility());
	}

	@Test
	public void aPostThatFailedToGoOutIsKeptAsADraftAndSentFromThere() throws IOException {
		ViewGroup list = draftBox(AppDriver.main("wanglaoshi", "secret1"), "家长会改到周五");
		// Tapping send on the single draft queues a new upload, which runUploadService then
		// carries out against the restarted server.
		list.getChildAt(0).findViewById(R.id.view_draft_send_btn).performClick();
		runUploadService();
		StubServerRule.waitUntil("the post on the server",
				() -> stub.server.store.find("feed.tweets", "content", "家长会改到周五") != null);
		// Once the post has gone out, the draft box drops its row.
		StubServerRule.waitUntil("the draft gone", () -> !texts(list).contains("家长会改到周五"));
	}

	@Test
	public void theDraftThatLeavesTheBoxIsTheOneSentNotTheOneTappedLast() throws IOException {
		ViewGroup list = draftBox(AppDriver.main("wanglaoshi", "secret1"), "家长会改到周五", "周五穿校服");
		// Each draft row is looked up by its words rather than its position, because the rows'
		// order is not known.
		draftRow(list, "家长会改到周五").findViewById(R.id.view_draft_send_btn).performClick();
		// While it goes out, the user taps delete on the other draft and thinks better of it.
		draftRow(list, "周五穿校服").findViewById(R.id.view_draft_delete_btn).performClick();
		// The negative button cancels the delete, so the second draft must stay.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_negative).performClick();
		runUploadService();
		StubServerRule.waitUntil("the post on the server",
				() -> stub.server.store.find("feed.tweets", "content", "家长会改到周五") != null);
		// Only the draft that was sent leaves the box. The tap on delete must not change which
		// draft is taken out.
		StubServerRule.waitUntil("the sent draft gone", () -> !texts(list).contains("家长会改到周五"));
		assertTrue(texts(list).contains("周五穿校服"));
	}

	/**
	 * Posts each of the words while the server cannot be reached, brings the server back and opens
	 * the draft box once it lists them all.
	 */
	private ViewGroup draftBox(Main main, String... words) throws IOException {
		// With the server stopped, every upload started below fails, and the app keeps each failed
		// one as a draft.
		stub.server.stop();
		for (String post : words) {
			NotePubView pub = openPublish(main).get();
			((EditText) pub.findViewById(R.id.view_note_publish_words)).setText(post);
			pub.findViewById(R.id.post_view_btn_post).performClick();
			// The upload service runs once per post, on the intent that post's publish queued.
			runUploadService();
		}
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		// The app's upload manager counts the failed jobs. The wait ends when there is one failed
		// job for each entry of words.
		StubServerRule.waitUntil("the failed uploads",
				() -> app.getUploadManager().getUploadFailedJobs().size() == words.length);
		// A new server is started from the seed file on the same port, and stub.server is
		// replaced. Later lookups through stub.server then reach the restarted server.
		stub.server = StubServer.start(Paths.get("stubs/server/data.json"), StubServer.DEFAULT_PORT);
		main.findViewById(R.id.view_main_tab_me).performClick();
		// The settings rows of the me tab only exist after the looper has processed the tab click.
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.view_settings_draft_box).performClick();
		ViewDraftBox drafts = AppDriver.open(ViewDraftBox.class, AppDriver.waitForNext(main));
		ViewGroup list = (ViewGroup) drafts.findViewById(R.id.listView);
		for (String post : words) {
			// Each draft is waited for on its own, since the list fills in asynchronously.
			StubServerRule.waitUntil("the draft " + post, () -> texts(list).contains(post));
		}
		return list;
	}

	/** The draft box's row that shows the words. */
	private static View draftRow(ViewGroup list, String words) {
		// Unlike row, this lookup does not wait: the caller must already have seen the draft in
		// the list.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(words)) {
				return list.getChildAt(i);
			}
		}
		// Throwing AssertionError fails the test with the missing draft's words.
		throw new AssertionError("no draft " + words);
	}

	@Test
	public void aRefreshBringsTheNewCommentsOfPostsAlreadyShown() throws IOException {
		String id = storedPost("101", "明天带水彩笔").get("id").getAsString();
		Main main = AppDriver.main("lixiaoming", "secret2");
		// Waiting for the row makes sure the post was shown before the comment exists, so the
		// comment can only arrive through a refresh.
		row(main, "明天带水彩笔");
		call("xiaoxun/services/lexin/user/103/" + id + "/feedcomment", "msg=" + URLEncoder.encode("收到", "UTF-8"));
		// Tapping the feed's tab while it is showing reloads the feed. The comment then appears
		// under the post that was already on screen.
		main.findViewById(R.id.view_main_tab_tweet).performClick();
		StubServerRule.waitUntil("the new comment", () -> texts(row(main, "明天带水彩笔")).contains("李家长: 收到"));
	}

	@Test
	public void aRelayedPostIsStoredAsAShareAndShowsInTheFeed() {
		String id = storedPost("101", "明天带水彩笔").get("id").getAsString();
		Main main = AppDriver.main("lixiaoming", "secret2");
		// The operation is chosen by its label, republish, and it opens the share screen for the
		// post.
		operate(main, "明天带水彩笔", R.string.item_tweet_operation_republish_tweet);
		ShareView share = AppDriver.open(ShareView.class, AppDriver.waitForNext(main));
		((EditText) share.findViewById(R.id.widget_chat_input_msg_box)).setText("大家记得");
		share.findViewById(R.id.widget_chat_input_send_msg).performClick();
		// The share screen finishes once the relay is sent. Only then is the store checked.
		StubServerRule.waitUntil("the relay", () -> share.isFinishing());
		JsonObject relay = stub.server.store.find("feed.tweets", "type", "share");
		assertEquals("102", relay.get("uid").getAsString());
		// The relay is stored as a post of type "share" by uid 102, with the relayed post nested
		// under "share" and carrying its id.
		assertEquals(id, relay.getAsJsonObject("share").get("id").getAsString());
		// The relay's row shows its own words together with the original post's text.
		StubServerRule.waitUntil("the relay in the feed", () -> texts(row(main, "大家记得")).contains("明天带水彩笔"));
	}

	@Test
	public void aReportedPostIsStoredWithItsReason() {
		String id = storedPost("101", "明天带水彩笔").get("id").getAsString();
		Main main = AppDriver.main("lijiazhang", "secret3");
		operate(main, "明天带水彩笔", R.string.item_tweet_operation_accusation);
		ReportView report = AppDriver.open(ReportView.class, AppDriver.waitForNext(main));
		((EditText) report.findViewById(R.id.view_report_reason)).setText("广告");
		// The send action of the report screen is the operate button in its header.
		report.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		StubServerRule.waitUntil("the report", () -> report.isFinishing());
		JsonObject stored = stub.server.store.list("feed.reports").get(0).getAsJsonObject();
		// All five fields are joined with "|" so a single assertion checks them together, for
		// example "103|essay|<post id>|101|<reason>". In order they are reporter, post type, post
		// id, author and reason.
		assertEquals("103|essay|" + id + "|101|广告", stored.get("uid").getAsString() + "|" + stored.get("type").getAsString()
				+ "|" + stored.get("id").getAsString() + "|" + stored.get("targetUid").getAsString() + "|"
				+ stored.get("reason").getAsString());
	}

	@Test
	public void thoseWhoLikeAPostAreListedNewestFirst() throws IOException {
		String id = storedPost("101", "明天带水彩笔").get("id").getAsString();
		// Likes are made by uid 102 and then by uid 103, so uid 103's like is the newer one.
		call("xiaoxun/services/lexin/user/102/feed/" + id + "/praise", null);
		call("xiaoxun/services/lexin/user/103/feed/" + id + "/praise", null);
		Main main = AppDriver.main("wanglaoshi", "secret1");
		TweetCommentView post = detail(main, "明天带水彩笔");
		View likers = post.findViewById(R.id.like_user_text);
		// The likers' line in the detail only shows once the likes have loaded.
		StubServerRule.waitUntil("the names of the likers", () -> likers.isShown());
		likers.performClick();
		LikeUserView list = AppDriver.open(LikeUserView.class, AppDriver.waitForNext(post));
		ListView users = (ListView) list.findViewById(R.id.listView);
		StubServerRule.waitUntil("the likers", () -> AppDriver.rows(users).contains("李小明"));
		// The name of the later liker, uid 103, must come before that of the earlier one, uid 102.
		assertTrue(AppDriver.rows(users), AppDriver.rows(users).matches("(?s).*李家长.*李小明.*"));
	}

	@Test
	public void aLongTextIsCutInTheFeedAndWholeInItsDetail() {
		StringBuilder text = new StringBuilder("春游须知：");
		// The prefix is 5 characters and each appended sentence is 8, so the text stops at 5 + 8 ×
		// 32 = 261 characters, the first length of at least 260.
		while (text.length() < 260) {
			text.append("请带好水和午饭。");
		}
		storedPost("101", text.toString());
		Main main = AppDriver.main("lixiaoming", "secret2");
		String shown = texts(row(main, "春游须知").findViewById(R.id.item_tweet_words)).trim();
		// The feed shows a cut text that ends in "..." followed by the app's "more" string, and
		// never the whole text.
		assertTrue(shown, shown.endsWith("..." + main.getString(R.string.more)) && !shown.contains(text));
		TweetCommentView post = detail(main, "春游须知");
		StubServerRule.waitUntil("the whole text", () -> texts(post.getWindow().getDecorView()).contains(text));
	}

	@Test
	public void aUserAppliesForFriendshipFromAnotherUsersSpace() {
		storedPost("101", "明天带水彩笔");
		Main main = AppDriver.main("lixiaoming", "secret2");
		row(main, "明天带水彩笔").findViewById(R.id.item_tweet_photo).performClick();
		UserCenterRoom space = AppDriver.open(UserCenterRoom.class, AppDriver.waitForNext(main));
		// The add-friend plus is in the space's header and only shows once the space has loaded.
		View plus = space.findViewById(R.id.widget_header_plus);
		StubServerRule.waitUntil("the add-friend button", () -> plus.isShown());
		plus.performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		((EditText) confirm.findViewById(R.id.dialog_et)).setText("王老师好");
		confirm.findViewById(R.id.dialog_button_positive).performClick();
		// The application is stored in "chat.applies" with fuid set to the user who is asked, 101.
		// The applicant's uid and the typed postscript are stored with it.
		StubServerRule.waitUntil("the application", () -> stub.server.store.find("chat.applies", "fuid", "101") != null);
		JsonObject apply = stub.server.store.find("chat.applies", "fuid", "101");
		assertEquals("102|王老师好", apply.get("uid").getAsString() + "|" + apply.get("post_script").getAsString());
		// Once applied, the space offers no second application.
		UserCenterRoom again = AppDriver.open(UserCenterRoom.class, space.getIntent());
		StubServerRule.waitUntil("the space", () -> texts(again.getWindow().getDecorView()).contains("明天带水彩笔"));
		assertEquals(View.GONE, again.findViewById(R.id.widget_header_plus).getVisibility());
	}

	@Test
	public void theClassFilterShowsTheUploadsToTheClassAlbums() throws IOException {
		String albumId = classAlbum("11", "运动会");
		storedPost("101", "明天带水彩笔");
		// Two pictures go into the album of class 11.
		upload("xiaoxun/services/lexin/class/101/album/" + albumId + "/upload/photo", "接力赛", 2);
		// An upload to another class's album is that class's.
		upload("xiaoxun/services/lexin/class/101/album/" + classAlbum("12", "春游") + "/upload/photo", "拔河", 1);
		// The viewer logged in as lijiazhang. The filter below shows the class 11 upload to this
		// user but not the class 12 one.
		Main main = AppDriver.main("lijiazhang", "secret3");
		ListView feed = (ListView) main.findViewById(R.id.view_tweets_listview);
		StubServerRule.waitUntil("the feed", () -> AppDriver.rows(feed).contains("明天带水彩笔"));
		// The header's filter opens a popup, and its class button limits the feed to the class's
		// posts.
		main.findViewById(R.id.view_home_header_ll_filter).performClick();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.view_home_header_imgbtn_class).performClick();
		// The wait needs both conditions: the class's upload appears, and the ordinary post
		// disappears. The filter is only known to have applied once both are true.
		StubServerRule.waitUntil("the class's posts",
				() -> AppDriver.rows(feed).contains("接力赛") && !AppDriver.rows(feed).contains("明天带水彩笔"));
		assertFalse(AppDriver.rows(feed), AppDriver.rows(feed).contains("拔河"));
		View upload = row(main, "接力赛");
		// The upload's row shows the album owner's name, because classAlbum makes uid 101 the
		// owner.
		assertEquals("王老师", texts(upload.findViewById(R.id.item_tweet_username)).trim());
		assertEquals(View.VISIBLE, upload.findViewById(R.id.item_tweet_picture_gallery).getVisibility());
		JsonObject post = stub.server.store.find("feed.tweets", "type", "class_album");
		// The server stores the upload as a post of type "class_album". Its title is the album's
		// name and it has one attachment per uploaded picture, for example "运动会|2".
		assertEquals("运动会|2", post.get("title").getAsString() + "|" + post.getAsJsonArray("attachments").size());
	}

	@Test
	public void aPostOfMineIsDeletedFromTheFeed() {
		storedPost("103", "谢谢王老师");
		storedPost("101", "下周一春游");
		storedPost("101", "明天带水彩笔");
		Main main = AppDriver.main("wanglaoshi", "secret1");
		operate(main, "明天带水彩笔", R.string.item_tweet_operation_delete);
		// Deleting asks for confirmation first; the positive button carries it out.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
		// The other user's post must still show, so the feed has reloaded rather than emptied.
		StubServerRule.waitUntil("the post gone", () -> !feedText(main).contains("明天带水彩笔") && feedText(main).contains("谢谢王老师"));
		assertEquals(null, stub.server.store.find("feed.tweets", "content", "明天带水彩笔"));
		// From the post's detail, opened in my space.
		row(main, "下周一春游").findViewById(R.id.item_tweet_photo).performClick();
		UserCenterRoom space = AppDriver.open(UserCenterRoom.class, AppDriver.waitForNext(main));
		// The space's own list, not the feed, holds the post, so row is given that list directly.
		row((ViewGroup) space.findViewById(R.id.list_view), "下周一春游").findViewById(R.id.item_tweet_card).performClick();
		TweetCommentView post = AppDriver.open(TweetCommentView.class, AppDriver.waitForNext(space));
		// The delete link is looked up anew on every poll, because it may not be in the view tree
		// until the detail has loaded.
		StubServerRule.waitUntil("the delete link", () -> post.findViewById(R.id.item_tweet_delete) != null
				&& post.findViewById(R.id.item_tweet_delete).isShown());
		post.findViewById(R.id.item_tweet_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
		// After a delete from the detail, the detail screen closes.
		StubServerRule.waitUntil("the detail closed", () -> post.isFinishing());
		assertEquals(null, stub.server.store.find("feed.tweets", "content", "下周一春游"));
	}

	@Test
	public void aCommentOfMineIsDeletedFromThePost() throws IOException {
		JsonObject stored = storedPost("103", "谢谢王老师");
		// uid 101 comments on uid 103's post over HTTP. The comment is therefore the logged-in
		// user's own, which is the only kind this screen offers to delete.
		call("xiaoxun/services/lexin/user/101/" + stored.get("id").getAsString() + "/feedcomment", "msg=" + URLEncoder.encode("不客气", "UTF-8"));
		Main main = AppDriver.main("wanglaoshi", "secret1");
		TweetCommentView post = detail(main, "谢谢王老师");
		ViewGroup list = (ViewGroup) post.findViewById(R.id.view_tweet_comment_content_listview);
		StubServerRule.waitUntil("the comment", () -> texts(list).contains("不客气"));
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains("不客气")) {
				// Tapping the comment opens a bottom popup of actions for it.
				list.getChildAt(i).findViewById(R.id.item_tweet_comment).performClick();
			}
		}
		ListView choices = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.item_bottom_pup_list);
		// The first action of the popup deletes the comment.
		choices.performItemClick(null, 0, 0);
		StubServerRule.waitUntil("the comment gone", () -> !texts(list).contains("不客气"));
		// The comments array of the stored post ends up empty.
		assertEquals(0, stored.getAsJsonArray("comments").size());
	}

	@Test
	public void relatedToMeFiltersToCommentsOnPostsITookPartIn() throws IOException {
		String mine = storedPost("101", "明天带水彩笔").get("id").getAsString();
		String theirs = storedPost("103", "谢谢王老师").get("id").getAsString();
		// uid 101 takes part in uid 103's post by liking it. uid 102's comment on that post is
		// then a comment on a post uid 101 took part in.
		call("xiaoxun/services/lexin/user/103/" + mine + "/feedcomment", "msg=" + URLEncoder.encode("收到", "UTF-8"));
		call("xiaoxun/services/lexin/user/101/feed/" + theirs + "/praise", null);
		call("xiaoxun/services/lexin/user/102/" + theirs + "/feedcomment", "msg=" + URLEncoder.encode("谢谢老师", "UTF-8"));
		Main main = AppDriver.main("wanglaoshi", "secret1");
		main.findViewById(R.id.view_main_tab_me).performClick();
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.view_settings_related_me_ll).performClick();
		RelatedMeActivity related = AppDriver.open(RelatedMeActivity.class, AppDriver.waitForNext(main));
		View list = related.findViewById(R.id.view_tweets_listview);
		StubServerRule.waitUntil("the list", () -> texts(list).contains("收到") && texts(list).contains("谢谢老师"));
		// Tapping the header's title opens a popup listing kinds of entries.
		related.findViewById(R.id.widget_header_title).performClick();
		ListView kinds = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.item_center_pup_list);
		// The entry at position 4 is the filter for comments on posts the user took part in.
		kinds.performItemClick(null, 4, 0);
		// The entry is labelled with what it is: a comment on a post I took part in.
		String involved = "评论了我参与的动态";
		StubServerRule.waitUntil("the comments on posts I took part in",
				() -> texts(list).contains(involved) && !texts(list).contains("收到"));
		// The comment by uid 102 on the other post stays in the filtered list.
		assertTrue(texts(list), texts(list).contains("谢谢老师"));
	}

	@Test
	public void aPostWithPicturesShowsThemInItsDetail() throws IOException {
		String albumId = classAlbum("11", "运动会");
		upload("xiaoxun/services/lexin/class/101/album/" + albumId + "/upload/photo", "接力赛", 2);
		Main main = AppDriver.main("lijiazhang", "secret3");
		TweetCommentView post = detail(main, "接力赛");
		// The detail shows the pictures' count text once the album upload has loaded.
		StubServerRule.waitUntil("the count of pictures", () -> texts(post.getWindow().getDecorView()).contains("共2张"));
		// One dot a picture under the pager.
		ViewGroup dots = (ViewGroup) post.findViewById(R.id.picture_index);
		int shown = 0;
		// Only visible dots are counted, so hidden dots left over in the layout do not change the
		// result.
		for (int i = 0; i < dots.getChildCount(); i++) {
			shown += dots.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		assertEquals(2, shown);
	}

	@Test
	public void aPostInAUsersSpaceIsRelayedItself() {
		String id = storedPost("101", "明天带水彩笔").get("id").getAsString();
		storedPost("103", "谢谢王老师");
		Main main = AppDriver.main("lixiaoming", "secret2");
		// Waiting for the other post too makes sure the whole feed has loaded before the author's
		// photo is tapped.
		row(main, "谢谢王老师");
		row(main, "明天带水彩笔").findViewById(R.id.item_tweet_photo).performClick();
		UserCenterRoom space = AppDriver.open(UserCenterRoom.class, AppDriver.waitForNext(main));
		ViewGroup posts = (ViewGroup) space.findViewById(R.id.list_view);
		// From the operations of a long press on the post.
		row(posts, "明天带水彩笔").findViewById(R.id.item_tweet_card).performLongClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview)).performItemClick(null, 1, 0);
		ShareView share = AppDriver.open(ShareView.class, AppDriver.waitForNext(space));
		StubServerRule.waitUntil("the post", () -> texts(share.getWindow().getDecorView()).contains("明天带水彩笔"));
		((EditText) share.findViewById(R.id.widget_chat_input_msg_box)).setText("大家记得");
		share.findViewById(R.id.widget_chat_input_send_msg).performClick();
		StubServerRule.waitUntil("the relay", () -> share.isFinishing());
		// The stored share names the original post by its id, even though the relay was made from
		// the space and not from the feed.
		assertEquals(id, stub.server.store.find("feed.tweets", "type", "share").getAsJsonObject("share").get("id").getAsString());
		// From the post's detail opened in the space.
		row(posts, "明天带水彩笔").findViewById(R.id.item_tweet_card).performClick();
		TweetCommentView post = AppDriver.open(TweetCommentView.class, AppDriver.waitForNext(space));
		StubServerRule.waitUntil("the detail", () -> texts(post.getWindow().getDecorView()).contains("明天带水彩笔"));
		// The detail's transmit footer opens the share screen for the same post.
		post.findViewById(R.id.view_footer_transmit).performClick();
		ShareView again = AppDriver.open(ShareView.class, AppDriver.waitForNext(post));
		StubServerRule.waitUntil("the post to relay", () -> texts(again.getWindow().getDecorView()).contains("明天带水彩笔"));
	}

	@Test
	public void theRowOfWhatConcernsMeShowsAboveTheFeedAfterThePollAndOpensIt() throws IOException {
		String id = storedPost("101", "明天带水彩笔").get("id").getAsString();
		call("xiaoxun/services/lexin/user/102/feed/" + id + "/praise", null);
		Main main = AppDriver.main("wanglaoshi", "secret1");
		// The app starts the message service after login. Here it is built from that intent and
		// given one start by hand.
		ServiceController<MessageService> poll = started(MessageService.class);
		poll.startCommand(0, 1);
		View row = main.findViewById(R.id.linear_relate);
		// The row for what concerns the user shows above the feed once the poll has found the
		// like.
		StubServerRule.waitUntil("the row", () -> row.isShown());
		// The poll service is destroyed as soon as the row shows, so it cannot change the count
		// checked next.
		poll.destroy();
		// One like gives a count of "1".
		assertEquals("1", texts(main.findViewById(R.id.number_tv)).trim());
		((View) row.getParent()).performClick();
		RelatedMeActivity related = AppDriver.open(RelatedMeActivity.class, AppDriver.waitForNext(main));
		View list = related.findViewById(R.id.view_tweets_listview);
		StubServerRule.waitUntil("the like", () -> texts(list).contains("李小明") && texts(list).contains("明天带水彩笔"));
		// Opening the related list hides the row again.
		assertFalse(row.isShown());
	}

	@Test
	public void theVoiceOfAPostPlaysInItsDetail() throws IOException {
		// Another user's app posts a recording, as the publishing screen sends one.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.DEFAULT_PORT
				+ "/xiaoxun/services/lexin/postMessage/essay/103/publish").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
		String body = "";
		// The fields are content, permission and duration, with duration in seconds. Together with
		// the file part below they make the same multipart form the publishing screen sends for a
		// voice post.
		for (String[] field : new String[][] { { "content", "听录音" }, { "permission", "-1" }, { "duration", "3" } }) {
			body += "--B\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n";
		}
		body += "--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"v.amr\"\r\n\r\n#!AMR\n\r\n--B--\r\n";
		c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		// The voice post is stored as uid 103's essay, and the logged-in user, 101, opens it from
		// the feed.
		assertEquals(200, c.getResponseCode());
		// The host has no decoder: its player takes any recording as three seconds long.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Main main = AppDriver.main("wanglaoshi", "secret1");
		TweetCommentView post = detail(main, "听录音");
		post.findViewById(R.id.play).performClick();
		// Tapping play starts the player service. It is run here by hand, so the voice actually
		// begins.
		started(PlayerService.class).startCommand(0, 1);
		StubServerRule.waitUntil("the voice playing", () -> AppContext.getInstance().getOpenMediaPlayer().isPlaying());

		// Two seconds in, the bar is dragged back to the start: the voice plays on from there.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		SeekBar bar = post.findViewById(R.id.play_seekbar);
		// The drag is played through the seek bar's own listener: start tracking, set the progress
		// to 0, then stop tracking, as a finger on the bar would do.
		SeekBar.OnSeekBarChangeListener drag = Shadows.shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		bar.setProgress(0);
		drag.onStopTrackingTouch(bar);
		// After 1.5 more seconds the voice is at about 1500 of 3000 ms, so it must still be
		// playing. Without the seek it would be at 3500 ms, past its end.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertTrue(AppContext.getInstance().getOpenMediaPlayer().isPlaying());
	}
}
