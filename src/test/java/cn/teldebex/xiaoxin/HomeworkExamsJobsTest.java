/*
 * Drives the homework and exam screens end to end under Robolectric: each test logs in through
 * AppDriver, taps views and then checks both what the screens show and the records the
 * StubServerRule server keeps in its store. When one screen starts another, AppDriver.waitForNext
 * reads the started intent and AppDriver.open builds the next screen from it. Results of picker
 * screens are handed back by hand with receiveResult. Most checks poll with
 * StubServerRule.waitUntil rather than assert at once, because lists and texts fill in only after
 * the server replies. answerTheFirstExam, helped by matchTheAuthors and drag, submits one exam
 * that two tests build on.
 */
package cn.teldebex.xiaoxin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elrazo.multiselectalbum.Bimp;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.view.ExamQuestionView;
import cn.teldebex.xiaoxin.view.ExamStdsView;
import cn.teldebex.xiaoxin.view.ExamView;
import cn.teldebex.xiaoxin.view.HWAddHomeWorkActivity;
import cn.teldebex.xiaoxin.view.HWAnswerActivity;
import cn.teldebex.xiaoxin.view.HWReceiverActivity;
import cn.teldebex.xiaoxin.view.HWStudentWorksActivity;
import cn.teldebex.xiaoxin.view.HomeWorkActivity;
import cn.teldebex.xiaoxin.view.HomeWorkContentActivity;
import cn.teldebex.xiaoxin.view.HomeWorkSiftActivity;
import cn.teldebex.xiaoxin.view.SiftView;

/**
 * Homework and exams, from the log-in through the applications tab.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeworkExamsJobsTest {

	/**
	 * Each test gets its own server through this rule; tests seed and read its data through
	 * stub.server.store.
	 */
	@Rule
	public StubServerRule stub = new StubServerRule();

	/** Waits until the list shows a row whose view of the given id holds the text. */
	private static View row(Activity screen, int listId, int textId, String text) {
		// Only the laid-out children are scanned, so a row scrolled out of the list's visible part
		// is never found.
		ListView list = (ListView) screen.findViewById(listId);
		// A one-element array lets the lambda record the match, since a lambda may capture only
		// effectively final locals.
		View[] row = new View[1];
		StubServerRule.waitUntil("the row " + text, () -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				// Rows without a view of textId, such as headers or footers, give null here and
				// are skipped.
				TextView tv = (TextView) list.getChildAt(i).findViewById(textId);
				if (tv != null && text.contentEquals(tv.getText())) {
					// The scan does not stop at a match, so if several rows hold the text, the
					// last one is returned.
					row[0] = list.getChildAt(i);
				}
			}
			return row[0] != null;
		});
		return row[0];
	}

	/** Waits for the row (see row) and taps it. */
	private static void tapRow(Activity screen, int listId, int textId, String text) {
		ListView list = (ListView) screen.findViewById(listId);
		View row = row(screen, listId, textId, text);
		// This maps the visible child back to its adapter position, which counts any header rows,
		// so the click listener gets the position it would get from a real tap.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/**
	 * The picture comes from the phone's camera, another app: the test writes the photo where the
	 * app asked it to. The teacher taps send before choosing the receivers.
	 */
	@Test
	public void teacherPublishesHomeworkWithAPictureToAClassAfterFirstForgettingTheReceivers() throws IOException {
		// Bimp keeps its picture lists and max in static fields that outlive a screen. Clearing
		// them keeps pictures from an earlier test out of the grid, which is checked below to hold
		// exactly one.
		Bimp.bmp.clear();
		Bimp.drr.clear();
		Bimp.pubPicPaths.clear();
		Bimp.max = 0;
		// The controller is kept so the list screen can be paused and resumed later to reload.
		ActivityController<HomeWorkActivity> listScreen = Robolectric.buildActivity(HomeWorkActivity.class,
				AppDriver.openApp("wanglaoshi", "secret1", Constants.APP_ID_HOMEWORK)).setup();
		HomeWorkActivity list = listScreen.get();
		list.findViewById(R.id.widget_header_plus).performClick();
		Intent adding = AppDriver.waitForNext(list);
		assertEquals(HWAddHomeWorkActivity.class.getName(), adding.getComponent().getClassName());
		ActivityController<HWAddHomeWorkActivity> addScreen = Robolectric.buildActivity(HWAddHomeWorkActivity.class, adding).setup();
		HWAddHomeWorkActivity add = addScreen.get();
		((EditText) add.findViewById(R.id.view_tweet_publish_content_input)).setText("预习第二课");
		add.findViewById(R.id.widget_chat_input_show_attachement_box).performClick();
		add.findViewById(R.id.widget_chat_input_attachments_camera).performClick();
		// The camera is another app, so only the intent that asked for it is read; its
		// EXTRA_OUTPUT is the file URI where the app expects the photo.
		Intent camera = Shadows.shadowOf(add).getNextStartedActivityForResult().intent;
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		photo.getParentFile().mkdirs();
		// A 64×48 PNG written there plays the camera's part; its width is checked again once it
		// comes back from the server.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
		// External storage is marked mounted before the camera's result is delivered, so that
		// state holds while the app handles the photo.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Shadows.shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
		GridView pictures = (GridView) add.findViewById(R.id.view_tweet_publish_pictures);
		StubServerRule.waitUntil("the picture in the grid", () -> pictures.getCount() == 1);
		View send = add.findViewById(R.id.widget_header_tweet_text_operate);
		// This first tap comes before any receiver is chosen, so it must only raise the toast
		// checked next.
		send.performClick();
		assertEquals(add.getString(R.string.hw_add_receiver_msg), ((TextView) ShadowToast.getLatestToast().getView()
				.findViewById(R.id.widget_toast_content)).getText().toString());
		// A disabled button would take no more taps.
		assertTrue(send.isEnabled());
		add.findViewById(R.id.add_receiver_layout).performClick();
		Intent pick = AppDriver.waitForNext(add);
		HWReceiverActivity receivers = AppDriver.open(HWReceiverActivity.class, pick);
		ViewGroup grid = (ViewGroup) receivers.findViewById(R.id.gv_classes_receiver);
		// The check waits for more than one child, which shows that the class's students have been
		// added to the grid.
		StubServerRule.waitUntil("the students of the class", () -> grid.getChildCount() > 1);
		// The first grid child's all-checked button selects the whole class.
		grid.getChildAt(0).findViewById(R.id.btn_all_checked).performClick();
		receivers.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		// The receiver screen's result intent is handed back to the add screen, as the system
		// would do when it finishes.
		Shadows.shadowOf(add).receiveResult(pick, Activity.RESULT_OK, Shadows.shadowOf(receivers).getResultIntent());
		send.performClick();
		// The add screen finishes once publishing succeeds, which is why its finishing is the
		// signal here.
		StubServerRule.waitUntil("the publishing", add::isFinishing);
		// The system ends the finished screen, which lets go of the pictures it picked.
		addScreen.pause().stop().destroy();

		// The stored homework must carry the teacher's id, the one receiver and an image resource.
		JsonObject stored = stub.server.store.find("homework.homeworks", "content", "预习第二课");
		assertEquals("101", stored.get("teacherId").getAsString());
		assertEquals("[\"102\"]", stored.get("receivers").toString());
		JsonObject picture = stored.getAsJsonArray("resList").get(0).getAsJsonObject();
		assertEquals("image", picture.get("fileType").getAsString());
		// The file record keeps the picture Base64-encoded; decoded and read as an image, its
		// width of 64 shows it is the picture written above.
		byte[] data = Base64.getDecoder().decode(stub.server.store.find("homework.files", "resourceId",
				picture.get("resourceId").getAsString()).get("data").getAsString());
		assertEquals(64, ImageIO.read(new ByteArrayInputStream(data)).getWidth());
		// Pausing and resuming the list screen makes it show the new homework before its row is
		// tapped.
		listScreen.pause().resume();
		tapRow(list, R.id.listView, R.id.tv_content, "预习第二课");
		HomeWorkContentActivity content = AppDriver.open(HomeWorkContentActivity.class, AppDriver.waitForNext(list));
		View attachments = content.findViewById(R.id.attach_layout);
		// AppDriver.texts joins the texts with "|", so the attachment row starts with the
		// resource's name followed by that separator.
		StubServerRule.waitUntil("the picture shown", () -> AppDriver.texts(attachments)
				.startsWith(picture.get("resourceName").getAsString() + "|"));
		// Opened, the picture is the one sent: the app hands the file it fetched to the phone's
		// viewer (the camera's start, listed before it, went to another app too).
		((ViewGroup) attachments).getChildAt(0).performClick();
		// waitForNext gives the started intents one by one, oldest first, so this loop drops
		// earlier ones until it reaches the viewer's ACTION_VIEW.
		Intent view;
		do {
			view = AppDriver.waitForNext(content);
		} while (!Intent.ACTION_VIEW.equals(view.getAction()));
		// The file given to the viewer must match the stored bytes byte for byte.
		assertArrayEquals(data, Files.readAllBytes(new File(view.getData().getPath()).toPath()));
	}

	@Test
	public void studentSeesTheHomeworkListAndOpensOne() {
		// The student account opens the same homework list. Its row opens the content screen,
		// whose text must match the row.
		HomeWorkActivity list = AppDriver.open(HomeWorkActivity.class, AppDriver.openApp("lixiaoming", "secret2", Constants.APP_ID_HOMEWORK));
		tapRow(list, R.id.listView, R.id.tv_content, "背诵《静夜思》，并把它默写在本子上");
		HomeWorkContentActivity content = AppDriver.open(HomeWorkContentActivity.class, AppDriver.waitForNext(list));
		TextView text = (TextView) content.findViewById(R.id.tv_hw_content);
		// The content text is empty until the homework's details arrive.
		StubServerRule.waitUntil("the content", () -> text.getText().length() > 0);
		assertEquals("背诵《静夜思》，并把它默写在本子上", text.getText().toString());
	}

	/**
	 * The app hands in no work (students do that on the school's web side): 李小明's work on the
	 * homework of the data file stands for it. The app hands the file it fetched to the phone's
	 * viewer, another app: the test reads the file that viewer is given.
	 */
	@Test
	public void teacherSeesTheHandedInWorksAndOpensAFile() throws IOException {
		HomeWorkActivity list = AppDriver.open(HomeWorkActivity.class, AppDriver.openApp("wanglaoshi", "secret1", Constants.APP_ID_HOMEWORK));
		tapRow(list, R.id.listView, R.id.tv_content, "背诵《静夜思》，并把它默写在本子上");
		HomeWorkContentActivity content = AppDriver.open(HomeWorkContentActivity.class, AppDriver.waitForNext(list));
		// On the content screen, the teacher's header action opens the list of handed-in works.
		content.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		HWStudentWorksActivity works = AppDriver.open(HWStudentWorksActivity.class, AppDriver.waitForNext(content));
		tapRow(works, R.id.listView, R.id.tv_name, "李小明");
		HWAnswerActivity answer = AppDriver.open(HWAnswerActivity.class, AppDriver.waitForNext(works));
		// Storage is marked mounted before the file row is tapped, so that state holds while the
		// app fetches the file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tapRow(answer, R.id.listView, R.id.tv_name, "默写.jpg");
		Intent view = AppDriver.waitForNext(answer);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The viewer's file must hold exactly the bytes of the store's file "602".
		assertArrayEquals(stub.server.store.fileData("602"), Files.readAllBytes(new File(view.getData().getPath()).toPath()));
	}

	/** The rows of the list's data, without its header and footer rows. */
	private static int dataRows(Activity screen, int listId) {
		ListView list = (ListView) screen.findViewById(listId);
		// With header and footer views added, the adapter's count includes them. For example, one
		// header, one footer and one homework give 3 - 1 - 1 = 1.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void studentStarsAHomeworkAndListsTheStarredOnes() {
		HomeWorkActivity list = AppDriver.open(HomeWorkActivity.class, AppDriver.openApp("lixiaoming", "secret2", Constants.APP_ID_HOMEWORK));
		// The star sits on the row itself, so the row is only found, not tapped.
		row(list, R.id.listView, R.id.tv_content, "口算练习二十道").findViewById(R.id.img_star).performClick();
		JsonObject starred = stub.server.store.find("homework.homeworks", "id", "502");
		// The star reaches the store asynchronously; the stored homework then lists the student's
		// id under "stars".
		StubServerRule.waitUntil("the star", () -> starred.has("stars"));
		assertEquals("[\"102\"]", starred.get("stars").toString());
		// tv_right switches the list to starred homeworks only, so one data row must remain.
		list.findViewById(R.id.tv_right).performClick();
		StubServerRule.waitUntil("the starred homework alone", () -> dataRows(list, R.id.listView) == 1);
		row(list, R.id.listView, R.id.tv_content, "口算练习二十道");
	}

	/** 张老师, a second teacher of the class (the school's web side adds teachers), gave 李小明 a homework too. */
	@Test
	public void studentNarrowsTheHomeworksToATeacher() {
		// Both records go into the store before the log-in, so the app's first load already sees
		// the second teacher and their homework.
		stub.server.store.list("users").add(JsonParser.parseString(
				"{\"userId\": \"104\", \"name\": \"张老师\", \"role\": \"teacher\", \"classIds\": \"11\"}"));
		stub.server.store.add("homework.homeworks", "id", JsonParser.parseString("{\"teacherId\": \"104\", "
				+ "\"content\": \"画一幅秋天的画\", \"dateline\": 1765300000, \"receivers\": [\"102\"], \"resList\": []}").getAsJsonObject());
		HomeWorkActivity list = AppDriver.open(HomeWorkActivity.class, AppDriver.openApp("lixiaoming", "secret2", Constants.APP_ID_HOMEWORK));
		row(list, R.id.listView, R.id.tv_content, "口算练习二十道");
		list.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		Intent pick = AppDriver.waitForNext(list);
		HomeWorkSiftActivity sift = AppDriver.open(HomeWorkSiftActivity.class, pick);
		tapRow(sift, R.id.listView, R.id.tv_name, "张老师");
		sift.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		// The sift screen's own result code and intent are handed back to the list, as the system
		// would on its finish.
		Shadows.shadowOf(list).receiveResult(pick, Shadows.shadowOf(sift).getResultCode(), Shadows.shadowOf(sift).getResultIntent());
		StubServerRule.waitUntil("张老师's homework alone", () -> dataRows(list, R.id.listView) == 1);
		row(list, R.id.listView, R.id.tv_content, "画一幅秋天的画");
		// The chosen teacher's name shows in the sift bar, joined with the "|" separator.
		assertEquals("张老师|", AppDriver.texts(list.findViewById(R.id.sift_layout)));
	}

	/** The views of the type under the view, in layout order. */
	private static <T extends View> List<T> all(View view, Class<T> type, List<T> found) {
		// The search is depth first, in layout order. A matching view's children are not searched,
		// because a match ends that branch.
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
		// The list passed in is returned, so a call can be chained straight to get(i).
		return found;
	}

	/**
	 * The student opens the exams, listed by course, and answers the first one: the single choice
	 * and the blank right, the true/false wrong, the multiple choice right but its options ticked
	 * in another order than the right answer lists them, the poems' authors matched right; then
	 * submits.
	 */
	private static ExamQuestionView answerTheFirstExam() {
		ExamView exams = AppDriver.open(ExamView.class, AppDriver.openApp("lixiaoming", "secret2", Constants.APP_ID_CEYAN));
		// Finding the course header row shows that the exams are listed, grouped by course.
		row(exams, R.id.listView, R.id.header, "数学");
		tapRow(exams, R.id.listView, R.id.content, "第一单元测验");
		ExamQuestionView exam = AppDriver.open(ExamQuestionView.class, AppDriver.waitForNext(exams));
		View questions = exam.findViewById(R.id.layoutContent);
		// View id 904 is looked up on the questions layout; once it exists, the questions have
		// been built.
		StubServerRule.waitUntil("the questions", () -> questions.findViewById(904) != null);
		// The indices count across every radio button of the exam in layout order, so they depend
		// on how many options each question shows.
		List<RadioButton> choices = all(questions, RadioButton.class, new ArrayList<RadioButton>());
		choices.get(1).performClick();
		choices.get(4).performClick();
		List<CheckBox> boxes = all(questions, CheckBox.class, new ArrayList<CheckBox>());
		boxes.get(2).performClick();
		boxes.get(0).performClick();
		// The exam's first text field is the blank.
		all(questions, EditText.class, new ArrayList<EditText>()).get(0).setText("北京");
		matchTheAuthors((ListView) questions.findViewById(R.id.id_lv_subject_drag), "李白", "孟浩然", "王之涣");
		exam.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		// Submitting first asks for confirmation in a dialog; its positive button sends the
		// answers.
		StubServerRule.waitUntil("the confirmation", () -> ShadowDialog.getLatestDialog() != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
		return exam;
	}

	/**
	 * Drags the shuffled answers of a matching question into the given order, each dragged by its
	 * handle onto the row it belongs in (a drop swaps the two rows); in order already, two drags
	 * swap a pair and back, as the app counts only a moved list as answered.
	 */
	private static void matchTheAuthors(ListView answers, String... order) {
		// Running the main looper's pending work lays the rows out, so getChildAt finds them.
		ShadowLooper.idleMainLooper();
		boolean moved = false;
		// Each pass fixes one position, so rows before "to" are final and the search starts at
		// "to". For example, [B, C, A] wanting [A, B, C]: to=0 finds A at 2 and drag 2→0 gives [A,
		// C, B]; to=1 finds B at 2 and drag 2→1 gives [A, B, C]; to=2 is in place.
		for (int to = 0; to < order.length; to++) {
			int from = to;
			// Every wanted text must be among the rows, or from runs past the children and
			// getChildAt returns null.
			while (!order[to].equals(((TextView) answers.getChildAt(from).findViewById(R.id.drag_handle)).getText().toString())) {
				from++;
			}
			if (from != to) {
				drag(answers, from, to);
				moved = true;
			}
		}
		if (!moved) {
			drag(answers, 0, 1);
			drag(answers, 1, 0);
		}
	}

	private static void drag(ListView list, int from, int to) {
		View start = list.getChildAt(from);
		View end = list.getChildAt(to);
		// Only a press at the centre of the start row and a release at the centre of the end row,
		// 10 ms later, are sent, with no move events in between.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, start.getWidth() / 2f,
				start.getTop() + start.getHeight() / 2f, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, end.getWidth() / 2f,
				end.getTop() + end.getHeight() / 2f, 0));
		// This lets the drop's posted work run before the next drag reads the rows.
		ShadowLooper.idleMainLooper();
	}

	/** The marks come from the server. */
	@Test
	public void studentAnswersAnExamAndSeesTheServersMarks() {
		ExamQuestionView exam = answerTheFirstExam();
		// View 904 is the last question shown to be marked, so the other marks are read only once
		// it reports one.
		StubServerRule.waitUntil("the marks", () -> exam.findViewById(904) != null
				&& ((TextView) exam.findViewById(904)).getText().toString().endsWith("：正确"));
		assertEquals("1. （单选题）：正确", ((TextView) exam.findViewById(901)).getText().toString());
		assertEquals("2. （多选题）：正确", ((TextView) exam.findViewById(902)).getText().toString());
		assertEquals("3. （判断题）：错误", ((TextView) exam.findViewById(903)).getText().toString());
		assertTrue(((TextView) exam.findViewById(905)).getText().toString().endsWith("：正确"));
	}

	@Test
	public void studentNarrowsTheExamsToACourse() {
		ExamView exams = AppDriver.open(ExamView.class, AppDriver.openApp("lixiaoming", "secret2", Constants.APP_ID_CEYAN));
		row(exams, R.id.listView, R.id.content, "第一单元测验");
		// The header action opens the sift screen, whose second list holds the courses.
		exams.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		Intent pick = AppDriver.waitForNext(exams);
		SiftView sift = AppDriver.open(SiftView.class, pick);
		tapRow(sift, R.id.view_sift_second_list, R.id.tv_name, "数学");
		sift.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		Shadows.shadowOf(exams).receiveResult(pick, 0, Shadows.shadowOf(sift).getResultIntent());
		ListView list = (ListView) exams.findViewById(R.id.listView);
		// Only the data rows are counted, as in dataRows, so the course must hold two exams.
		StubServerRule.waitUntil("the exams of the course", () -> list.getAdapter().getCount()
				- list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);
		row(exams, R.id.listView, R.id.content, "加法练习");
	}

	/** The texts of the question of that id, its statistics among them. */
	private static String question(Activity exam, int id) {
		// Two levels up from the question's view is the block that also holds its statistics
		// texts.
		return AppDriver.texts((View) exam.findViewById(id).getParent().getParent());
	}

	@Test
	public void teacherSeesTheRatesOfAnExamsQuestionsAndWhoTookIt() {
		answerTheFirstExam();
		// The teacher is logged in only after five answer records are stored for the student's
		// submission.
		StubServerRule.waitUntil("the answers", () -> stub.server.store.list("exams.answers").size() == 5);
		ExamView exams = AppDriver.open(ExamView.class, AppDriver.openApp("wanglaoshi", "secret1", Constants.APP_ID_CEYAN));
		tapRow(exams, R.id.listView, R.id.content, "第一单元测验");
		ExamQuestionView exam = AppDriver.open(ExamQuestionView.class, AppDriver.waitForNext(exams));
		StubServerRule.waitUntil("the questions", () -> exam.findViewById(905) != null);
		assertTrue(question(exam, 901).contains("|正确率100%，答错0人|"));
		assertTrue(question(exam, 902).contains("|正确率100%，答错0人|"));
		// The true/false question was answered wrong by the only taker, so it shows 0% and one
		// wrong.
		assertTrue(question(exam, 903).contains("|正确率0%，答错1人|"));
		assertTrue(question(exam, 904).contains("|正确率100%，答错0人|"));
		assertTrue(question(exam, 905).contains("|正确率100%，答错0人|"));
		// The statistics button on the exam's row opens the list of students who took it.
		row(exams, R.id.listView, R.id.content, "第一单元测验").findViewById(R.id.btn_statistics).performClick();
		ExamStdsView takers = AppDriver.open(ExamStdsView.class, AppDriver.waitForNext(exams));
		row(takers, R.id.listView, R.id.tv_name, "李小明");
	}
}
