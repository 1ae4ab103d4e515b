/*
 * Tests the market screens after a log-in through AppDriver.main, opening SalesMainActivity by the
 * same kind of launcher intent the system sends. storedTrade puts trades straight into the
 * server's store. The tests then read list rows through AppDriver.rows, open a trade's details,
 * post trades through the add and post helpers, and delete a trade from the user's own page. One
 * test stops the server to see how a failed post is reported, then starts a new one from the data
 * file in stub.server.
 */
package cn.teldebex.xiaoxin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.elrazo.multiselectalbum.AlbumHelperTest;
import com.google.gson.JsonObject;

import cn.teldebex.sales.SalesAddActivity;
import cn.teldebex.sales.SalesDetailActivity;
import cn.teldebex.sales.SalesMainActivity;
import cn.teldebex.sales.SalesUserActivity;
import cn.teldebex.sales.SalesUserDataActivity;
import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import stubserver.StubServer;

/**
 * The market's jobs (its own launcher entry), by a user who logged in to the app, against the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketJobsTest {

	/**
	 * Each test gets its own server through this rule; trades are seeded and checked through
	 * stub.server.store.
	 */
	@Rule
	public StubServerRule stub = new StubServerRule();

	/** Logs in to the app, then opens the market from its launcher entry. */
	private static SalesMainActivity market(String username, String password) {
		AppDriver.main(username, password);
		// This is the intent a launcher tap builds: ACTION_MAIN with CATEGORY_LAUNCHER, aimed at
		// the market's main screen.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), SalesMainActivity.class.getName());
		return AppDriver.open(SalesMainActivity.class, launcher);
	}

	private JsonObject storedTrade(String username, String title) {
		// The trade takes the poster's id and name from that user's record, so the list can show
		// the poster's name.
		JsonObject user = stub.server.store.find("users", "username", username);
		JsonObject trade = new JsonObject();
		trade.addProperty("userid", user.get("userId").getAsString());
		trade.addProperty("username", username);
		trade.addProperty("xm", user.get("name").getAsString());
		trade.addProperty("createTime", "2026-12-01 09:30:00");
		// Type "1" is listed as 出售, as the row checks below show.
		trade.addProperty("type", "1");
		trade.addProperty("title", title);
		trade.addProperty("content", title + "，九成新");
		trade.addProperty("countEye", 3);
		trade.addProperty("countMessage", 0);
		trade.addProperty("countZan", 1);
		// The store's added record is returned, with the "id" key passed to add.
		return stub.server.store.add("market.trades", "id", trade);
	}

	private static View find(View view, Class<?> type) {
		// The search is depth first and includes the view itself; the first view of the type found
		// is returned, or null.
		if (type.isInstance(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static AdapterView<?> list(Activity activity, int id) {
		View view = activity.findViewById(id);
		// The pull-to-refresh id may point at a wrapper rather than the list itself, in which case
		// the first AdapterView inside it is used.
		return (AdapterView<?>) (view instanceof AdapterView ? view : find(view, AdapterView.class));
	}

	@Test
	public void theListShowsTheStoredTradesAndOpeningOneCountsAView() {
		storedTrade("wanglaoshi", "旧自行车");
		storedTrade("lijiazhang", "儿童书桌");
		SalesMainActivity market = market("lixiaoming", "secret2");
		AdapterView<?> list = list(market, R.id.pullToRefresh);
		StubServerRule.waitUntil("the trades", () -> AppDriver.rows(list).contains("旧自行车"));
		String rows = AppDriver.rows(list);
		// The newest first.
		assertTrue(rows, rows.contains("李家长|2026-12-01 09:30:00|出售|儿童书桌|浏览 |3|留言 |0|赞 |1|\n王老师|"));

		// The rows text is cut just before the title, and its newline-separated parts are counted.
		// For example, "李家长|…\n王老师|" splits into 2 parts, giving row 1.
		int row = rows.substring(0, rows.indexOf("旧自行车")).split("\n").length - 1;
		// getView builds that row afresh, so the click does not depend on which rows are laid out.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		SalesDetailActivity detail = AppDriver.open(SalesDetailActivity.class, AppDriver.waitForNext(market));
		View page = detail.getWindow().getDecorView();
		StubServerRule.waitUntil("the trade", () -> AppDriver.texts(page).contains("旧自行车，九成新"));
		assertTrue(AppDriver.texts(page), AppDriver.texts(page).contains("旧自行车|王老师|2026-12-01 09:30:00|出售|"));
		// Opening it counted a view.
		assertEquals("4", ((TextView) detail.findViewById(R.id.data5)).getText().toString());
		// The server's stored count also went from the seeded 3 to 4.
		assertEquals(4, stub.server.store.find("market.trades", "title", "旧自行车").get("countEye").getAsInt());
	}

	/** Opens the add screen from the list, fills the trade in and picks its type by its label. */
	private static SalesAddActivity add(SalesMainActivity market, String title, String content, String type) {
		market.findViewById(R.id.sales_to_add).performClick();
		SalesAddActivity add = AppDriver.open(SalesAddActivity.class, AppDriver.waitForNext(market));
		((EditText) add.findViewById(R.id.et_title)).setText(title);
		((EditText) add.findViewById(R.id.add_content)).setText(content);
		ViewGroup types = (ViewGroup) add.findViewById(R.id.typeGroup);
		for (int i = 0; i < types.getChildCount(); i++) {
			// Every child whose label equals the type is clicked, so the label must match exactly.
			if (((TextView) types.getChildAt(i)).getText().toString().equals(type)) {
				types.getChildAt(i).performClick();
			}
		}
		return add;
	}

	/** Posts the trade with the button's label; the list the app opens then. */
	private static SalesMainActivity post(SalesAddActivity add) {
		Button submit = (Button) add.findViewById(R.id.btnSub);
		assertEquals("提交", submit.getText().toString());
		submit.performClick();
		// After a post, the next started screen is the market list, which is returned for a
		// further post.
		return AppDriver.open(SalesMainActivity.class, AppDriver.waitForNext(add));
	}

	/**
	 * Posts a "wanted" trade with a picture picked with the market's picker, and an "offered" one,
	 * and sees them stored with their types and listed.
	 */
	@Test
	public void postedTradesAreStoredWithTheirTypeAndPictureAndListed() throws Exception {
		// A 40×30 PNG is put in the cache dir and registered as a gallery image through
		// AlbumHelperTest's provider under the MediaStore authority, so the picker lists it.
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "desk.png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
		Robolectric.setupContentProvider(AlbumHelperTest.MediaProvider.class, MediaStore.AUTHORITY);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, photo.getPath());
		values.put(MediaStore.Images.Media.DATE_ADDED, 1);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		SalesAddActivity add = add(market("lijiazhang", "secret3"), "儿童书桌", "想要可升降的", "求购");
		add.findViewById(R.id.img1).performClick();
		Intent pick = AppDriver.waitForNext(add);
		MultiImageSelectorActivity picker = AppDriver.open(MultiImageSelectorActivity.class, pick);
		GridView grid = (GridView) find(picker.getWindow().getDecorView(), GridView.class);
		// The first cell takes a photo; the picture follows it.
		StubServerRule.waitUntil("the pictures", () -> grid.getAdapter().getCount() == 2);
		// Position 1 is the picture; a null view is enough here.
		grid.performItemClick(null, 1, 1);
		// The first button in the picker's window is the one that confirms the choice.
		find(picker.getWindow().getDecorView(), Button.class).performClick();
		Shadows.shadowOf(add).receiveResult(pick, Shadows.shadowOf(picker).getResultCode(),
				Shadows.shadowOf(picker).getResultIntent());
		SalesMainActivity listed = post(add);
		// The second trade is added from the list the first post returned.
		listed = post(add(listed, "旧钢琴", "音准很好", "出售"));
		// The thread that got the answers is free again.
		StubServerRule.waitUntil("the network thread", () -> Thread.getAllStackTraces().entrySet().stream()
				.noneMatch(t -> t.getKey().getName().startsWith("OkHttp") && Arrays.toString(t.getValue()).contains("Looper.loop")));

		JsonObject wanted = stub.server.store.find("market.trades", "title", "儿童书桌");
		assertEquals("想要可升降的", wanted.get("content").getAsString());
		// The wanted trade is stored as type "0", the offered one below as "1".
		assertEquals("0", wanted.get("type").getAsString());
		assertEquals("李家长", wanted.get("xm").getAsString());
		// The picture is fetched back from the server under the name stored in img1, and must
		// match the photo's bytes.
		assertArrayEquals(Files.readAllBytes(photo.toPath()),
				new URL("http://m.campus.example/opencampus/trade/img/" + wanted.get("img1").getAsString())
						.openStream().readAllBytes());
		assertEquals("1", stub.server.store.find("market.trades", "title", "旧钢琴").get("type").getAsString());
		AdapterView<?> list = list(listed, R.id.pullToRefresh);
		StubServerRule.waitUntil("the listed trades", () -> AppDriver.rows(list).contains("儿童书桌"));
		String rows = AppDriver.rows(list);
		assertTrue(rows, rows.contains("|出售|旧钢琴|"));
		assertTrue(rows, rows.contains("李家长|" + wanted.get("createTime").getAsString() + "|求购|儿童书桌|"));
	}

	@Test
	public void aTradeThatCannotBeSentIsReportedAndKeptOnItsScreen() throws Exception {
		SalesAddActivity add = add(market("lijiazhang", "secret3"), "儿童书桌", "想要可升降的", "求购");
		// With the server stopped, the submit has nothing to reach.
		stub.server.stop();
		add.findViewById(R.id.btnSub).performClick();
		StubServerRule.waitUntil("the failure", () -> "提交失败！".equals(ShadowToast.getTextOfLatestToast()));
		// The progress dialog must be gone while the add screen stays open, keeping what was
		// typed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(add.isFinishing());
		// A new server on the default port, loaded from the data file, takes stub.server's place.
		stub.server = StubServer.start(Paths.get("stubs/server/data.json"), StubServer.DEFAULT_PORT);
	}

	@Test
	public void deletingMyTradeRemovesIt() {
		storedTrade("wanglaoshi", "旧自行车");
		storedTrade("lixiaoming", "篮球");
		SalesMainActivity market = market("lixiaoming", "secret2");
		market.findViewById(R.id.sales_to_user).performClick();
		SalesUserActivity me = AppDriver.open(SalesUserActivity.class, AppDriver.waitForNext(market));
		// The page is ready once data1 shows the user's name.
		StubServerRule.waitUntil("my page", () -> AppDriver.texts(me.findViewById(R.id.data1)).equals("李小明|"));
		ArrayList<View> posts = new ArrayList<View>();
		// The "my posts" entry is found by its text and tapped to open the user's own trades.
		me.getWindow().getDecorView().findViewsWithText(posts, "我的发帖", View.FIND_VIEWS_WITH_TEXT);
		posts.get(0).performClick();
		SalesUserDataActivity mine = AppDriver.open(SalesUserDataActivity.class, AppDriver.waitForNext(me));
		AdapterView<?> list = list(mine, R.id.listv);
		StubServerRule.waitUntil("the trades", () -> AppDriver.rows(list).contains("篮球"));
		assertTrue(AppDriver.rows(list), AppDriver.rows(list).contains("篮球|编辑|删除|"));
		// The list's first row (the newest) is mine; its delete action shows past the slid row.
		list.getAdapter().getView(0, null, list).findViewById(R.id.delete_action).performClick();
		// The first item of the action dialog's list confirms the deletion.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		// Only the other user's trade is left in the store.
		StubServerRule.waitUntil("the deletion", () -> stub.server.store.list("market.trades").size() == 1);
		assertEquals("旧自行车", stub.server.store.list("market.trades").get(0).getAsJsonObject().get("title").getAsString());
		StubServerRule.waitUntil("the list", () -> !AppDriver.rows(list).contains("篮球"));

		// Someone else's trade stays.
		list.getAdapter().getView(0, null, list).findViewById(R.id.delete_action).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		StubServerRule.waitUntil("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("加载失败！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, stub.server.store.list("market.trades").size());
		assertTrue(AppDriver.rows(list).contains("旧自行车"));
	}
}
