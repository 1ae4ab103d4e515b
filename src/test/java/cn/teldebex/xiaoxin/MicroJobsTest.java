/*
 * Drives the lesson-list, lesson, RSS, timetable and applications screens under Robolectric,
 * starting each test from a login made through AppDriver for one app id. Each test then checks
 * what the screens show and what the stub server's store holds after each step. Each test walks
 * the screens in the order a user would: a list, then a filter, detail or publish screen, and for
 * the filter and course-pick screens a result handed back to the list. Lists fill only after the
 * server replies, so every check on loaded data first waits with StubServerRule.waitUntil. The
 * helpers flatten a list's rows into text joined by "|" and find or tap a row by its label, so the
 * assertions compare texts in row order.
 */
package cn.teldebex.xiaoxin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.JsonObject;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.service.ClassFileTaskService;
import cn.teldebex.xiaoxin.view.ContainFragment;
import cn.teldebex.xiaoxin.view.FleafWebView;
import cn.teldebex.xiaoxin.view.Main;
import cn.teldebex.xiaoxin.view.PubWeiKeSiftView;
import cn.teldebex.xiaoxin.view.PublishWeike;
import cn.teldebex.xiaoxin.view.RssContentListView;
import cn.teldebex.xiaoxin.view.RssListView;
import cn.teldebex.xiaoxin.view.SelectCourseView;
import cn.teldebex.xiaoxin.view.SiftView;
import cn.teldebex.xiaoxin.view.TimeTableActivity;
import cn.teldebex.xiaoxin.view.TweetWeiKeFragmentActivity;
import cn.teldebex.xiaoxin.view.UploadWeikeView;
import cn.teldebex.xiaoxin.view.WebViewActivity;

/**
 * The micro-lesson, RSS and content page jobs, from the log-in on, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MicroJobsTest {

	/**
	 * JUnit makes a new test object for each test method, so each test gets its own rule instance
	 * and reaches the server's store through stub.server.store.
	 */
	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * Logs in with the micro-lesson app id and opens the lesson screen with the intent that the
	 * login hands back.
	 */
	private static TweetWeiKeFragmentActivity lessonList(String username, String password) {
		return AppDriver.open(TweetWeiKeFragmentActivity.class, AppDriver.openApp(username, password, Constants.APP_ID_WEIKE));
	}

	/** The texts of every row the list's adapter makes, joined by "|". */
	private static String rows(AdapterView<?> list) {
		// Each row is built fresh through getView with no recycled view. Rows past the visible
		// ones count too, and the result does not depend on the list being laid out.
		StringBuilder texts = new StringBuilder();
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows append in adapter order, so a check such as "数学|两位数乘法|小数的意义|" asserts that
			// those texts come one after another across rows.
			texts(adapter.getView(i, null, list), texts);
		}
		return texts.toString();
	}

	/**
	 * Walks depth first and appends each visible TextView's text followed by "|". Only the
	 * TextView's own visibility is checked, so a visible TextView inside a hidden group still
	 * counts.
	 */
	private static void texts(View view, StringBuilder into) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			into.append(((TextView) view).getText()).append('|');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), into);
			}
		}
	}

	/** Hands the result the finished screen set back to the screen that opened it. */
	private static void returnResult(Activity caller, Intent request, Activity finished) {
		// The screen must have called finish, or there is no result to hand on; receiveResult then
		// delivers the result code and data to the caller as onActivityResult, under the caller's
		// original request.
		assertTrue(finished.isFinishing());
		Shadows.shadowOf(caller).receiveResult(request, Shadows.shadowOf(finished).getResultCode(),
				Shadows.shadowOf(finished).getResultIntent());
	}

	/** Taps the row of the list whose text is the label. */
	private static void tapRow(AdapterView<?> list, String label) {
		// The first row whose texts match is clicked, with i as both position and id; if no row
		// matches, the test fails with the label.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// The "|" after the label means a row text must end with the label: "数学" matches a
			// text "数学" but not "数学课".
			if (AppDriver.texts(row).contains(label + "|")) {
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + label);
	}

	@Test
	public void lessonListShowsTheSchoolsLessonsByCourseAndFilters() {
		TweetWeiKeFragmentActivity screen = lessonList("lixiaoming", "secret2");
		ListView list = (ListView) screen.findViewById(R.id.list);
		// The list fills after the server's reply, so this waits for a lesson that only the loaded
		// data has.
		StubServerRule.waitUntil("the lessons", () -> rows(list).contains("小数的意义"));
		assertTrue(rows(list).contains("语文|古诗两首|"));
		// The course name comes before its lessons, and both of its lessons follow in order.
		assertTrue(rows(list).contains("数学|两位数乘法|小数的意义|"));
		// A lesson's tile shows the thumbnail the stand-in keeps with its video.
		ImageView thumb = (ImageView) ((ViewGroup) inRows(list, "两位数乘法").getParent()).getChildAt(0);
		StubServerRule.waitUntil("the thumbnail", () -> thumb.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 60);

		// The header's operate button opens the filter screen; waitForNext gives the intent the
		// list started, which is needed later to hand the result back.
		screen.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		Intent request = AppDriver.waitForNext(screen);
		SiftView sift = AppDriver.open(SiftView.class, request);
		ListView subjects = (ListView) sift.findViewById(R.id.view_sift_second_list);
		ListView grades = (ListView) sift.findViewById(R.id.view_sift_first_list);
		// The filter lists come from the server, so this waits until the subject list has rows
		// before tapping.
		StubServerRule.waitUntil("the filters", () -> subjects.getAdapter().getCount() > 0);
		tapRow(subjects, "数学");
		tapRow(grades, "三年级");
		// Confirming in the header finishes the filter screen with the picked subject and grade as
		// its result.
		sift.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		returnResult(screen, request, sift);
		// After filtering by 数学 and 三年级, only 两位数乘法 stays: 小数的意义 is also 数学 yet drops out, and
		// 古诗两首 is 语文.
		StubServerRule.waitUntil("the filtered lessons", () -> rows(list).contains("数学|两位数乘法|"));
		assertFalse(rows(list).contains("小数的意义"));
		assertFalse(rows(list).contains("古诗两首"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tvSubjectSort).getVisibility());
	}

	/** The view under the given one whose text is the given text, or null. */
	private static View withText(View view, String text) {
		// The match is on the whole text, not a part of it; the search is depth first and returns
		// the first match found.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The view in the list's rows whose text is the given one. */
	private static View inRows(ListView list, String text) {
		// The returned view belongs to a freshly built row, not to a child the list shows. A click
		// on it reaches only listeners set on that row's own views, not the list's item click.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View found = withText(list.getAdapter().getView(i, null, list), text);
			if (found != null) {
				return found;
			}
		}
		throw new AssertionError("no " + text);
	}

	/**
	 * Opens the lesson of that name from the list: its tile is tapped and, on a mobile network,
	 * the app's question whether to play anyway is answered yes. The player gets media that is
	 * never ready, so nothing plays in the test.
	 */
	private static ContainFragment openLesson(TweetWeiKeFragmentActivity screen, String name, MediaPlayer[] player) {
		// A preparation delay of -1 keeps the media from ever being prepared, and 60000 is the
		// duration in milliseconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, -1));
		// The array lets the listener hand the created player back to the caller; if several
		// players are made, the last one is kept.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
		ListView list = (ListView) screen.findViewById(R.id.list);
		StubServerRule.waitUntil("the lessons", () -> rows(list).contains(name));
		((View) inRows(list, name).getParent()).performClick();
		playAnyway();
		// The lesson screen is opened with the intent the list started, so it gets the lesson's
		// extras as the app set them.
		return AppDriver.open(ContainFragment.class, AppDriver.waitForNext(screen));
	}

	/**
	 * Fails with a ClassCastException if the view under the id is not a TextView.
	 */
	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Robolectric's player reads no media: the test reads the video from the player's address, as it would. */
	@Test
	public void openingALessonShowsItsInfoAndPlaysItsVideoAndLogsTheView() throws IOException {
		// The array is filled by the create listener that openLesson sets.
		MediaPlayer[] player = new MediaPlayer[1];
		ContainFragment lesson = openLesson(lessonList("lixiaoming", "secret2"), "两位数乘法", player);
		assertEquals("两位数乘法", text(lesson, R.id.widget_header_title));
		// The detail view exists only once the lesson's info has arrived; it shows the author
		// line, a line break, then the description.
		StubServerRule.waitUntil("the info", () -> lesson.findViewById(R.id.tv_detail) != null);
		assertEquals("作者：王老师\n竖式计算", text(lesson, R.id.tv_detail));
		// The expected address is built the same way the app builds it, from the video's file id
		// 312.
		String video = Constants.buildVideoPlayUrl(new HttpUtils(), "312");
		// The player's data source must equal the one made from that address, so the app handed
		// that exact video to the player.
		assertEquals(DataSource.toDataSource(lesson, Uri.parse(video)), Shadows.shadowOf(player[0]).getDataSource());
		try (InputStream in = new URL(video).openStream()) {
			// The bytes served at the address must equal the file the store keeps under 312.
			assertArrayEquals(stub.server.store.fileData("312"), in.readAllBytes());
		}
		// Opening the lesson logs a view for lesson 302 in the background, so the test waits for
		// the record.
		StubServerRule.waitUntil("the view log", () -> stub.server.store.find("micro.viewlogs", "microId", "302") != null);
		JsonObject log = stub.server.store.find("micro.viewlogs", "microId", "302");
		// 102 is the logged-in student; course_video marks a lesson of the user's own school.
		assertEquals("102", log.get("uid").getAsString());
		assertEquals("course_video", log.get("moduleType").getAsString());
		// The lesson's view count goes from 0 to 1, so one opening counts once.
		assertEquals(1, stub.server.store.find("micro.lessons", "id", "302").get("views").getAsInt());
	}

	@Test
	public void aCommentOnALessonIsStoredAndListed() {
		MediaPlayer[] player = new MediaPlayer[1];
		TweetWeiKeFragmentActivity screen = lessonList("lixiaoming", "secret2");
		ContainFragment lesson = openLesson(screen, "古诗两首", player);
		// Tapping the comment tab creates the comment box, so the test waits for it before typing.
		lesson.findViewById(R.id.tv_comment).performClick();
		StubServerRule.waitUntil("the comment box", () -> lesson.findViewById(R.id.et_comment) != null);
		((EditText) lesson.findViewById(R.id.et_comment)).setText("老师讲得真好");
		lesson.findViewById(R.id.btn_comment).performClick();
		StubServerRule.waitUntil("the comment stored", () -> stub.server.store.find("micro.comments", "message", "老师讲得真好") != null);
		JsonObject comment = stub.server.store.find("micro.comments", "message", "老师讲得真好");
		// The comment is stored under the lesson's id 301 and the writer's id 102.
		assertEquals("301", comment.get("microId").getAsString());
		assertEquals("102", comment.get("uid").getAsString());

		// Closing and reopening the lesson shows that the comment is listed from the server's
		// data, not only from what the first screen kept.
		lesson.finish();
		ContainFragment again = openLesson(screen, "古诗两首", player);
		again.findViewById(R.id.tv_comment).performClick();
		ListView comments = (ListView) again.findViewById(R.id.listView);
		StubServerRule.waitUntil("the comment listed", () -> comments != null && rows(comments).contains("李小明|"));
		assertTrue(rows(comments).contains("老师讲得真好"));

		// The comment's menu names its actions; a reply addresses the comment's writer.
		tapRow(comments, "老师讲得真好");
		View menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The popup menu lists exactly four actions, in this order.
		assertEquals("评论|回复|删除|取消|", AppDriver.texts(menu));
		withText(menu, "回复").performClick();
		// Choosing reply puts the comment writer's name into the box's hint after the reply word.
		assertEquals("回复李小明", ((EditText) again.findViewById(R.id.et_comment)).getHint().toString());
	}

	/** Switches the lesson screen to its out-of-school tab and waits for its list. */
	private static ListView publicLessons(TweetWeiKeFragmentActivity screen) {
		// The header's contacts button switches to the out-of-school tab.
		screen.findViewById(R.id.widget_header_conversion_contacts).performClick();
		ListView[] list = new ListView[1];
		// The list is looked up again on each poll, because the tab switch can show another list
		// view; the array keeps the one that last matched.
		StubServerRule.waitUntil("the public lessons",
				() -> rows(list[0] = (ListView) screen.findViewById(R.id.list)).contains("认识钟表|"));
		return list[0];
	}

	@Test
	public void theOutOfSchoolTabListsOtherSchoolsLessonsAndFilters() {
		TweetWeiKeFragmentActivity screen = lessonList("lixiaoming", "secret2");
		ListView list = publicLessons(screen);
		// Each public lesson row shows title, teacher, school and a view count of 0, in that
		// order, with the lessons one after another.
		assertTrue(rows(list).contains("春晓朗读|钱老师|城南小学|浏览0次|长方形的面积|赵老师|城南小学|浏览0次|认识钟表|"));
		// A lesson of the user's own school does not appear on this tab.
		assertFalse(rows(list).contains("古诗两首"));

		screen.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		Intent request = AppDriver.waitForNext(screen);
		// The out-of-school tab opens its own filter screen, not SiftView.
		PubWeiKeSiftView sift = AppDriver.open(PubWeiKeSiftView.class, request);
		ListView subjects = (ListView) sift.findViewById(R.id.view_sift_second_list);
		StubServerRule.waitUntil("the filters", () -> subjects.getAdapter().getCount() > 0);
		tapRow(subjects, "数学");
		tapRow((ListView) sift.findViewById(R.id.view_sift_first_list), "三年级");
		sift.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		returnResult(screen, request, sift);
		// The wait ends once a lesson outside the chosen filter has left the list; 认识钟表 must stay
		// and 春晓朗读 must go.
		StubServerRule.waitUntil("the filtered lessons", () -> !rows(list).contains("长方形的面积"));
		assertTrue(rows(list).contains("认识钟表|"));
		assertFalse(rows(list).contains("春晓朗读"));
		// After filtering, the subject label shows the chosen subject.
		assertEquals("数学", text(screen, R.id.tvSubjectSort));
	}

	/** Answers the app's question whether to play on a mobile network, if it asks. */
	private static void playAnyway() {
		// getLatestDialog can return null or a dialog already dismissed, so the button is clicked
		// only while a dialog shows.
		Dialog askPlay = ShadowDialog.getLatestDialog();
		if (askPlay != null && askPlay.isShowing()) {
			askPlay.findViewById(R.id.dialog_button_positive).performClick();
		}
	}

	@Test
	public void aPublicLessonShowsTheRelatedLessonsOfItsCourseAndOpensOne() {
		// As in openLesson, the media never gets ready; no create listener is set, because this
		// test does not read the player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, -1));
		TweetWeiKeFragmentActivity screen = lessonList("lixiaoming", "secret2");
		// Unlike openLesson, this opens the lesson through the list's item click.
		tapRow(publicLessons(screen), "认识钟表");
		playAnyway();
		ContainFragment lesson = AppDriver.open(ContainFragment.class, AppDriver.waitForNext(screen));
		StubServerRule.waitUntil("the view log", () -> stub.server.store.find("micro.viewlogs", "microId", "321") != null);
		// A lesson from another school is logged as global_micro, whereas an own-school lesson is
		// logged as course_video.
		assertEquals("global_micro", stub.server.store.find("micro.viewlogs", "microId", "321").get("moduleType").getAsString());

		lesson.findViewById(R.id.tv_about).performClick();
		// The related tab lists the other lessons of the same course; the lesson shown is left
		// out, so exactly one title remains.
		StubServerRule.waitUntil("the related lessons", () -> lesson.findViewById(R.id.alphaitem_tv_content) != null
				&& AppDriver.texts(lesson.findViewById(R.id.alphaitem_tv_content)).equals("长方形的面积|"));
		((View) withText(lesson.findViewById(R.id.alphaitem_tv_content), "长方形的面积").getParent()).performClick();
		playAnyway();
		// The next screen is read from the application's queue of started activities, and opening
		// it finishes the current lesson screen.
		Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(lesson.isFinishing());
		assertEquals("长方形的面积", text(AppDriver.open(ContainFragment.class, next), R.id.widget_header_title));
	}

	/** The phone's media store as far as the video picker's answer needs it: one video file. */
	public static class DeviceVideos extends ContentProvider {
		/**
		 * The test must set this before the app queries the provider; query reads it for every
		 * column.
		 */
		static File video;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Answers any query with one row. The projection must not be null, because its length
			// sizes the row.
			MatrixCursor cursor = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				String column = projection[i];
				// DATA gives the file's path, SIZE its length in bytes and DISPLAY_NAME its name;
				// any other column gets the id at the end of the queried URI, so a URI ending in
				// /7 gives 7.
				row[i] = column.equals(MediaStore.Video.Media.DATA) ? video.getPath()
						: column.equals(MediaStore.Video.Media.SIZE) ? video.length()
						: column.equals(MediaStore.Video.Media.DISPLAY_NAME) ? video.getName()
						: ContentUris.parseId(uri);
			}
			cursor.addRow(row);
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "video/mp4";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void aTeacherPublishesALessonAndItIsListed() throws Exception {
		// The teacher account sees the publish entry as a row of its list.
		TweetWeiKeFragmentActivity screen = lessonList("wanglaoshi", "secret1");
		ListView list = (ListView) screen.findViewById(R.id.list);
		StubServerRule.waitUntil("the lessons", () -> rows(list).contains("古诗两首"));
		// The publish entry is the row whose text is the publish title string from the app's
		// resources.
		inRows(list, screen.getString(R.string.publish_weike_title)).performClick();
		PublishWeike publish = AppDriver.open(PublishWeike.class, AppDriver.waitForNext(screen));

		// The app asks the system's video picker (not run here) for a video; it answers with one
		// of the phone's videos.
		DeviceVideos.video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "秋天的雨.mp4");
		FileOutputStream out = new FileOutputStream(DeviceVideos.video);
		out.write("a lesson's video".getBytes("UTF-8"));
		out.close();
		// Registering under the "media" authority makes the media store's video URIs resolve to
		// DeviceVideos.
		Robolectric.setupContentProvider(DeviceVideos.class, "media");
		// The publish screen starts a pick request on opening; the test answers it as the picker
		// would.
		Intent pick = Shadows.shadowOf(publish).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The answer is video 7 of the external store; the provider then reports the file written
		// above.
		Shadows.shadowOf(publish).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 7)));

		publish.findViewById(R.id.view_weike_publish_to).performClick();
		Intent request = AppDriver.waitForNext(publish);
		SelectCourseView courses = AppDriver.open(SelectCourseView.class, request);
		ListView courseList = (ListView) courses.findViewById(R.id.listView);
		StubServerRule.waitUntil("the courses", () -> rows(courseList).contains("数学|"));
		tapRow(courseList, "数学");
		// The course screen's result carries the chosen course, 数学, back to the publish screen.
		returnResult(publish, request, courses);
		((EditText) publish.findViewById(R.id.view_weike_publish_words)).setText("雨的颜色");
		// Sending opens the upload progress screen and starts the upload service.
		publish.findViewById(R.id.widget_header_tweet_text_operate).performClick();

		UploadWeikeView progress = AppDriver.open(UploadWeikeView.class, AppDriver.waitForNext(publish));
		Intent upload;
		do {
			// Started services are taken in order until the upload service comes up, passing over
			// any others started before it.
			upload = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!ClassFileTaskService.class.getName().equals(upload.getComponent().getClassName()));
		// The service is created with its start intent and given start id 1; flags are 0.
		ClassFileTaskService service = Robolectric.buildService(ClassFileTaskService.class, upload).create()
				.startCommand(0, 1).get();
		// A short upload: it ends before the screen's thread runs again.
		for (long end = System.currentTimeMillis() + 15000; Shadows.shadowOf(service).getStopSelfId() != 1
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(10);
		}
		StubServerRule.waitUntil("the upload", () -> stub.server.store.find("micro.lessons", "resourceName", "秋天的雨") != null);
		JsonObject lesson = stub.server.store.find("micro.lessons", "resourceName", "秋天的雨");
		// 22 is the id of the course chosen, 数学, and 101 is the teacher who published it.
		assertEquals("22", lesson.get("courseId").getAsString());
		assertEquals("101", lesson.get("uid").getAsString());
		assertEquals("雨的颜色", lesson.get("description").getAsString());
		StubServerRule.waitUntil("the upload shown done",
				() -> ((ViewSwitcher) progress.findViewById(R.id.switcher)).getDisplayedChild() == 1);
		assertEquals("100%", text(progress, R.id.complete_percent));

		// A new list screen opened with the first one's intent loads again from the server, so the
		// new lesson shows after the other 数学 lessons.
		TweetWeiKeFragmentActivity later = AppDriver.open(TweetWeiKeFragmentActivity.class, screen.getIntent());
		ListView laterList = (ListView) later.findViewById(R.id.list);
		StubServerRule.waitUntil("the new lesson listed", () -> rows(laterList).contains("秋天的雨|"));
		assertTrue(rows(laterList).contains("数学|两位数乘法|小数的意义|秋天的雨|"));
		// The upload is over: the next publish asks for a video again.
		inRows(laterList, later.getString(R.string.publish_weike_title)).performClick();
		PublishWeike next = AppDriver.open(PublishWeike.class, AppDriver.waitForNext(later));
		assertEquals(Intent.ACTION_PICK, Shadows.shadowOf(next).getNextStartedActivity().getAction());
	}

	@Test
	public void theRssFeedsOfTheSchoolAndAnArticleOfOne() {
		// The parent account opens the RSS app straight into the list of feeds.
		RssListView feeds = AppDriver.open(RssListView.class, AppDriver.openApp("lijiazhang", "secret3", Constants.APP_ID_RSS));
		ListView feedList = (ListView) feeds.findViewById(R.id.view_rss_listview);
		StubServerRule.waitUntil("the feeds", () -> rows(feedList).contains("家长课堂|"));
		tapRow(feedList, "校园新闻");
		RssContentListView articles = AppDriver.open(RssContentListView.class, AppDriver.waitForNext(feeds));
		ListView articleList = (ListView) articles.findViewById(R.id.view_rss_listview);
		StubServerRule.waitUntil("the articles", () -> rows(articleList).contains("图书馆新书上架|"));
		// An article row shows its title and then its summary.
		assertTrue(rows(articleList).contains("春季运动会圆满结束|三年级一班获得团体第一名。|"));
		tapRow(articleList, "图书馆新书上架");
		WebViewActivity page = AppDriver.open(WebViewActivity.class, AppDriver.waitForNext(articles));
		// The article page loads the article's link and shows its title in the header.
		assertEquals("http://news.campus.example/2.html",
				Shadows.shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals("图书馆新书上架", text(page, R.id.widget_header_title));
	}

	@Test
	public void theTimetablePageOfTheUsersClassForToday() throws IOException {
		// The applications tab offers the timetable to e-campus users only, such as this one.
		TimeTableActivity timetable = AppDriver.open(TimeTableActivity.class,
				AppDriver.openApp("lixiaoming", "secret2", Constants.APP_ID_TIME_TABLE));
		// The date is formatted in the default time zone, so the expected address and page change
		// with the day the test runs.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String url = Shadows.shadowOf((WebView) timetable.findViewById(R.id.webview)).getLastLoadedUrl();
		// 102 is the logged-in student, whose class timetable is asked for.
		assertEquals("http://127.0.0.1:8480/xiaoxun/app/courseSchedule?uid=102&date=" + today, url);
		// Robolectric's web view loads nothing: the page is read from that address as it would.
		InputStream in = new URL(url).openStream();
		String page = new String(in.readAllBytes(), "UTF-8");
		in.close();
		assertTrue(page.contains("三年级一班 " + today));
		// One table row of the page, with the subjects in order.
		assertTrue(page.contains("<tr><td>语文</td><td>数学</td><td>语文</td><td>数学</td><td>语文</td></tr>"));
	}

	@Test
	public void theApplicationsTabListsTheSchoolsWebAppsAndOpensOne() {
		// Opens the main screen logged in as the parent.
		Main main = AppDriver.main("lijiazhang", "secret3");
		main.findViewById(R.id.view_main_tab_application).performClick();
		// The apps list appears only after the tab is shown and its adapter set, so each is
		// checked before the rows are read.
		StubServerRule.waitUntil("the apps", () -> main.findViewById(R.id.view_application_apps_list) != null
				&& ((AdapterView<?>) main.findViewById(R.id.view_application_apps_list)).getAdapter() != null
				&& rows((AdapterView<?>) main.findViewById(R.id.view_application_apps_list)).contains("校园图书馆|"));
		// Its tile shows the icon that the app list names, as the stand-in serves it.
		AdapterView<?> apps = (AdapterView<?>) main.findViewById(R.id.view_application_apps_list);
		// The first row's icon, from a freshly built row.
		ImageView icon = (ImageView) apps.getAdapter().getView(0, null, apps).findViewById(R.id.item_application_app_icon);
		StubServerRule.waitUntil("the icon", () -> icon.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 60);
		tapRow((AdapterView<?>) main.findViewById(R.id.view_application_apps_list), "校园图书馆");
		FleafWebView page = AppDriver.open(FleafWebView.class, AppDriver.waitForNext(main));
		// Tapping the app opens its web page in FleafWebView, with the app's name as the header
		// title.
		assertEquals("http://library.campus.example/",
				Shadows.shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals("校园图书馆", text(page, R.id.widget_header_title));
	}
}
