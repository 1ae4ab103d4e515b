package cn.teldebex.xiaoxin;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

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
import cn.teldebex.xiaoxin.view.SiftView;

/**
 * Homework and exams, from the log-in through the applications tab.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeworkExamsJobsTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	/** Waits until the list shows a row whose view of the given id holds the text. */
	private static View row(Activity screen, int listId, int textId, String text) {
		ListView list = (ListView) screen.findViewById(listId);
		View[] row = new View[1];
		StubServerRule.waitUntil("the row " + text, () -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView tv = (TextView) list.getChildAt(i).findViewById(textId);
				if (tv != null && text.contentEquals(tv.getText())) {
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
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	@Test
	public void teacherPublishesHomeworkToAClass() {
		ActivityController<HomeWorkActivity> listScreen = Robolectric.buildActivity(HomeWorkActivity.class,
				AppDriver.openApp("wanglaoshi", "secret1", Constants.APP_ID_HOMEWORK)).setup();
		HomeWorkActivity list = listScreen.get();
		list.findViewById(R.id.widget_header_plus).performClick();
		HWAddHomeWorkActivity add = AppDriver.open(HWAddHomeWorkActivity.class, AppDriver.waitForNext(list));
		((EditText) add.findViewById(R.id.view_tweet_publish_content_input)).setText("预习第二课");
		add.findViewById(R.id.add_receiver_layout).performClick();
		Intent pick = AppDriver.waitForNext(add);
		HWReceiverActivity receivers = AppDriver.open(HWReceiverActivity.class, pick);
		ViewGroup grid = (ViewGroup) receivers.findViewById(R.id.gv_classes_receiver);
		StubServerRule.waitUntil("the students of the class", () -> grid.getChildCount() > 1);
		grid.getChildAt(0).findViewById(R.id.btn_all_checked).performClick();
		receivers.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		Shadows.shadowOf(add).receiveResult(pick, Activity.RESULT_OK, Shadows.shadowOf(receivers).getResultIntent());
		add.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		StubServerRule.waitUntil("the publishing", add::isFinishing);

		JsonObject stored = stub.server.store.find("homework.homeworks", "content", "预习第二课");
		assertEquals("101", stored.get("teacherId").getAsString());
		assertEquals("[\"102\"]", stored.get("receivers").toString());
		listScreen.pause().resume();
		row(list, R.id.listView, R.id.tv_content, "预习第二课");
	}

	@Test
	public void studentSeesTheHomeworkListAndOpensOne() {
		HomeWorkActivity list = AppDriver.open(HomeWorkActivity.class, AppDriver.openApp("lixiaoming", "secret2", Constants.APP_ID_HOMEWORK));
		tapRow(list, R.id.listView, R.id.tv_content, "背诵《静夜思》，并把它默写在本子上");
		HomeWorkContentActivity content = AppDriver.open(HomeWorkContentActivity.class, AppDriver.waitForNext(list));
		TextView text = (TextView) content.findViewById(R.id.tv_hw_content);
		StubServerRule.waitUntil("the content", () -> text.getText().length() > 0);
		assertEquals("背诵《静夜思》，并把它默写在本子上", text.getText().toString());
	}

	/**
	 * The app hands in no work (students do that on the school's web side): 李小明's work on the
	 * homework of the data file stands for it.
	 */
	@Test
	public void teacherSeesTheHandedInWorks() {
		HomeWorkActivity list = AppDriver.open(HomeWorkActivity.class, AppDriver.openApp("wanglaoshi", "secret1", Constants.APP_ID_HOMEWORK));
		tapRow(list, R.id.listView, R.id.tv_content, "背诵《静夜思》，并把它默写在本子上");
		HomeWorkContentActivity content = AppDriver.open(HomeWorkContentActivity.class, AppDriver.waitForNext(list));
		content.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		HWStudentWorksActivity works = AppDriver.open(HWStudentWorksActivity.class, AppDriver.waitForNext(content));
		tapRow(works, R.id.listView, R.id.tv_name, "李小明");
		HWAnswerActivity answer = AppDriver.open(HWAnswerActivity.class, AppDriver.waitForNext(works));
		row(answer, R.id.listView, R.id.tv_name, "默写.jpg");
	}

	/** The views of the type under the view, in layout order. */
	private static <T extends View> List<T> all(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
		return found;
	}

	/**
	 * The student opens the exams, listed by course, and answers the first one: the single choice
	 * and the blank right, the true/false wrong, the multiple choice right but its options ticked
	 * in another order than the right answer lists them; then submits.
	 */
	private static ExamQuestionView answerTheFirstExam() {
		ExamView exams = AppDriver.open(ExamView.class, AppDriver.openApp("lixiaoming", "secret2", Constants.APP_ID_CEYAN));
		row(exams, R.id.listView, R.id.header, "数学");
		tapRow(exams, R.id.listView, R.id.content, "第一单元测验");
		ExamQuestionView exam = AppDriver.open(ExamQuestionView.class, AppDriver.waitForNext(exams));
		View questions = exam.findViewById(R.id.layoutContent);
		StubServerRule.waitUntil("the questions", () -> questions.findViewById(904) != null);
		List<RadioButton> choices = all(questions, RadioButton.class, new ArrayList<RadioButton>());
		choices.get(1).performClick();
		choices.get(4).performClick();
		List<CheckBox> boxes = all(questions, CheckBox.class, new ArrayList<CheckBox>());
		boxes.get(2).performClick();
		boxes.get(0).performClick();
		all(questions, EditText.class, new ArrayList<EditText>()).get(0).setText("北京");
		exam.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		StubServerRule.waitUntil("the confirmation", () -> ShadowDialog.getLatestDialog() != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
		return exam;
	}

	/** The marks come from the server: the app's own mark of the multiple choice is "wrong". */
	@Test
	public void studentAnswersAnExamAndSeesTheServersMarks() {
		ExamQuestionView exam = answerTheFirstExam();
		StubServerRule.waitUntil("the marks", () -> exam.findViewById(904) != null
				&& ((TextView) exam.findViewById(904)).getText().toString().endsWith("：正确"));
		assertEquals("1. （单选题）：正确", ((TextView) exam.findViewById(901)).getText().toString());
		assertEquals("2. （多选题）：正确", ((TextView) exam.findViewById(902)).getText().toString());
		assertEquals("3. （判断题）：错误", ((TextView) exam.findViewById(903)).getText().toString());
	}

	@Test
	public void studentNarrowsTheExamsToACourse() {
		ExamView exams = AppDriver.open(ExamView.class, AppDriver.openApp("lixiaoming", "secret2", Constants.APP_ID_CEYAN));
		row(exams, R.id.listView, R.id.content, "第一单元测验");
		exams.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		Intent pick = AppDriver.waitForNext(exams);
		SiftView sift = AppDriver.open(SiftView.class, pick);
		tapRow(sift, R.id.view_sift_second_list, R.id.tv_name, "数学");
		sift.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		Shadows.shadowOf(exams).receiveResult(pick, 0, Shadows.shadowOf(sift).getResultIntent());
		ListView list = (ListView) exams.findViewById(R.id.listView);
		StubServerRule.waitUntil("the exams of the course", () -> list.getAdapter().getCount()
				- list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);
		row(exams, R.id.listView, R.id.content, "加法练习");
	}

	@Test
	public void teacherSeesWhoTookAnExam() {
		answerTheFirstExam();
		StubServerRule.waitUntil("the answers", () -> stub.server.store.list("exams.answers").size() == 4);
		ExamView exams = AppDriver.open(ExamView.class, AppDriver.openApp("wanglaoshi", "secret1", Constants.APP_ID_CEYAN));
		row(exams, R.id.listView, R.id.content, "第一单元测验").findViewById(R.id.btn_statistics).performClick();
		ExamStdsView takers = AppDriver.open(ExamStdsView.class, AppDriver.waitForNext(exams));
		row(takers, R.id.listView, R.id.tv_name, "李小明");
	}
}
