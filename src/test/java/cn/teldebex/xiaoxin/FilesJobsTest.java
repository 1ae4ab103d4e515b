/*
 * Drives the app's class-file and group screens end to end under Robolectric. Each test seeds the
 * stub server's store, logs in, walks from screen to screen with AppDriver, and waits with
 * StubServerRule.waitUntil for asynchronous loads before checking what the screens show and what
 * the store holds. Helpers read list rows after idling the main looper and hand a picker's result
 * back to the screen that started it. Uploads and downloads reach the server only when
 * runFileTaskService runs the transfer service by hand with the intents the app queued, so tests
 * call it after the taps that queue transfers.
 */
package cn.teldebex.xiaoxin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.service.ClassFileTaskService;
import cn.teldebex.xiaoxin.view.ClassFileFiles;
import cn.teldebex.xiaoxin.view.ClassFileView;
import cn.teldebex.xiaoxin.view.ClassFilesDown;
import cn.teldebex.xiaoxin.view.FileExp;
import cn.teldebex.xiaoxin.view.GroupFileView;
import cn.teldebex.xiaoxin.view.GroupInfoActivity;
import cn.teldebex.xiaoxin.view.GroupNoticeActivity;
import cn.teldebex.xiaoxin.view.GroupNoticePubActivty;
import cn.teldebex.xiaoxin.view.GroupView;

/**
 * Class files (list, search, upload, download) and a group's files and notices, from the start.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesJobsTest {

	/**
	 * The stub server and its store answer the screens' requests; the store helpers below write
	 * into it directly, so seeded rows must be added before the screen that loads them opens.
	 */
	@Rule
	public StubServerRule stub = new StubServerRule();

	/** A file stored on the server for the classes, as an earlier upload leaves it. */
	private JsonObject storeClassFile(String classIds, String fileName, String content, long dateline) {
		JsonObject file = new JsonObject();
		// Ids come from the store's counter, so each seeded row gets its own; the download test
		// uses this id as the saved file's name.
		file.addProperty("id", stub.server.store.nextId());
		// The name is split at its last dot, so "教案.doc" is stored as resName "教案" and suffix
		// "doc"; size is the content's length in chars, e.g. 8 for "homework".
		file.addProperty("resName", fileName.substring(0, fileName.lastIndexOf('.')));
		file.addProperty("suffix", fileName.substring(fileName.lastIndexOf('.') + 1));
		file.addProperty("size", content.length());
		file.addProperty("dateline", dateline);
		file.addProperty("fileType", 0);
		file.addProperty("classIds", classIds);
		// The file's bytes travel as Base64 text, and tests decode the data field the same way to
		// compare contents.
		file.addProperty("data", Base64.getEncoder().encodeToString(content.getBytes()));
		return stub.server.store.add("files.classFiles", "id", file);
	}

	/** Logs in, opens the applications tab and taps the class files there. */
	private ClassFileView openClassFiles(String username, String password) {
		// openApp logs in and opens the class-file app; its result is what AppDriver.open uses to
		// start ClassFileView.
		return AppDriver.open(ClassFileView.class, AppDriver.openApp(username, password, Constants.APP_ID_CLASS_FILE));
	}

	/** The rows of the screen's list that hold the view textId, top to bottom. */
	private static List<View> rows(Activity screen, int listId, int textId) {
		ListView list = (ListView) screen.findViewById(listId);
		// Idling the main looper first lets posted work run, so rows an adapter has just received
		// are laid out before the children are counted; any child without textId, such as a
		// header, is left out.
		ShadowLooper.idleMainLooper();
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(textId) != null) {
				rows.add(list.getChildAt(i));
			}
		}
		return rows;
	}

	/** The rows of a file list (class or group files). */
	private static List<View> rows(Activity screen) {
		return rows(screen, R.id.listView, R.id.item_class_file_name);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The texts textId shows in the rows of the screen's list, top to bottom. */
	private static List<String> texts(Activity screen, int listId, int textId) {
		List<String> texts = new ArrayList<String>();
		for (View row : rows(screen, listId, textId)) {
			texts.add(text(row, textId));
		}
		return texts;
	}

	/** The file names a file list shows, top to bottom. */
	private static List<String> names(Activity screen) {
		return texts(screen, R.id.listView, R.id.item_class_file_name);
	}

	/** Starts the transfer service the app asked for, with each intent it built for it. */
	private static void runFileTaskService() {
		// started grows across polls: each poll drains the app's queue of started services, so
		// each intent is taken once, and intents for other services are dropped; the wait ends
		// once one transfer intent has been seen.
		List<Intent> started = new ArrayList<Intent>();
		StubServerRule.waitUntil("the transfer service", () -> {
			Intent next;
			while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				if (ClassFileTaskService.class.getName().equals(next.getComponent().getClassName())) {
					started.add(next);
				}
			}
			return !started.isEmpty();
		});
		// One service instance gets every intent in order, with start ids counted from 1, so two
		// intents arrive as ids 1 and 2.
		ServiceController<ClassFileTaskService> service = Robolectric.buildService(ClassFileTaskService.class).create();
		for (int i = 0; i < started.size(); i++) {
			service.withIntent(started.get(i)).startCommand(0, i + 1);
		}
		// The transfers count as done when the service has stopped itself with the last start id,
		// e.g. 2 for two intents; a stopSelf for an earlier id does not end the wait.
		StubServerRule.waitUntil("the transfers", () -> Shadows.shadowOf(service.get()).getStopSelfId() == started.size());
	}

	/** The row of the list that shows the name (a ListView or GridView row). */
	private static View rowNamed(AbsListView list, int nameId, String name) {
		// Only children currently laid out are searched, so a name scrolled out of view or not yet
		// loaded gives null.
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < list.getChildCount(); i++) {
			View shown = list.getChildAt(i).findViewById(nameId);
			if (shown != null && ((TextView) shown).getText().toString().equals(name)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Taps the row of the list that shows the name. */
	private static void tapRow(AbsListView list, int nameId, String name) {
		// The row's adapter position goes with the click, so the list's item listener sees the
		// same item a real tap would give.
		View row = rowNamed(list, nameId, name);
		list.performItemClick(row, list.getPositionForView(row), 0);
	}

	/** A device with an SD card that holds the user's document, where the app's file picker starts. */
	private static void sdCardWith(String fileName, String content) throws Exception {
		// The card is a folder under the app's cache dir whose last two parts, "emulated" and "0",
		// are the folders pickOnSdCard taps through.
		File card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "storage/emulated/0");
		card.mkdirs();
		// The content is written as UTF-8, matching the decoding the tests apply to the data the
		// server stores.
		Files.write(new File(card, fileName).toPath(), content.getBytes(StandardCharsets.UTF_8));
		// The directory and the mounted state are both set, since the app reads external storage
		// through Environment.
		ShadowEnvironment.setExternalStorageDirectory(card.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** In the file picker the screen opened: goes down to the card's folder, picks the file, ends. */
	private static void pickOnSdCard(Activity screen, String fileName) {
		// The picker is the activity the screen started last; its intent is kept so the result
		// returns under the same request.
		Intent pick = AppDriver.waitForNext(screen);
		FileExp picker = AppDriver.open(FileExp.class, pick);
		ListView folders = (ListView) picker.findViewById(R.id.files_list);
		tapRow(folders, R.id.item_file_exp_name, "emulated");
		tapRow(folders, R.id.item_file_exp_name, "0");
		tapRow(folders, R.id.item_file_exp_name, fileName);
		// bt closes the picker with its result; receiveResult then delivers that code and intent
		// to the screen, as Android does when an activity returns.
		picker.findViewById(R.id.bt).performClick();
		Shadows.shadowOf(screen).receiveResult(pick, Shadows.shadowOf(picker).getResultCode(),
				Shadows.shadowOf(picker).getResultIntent());
	}

	@Test
	public void classFileListShowsTheFilesOfTheUsersClassesNewestFirst() {
		// The user's list takes files sent to class 11, "11,12" included: 作业.txt at dateline 2000
		// comes before 教案.doc at 1000, and 二班.txt, sent to class 12 alone, is absent.
		storeClassFile("11", "教案.doc", "lesson plan", 1000);
		storeClassFile("11,12", "作业.txt", "homework", 2000);
		storeClassFile("12", "二班.txt", "other class", 3000);
		ClassFileView files = openClassFiles("lixiaoming", "secret2");
		StubServerRule.waitUntil("the files", () -> !names(files).isEmpty());
		assertEquals(Arrays.asList("作业.txt", "教案.doc"), names(files));
	}

	@Test
	public void uploadSendsTheFilePickedOnTheCardAndTheListShowsIt() throws Exception {
		sdCardWith("课件.txt", "slides");
		ClassFileView files = openClassFiles("wanglaoshi", "secret1");
		// The intent is copied now so the list can be opened again after the upload screens have
		// taken over.
		Intent reopen = new Intent(files.getIntent());
		files.findViewById(R.id.widget_header_plus).performClick();
		// The plus button shows a popup window; respondFile in it starts the upload screen.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.respondFile).performClick();
		ClassFileFiles upload = AppDriver.open(ClassFileFiles.class, AppDriver.waitForNext(files));
		GridView grid = (GridView) upload.findViewById(R.id.noScrollgridview);
		ShadowLooper.idleMainLooper();
		// The grid's first cell starts the file picker; after the pick, a cell named after the
		// file is expected in the grid.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		pickOnSdCard(upload, "课件.txt");
		assertNotNull(rowNamed(grid, R.id.item_grida_tv_name, "课件.txt"));
		// The header send button queues the upload and opens the transfers screen; the store stays
		// empty until runFileTaskService runs the queued intent.
		upload.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		AppDriver.open(ClassFilesDown.class, AppDriver.waitForNext(upload));

		runFileTaskService();
		StubServerRule.waitUntil("the upload", () -> stub.server.store.list("files.classFiles").size() == 1);
		JsonObject stored = stub.server.store.list("files.classFiles").get(0).getAsJsonObject();
		assertEquals("课件", stored.get("resName").getAsString());
		// classIds "11" is the class the teacher's upload is sent to, and data must decode back to
		// the picked file's UTF-8 content.
		assertEquals("11", stored.get("classIds").getAsString());
		assertEquals("slides", new String(Base64.getDecoder().decode(stored.get("data").getAsString()),
				StandardCharsets.UTF_8));
		ClassFileView again = AppDriver.open(ClassFileView.class, reopen);
		StubServerRule.waitUntil("the uploaded file", () -> names(again).equals(Arrays.asList("课件.txt")));
	}

	@Test
	public void searchShowsOnlyTheMatchingFilesUntilCancelled() {
		storeClassFile("11", "教案.doc", "lesson plan", 1000);
		storeClassFile("11", "作业.txt", "homework", 2000);
		ClassFileView files = openClassFiles("lixiaoming", "secret2");
		StubServerRule.waitUntil("the files", () -> names(files).size() == 2);
		((EditText) files.findViewById(R.id.et_search)).setText("教案");
		Button search = (Button) files.findViewById(R.id.file_search);
		// After a search the same button reads cancel, and a second click clears the box and
		// brings back the full list.
		search.performClick();
		StubServerRule.waitUntil("the found file", () -> names(files).equals(Arrays.asList("教案.doc")));
		assertEquals(files.getString(R.string.cancel), search.getText().toString());
		search.performClick();
		StubServerRule.waitUntil("all files again", () -> names(files).size() == 2);
		assertEquals("", ((EditText) files.findViewById(R.id.et_search)).getText().toString());
	}

	/** A search started from the keyboard's enter key ends, as one from the button, when the box is cleared. */
	@Test
	public void aSearchFromTheKeyboardEndsWhenTheBoxIsCleared() {
		storeClassFile("11", "教案.doc", "lesson plan", 1000);
		storeClassFile("11", "作业.txt", "homework", 2000);
		ClassFileView files = openClassFiles("lixiaoming", "secret2");
		StubServerRule.waitUntil("the files", () -> names(files).size() == 2);
		EditText box = (EditText) files.findViewById(R.id.et_search);
		box.setText("教案");
		// An enter key-down is sent to the box itself, so the search starts without the button.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		StubServerRule.waitUntil("the found file", () -> names(files).equals(Arrays.asList("教案.doc")));
		// ed_delete clears the box, and clearing ends the search just as cancel does.
		files.findViewById(R.id.ed_delete).performClick();
		StubServerRule.waitUntil("all files again", () -> names(files).size() == 2);
	}

	@Test
	public void downloadSavesTheFileInTheFilesFolderAndTheListShowsItLoaded() throws Exception {
		String id = storeClassFile("11", "教案.doc", "lesson plan", 1000).get("id").getAsString();
		ClassFileView files = openClassFiles("lixiaoming", "secret2");
		StubServerRule.waitUntil("the file", () -> names(files).size() == 1);
		// btn_load queues a download, and its label turns to the downloading text at once, before
		// any transfer runs.
		rows(files).get(0).findViewById(R.id.btn_load).performClick();
		assertEquals(files.getString(R.string.classfile_downloading), text(rows(files).get(0), R.id.btn_load));
		// Back to the list before the transfer ran: the file is offered again and tapped again.
		ClassFileView again = AppDriver.open(ClassFileView.class, new Intent(files.getIntent()));
		StubServerRule.waitUntil("the file again", () -> names(again).size() == 1);
		rows(again).get(0).findViewById(R.id.btn_load).performClick();
		// All intents the taps started go to one service; the first screen's row then changes to
		// the see label once its download is done.
		runFileTaskService();
		StubServerRule.waitUntil("the loaded file", () -> text(rows(files).get(0), R.id.btn_load)
				.equals(files.getString(R.string.classfile_see)));
		// The saved name is the stored id plus the suffix, so for an id of 5 the file is 5.doc in
		// Constants.buildFilePath().
		File saved = new File(Constants.buildFilePath(), id + ".doc");
		assertEquals("lesson plan", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		// The transfers screen lists it done once: the second tap queued nothing.
		again.findViewById(R.id.layout_loadlist).performClick();
		ClassFilesDown transfers = AppDriver.open(ClassFilesDown.class, AppDriver.waitForNext(again));
		// This header button switches the transfers screen to its list of completed transfers.
		transfers.findViewById(R.id.widget_header_conversion_contacts).performClick();
		StubServerRule.waitUntil("the transfers done", () -> !texts(transfers, R.id.files_completed_listview, R.id.name)
				.isEmpty());
		assertEquals(Arrays.asList("教案.doc"), texts(transfers, R.id.files_completed_listview, R.id.name));
	}

	/** Logs in and opens the info screen of group 31 (field 1) from its chat. */
	private static GroupInfoActivity openGroup(String username, String password) {
		return AppDriver.groupInfo(username, password, "三年级一班家校群");
	}

	/** A notice of group 31 (field 1) by 王老师, as an earlier publishing leaves it on the server. */
	private JsonObject storeNotice(String title, String content) {
		JsonObject notice = new JsonObject();
		notice.addProperty("id", stub.server.store.nextId());
		// forumId 31 and fieldId 1 tie the notice to the group openGroup opens, and the poster's
		// name is stored with it.
		notice.addProperty("forumId", "31");
		notice.addProperty("fieldId", "1");
		notice.addProperty("title", title);
		notice.addProperty("content", content);
		notice.addProperty("name", "王老师");
		notice.addProperty("dateline", 1000);
		return stub.server.store.add("files.notices", "id", notice);
	}

	/** Logs in as the teacher, an admin of group 31, and opens its notices. */
	private static GroupNoticeActivity openNotices() {
		GroupInfoActivity group = openGroup("wanglaoshi", "secret1");
		// btn_group_notices starts the notice list of the group.
		group.findViewById(R.id.btn_group_notices).performClick();
		return AppDriver.open(GroupNoticeActivity.class, AppDriver.waitForNext(group));
	}

	@Test
	public void groupNoticesShowTheStoredOnesAndANewOneWithItsAttachment() throws Exception {
		storeNotice("家长会", "周五下午开家长会");
		// The card file is the attachment picked later in this test.
		sdCardWith("春游.docx", "spring trip");
		GroupNoticeActivity notices = openNotices();
		StubServerRule.waitUntil("the notice", () -> texts(notices, R.id.listview, R.id.title)
				.equals(Arrays.asList("家长会")));

		notices.findViewById(R.id.widget_header_plus).performClick();
		GroupNoticePubActivty publish = AppDriver.open(GroupNoticePubActivty.class, AppDriver.waitForNext(notices));
		((EditText) publish.findViewById(R.id.view_note_publish_title)).setText("春游");
		((EditText) publish.findViewById(R.id.view_note_publish_words)).setText("下周一春游");
		GridView attachments = (GridView) publish.findViewById(R.id.view_note_publish_pictures);
		ShadowLooper.idleMainLooper();
		// The attachment grid's first cell opens a bottom popup menu, and its third entry, index
		// 2, leads to the file picker.
		attachments.performItemClick(attachments.getChildAt(0), 0, 0);
		ListView menu = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.item_bottom_pup_list);
		ShadowLooper.idleMainLooper();
		menu.performItemClick(menu.getChildAt(2), 2, 2);
		pickOnSdCard(publish, "春游.docx");
		// Publishing sends the notice with its attachment, and the app then starts the notice list
		// again.
		publish.findViewById(R.id.widget_header_tweet_text_operate).performClick();

		GroupNoticeActivity after = AppDriver.open(GroupNoticeActivity.class, AppDriver.waitForNext(publish));
		StubServerRule.waitUntil("both notices", () -> texts(after, R.id.listview, R.id.title).size() == 2);
		// The new notice is expected as the top row, carrying the name of the teacher who
		// published it.
		View latest = rows(after, R.id.listview, R.id.title).get(0);
		assertEquals("春游", text(latest, R.id.title));
		assertEquals("下周一春游", text(latest, R.id.content));
		assertEquals("王老师", text(latest, R.id.name));
		assertEquals("春游.docx", text(latest, R.id.item_tweet_attachment_title));
		// The attachment's data in the store must decode to the card file's content, "spring
		// trip".
		JsonObject attachment = stub.server.store.list("files.attachments").get(0).getAsJsonObject();
		assertEquals("spring trip", new String(Base64.getDecoder().decode(attachment.get("data").getAsString()),
				StandardCharsets.UTF_8));
	}

	@Test
	public void aDeletedGroupNoticeLeavesTheListAndTheServer() {
		JsonObject kept = storeNotice("家长会", "周五下午开家长会");
		storeNotice("春游", "下周一春游");
		GroupNoticeActivity notices = openNotices();
		StubServerRule.waitUntil("the notices", () -> texts(notices, R.id.listview, R.id.title)
				.equals(Arrays.asList("春游", "家长会")));
		// The top row, 春游, is deleted; the confirm dialog's positive button sends the delete.
		rows(notices, R.id.listview, R.id.title).get(0).findViewById(R.id.btn_group_item_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
		StubServerRule.waitUntil("the deleted notice gone", () -> texts(notices, R.id.listview, R.id.title)
				.equals(Arrays.asList("家长会")));
		// The other notice is the only one left, equal field by field to the seeded one.
		assertEquals(1, stub.server.store.list("files.notices").size());
		assertEquals(kept, stub.server.store.list("files.notices").get(0));
	}

	/** Opens a new notice of the group and types its title and the start of its words. */
	private static GroupNoticePubActivty draftMeetingNotice() {
		GroupNoticeActivity notices = openNotices();
		notices.findViewById(R.id.widget_header_plus).performClick();
		GroupNoticePubActivty publish = AppDriver.open(GroupNoticePubActivty.class, AppDriver.waitForNext(notices));
		((EditText) publish.findViewById(R.id.view_note_publish_title)).setText("家长会");
		((EditText) publish.findViewById(R.id.view_note_publish_words)).setText("周五开会，请");
		return publish;
	}

	/**
	 * An '@' typed in a notice opens the contact picker (GroupView, the user's recipients by
	 * letter); the picked people are named in the notice that goes out.
	 */
	@Test
	public void receiversPickedAfterAnAtGoOutWithTheNotice() {
		GroupNoticePubActivty publish = draftMeetingNotice();
		EditText words = (EditText) publish.findViewById(R.id.view_note_publish_words);
		// Each pass types '@', which starts the contact picker; the picked name comes back as a
		// result and is written after that '@' with a trailing space, so the words end in "@李家长
		// @李小明 ".
		for (String name : new String[] { "李家长", "李小明" }) {
			words.append("@");
			Intent pick = AppDriver.waitForNext(publish);
			GroupView people = AppDriver.open(GroupView.class, pick);
			ListView list = (ListView) people.findViewById(R.id.view_group_contact_list);
			// The people of the user's groups, under their letter (after the list's empty header).
			StubServerRule.waitUntil("the recipients", () -> AppDriver.texts(list).equals("|L|李家长|李小明|"));
			// tapRow picks the person, and the picker's result code and intent then go back to the
			// notice screen under the picker's intent.
			tapRow(list, R.id.item_address_book_group_item_name, name);
			Shadows.shadowOf(publish).receiveResult(pick, Shadows.shadowOf(people).getResultCode(),
					Shadows.shadowOf(people).getResultIntent());
		}
		assertEquals("周五开会，请@李家长 @李小明 ", words.getText().toString());
		publish.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		// The content sent to the server holds the names just as they were typed into the words.
		StubServerRule.waitUntil("the notice", () -> stub.server.store.list("files.notices").size() == 1);
		assertEquals("周五开会，请@李家长 @李小明 ",
				stub.server.store.list("files.notices").get(0).getAsJsonObject().get("content").getAsString());
	}

	/** Leaving the '@' picker without a pick goes back to the notice, which keeps its draft. */
	@Test
	public void aPickerLeftWithoutAPickKeepsTheNoticesDraft() {
		GroupNoticePubActivty publish = draftMeetingNotice();
		EditText words = (EditText) publish.findViewById(R.id.view_note_publish_words);
		words.append("@");
		// A picker closed without a pick returns RESULT_CANCELED with no data; the notice stays
		// open, and its words keep the typed '@'.
		Shadows.shadowOf(publish).receiveResult(AppDriver.waitForNext(publish), Activity.RESULT_CANCELED, null);
		assertFalse(publish.isFinishing());
		assertEquals("家长会", ((EditText) publish.findViewById(R.id.view_note_publish_title)).getText().toString());
		assertEquals("周五开会，请@", words.getText().toString());
	}

	/** A file of the group (forum, field 1), as an earlier upload leaves it on the server. */
	private JsonObject storeGroupFile(String forumId, String fileName) {
		JsonObject stored = new JsonObject();
		stored.addProperty("id", stub.server.store.nextId());
		stored.addProperty("forumId", forumId);
		stored.addProperty("fieldId", "1");
		// This split is at the first dot: "课程表.xls" gives "课程表" and "xls", while a name with more
		// dots keeps them all in the suffix.
		stored.addProperty("resName", fileName.substring(0, fileName.indexOf('.')));
		stored.addProperty("suffix", fileName.substring(fileName.indexOf('.') + 1));
		stored.addProperty("dateline", 1000);
		return stub.server.store.add("files.groupFiles", "id", stored);
	}

	@Test
	public void groupFileListShowsTheFilesOfThatGroup() {
		// Only group 31's files are expected, so 别的群.txt of group 32 is left out; the expected
		// order puts the later-stored 名单.txt first, both having dateline 1000.
		storeGroupFile("31", "课程表.xls");
		storeGroupFile("31", "名单.txt");
		storeGroupFile("32", "别的群.txt");
		GroupInfoActivity group = openGroup("lijiazhang", "secret3");
		group.findViewById(R.id.btn_group_files).performClick();
		GroupFileView files = AppDriver.open(GroupFileView.class, AppDriver.waitForNext(group));
		StubServerRule.waitUntil("the files", () -> !names(files).isEmpty());
		assertEquals(Arrays.asList("名单.txt", "课程表.xls"), names(files));
	}

	@Test
	public void aDeletedGroupFileLeavesTheListAndTheServer() {
		JsonObject kept = storeGroupFile("31", "课程表.xls");
		storeGroupFile("31", "名单.txt");
		GroupInfoActivity group = openGroup("wanglaoshi", "secret1");
		group.findViewById(R.id.btn_group_files).performClick();
		GroupFileView files = AppDriver.open(GroupFileView.class, AppDriver.waitForNext(group));
		StubServerRule.waitUntil("the files", () -> names(files).size() == 2);
		// A long click on the top row, 名单.txt, asks for confirmation, and the positive button
		// deletes the file from the list and the store.
		rows(files).get(0).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
		StubServerRule.waitUntil("the deleted file gone", () -> names(files).equals(Arrays.asList("课程表.xls")));
		assertEquals(1, stub.server.store.list("files.groupFiles").size());
		assertEquals(kept, stub.server.store.list("files.groupFiles").get(0));
	}
}
