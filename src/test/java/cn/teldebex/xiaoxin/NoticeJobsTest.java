/*
 * Tests class notices under Robolectric: a teacher publishes one to a class, a parent confirms
 * one, and the teacher sees who has read one and reminds the unread. A notice is either published
 * through the screens or put straight into the stub server's feed.notices store by storedNotice.
 * Screens are opened through AppDriver logins, and each result is checked against that store. The
 * row helper polls the notice list until a card shows the text, since the list fills only after
 * the server replies.
 */
package cn.teldebex.xiaoxin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import stubserver.FeedApi;
import stubserver.StubServer;

import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.view.ClassCourseChooseActivity;
import cn.teldebex.xiaoxin.view.NoticesContactsActivity;
import cn.teldebex.xiaoxin.view.TweetCommonView;
import cn.teldebex.xiaoxin.view.TweetNoticeView;
import cn.teldebex.xiaoxin.view.TweetPubView;

/**
 * Class notices: a teacher publishes one to a class, its receivers see it and confirm it, the
 * teacher sees who has read it.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeJobsTest {

	/**
	 * JUnit makes a new test object per test method, so each test gets its own rule and store
	 * access.
	 */
	@Rule
	public StubServerRule stub = new StubServerRule();

	/** Stores a notice of the teacher to the class's student and parent, as the publish route does. */
	private JsonObject storedNotice(String title, boolean receipt) {
		// Made by teacher 101, with the content 请家长签字 and receivers 102 and 103. The confirm test
		// polls this returned object itself for the new reader.
		return stub.server.store.add("feed.notices", "id",
				FeedApi.newNotice(stub.server.store, "101", title, "请家长签字", receipt, "102", "103"));
	}

	/** The teacher's notices of class 11: the notices tile, then the class. */
	private static TweetCommonView teachersNotices(ClassCourseChooseActivity classes) {
		// Unlike the lesson tests, this reads the grid's attached children, so it waits until the
		// grid has laid out tiles.
		GridView grid = (GridView) classes.findViewById(R.id.view_cc_choose_list);
		StubServerRule.waitUntil("the classes", () -> grid.getChildCount() > 0);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		return AppDriver.open(TweetCommonView.class, AppDriver.waitForNext(classes));
	}

	/** The row of the notices list that shows the text, once the list shows it. */
	private static View row(TweetCommonView notices, String text) {
		// Only attached children are searched: a card scrolled out of view is not found.
		ListView list = (ListView) notices.findViewById(R.id.view_tweets_listview);
		View[] found = new View[1];
		StubServerRule.waitUntil(text, () -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				View child = list.getChildAt(i);
				// Only children holding a tweet card count, so other rows of the list are skipped;
				// the last matching card wins.
				if (child.findViewById(R.id.item_tweet_card) != null && AppDriver.texts(child).contains(text)) {
					found[0] = child;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void aTeacherPublishesANoticeToHisClass() {
		ClassCourseChooseActivity classes = AppDriver.open(ClassCourseChooseActivity.class,
				AppDriver.openApp("wanglaoshi", "secret1", Constants.APP_ID_NOTIFICATION));
		classes.findViewById(R.id.widget_header_plus).performClick();
		TweetPubView pub = AppDriver.open(TweetPubView.class, AppDriver.waitForNext(classes));
		((EditText) pub.findViewById(R.id.view_tweet_publish_title_input)).setText("家长会");
		((EditText) pub.findViewById(R.id.view_tweet_publish_content_input)).setText("周五下午三点开家长会");
		// The check box asks receivers for a receipt; the stored notice's receipt flag is asserted
		// below.
		pub.findViewById(R.id.cb_checked).performClick();
		// The receivers: the whole of class 11, picked on the screen the plus opens.
		pub.findViewById(R.id.view_tweet_publish_receiver_add).performClick();
		Intent pick = AppDriver.waitForNext(pub);
		NoticesContactsActivity contacts = AppDriver.open(NoticesContactsActivity.class, pick);
		ExpandableListView groups = (ExpandableListView) contacts.findViewById(R.id.view_contacts_elv);
		// The class group appears only after the contacts load, so this waits before searching the
		// attached group rows.
		StubServerRule.waitUntil("the class", () -> AppDriver.texts(groups).contains("三年级一班"));
		View classRow = null;
		for (int i = 0; i < groups.getChildCount(); i++) {
			if (AppDriver.texts(groups.getChildAt(i)).contains("三年级一班")) {
				classRow = groups.getChildAt(i);
			}
		}
		// Checking the whole group picks every member of the class as a receiver.
		classRow.findViewById(R.id.view_item_contact_check_all).performClick();
		contacts.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		// The picked receivers go back to the publishing screen, as the system hands a result on.
		Shadows.shadowOf(pub).receiveResult(pick, Activity.RESULT_OK, Shadows.shadowOf(contacts).getResultIntent());
		pub.findViewById(R.id.post_view_btn_post).performClick();
		// The publish screen finishes after the notice is stored, so its finishing is what the
		// test waits for.
		StubServerRule.waitUntil("the notice stored", () -> pub.isFinishing());
		JsonObject notice = stub.server.store.find("feed.notices", "title", "家长会");
		assertEquals("周五下午三点开家长会", notice.get("content").getAsString());
		// Both class members, the student 102 and the parent 103, are receivers, in that order.
		assertEquals("[\"102\",\"103\"]", notice.get("receivers").toString());
		assertTrue(notice.get("receipt").getAsBoolean());
		View row = row(teachersNotices(classes), "周五下午三点开家长会");
		// A new notice to two receivers shows a read count of 0/2.
		assertTrue(AppDriver.texts(row), AppDriver.texts(row).contains("家长会|") && AppDriver.texts(row).contains("0/2|"));
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_tweet_readcount).getVisibility());
		// The sender sees the read count but no confirm button.
		assertEquals(View.GONE, row.findViewById(R.id.item_tweet_receipt).getVisibility());
	}

	@Test
	public void aParentSeesTheNoticeAndConfirmsIt() {
		JsonObject notice = storedNotice("家长会", true);
		TweetCommonView notices = AppDriver.open(TweetCommonView.class,
				AppDriver.openApp("lijiazhang", "secret3", Constants.APP_ID_NOTIFICATION));
		// A receiver of a notice that asks for a receipt sees the confirm button.
		View receipt = row(notices, "请家长签字").findViewById(R.id.item_tweet_receipt);
		assertEquals(View.VISIBLE, receipt.getVisibility());
		receipt.performClick();
		StubServerRule.waitUntil("the receipt", () -> notice.getAsJsonObject("reads").has("103"));
		// The row is found again on each poll, since the list can be rebuilt after the confirm.
		StubServerRule.waitUntil("the count", () -> AppDriver.texts(row(notices, "请家长签字")).contains("1/2|"));
		// Once confirmed, the count is 1/2 and the button is hidden.
		assertEquals(View.GONE, row(notices, "请家长签字").findViewById(R.id.item_tweet_receipt).getVisibility());
	}

	@Test
	public void theTeacherSeesWhoHasReadTheNotice() throws IOException {
		String id = storedNotice("家长会", true).get("id").getAsString();
		// The parent's app confirms the notice.
		URL receipt = new URL("http://127.0.0.1:" + StubServer.DEFAULT_PORT
				+ "/xiaoxun/services/lexin/user/103/receipt/class/notice/" + id);
		assertEquals(200, ((HttpURLConnection) receipt.openConnection()).getResponseCode());
		TweetCommonView notices = teachersNotices(AppDriver.open(ClassCourseChooseActivity.class,
				AppDriver.openApp("wanglaoshi", "secret1", Constants.APP_ID_NOTIFICATION)));
		row(notices, "请家长签字").findViewById(R.id.item_tweet_readcount).performClick();
		// Tapping the read count opens the readers screen.
		TweetNoticeView readers = AppDriver.open(TweetNoticeView.class, AppDriver.waitForNext(notices));
		ViewGroup list = (ViewGroup) readers.findViewById(R.id.mListView);
		StubServerRule.waitUntil("the readers", () -> AppDriver.texts(list).contains("李家长"));
		String text = AppDriver.texts(list);
		// Any number of "|" may stand between the texts, as empty or extra text views add them;
		// the unread heading and the student come before the read heading and the parent.
		assertTrue(text, text.matches("[|]*未读[|]+李小明[|]+已读[|]+李家长[|].*"));
		// Reminding the unread offers its two ways by name.
		readers.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		// The popup offers the two ways of reminding, in this order.
		assertEquals("提示|短信提示|", AppDriver.texts(readers.findViewById(R.id.notice_layout)));
		// The student who has not read it comes checked; the teacher reminds him by phone.
		ShadowLooper.idleMainLooper();
		// Child 1 is the first row under the unread heading.
		View student = list.getChildAt(1);
		assertEquals("李小明", ((TextView) student.findViewById(R.id.tv_name)).getText().toString());
		assertTrue(((CheckBox) student.findViewById(R.id.cb_checked)).isChecked());
		readers.findViewById(R.id.btnMobile).performClick();
		// The popup closes once the reminder is sent, and the store records mobile for the student
		// 102.
		StubServerRule.waitUntil("the reminder", () -> !readers.findViewById(R.id.notice_layout).isShown());
		assertEquals("mobile", stub.server.store.find("feed.notices", "id", id).getAsJsonObject("reminded")
				.get("102").getAsString());
	}
}
