/*
 * Renders a fill-in-the-blank question into a LinearLayout and reads back the user's answers. Call
 * order is: constructor, optional initArguments, then onCreateView. onCreateView turns each run of
 * underscores in the title into a numbered underlined gap, adds the title as HTML with images,
 * then adds one numbered EditText row per expected answer. getAnswerBean grades the EditTexts
 * collected in edtList, while getAnswer rebuilds the title with the expected answers in brackets.
 */
package cn.teldebex.xiaoxin.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.dto.ExamCourseDTO;
import cn.teldebex.xiaoxin.manager.dto.QuestionAnswerBean;
import cn.teldebex.xiaoxin.utils.ImageGetter;
import cn.teldebex.xiaoxin.utils.ImageGetterListener;

import com.cysano.foxutils.media.BitmapManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class Cloze{

	/**
	 * The underscore in this image path would otherwise be read as a blank. It is swapped before
	 * splitting, and restored in each part afterwards.
	 */
	public static final String IMG_FILTER_ORGINAL = "resource/view/img_src";
	public static final String IMG_FILTER_REPLACE = "resource/view/imgAAsrc";

	/**
	 * LINE_BEFORE + n + LINE_AFTER yields an underlined "(n)" padded with non-breaking spaces,
	 * e.g. gap 2 reads "(2)" with blank space on both sides.
	 */
	private static final String LINE_BEFORE = "<font color='#ff000000'><u>&nbsp; &nbsp; &nbsp; (";
	private static final String LINE_AFTER = ") &nbsp; &nbsp; &nbsp;</u></font>";

	private LinearLayout father;

	private Context context;
	private int textSize;
	private boolean noAnswer;
	private int screenWidth;
	private Activity activity;
	private BitmapManager bitmapManager;
	private String htmlString;
	private ExamCourseDTO examCourseDTO;
	private List<EditText> edtList;

	private String data;

	public Cloze(ExamCourseDTO examCourseDTO, Context context) {
		this.context = context;
		this.examCourseDTO = examCourseDTO;
	}

	public void initArguments(Activity activity, BitmapManager bitmapManager, int screenWidth) {
		this.activity = activity; // 这里用来刷新UI
		this.bitmapManager = bitmapManager;
		this.screenWidth = screenWidth;
	}

	/**
	 * @param father
	 *            控件显示到哪个容器中
	 * @param textSize
	 *            控件显示的字号大小
	 * @param noAnswer
	 *            控件的文本框是否可编辑
	 */
	public void onCreateView(LinearLayout father, int textSize, boolean noAnswer) {
		this.father = father;
		this.textSize = textSize;
		this.noAnswer = noAnswer;
		// Gap numbering runs on the raw title before the <p> tags are stripped.
		htmlString = replaceLine2Num(examCourseDTO.getQuestionTitle());
		htmlString = replaceTag(htmlString); // 剔除<p>、</p>标签
		addQuestionTextView();
		addEditTextList();
	}
	
	// 填空题目文字部分
	private void addQuestionTextView() {
		TextView tv = new TextView(context);
		buildImageGetter(tv, htmlString);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setTextColor(context.getResources().getColor(R.color.black));
		tv.setTextSize(textSize);
		tv.setPadding(20, 0, 5, 0);
		father.addView(tv);
	}
	
	// 填空的编辑框的列表
	private void addEditTextList() {
		// Row count comes from the size of the answer list, not from the number of gaps in the
		// title, and that list must be non-null here.
		int size = ((List) examCourseDTO.getAnswer()).size();
		// The list exists only when the fields are editable; calling onCreateView again appends to
		// the same list.
		if (noAnswer && edtList == null) {
			edtList = new ArrayList<EditText>();
		}
		for (int i = 0; i < size; i++) {
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.addView(getTextView(i));
			ll.addView(getEditText(i));
			father.addView(ll);
		}
	}

	private EditText getEditText(int index) {
		EditText et = new EditText(context);
		et.setTextColor(context.getResources().getColor(R.color.black));
		et.setBackgroundResource(R.drawable.textfield_disabled_holo_light);
		et.setGravity(Gravity.CENTER_VERTICAL);
		et.setMinimumWidth(200);
		et.setTag(index);
		et.setTextSize(textSize);
		// Fields are editable only when noAnswer is true.
		et.setEnabled(noAnswer);
		// Prefills each field from the stdAnswer entry at the same index, so stdAnswer needs at
		// least as many entries as the answer list.
		if (examCourseDTO.getStdAnswer() != null && ((List) examCourseDTO.getStdAnswer()).size() > 0) {
			String answer = (String) ((Map) ((List) examCourseDTO.getStdAnswer()).get(index)).get("text");
			if (answer != null) {
				et.setText(answer);
			}
		}
		if (noAnswer) {
			edtList.add(et);
		}
		return et;
	}

	private TextView getTextView(int i) {
		TextView tv = new TextView(context);
		tv.setText((i + 1) + ".  ");
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setTextColor(context.getResources().getColor(R.color.black));
		tv.setTextSize(textSize);
		tv.setPadding(10, 0, 0, 0);
		return tv;
	}

	private String replaceLine2Num(String htmlString) {
		String[] strArrays = convertHtml2Arrays(htmlString);
		StringBuilder sb = new StringBuilder();
		// Example: "A__B_C" collapses to "A_B_C" and splits to A, B, C, giving A(1)B(2)C; a gap
		// goes between parts, never after the last.
		for (int i = 0; i < strArrays.length; i++) {
			sb.append(strArrays[i]);
			if (i < strArrays.length - 1) {
				sb.append(LINE_BEFORE + (i + 1) + LINE_AFTER);
			}
		}
		// split drops a trailing empty part, so "A_B_" gives only A and B; this check adds the
		// missing (2). An empty title also matches here (-1 + 1 == 0) and gets a single (1).
		if (htmlString.lastIndexOf("_") + 1 == htmlString.length()) {
			sb.append(LINE_BEFORE + strArrays.length + LINE_AFTER);
		}
		return sb.toString();
	}

	/**
	 * Uses the same split as replaceLine2Num, so "A_B_" with answers x and y returns "A[x]B[y]".
	 * It returns "" when there is no answer list.
	 */
	public String getAnswer() {
		String title = examCourseDTO.getQuestionTitle();
		String[] strArrays = convertHtml2Arrays(title);
		List<Map<String, String>> answers = (List) examCourseDTO.getAnswer();
		if (answers == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < strArrays.length; i++) {
			sb.append(strArrays[i]);
			if (i < strArrays.length - 1) {
				sb.append("[" + answers.get(i).get("text") + "]");
			}
		}
		// 题目以空结尾时，补上最后一个空的答案
		if (title.lastIndexOf("_") + 1 == title.length()) {
			sb.append("[" + answers.get(strArrays.length - 1).get("text") + "]");
		}
		return sb.toString();
	}

	private String[] convertHtml2Arrays(String htmlString) {
		// The image path is swapped out first, so its underscore is neither collapsed nor split;
		// each part is then swapped back.
		String[] parts = htmlString.replaceAll(IMG_FILTER_ORGINAL, IMG_FILTER_REPLACE).replaceAll("_+", "_").split("_");
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].replace(IMG_FILTER_REPLACE, IMG_FILTER_ORGINAL);
		}
		return parts;
	}

	public QuestionAnswerBean getAnswerBean() {
		List<Map<String, String>> listmap = new ArrayList<Map<String, String>>();
		Map<String, String> map;
		List<Map<String, String>> answerList = (List) examCourseDTO.getAnswer();
		String success = "1";// 1代表正确
		// edtList is non-null only after onCreateView ran with noAnswer true; otherwise this loop
		// throws NullPointerException.
		for (int i = 0; i < edtList.size(); i++) {
			map = new HashMap<String, String>();
			map.put("value", String.valueOf(i));
			map.put("text", edtList.get(i).getText().toString());
			// The comparison is exact and case-sensitive against the trimmed input, while the
			// stored text keeps the untrimmed input. Once one field mismatches, success stays "0".
			if (!answerList.get(i).get("text").equals(edtList.get(i).getText().toString().trim()) && success.equals("1")) {
				success = "0";// 0代表错误；如果有一个错了就不为1
			}
			listmap.add(map);
		}
		QuestionAnswerBean bean = new QuestionAnswerBean();
		bean.setId(examCourseDTO.getId());
		bean.setAnswer(listmap);
		bean.setSuccess(Integer.valueOf(success));
		return bean;
	}

	private void buildImageGetter(final TextView v, final String content) {
		// Falls back to a fresh BitmapManager when initArguments was not called.
		if (bitmapManager == null) {
			bitmapManager = new BitmapManager();
		}
		final ImageGetter mImageGetter = new ImageGetter(context, bitmapManager, content, screenWidth);
		if (activity != null) {
			// The refresh is wired only when an Activity was given. It re-renders the whole HTML
			// on the UI thread with a new ImageGetter and ignores the height argument.
			mImageGetter.setmImageGetterListener(new ImageGetterListener() {
				@Override
				public void refreshGetter(int height) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							v.setText(Html.fromHtml(content, new ImageGetter(context, bitmapManager, content, screenWidth), null));
						}
					});
				}
			});
		}
		v.setText(Html.fromHtml(content, mImageGetter, null));
	}
	
	private String replaceTag(String tag) {
		// Removes every opening or closing tag whose name begins with p or P, e.g. <p class='x'>
		// and </P>; a null title becomes "".
		return tag == null ? "" : tag.replaceAll("</?[p|P][^>]*>", "");
	}
}
