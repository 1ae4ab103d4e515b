/*
 * Shows one exam's questions as views built at run time, lets a student answer them and submits
 * the answers. onCreate reads the exam and role extras, then requestQueContentTask loads the
 * question list on the app executor and hands it to the static handler, whose INIT_VIEW case calls
 * setView, which builds one card per question through createView. Answer beans gather in
 * answerDatas as the student taps, and fill-in and matching widgets are merged in later.
 * checkAnswersTask counts them, the handler picks a confirm dialog, and submitAnswersTask posts
 * the list. After a successful submit the handler clears all per-exam state and reloads.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.manager.dto.ExamCourseDTO;
import cn.teldebex.xiaoxin.manager.dto.ExamDTO;
import cn.teldebex.xiaoxin.manager.dto.QuestionAnswerBean;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.utils.ImageGetter;
import cn.teldebex.xiaoxin.utils.ImageGetterListener;
import cn.teldebex.xiaoxin.widget.Cloze;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.MatchView;
import cn.teldebex.xiaoxin.widget.RadioGroups;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each question is drawn in one of three modes. When isStudent and studentFlag are both false, the
 * widgets show the `answer` value read-only. Otherwise a non-empty `stdAnswer` value locks the
 * question and shows it as the checked choice, while an empty one leaves the widgets open and
 * grades the selection against `answer`. A teacher whose viewFlag is exactly "exam_view" also gets
 * the statistics line and, in several types, sees the `answer` value checked.
 */
public class ExamQuestionView extends FoxIocActivity {

	/**
	 * 成功提交作业
	 * */
	private static final int SUBMIT_SUCCESS = 1001;
	
	/**
	 * 提交作业失败
	 * */
	private static final int SUBMIT_FAIL = 1000;
	
	/**
	 * 题目完成
	 * */
	private static final int QUESTION_FINISHED = 1003;
	
	/**
	 * 题目未完成
	 * */
	private static final int QUESTION_NOT_FINISH = 1002;
	
	/**
	 * 未答提交
	 * */
	private static final int NOT_ANSWER_SUBMIT = 1004;
	
	/**
	 * 点击图片
	 * */
	public static final int GO_SHOW_PIC = 10002;
	
	/**
	 * 失败
	 * */
	private static final String QUESTION_RESULT_WRONG = "0";
	
	/**
	 * 成功
	 * */
	private static final String QUESTION_RESULT_SUCCESS = "1";
	
	/**
	 * 拟合
	 * */
	private static final String QUESTION_RESULT_FIT = "2";
	
	/**
	 * 单选
	 * */
	private static final int QUESTION_TYPE_DANXUAN = 0;
	
	/**
	 * 多选
	 * */
	private static final int QUESTION_TYPE_DUOXUAN = 1;
	
	/**
	 * 问答
	 * */
	private static final int QUESTION_TYPE_WENDA = 2;
	
	/**
	 * 填空
	 * */
	private static final int QUESTION_TYPE_TIANKONG = 3;
	
	/**
	 * 配对
	 * */
	private static final int QUESTION_TYPE_PIPEI = 4;
	
	/**
	 * 判断
	 * */
	private static final int QUESTION_TYPE_PUANDUAN = 5;
	
	/**
	 * 初始化
	 * */
	private static final int INIT_VIEW = 1;
	
	/**
	 * 无网络
	 * */
	private static final int NETWORK_ERROR = -1;
	
	/**
	 * 无数据
	 * */
	private static final int NO_DATAS = 10001;
	
	/**
	 * Used only from executor tasks: loadExam in requestQueContentTask and submitAnswerDatas in
	 * submitAnswersTask, both blocking. Either may throw TweetException or HttpException, and both
	 * map to NETWORK_ERROR.
	 */
	@Inject
	private TweetService tweetService;
	
	/**
	 * Only its host is read, in loadAttachFile, as the base of attachment URLs.
	 */
	@Inject
	private HttpUtils httpUtils;
	
	/**
	 * Comes from the StudentFlag extra and is false when extras are absent. With isStudent it
	 * decides between the read-only recorded-answer mode (both false) and the student paths; it
	 * also turns on the result suffix in each heading.
	 */
	private boolean studentFlag;
	
	/**
	 * 是否为学生
	 * */
	private boolean isStudent;
	
	/**
	 * 提交作业按钮
	 * */
	private TextView btnSubmit;
	
	/**
	 * Filled in the INIT_VIEW case; String.valueOf turns a missing exam name into the text "null".
	 */
	@ViewInject(id=R.id.tvExamName)
	private TextView tvExamName;
	
	/**
	 * Supplies the host's role and id, the resources and the executor on which every network task
	 * runs.
	 */
	private AppContext appContext;
	
	/**
	 * Parcelable from the ExamDTO extra; when it is absent, init never starts the load, so no
	 * questions are built.
	 */
	private ExamDTO examDTO;
	
	/**
	 * 习题分析标题
	 * */
	private String analysisInfoStr;
	
	/**
	 * Set by getScreenWidth, which onCreate calls before init; init divides the font dimension by
	 * it, so it must be set by then.
	 */
	private float density;
	
	/**
	 * 提醒信息
	 * */
	private String noticeMsg;
	
	/**
	 * 习题字体大小
	 * */
	private int titleSize;
	
	/**
	 * Right margin of each single-choice option's text, keeping it clear of the attachment icon
	 * aligned to the row's right edge; multi-choice rows add 20 to it.
	 */
	private int rbMarginRight;
	
	/**
	 * Left margin of each option's text inside its RelativeLayout row, where the button spans the
	 * whole row underneath; multi-choice rows add 20 to it.
	 */
	private int rbMarginLeft;
	
	/**
	 * question type
	 * */
	private String questType;
	
	/**
	 * Extra text appended to the heading only for matching (QUESTION_TYPE_PIPEI) questions.
	 */
	private String matStrInfo;
	
	/**
	 * Application context, not the activity, used to build every dynamic view; the dialogs take
	 * the activity instead.
	 */
	private Context mContext;
	
	private Resources res;
	
	/**
	 * Set by each attachment click just before loadAttachFile is called.
	 */
	private String attachName;
	
	/**
	 * One instance shared by buildImageGetter, Cloze, MatchView and loadAttachFile.
	 */
	private BitmapManager bitmapManager;
	
	/**
	 * From the ViewFlag extra and null when absent, which every check guards against. Only the
	 * exact value "exam_view" matters, and only together with isTeacher.
	 */
	private String viewFlag;
	
	/**
	 * Receives one wrapper layout per question; SUBMIT_SUCCESS empties it before the reload
	 * rebuilds it.
	 */
	@ViewInject(id = R.id.layoutContent)
	private LinearLayout layoutContent;
	
	/**
	 * Shown by init while the list loads, and hidden by the INIT_VIEW, NO_DATAS and NETWORK_ERROR
	 * cases.
	 */
	@ViewInject(id = R.id.loading)
	private ProgressBar ivLoading;
	
	/**
	 * Hidden only when the load returns no questions.
	 */
	@ViewInject(id = R.id.scrollView)
	private ScrollView scrollView;
	
	/**
	 * Resource text appended after the DTO's type value when each heading is formatted with
	 * questType.
	 */
	private String queType;
	
	/**
	 * Read from the host role; on its own it changes nothing and matters only together with
	 * viewFlag "exam_view".
	 */
	private boolean isTeacher;

	/**
	 * the submit str
	 * */
	private String submitStr;
	
	/**
	 * 习题列表
	 * */
	private ArrayList<ExamCourseDTO> examCourseDatas = new ArrayList<ExamCourseDTO>();
	
	/**
	 * Format string that takes the correct percent and the fault count, each replaced by 0 when
	 * null.
	 */
	private String statisticsInfoStr;
	
	/**
	 * Replaces the statistics text in exam_view when a question's stdAnswer is empty or "null".
	 */
	private String nobodySubmitStr;
	
	private HeaderView headerview;
	
	private ImageView headerBack;

	/**
	 * Display width in pixels, passed to each ImageGetter, Cloze and MatchView along with
	 * bitmapManager.
	 */
	private int screenWidth;
	
	/**
	 * Holds only the editable fill-in widgets (student mode, empty stdAnswer). Their beans are
	 * merged into answerDatas by checkAnswersTask, not when the widget is created.
	 */
	private List<Cloze> listblank;
	
	/**
	 * Matching widgets whose beans checkAnswersTask merges once hasMove reports a change; the
	 * read-only view of recorded answers registers its first MatchView here too.
	 */
	private List<MatchView> listmatch;
	
	//所有标准答案
	ArrayList<String> stdAnswers = new ArrayList<String>();
	
	/**
	 * Number printed before each heading. createView raises it once per question, and
	 * SUBMIT_SUCCESS resets it to 1 before the rebuild.
	 */
	private int questNum = 1;
	
	/**
	 * the question count is null
	 * */
	private int answerednull = 0;
	
	/**
	 * 作业是否完成
	 * */
	private int isDone = 0;
	
	/**
	 * Each dialog is created anew every time it is shown, hidden by its buttons, nulled on cancel
	 * and dismissed in onDestroy if still referenced.
	 */
	private FoxConfirmDialog dialogSubmitAnswer,dialogGiveUpAnswer,dialogContinueAnswer,dialogFinishedAnswer;
	
	/**
	 * Holds one bean per single-choice, multi-choice, essay and true/false question, added in
	 * createView before any input, so beans with a null answer are normal here. Widget listeners
	 * change the beans in place, and the beans are filtered by answer text when counted and
	 * submitted. The list is emptied after a successful submit.
	 */
	private ArrayList<QuestionAnswerBean> answerDatas = new ArrayList<QuestionAnswerBean>();
	
	/**
	 * Id used to load the exam when the host is not a student, passed as text; students load with
	 * their own host id instead.
	 */
	private int uid;
	
	/**
	 * Sent back as POSITION with result code 1 when the last submit reported isDone as 1.
	 */
	private int examPosition;
	
	/**
	 * the answer question count
	 * */
	private int answeredCount = 0;
	
	/**
	 * 是否还有未作答的习题
	 * */
	private boolean finishedFlag;
	
	/**
	 * Created while the activity is constructed on the main thread, so every message from the
	 * executor tasks is handled on the UI thread, where views may be touched.
	 */
	Handler mHandler = new mHandler(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exam_question_layout);
		appContext = (AppContext) getApplication();
		//返回屏幕宽度
		screenWidth = getScreenWidth();
		//初始化headerview
		initHeaderview(savedInstanceState);
		isStudent = appContext.getHost().isStudent();
		isTeacher = appContext.getHost().isTeacher();
		mContext = getApplicationContext();
		bitmapManager = new BitmapManager();
		res = appContext.getResources();
		// Extras are optional; when they are missing, examDTO stays null, the flags false,
		// viewFlag null and uid 0.
		Bundle b = getIntent().getExtras();
		if( b != null ) {
			examDTO = b.getParcelable("ExamDTO");
			examPosition = b.getInt("POSITION");
			studentFlag = b.getBoolean("StudentFlag");
			viewFlag = b.getString("ViewFlag");
			uid = b.getInt("UID");
		}
		// Runs last because it needs res, density and the extras read above, and it may start the
		// background load, which reads examDTO, uid and isStudent.
		init();
	}

	/**
	 * 初始化HEADERVIEW
	 */
	private void initHeaderview(Bundle savedInstanceState) {
		headerview = new HeaderView(this);
		headerview.onCreate(savedInstanceState);
		headerview.setTitle(R.string.titile_exam_question_header);
		btnSubmit = headerview.getOperateTextView();
		btnSubmit.setText(R.string.tv_submit);
		// Stays hidden until setView knows whether any question is still open and the viewer is a
		// student.
		btnSubmit.setVisibility(View.INVISIBLE);
		headerBack = headerview.getRivBack();
		headerBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// While questions are open, a student is asked before leaving. Everyone else, or
				// anyone once nothing is open, leaves at once and reports POSITION with result 1
				// if the last submit returned isDone 1.
				if(finishedFlag ) {
					if(isStudent) {
						showDialogGiveUpAnswer();	
					}else {
						if(1 == isDone) {
							Intent intent = new Intent();
							intent.putExtra("POSITION", examPosition);
							setResult(1, intent);
						}
						finish();
					}
				} else {
					if(1 == isDone) {
						Intent intent = new Intent();
						intent.putExtra("POSITION", examPosition);
						setResult(1, intent);
					}
					finish();
				}
			}
		});
		//提交作业
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Counting runs on the executor; the handler then chooses which dialog to show.
				checkAnswers();
			}
		});
	}
	
	/**
	 * 初始化全局变量
	 */
	public void init() {
		rbMarginLeft = res.getDimensionPixelSize(R.dimen.rb_magin_left);
		rbMarginRight = res.getDimensionPixelSize(R.dimen.rb_magin_right);
		// Turns the pixel dimension back into a value for setTextSize, which reads it as scaled
		// pixels; for example 24 px at density 1.5 gives 16.
		titleSize = (int) (res.getDimension(R.dimen.ceyan_font_size) / density);
		questType = res.getString(R.string.que_item_type);
		queType = res.getString(R.string.que_type);
		matStrInfo = res.getString(R.string.mat_str_info);
		questType = res.getString(R.string.que_item_type);
		noticeMsg = res.getString(R.string.notice_msg);
		analysisInfoStr = res.getString(R.string.tv_analysis_info);
		statisticsInfoStr = res.getString(R.string.tv_statistics_info);
		nobodySubmitStr = res.getString(R.string.tv_nobody_submit);
		// New lists for each activity; SUBMIT_SUCCESS clears these same instances rather than
		// replacing them.
		listblank = new ArrayList<Cloze>(); 
		listmatch = new ArrayList<MatchView>();
		if( examDTO != null ) {
			showLoadingView();
			requestQueContentList();
		}
	}
	
	/**
	 * 显示加载视图
	 */
	private void showLoadingView() {
		ivLoading.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 隐藏加载视图
	 */
	private void hideLoadingView() {
		ivLoading.clearAnimation();
		ivLoading.setVisibility(View.GONE);
	}
	
	/**
	 * 请求习题列表
	 */
	private void requestQueContentList() {
		// The task runs on the app executor and reports back only through mHandler messages.
		appContext.getExecutor().execute(requestQueContentTask);
	}
	
	/**
	 * 返回手机可用宽度
	 * @return
	 */
	private int getScreenWidth() {
		// Reads the default display's metrics and, as a side effect, stores density for init.
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;
		return dm.widthPixels;
	}
	
	/**
	 * 习题答案后返回结果
	 * @param success
	 * @param name
	 * @return
	 */
	private String resultLabel(String success, String name) {
		// An absent result ("null" or "") returns the plain heading. Otherwise the value is
		// truncated to an integer, so "1.0" becomes "1" and gets the question_success text; 0 and
		// 2 add the wrong and fit texts. Any other value leaves the result empty, which drops the
		// heading itself.
		String queResult = "";
		if( "null".equals(success) || "".equals(success) ) {
			queResult = name;
 		} else {
 			String successStr = String.valueOf(strDoubleToInteger(success));
 			if(QUESTION_RESULT_WRONG.equals(successStr) ) {
 				//错误
 				queResult = name + res.getString(R.string.question_wrong);
 			} else if( QUESTION_RESULT_SUCCESS.equals(successStr) ) {
 				//成功
 				queResult = name + res.getString(R.string.question_success);
 			} else if( QUESTION_RESULT_FIT.equals(successStr) ) {
				//拟合
 				queResult = name + res.getString(R.string.question_fit);
 			}
 		}
		return queResult;
	}
	
	/**
	 * 初始化view
	 */
	private void createView(int type, final ExamCourseDTO examCourseDTO) {
		// Builds a vertical wrapper that holds a header row (heading plus an optional attachment
		// icon) and a white card for the question body; what goes in the card depends on type.
		LinearLayout parentLayout = new LinearLayout(mContext);
		parentLayout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams parentParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		parentParams.setMargins(10, 0, 10, 0);
		parentLayout.setLayoutParams(parentParams);
		LinearLayout rtLayout = new LinearLayout(mContext);
		rtLayout.setOrientation(LinearLayout.HORIZONTAL);
		rtLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		
		//答案
		final String success = String.valueOf(examCourseDTO.getSuccess());
		// String.valueOf turns null fields into the text "null", which is why every check below
		// tests for both "" and "null".
		final String stdAnswer = String.valueOf(examCourseDTO.getStdAnswer());
		final String answer = String.valueOf(examCourseDTO.getAnswer());
		
		String queName;
		
		// Each heading is questType formatted with the DTO's type plus queType, with matStrInfo
		// added for matching questions, and prefixed by the running number, for example "3. " for
		// the third card.
		if( QUESTION_TYPE_PIPEI == type) {
			queName = questNum + ". " + String.format(questType, examCourseDTO.getType() + queType + " " + matStrInfo);
		} else {
			queName = questNum + ". " + String.format(questType, examCourseDTO.getType() + queType);
		}
		
		// 答案判断和习题名显示
		TextView tvName = new TextView(mContext);
		// The view id is the question id cast to int.
		tvName.setId((int) examCourseDTO.getId());
		
		// Only with studentFlag set does the heading carry the result suffix from resultLabel,
		// rendered as HTML.
		if( studentFlag ) {
			tvName.setText(Html.fromHtml(resultLabel(success, queName) ));
		} else {
			tvName.setText( queName + "");
		}
		
		tvName.setTextColor(Color.BLACK);
		tvName.setTextSize(titleSize);
		tvName.setSingleLine(true);
		
		LayoutParams tvParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tvParams.gravity = Gravity.CENTER_VERTICAL;
		tvParams.setMargins(15, 0, 15, 0);
		rtLayout.addView(tvName, tvParams);
		
		/**
		 * 根据习题类型显示附件按钮
		 * */
		if( examCourseDTO.getFileType() != null && "image".equals(examCourseDTO.getFileType()) 
				&& examCourseDTO.getFilePath() != null ) {
			// The icon appears only for an image attachment that has a path; clicking it loads the
			// resource by its module id and name plus suffix.
			ImageView img = new ImageView(mContext);
			img.setBackgroundResource(R.drawable.icon_file_image);
			rtLayout.addView(img);
			img.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String resId = String.valueOf(examCourseDTO.getResourceModuleId());
					attachName = examCourseDTO.getResourceName() + "." + examCourseDTO.getSuffix();
					loadAttachFile(resId,attachName);
				}
			});
		}
		
		/**
		 * 老师才可以看到答题信息
		 * */
		TextView tvStatistics = new TextView(mContext);
		// Starts hidden; only the exam_view branches below make it visible and add it to the card.
		tvStatistics.setVisibility(View.GONE);
		tvStatistics.setText(String.format(statisticsInfoStr, 
				examCourseDTO.getCorrectPercent() == null ? 0 : examCourseDTO.getCorrectPercent() ,
						examCourseDTO.getFaultCount() == null ? 0 : examCourseDTO.getFaultCount() ));
		tvStatistics.setTextColor(Color.BLACK);
		tvStatistics.setTextSize(titleSize);
		tvStatistics.setSingleLine(true);
		LayoutParams tvStatisticsParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tvStatisticsParams.gravity = Gravity.CENTER_VERTICAL;
		tvStatisticsParams.setMargins(20, 0, 0, 0);
		
		parentLayout.addView(rtLayout);
		LinearLayout childLayout = new LinearLayout(mContext);
		childLayout.setBackgroundColor(Color.WHITE);
		childLayout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams childParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		childParams.bottomMargin = 10;
		childLayout.setLayoutParams(childParams);
		TextView tvTitle = new TextView(mContext);
		tvTitle.setTextSize(titleSize);
		tvTitle.setTextColor(Color.BLACK);
		tvTitle.setEllipsize(TruncateAt.END);
		tvTitle.setPadding(0, 5, 0, 5);
		LayoutParams tvtParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tvtParams.leftMargin = 20;
		tvTitle.setLayoutParams(tvtParams);
		View line = new View(mContext);
		line.setBackgroundColor(Color.GRAY);
		LayoutParams lineParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, 1);
		lineParams.setMargins(10, 0, 10, 5);
		line.setLayoutParams(lineParams);
		
		//添加习题内容
		childLayout.addView(tvTitle);
		//添加分割线
		childLayout.addView(line);
		
		//添加问答题回答(input)
		TextView tvAnswer = new TextView(mContext);
		tvAnswer.setVisibility( View.GONE );
		tvAnswer.setTextSize(titleSize);
		tvAnswer.setTextColor(Color.BLACK);
		tvAnswer.setSingleLine( false );
		LayoutParams tvAnswerParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tvAnswerParams.setMargins(20, 0, 0, 0); 
		tvAnswer.setLayoutParams(tvAnswerParams);
		
		/**
		 * add the question analysis
		 * */
		TextView tvAnalysis = new TextView(mContext);
		 // Analysis is hidden while stdAnswer is empty, unless a teacher is in exam_view. When it
		 // is shown but the DTO has no analysis, the view keeps its default visibility with no
		 // text.
		 if( ("".equals(stdAnswer) || "null".equals(stdAnswer)) && 
				!( isTeacher && viewFlag != null && "exam_view".equals(viewFlag)) ) {
			tvAnalysis.setVisibility( View.GONE );
		} else {
			// 习题分析
			if( examCourseDTO.getAnalysis() != null ) {
				tvAnalysis.setVisibility(View.VISIBLE);
				tvAnalysis.setTextColor(Color.BLACK);
				tvAnalysis.setTextSize(titleSize);
				// Puts the analysis label in green font markup, followed by the analysis HTML.
				buildImageGetter(tvAnalysis, "<font color='#008800'>" +
						analysisInfoStr + "</font>" + 
							"" + examCourseDTO.getAnalysis());
				tvAnalysis.setEllipsize(TruncateAt.END);
				LayoutParams tvAnalysisParams = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				tvAnalysisParams.setMargins(20, 0, 0, 0); 
				tvAnalysis.setLayoutParams(tvAnalysisParams);
			}
		}
		
		
		LayoutParams lpp = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpp.setMargins(20, 5, 20, 5);
		
		// One bean per question, keyed by the question id; the widget listeners fill in its answer
		// and success later.
		final QuestionAnswerBean answerBean = new QuestionAnswerBean();
		answerBean.setId(examCourseDTO.getId());
		switch (type) {
		case QUESTION_TYPE_DANXUAN :
			//习题题目
			String titleStr = replaceTag(String.valueOf(examCourseDTO.getQuestionTitle()));
			buildImageGetter(tvTitle, titleStr);
			// Each option is a map: "text" is its HTML label, and "resource", when present, is a
			// list whose first map describes an attachment with fileType, id and name.
			final List<Map<String, String>> quizOptions = (List<Map<String, String>>)examCourseDTO.getOptions();
			final RadioGroups radioGroups = new RadioGroups(mContext);
			// Radio ids equal the option indexes, counting from 0, so a selected id can be stored
			// directly as the answer and compared with the parsed `answer` value.
			int id = 0;
			int optionsSize = quizOptions.size();
			for (int i = 0; i < optionsSize; i++) {
				RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				RelativeLayout.LayoutParams ridioBtnParams = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				contentParams.setMargins( rbMarginLeft, 0, rbMarginRight, 0);
				contentParams.addRule(RelativeLayout.CENTER_VERTICAL );
				final Object optionsRes = quizOptions.get(i).get("resource");
				
				RelativeLayout rtl = new RelativeLayout(mContext);
				ImageView img = new ImageView(mContext);
				img.setImageResource(R.drawable.icon_file_image);
				imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); 
				imgParams.addRule(RelativeLayout.CENTER_VERTICAL ); 
				imgParams.setMargins(0, 5, 5, 5);
				// The cast inside runs only for a visible icon. The icon is visible only when
				// optionsRes is non-null with an image as its first entry, and invisible views
				// receive no clicks.
				img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						Map<String,String> resFile = (Map<String, String>) ((List<?>) optionsRes).get(0);
						String resId = String.valueOf(resFile.get("id"));
						attachName = resFile.get("name");
						loadAttachFile(resId,attachName);
					}
				}); 
				
				if( optionsRes != null ) {
					List<Map<String,String>> optionsResList = (List<Map<String,String>>) optionsRes;
					if( "image".equals(optionsResList.get(0).get("fileType")) ) {
						img.setVisibility(View.VISIBLE);
					} else {
						img.setVisibility(View.INVISIBLE);
					}
				} else {
					img.setVisibility(View.INVISIBLE);
				}
				
				RadioButton rbtn = new RadioButton(mContext);
				rbtn.setButtonDrawable(R.drawable.widget_radio_box);
				rbtn.setId(id);
				// The option label is taken by index from Constants.getQuestOptions, so the number
				// of options must not exceed that array's length.
				rbtn.setText(Constants.getQuestOptions()[i]);
				rbtn.setTextSize(titleSize);
				rbtn.setTextColor(Color.BLACK);
				
				/**
				 * 显示标准答案和学生作答信息
				 * */
				if( !isStudent && !studentFlag ) {
					// Read-only view of the recorded `answer`: for example "2.0" parses to 2, so
					// only the third option is checked. Every button is disabled.
					if( !"".equals(answer) && !"null".equals(answer) ) {
						if( i == strDoubleToInteger(answer) ) {
							rbtn.setChecked(true);
							// In teacher exam_view the answer line also shows that option's label.
							if( (isTeacher && viewFlag != null && "exam_view".equals(viewFlag) )  ) {
								setAnswerView(tvAnswer, Constants.getQuestOptions()[i]);
							}
						} else {
							rbtn.setChecked(false);
						}
						rbtn.setEnabled(false);
					}
				} else {
					// Student path: a present stdAnswer locks the question with that option
					// checked, and the label of the `answer` option goes to the answer line.
					if( !"".equals(stdAnswer) && !"null".equals(stdAnswer) ) {
						if( i == strDoubleToInteger(stdAnswer) ) {
							rbtn.setChecked(true);
						} else {
							rbtn.setChecked(false);
						}
						rbtn.setEnabled(false);
						if( i == strDoubleToInteger(answer) ) {
							//写入答案
							setAnswerView(tvAnswer, 
									Constants.getQuestOptions()[i]);
						}
					}
				}
				
				TextView tvContent = new TextView(mContext);
				String dxContent = replaceTag(String.valueOf(quizOptions.get(i).get("text")));
				buildImageGetter(tvContent, dxContent);
				tvContent.setTextSize(titleSize);
				tvContent.setTextColor(Color.BLACK);
				// The RadioButton must stay the first child of each row, because the listener
				// below reads getChildAt(0).
				rtl.addView(rbtn, ridioBtnParams);
				rtl.addView(tvContent, contentParams);
				rtl.addView(img, imgParams);
				radioGroups.addView(rtl);
				id++;
			}
			childLayout.addView(radioGroups, lpp);
			
			radioGroups
					.setOnCheckedChangeListener(new RadioGroups.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(RadioGroups group,
								int checkedId) {
							// Scans the rows for the button with checkedId. A choice is recorded
							// only while stdAnswer is empty, and it is graded 1 when its index
							// equals the parsed `answer`, otherwise 0.
							for (int i = 0; i < group.getChildCount(); i++) {
								RadioButton rb = (RadioButton) ((RelativeLayout) group
										.getChildAt(i)).getChildAt(0);
								
								if (rb.getId() == checkedId ) {
									if
									("".equals(stdAnswer) || "null".equals(stdAnswer) ) {
										answerBean.setAnswer(String.valueOf(rb.getId()));
										if( rb.getId() == strDoubleToInteger(answer) ) {
											answerBean.setSuccess(Integer.valueOf(QUESTION_RESULT_SUCCESS));
										} else {
											answerBean.setSuccess(Integer.valueOf(QUESTION_RESULT_WRONG));
										}
									}
								}
							}
						}
					});
			// Added before any choice is made, so its answer may stay null.
			answerDatas.add(answerBean);
			// In exam_view the statistics line shows the green "nobody" text when stdAnswer is
			// empty; otherwise it shows the formatted percent and fault count.
			if( isTeacher && viewFlag != null && "exam_view".equals(viewFlag) ) {
				if( "".equals(stdAnswer) || "null".equals(stdAnswer) ) {
					tvStatistics.setText(nobodySubmitStr);
					tvStatistics.setTextColor(mContext.getResources().getColor(R.color.green));
				}
				tvStatistics.setVisibility(View.VISIBLE);
				childLayout.addView(tvStatistics, tvStatisticsParams);
			}
			childLayout.addView(tvAnalysis);
			childLayout.addView(tvAnswer);
			break;
		case QUESTION_TYPE_DUOXUAN :
			/**
			 * 多选
			 * */
			String dxTtitleStr = replaceTag(String.valueOf(examCourseDTO.getQuestionTitle()));
			buildImageGetter(tvTitle, dxTtitleStr);
			final List<Map<String, String>> dxQuizOptions = (List<Map<String, String>>) examCourseDTO.getOptions();
			int dxOptionsSize = dxQuizOptions.size();
			// Indexes of the checked boxes as strings, kept in this question's closure across
			// listener calls.
			final List<String> strList = new ArrayList<String>();
			for (int i = 0; i < dxOptionsSize; i++) {
				final Object optionsRes = dxQuizOptions.get(i).get("resource");
				RelativeLayout rtl = new RelativeLayout(mContext);
				RelativeLayout.LayoutParams attachParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				contentParams.setMargins(rbMarginLeft + 20, 0, rbMarginRight + 20, 0);
				RelativeLayout.LayoutParams cbBtnParams = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				cbBtnParams.setMargins(20, 0, 0, 0);
				ImageView img = new ImageView(mContext);
				img.setId( i + 1 );
				img.setImageResource(R.drawable.icon_file_image);
				attachParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); 
				attachParams.addRule(RelativeLayout.CENTER_VERTICAL); 
				attachParams.setMargins(0, 5, 5, 5);
				img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						Map<String,String> resFile = (Map<String, String>) ((List<?>) optionsRes).get(0);
						String resId = String.valueOf(resFile.get("id"));
						attachName = resFile.get("name");
						loadAttachFile(resId,attachName);
					}
				});
				
				if( optionsRes != null ) {
					List<Map<String,String>> optionsResList = (List<Map<String,String>>) optionsRes;
					if( "image".equals(optionsResList.get(0).get("fileType")) ) {
						img.setVisibility(View.VISIBLE);
					} else {
						img.setVisibility(View.INVISIBLE);
					}
				} else {
					img.setVisibility(View.INVISIBLE);
				}
				TextView tvContent = new TextView(mContext);
				String dxContentStr = replaceTag(String.valueOf(dxQuizOptions.get(i).get("text")));
				buildImageGetter(tvContent, dxContentStr);
				tvContent.setTextSize(titleSize);
				tvContent.setTextColor(Color.BLACK);
				
				CheckBox checkBox = new CheckBox(mContext);
				checkBox.setButtonDrawable(R.drawable.widget_check_box);
				// Checkbox ids equal the option indexes, which match the digits that
				// toIntegerArray parses.
				checkBox.setId(i);
				checkBox.setText(Constants.getQuestOptions()[i]);
				checkBox.setTextSize(titleSize);
				checkBox.setTextColor(Color.BLACK);
				checkBox.setBackgroundColor(Color.WHITE);
				
				/**
				 * 显示标准答案和学生作答信息
				 * */
				if( !isStudent && !studentFlag && 
						( !isTeacher || viewFlag == null || !"exam_view".equals(viewFlag) ) ) {
					// Outside exam_view, the read-only mode checks each index found in `answer`;
					// for example "0|2" checks the first and third boxes.
					if( !"".equals(answer) && !"null".equals(answer) ) {
						checkBox.setEnabled(false);
						ArrayList<Integer> answerArray = toIntegerArray(answer);
						if( answerArray == null ) {
							return ;
						}
						for (int j = 0; j < answerArray.size(); j++) {
							if( checkBox.getId() == answerArray.get(j) ) {
								checkBox.setChecked(true);
							}
						}
					}
				} else {
					// Student path outside exam_view: a present stdAnswer checks its indexes and
					// disables the box.
					if( !"".equals(stdAnswer) && !"null".equals(stdAnswer) && 
							( !isTeacher || viewFlag == null || !"exam_view".equals(viewFlag) ) ) {
						checkBox.setEnabled(false);
						ArrayList<Integer> stdAnswerArray = toIntegerArray(stdAnswer);
						if( stdAnswerArray == null ) {
							return ;
						}
						for (int j = 0; j < stdAnswerArray.size(); j++) {
							if( checkBox.getId() == stdAnswerArray.get(j) ) {
								checkBox.setChecked(true);
							}
						}
					}
					
					// With a present stdAnswer, or in teacher exam_view, the answer line lists the
					// labels of the `answer` indexes separated by spaces. In exam_view those boxes
					// are also checked and disabled.
					if( !"".equals(stdAnswer) && !"null".equals(stdAnswer) || 
							( isTeacher && viewFlag != null && "exam_view".equals(viewFlag) ) ) {
						ArrayList<Integer> answerArray = toIntegerArray(answer);
						if( answerArray == null ) {
							return ;
						}
						StringBuffer sb = new StringBuffer();
						for (int j = 0; j < answerArray.size(); j++) {
							sb.append(Constants.getQuestOptions()[answerArray.get(j)]);
							sb.append(" ");
							if( isTeacher && viewFlag != null && "exam_view".equals(viewFlag) ) {
								checkBox.setEnabled(false);
								if( checkBox.getId() == answerArray.get(j) ) {
									checkBox.setChecked(true);
								}
							}
						}
						setAnswerView(tvAnswer, 
								sb.toString());
					}
				}
				
				// Attached after the setChecked calls above, so those preset states do not record
				// an answer.
				checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Each change re-sorts and joins the selection: checking the third box and
						// then the first gives ["0","2"] and the answer "0|2", graded 1 only if it
						// equals `answer` exactly. Sorting is by text, which matches numeric order
						// for single-digit indexes.
						if(isChecked) {
							String addStr = String.valueOf(buttonView.getId());
							strList.add(addStr);
						} else {
							String delStr = String.valueOf(buttonView.getId());
							strList.remove(delStr);
						}
						Collections.sort(strList);
						String answerFormatStr = multipleAnswer(strList);
						answerBean.setAnswer(answerFormatStr);
						if( answer.equals(answerFormatStr) ) {
							answerBean.setSuccess(Integer.valueOf(QUESTION_RESULT_SUCCESS));
						} else {
							answerBean.setSuccess(Integer.valueOf(QUESTION_RESULT_WRONG));
						}
					}
				});
				
				// The checkbox, the text and the icon are layered in the same RelativeLayout, in
				// that order.
				rtl.addView(checkBox, cbBtnParams);
				rtl.addView(tvContent, contentParams);
				rtl.addView(img, attachParams);
				childLayout.addView(rtl);
			}
			answerDatas.add(answerBean);
			if( isTeacher && viewFlag != null && "exam_view".equals(viewFlag) ) {
				if( "".equals(stdAnswer) || "null".equals(stdAnswer)  ) {
					tvStatistics.setText(nobodySubmitStr);
				}
				tvStatistics.setVisibility(View.VISIBLE);
				childLayout.addView(tvStatistics, tvStatisticsParams);
				tvStatistics.setVisibility(View.VISIBLE);
			}
			childLayout.addView(tvAnalysis);
			childLayout.addView(tvAnswer);
			break;
		case QUESTION_TYPE_WENDA :
			/**
			 * 问答
			 * */
			String wdTtitleStr = replaceTag(String.valueOf(examCourseDTO.getOptions()));
			// The essay prompt comes from getOptions, not from getQuestionTitle.
			buildImageGetter(tvTitle, wdTtitleStr);
			final EditText editText = new EditText(mContext);
			editText.setGravity(Gravity.LEFT | Gravity.TOP);
			editText.setMinLines(4);
			editText.setTextColor(Color.BLACK);
			editText.setTextSize(titleSize); 
			editText.setBackgroundDrawable(res.getDrawable(R.drawable.edit_bg));
			/**
			 * 显示标准答案和学生作答信息
			 * */
			if( !isStudent && !studentFlag ) {
				// The read-only mode shows `answer` in a disabled field. The student mode shows
				// and locks a present stdAnswer; otherwise the field stays empty and editable.
				editText.setEnabled( false );
				if( !"".equals(answer) && !"null".equals(answer) ) {
					editText.setText(answer);
				} 
			} else {
				if( !"".equals(stdAnswer) && !"null".equals(stdAnswer) ) {
					editText.setEnabled( false );
					editText.setText(stdAnswer);
				} 
			}
			editText.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// Attached after setText, so prefilled text is not recorded. Every edit stores the
			// whole text and marks it with the fit result 2 instead of grading it.
			editText.addTextChangedListener(new TextWatcher () {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					String editStr = String.valueOf(s);
					answerBean.setAnswer(editStr);
					answerBean.setSuccess(Integer.valueOf(QUESTION_RESULT_FIT));
				}
			});
			
			childLayout.addView(editText, lpp);
			answerDatas.add(answerBean);
			childLayout.addView(tvAnalysis);
			childLayout.addView(tvAnswer);
			break;
		case QUESTION_TYPE_TIANKONG :
			// Cloze draws its own prompt and blanks into the card, so the shared title and divider
			// are hidden.
			tvTitle.setVisibility(View.GONE); 
			line.setVisibility(View.GONE);
			
			LinearLayout layout = new LinearLayout(mContext);
			layout.setBackgroundColor(Color.WHITE);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			LayoutParams layoutParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(20, 0, 0, 10);
			layout.setLayoutParams(layoutParams);
			
			tvTitle.setText("");
			// The widget gets the activity, bitmapManager and screen width before it draws.
			Cloze cloze = new Cloze(examCourseDTO, mContext);
			cloze.initArguments( this ,bitmapManager, screenWidth );
			// The read-only mode and locked student questions draw the cloze with false and show
			// its getAnswer on the answer line. Only an open student question passes true.
			if( !isStudent && !studentFlag  ) {
				cloze.onCreateView( childLayout, titleSize , false );
				childLayout.addView(layout);
				setAnswerView(tvAnswer, 
						cloze.getAnswer());
				
				if( isTeacher && viewFlag != null && "exam_view".equals(viewFlag) )  {
					if( "".equals(stdAnswer) || "null".equals(stdAnswer)  )  {
						tvStatistics.setText(nobodySubmitStr);
					}
					tvStatistics.setVisibility(View.VISIBLE);
					childLayout.addView(tvStatistics, tvStatisticsParams);
					tvStatistics.setVisibility(View.VISIBLE);
				}
				childLayout.addView(tvAnalysis);
				childLayout.addView(tvAnswer);
				
			} else {
				if( !"".equals(stdAnswer) && !"null".equals(stdAnswer) ) {
					cloze.onCreateView( childLayout, titleSize , false );
					childLayout.addView(layout);
					setAnswerView(tvAnswer, 
							cloze.getAnswer());
					if( isTeacher && viewFlag != null && "exam_view".equals(viewFlag) )  {
						if( "".equals(stdAnswer) || "null".equals(stdAnswer)  )  {
							tvStatistics.setText(nobodySubmitStr);
						}
						tvStatistics.setVisibility(View.VISIBLE);
						childLayout.addView(tvStatistics, tvStatisticsParams);
						tvStatistics.setVisibility(View.VISIBLE);
					} 
					childLayout.addView(tvAnalysis);
					childLayout.addView(tvAnswer);
				} else {
					// Only this open case keeps the widget. Its bean joins answerDatas in
					// checkAnswersTask once some blank has text.
					cloze.onCreateView( childLayout, titleSize , true );
					childLayout.addView(layout);
					listblank.add(cloze);
				}
			}
			
			break;
		case QUESTION_TYPE_PIPEI :
			/**
			 * 配对
			 * */
			String ppTtitleStr = replaceTag(String.valueOf(examCourseDTO.getQuestionTitle()));
			buildImageGetter(tvTitle, ppTtitleStr);
			// Drawn into childLayout with view index 2. The read-only branches add a second
			// MatchView with index 6 after the answer line and feed it the `answer` value.
			final MatchView mv = new MatchView(childLayout,mContext);
			mv.setViewIndex(2);
			mv.initArguments(this, bitmapManager, screenWidth);
			mv.setExamCourseDTO(examCourseDTO);
			// The read-only mode draws `answer` and still registers the widget in listmatch. The
			// answer line gets an empty value, so only its label shows.
			if( !isStudent && !studentFlag ) {
				mv.setObject(examCourseDTO.getAnswer(), examCourseDTO.getOptions());
				mv.createMatchingView(false);
				listmatch.add(mv);
				setAnswerView(tvAnswer, "");
				
				if( isTeacher && viewFlag != null && "exam_view".equals(viewFlag) )  {
					if( "".equals(stdAnswer) || "null".equals(stdAnswer)  )  {
						tvStatistics.setText(nobodySubmitStr);
					}
					tvStatistics.setVisibility(View.VISIBLE);
					childLayout.addView(tvStatistics, tvStatisticsParams);
					tvStatistics.setVisibility(View.VISIBLE);
				}
				childLayout.addView(tvAnalysis);
				childLayout.addView(tvAnswer);
				
				MatchView mvAnswer = new MatchView(childLayout, mContext);
				mvAnswer.initArguments(this, bitmapManager, screenWidth);
				mvAnswer.setViewIndex(6);
				mvAnswer.setObject(examCourseDTO.getAnswer(), examCourseDTO.getOptions());
				mvAnswer.createMatchingView(false);
				
			} else {
				// Student with a present stdAnswer: the first widget shows stdAnswer and the
				// second shows `answer`.
				if( !"".equals(stdAnswer) && !"null".equals(stdAnswer) ) {
					mv.setObject(examCourseDTO.getStdAnswer(), examCourseDTO.getOptions());
					mv.createMatchingView(false);
					setAnswerView(tvAnswer, "");
					if( isTeacher && viewFlag != null && "exam_view".equals(viewFlag) )  {
						if( "".equals(stdAnswer) || "null".equals(stdAnswer)  )  {
							tvStatistics.setText(nobodySubmitStr);
						}
						tvStatistics.setVisibility(View.VISIBLE);
						childLayout.addView(tvStatistics, tvStatisticsParams);
						tvStatistics.setVisibility(View.VISIBLE);
					} 
					childLayout.addView(tvAnalysis);
					childLayout.addView(tvAnswer);
					
					MatchView mvAnswer = new MatchView(childLayout, mContext);
					mvAnswer.initArguments(this, bitmapManager, screenWidth);
					mvAnswer.setViewIndex(6);
					mvAnswer.setObject(examCourseDTO.getAnswer(), examCourseDTO.getOptions());
					mvAnswer.createMatchingView(false);
					
				} else {
					// Open student question: an editable widget built from `answer` and the
					// options, collected later through hasMove.
					mv.setObject(examCourseDTO.getAnswer(), examCourseDTO.getOptions());
					mv.createMatchingView(true);
					listmatch.add(mv);
				}
			}
			
			int count = childLayout.getChildCount();
			break;
		case QUESTION_TYPE_PUANDUAN :
			/**
			 * 判断
			 * */
			String pdTtitleStr = replaceTag(String.valueOf(examCourseDTO.getOptions()));
			buildImageGetter(tvTitle, pdTtitleStr);
			final RadioGroup pdRgButton = new RadioGroup(mContext);
			pdRgButton.setOrientation(RadioGroup.HORIZONTAL);
			pdRgButton.setLayoutParams(new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			// True has id 1 and false has id 0; these are the values stored as the answer.
			final RadioButton rbtnSuccess = new RadioButton(mContext);
			rbtnSuccess.setButtonDrawable(R.drawable.rb_bg_selected);
			rbtnSuccess.setId(1);
			// The labels are option labels 0 and 1, followed by the success and wrong texts.
			rbtnSuccess.setText(Constants.getQuestOptions()[0]
					+ res.getString(R.string.success));
			rbtnSuccess.setTextSize(titleSize);
			rbtnSuccess.setTextColor(Color.BLACK);
			
			final RadioButton rbtnWrong = new RadioButton(mContext);
			rbtnWrong.setButtonDrawable(R.drawable.rb_bg_selected);
			LayoutParams rbtnWrongParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rbtnWrongParams.setMargins(30, 0, 0, 0); 
			rbtnWrong.setId(0);
			rbtnWrong.setText(Constants.getQuestOptions()[1]
					+ res.getString(R.string.wrong));
			rbtnWrong.setTextSize(titleSize);
			rbtnWrong.setTextColor(Color.BLACK);
			
			/**
			 * 显示标准答案和学生作答信息
			 * */
			if( !isStudent && !studentFlag && 
					( !isTeacher || viewFlag == null || !"exam_view".equals(viewFlag) ) ) {
				// Outside exam_view, the read-only mode checks the button whose id equals the
				// parsed `answer`; for example "1.0" checks true.
				if( !"".equals(answer) && !"null".equals(answer) ) {
					if( rbtnSuccess.getId() == strDoubleToInteger(answer) ) {
						rbtnSuccess.setChecked(true);
					} else {
						rbtnSuccess.setChecked(false);
					}
					if( rbtnWrong.getId() == strDoubleToInteger(answer) ) {
						rbtnWrong.setChecked(true);
					} else {
						rbtnWrong.setChecked(false);
					}
					rbtnSuccess.setEnabled(false);
					rbtnWrong.setEnabled(false);
				}
			} else {
				// Applies in student mode with a present stdAnswer, or in teacher exam_view.
				// Exam_view checks the button by `answer`, the student path by stdAnswer. Both
				// buttons are then disabled, and the answer line names `answer` as the success or
				// wrong text.
				if( !"".equals(stdAnswer) && !"null".equals(stdAnswer) || 
						( isTeacher && viewFlag != null && "exam_view".equals(viewFlag) ) ) {
					if( isTeacher && viewFlag != null && "exam_view".equals(viewFlag) ) {
						if( rbtnSuccess.getId() == strDoubleToInteger(answer) ) {
							rbtnSuccess.setChecked(true);
						} else {
							rbtnSuccess.setChecked(false);
						}
						if( rbtnWrong.getId() == strDoubleToInteger(answer) ) {
							rbtnWrong.setChecked(true);
						} else {
							rbtnWrong.setChecked(false);
						}
					} else {
						if( rbtnSuccess.getId() == strDoubleToInteger(stdAnswer) ) {
							rbtnSuccess.setChecked(true);
						} else {
							rbtnSuccess.setChecked(false);
						}
						if( rbtnWrong.getId() == strDoubleToInteger(stdAnswer) ) {
							rbtnWrong.setChecked(true);
						} else {
							rbtnWrong.setChecked(false);
						}
					}
					rbtnSuccess.setEnabled(false);
					rbtnWrong.setEnabled(false);
					
					if( rbtnSuccess.getId() == strDoubleToInteger(answer) ) {
						setAnswerView(tvAnswer, 
								res.getString(R.string.success) );
					} else if( rbtnWrong.getId() == strDoubleToInteger(answer) ) {
						setAnswerView(tvAnswer, 
								res.getString(R.string.wrong) );
					}
					
				}
			}
			
			pdRgButton.addView(rbtnSuccess);
			pdRgButton.addView(rbtnWrong);
			rbtnWrong.setLayoutParams(rbtnWrongParams);
			// Set after the buttons are added and preset, so preset states are not recorded. A tap
			// stores "1" or "0" and grades it against the `answer` text compared as a string.
			pdRgButton.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group,
						int checkedId) {
					
					if( checkedId == rbtnSuccess.getId() ) {
						answerBean.setAnswer(String.valueOf( 1 ));
						if( answer.equals(String.valueOf(rbtnSuccess.getId())) ) {
							answerBean.setSuccess(Integer.valueOf(QUESTION_RESULT_SUCCESS));
						} else {
							answerBean.setSuccess(Integer.valueOf(QUESTION_RESULT_WRONG));
						}
					} else if( checkedId == rbtnWrong.getId() ) {
						answerBean.setAnswer(String.valueOf(0));
						if( answer.equals(String.valueOf(rbtnWrong.getId())) ) {
							answerBean.setSuccess(Integer.valueOf(QUESTION_RESULT_SUCCESS));
						} else {
							answerBean.setSuccess(Integer.valueOf(QUESTION_RESULT_WRONG));
						}
					}
				}
			});
			
			childLayout.addView(pdRgButton, lpp);
			answerDatas.add(answerBean);
			
			if( isTeacher && viewFlag != null && "exam_view".equals(viewFlag) ) {
				
				if( "".equals(stdAnswer) || "null".equals(stdAnswer)  ) {
					tvStatistics.setText(nobodySubmitStr);
				}
				tvStatistics.setVisibility(View.VISIBLE);
				childLayout.addView(tvStatistics, tvStatisticsParams);
				tvStatistics.setVisibility(View.VISIBLE);
			}
			childLayout.addView(tvAnalysis);
			childLayout.addView(tvAnswer);
			break;
		default:
			break;
		}
		// Cards are appended in list order, and questNum advances even for an unknown type.
		parentLayout.addView(childLayout);
		layoutContent.addView(parentLayout);
		
		questNum ++;
	}
	
	/**
	 * 设置习题视图
	 */
	public void setView() {
		// Clears stdAnswers so a reload after submit starts fresh. Each question is built and its
		// stdAnswer text recorded, and answeredCount rises for each one whose stdAnswer is empty
		// or "null", the same test that leaves its widgets open.
		stdAnswers.clear();
		for (ExamCourseDTO examCourseDTO : examCourseDatas) {
			// The type text must parse as an integer; values other than 0 to 5 draw only the
			// heading and an empty card, and non-numeric text throws.
			int type = Integer.valueOf(examCourseDTO.getQuestionType());// 习题类型
			createView(type, examCourseDTO);
			addStdAnswer(String.valueOf(examCourseDTO.getStdAnswer()));
			if( !"null".equals(String.valueOf(examCourseDTO.getStdAnswer())) && 
					!"".equals(String.valueOf(examCourseDTO.getStdAnswer())) ) {
			} else {
				answeredCount ++;
			}
		}
		// List.contains compares whole elements, so this looks for an entry equal to "null" or to
		// "". Any such open question shows the submit button to students and makes leaving ask
		// first; for example ["1","null"] matches.
		if( getStdAnswer().contains("null") || getStdAnswer().contains("") ) {
			if( isStudent ) {
				btnSubmit.setVisibility(View.VISIBLE);	
			} else {
				btnSubmit.setVisibility(View.INVISIBLE);	
			}
			finishedFlag = true;
		} else {
			btnSubmit.setVisibility(View.INVISIBLE);	
			finishedFlag = false;
		}
	}
	
	/**
	 * 添加标准答案
	 * @param answerStr
	 */
	private void addStdAnswer(String answerStr) {
		stdAnswers.add(answerStr);
	}
	
	/**
	 * 返回标准答案
	 * @return
	 */
	private ArrayList<String> getStdAnswer() {
		return stdAnswers;
	}
	
	/**
	 * 正确习题回答
	 * @param tv
	 * @param answerStr
	 */
	private void setAnswerView(TextView tv, String answerStr) {
		// Always shows the line, even for an empty answerStr, prefixed by the que_answer text and
		// rendered as HTML so that inline images load.
		tv.setVisibility(View.VISIBLE);
		buildImageGetter(tv, res.getString(R.string.que_answer)
				+ answerStr );
	}
	
	/**
	 * 多选答案
	 * @param strList
	 */
	private String multipleAnswer(List<String> strList) {
		// Joins the strings in list order with "|" and drops the trailing bar: ["0","2"] gives
		// "0|2|" and then "0|2". An empty list gives "".
		String s = "";
		int multipleOptionsSize = strList.size();
		if (multipleOptionsSize == 0) {
			s = "";
		} else {
			StringBuffer sb = new StringBuffer();
			for (String string : strList) {
				sb.append(string);
				sb.append("|");
			}
			String answerStr = sb.toString();
			s = answerStr.substring(0, answerStr.length() - 1);
		}
		return s;
	}

	/**
	 * 浮点转整型
	 * @param strDouble 传入浮点型字符串
	 * @return
	 */
	private int strDoubleToInteger(String strDouble) {
		// Treats "null" and "" as 0, so an absent value compares equal to option index 0.
		// Otherwise it parses a double and truncates toward zero: "2.0" gives 2 and "-0.5" gives
		// 0. Non-numeric text throws NumberFormatException.
		int newNumber = 0;
		if(!"null".equals(String.valueOf(strDouble)) && !"".equals(String.valueOf(strDouble)) ) {
			double d = Double.valueOf(strDouble);	
			newNumber = (int) (d / 1.0);
		}
		return newNumber;
	}
	
	/**
	 * 浮点转整型
	 * @param strDouble 传入浮点型字符串
	 * @return
	 */
	private String strDoubleToStr(String strDouble) {
		// Same truncation without the empty check: "15.0" gives "15", while null or "" throws.
		double d = Double.valueOf(strDouble);	
		return String.valueOf((int) (d / 1.0));
	}
	
	/**
	 * 答案转成整型数组
	 * */
	private ArrayList<Integer> toIntegerArray( String answerStr ) {
		
		// Never returns null; null or "null" gives an empty list. Otherwise the bars are removed
		// and each remaining character is parsed as one digit, so "0|2" gives [0, 2]. This holds
		// only for indexes 0 to 9, and any non-digit character throws.
		ArrayList<Integer> integerArray = new ArrayList<Integer>();
		if( answerStr == null || "null".equals(answerStr) ) {
			return integerArray;
		} else {
			String answerFormat = answerStr.replace("|", "");
				char[] answerArray = answerFormat.toCharArray();
				int answerArraySize = answerArray.length;
				for (int i = 0; i < answerArraySize; i++) {
				integerArray.add(Integer.valueOf(String.valueOf(answerArray[i])));
			}
		}	
		return integerArray;
	}
	
	/**
	 * 提交作业
	 */
	private void checkAnswers() {
		appContext.getExecutor().execute(checkAnswersTask);
	}
	
	/*
	 * 统计作答情况并提示提交
	 * */
	private Runnable checkAnswersTask = new Runnable() {
		
		@Override
		public void run() {
			// A fill-in bean joins answerDatas only when the joined "text" values of its blanks
			// are non-empty. removeAnswer first drops any bean with the same id, so repeated taps
			// on submit leave a single entry.
			if( !listblank.isEmpty() ) {	
				for(Cloze cloze : listblank) {
					List<Map<String,String>> listMap = (List<Map<String,String>>)cloze.getAnswerBean().getAnswer();
					StringBuffer sb = new StringBuffer();
					int mapSize = listMap.size();
					for (int i = 0; i < mapSize; i++) {
						sb.append(listMap.get(i).get("text"));
					}
					
					if( !"".equals(sb.toString()) ) {
					removeAnswer(cloze.getAnswerBean());
					if( !answerDatas.contains(cloze.getAnswerBean()) ) {
						answerDatas.add(cloze.getAnswerBean());
						}
					}
				}
			}
			// Matching beans are replaced the same way once hasMove is true.
			if( !listmatch.isEmpty() ) {
				for( MatchView mv : listmatch ) {
					if( mv.hasMove()) {
						removeAnswer(mv.getAnswerBean());
						answerDatas.add(mv.getAnswerBean());
					} 
				}
			}
			
			// answerednull is not reset here but by the dialog handlers, so each run counts from
			// zero only after the previous dialog was closed.
			int ansDatasSize = answerDatas.size();
			for (int i = ansDatasSize - 1; i > -1; i--) {
				if( answerDatas.get(i).getAnswer() == null || "".equals(answerDatas.get(i).getAnswer())  ) {
					answerednull++;
				} 
			}
			
			// For example, with 5 open questions and 4 beans of which 1 is empty, the answered
			// count is 3 and the unanswered count is 5 − 3 = 2, so the partial-submit dialog shows
			// those two numbers. Zero unanswered leads to the finished dialog; zero answered leads
			// to the continue dialog.
			int answeredSize = ansDatasSize - answerednull;
			int unAnswerSize = answeredCount - answeredSize;
			if( unAnswerSize == 0 ) {
				mHandler.sendEmptyMessage(QUESTION_FINISHED);
			} else if( answeredSize == 0 ) {
				mHandler.sendEmptyMessage(NOT_ANSWER_SUBMIT);
			} else {
				String resSubmitStr = mContext.getResources().getString(R.string.submit_msg_info);
				submitStr = String.format(resSubmitStr, answeredSize, unAnswerSize) ;
				// arg1 carries the answered count to showDialog, while submitStr is read by the
				// handler from the activity field.
				Message msg = new Message();
				msg.arg1 = answeredSize;
				msg.what = QUESTION_NOT_FINISH;
				mHandler.sendMessage(msg);
			}
		}
	};
	
	/*
	 * 查询list里面是否已经有此对象
	 * */
	private void removeAnswer(QuestionAnswerBean bean) {
		// Walks backwards so that removals do not shift indexes still to be visited; every bean
		// with a matching id is removed.
		for (int i = answerDatas.size() -1 ; i > -1; i--) {
			if( answerDatas.get(i).getId() == bean.getId() ) {
				answerDatas.remove(i);
			}
		}
	}
	
	private void submitAnswers() {
		appContext.getExecutor().execute(submitAnswersTask);
	}
	
	/*
	 * 执行提交动作
	 * */
	private Runnable submitAnswersTask = new Runnable() {
		
		@Override
		public void run() {
			try {
				
				// Works on a copy and drops beans with null or empty answers, so answerDatas keeps
				// its placeholders if the submit fails.
				ArrayList<QuestionAnswerBean> answerList = new ArrayList<QuestionAnswerBean>(answerDatas);
				for (int i = answerList.size() -1; i > -1 ; i--) {
					if( answerList.get(i).getAnswer() == null || "".equals(answerList.get(i).getAnswer()) ) {
						answerList.remove(i);
					}
				}
				
				// Nothing is sent, and no message is posted, when no answer remains or the service
				// returns null.
				if( answerList.size() != 0 ) {
					
					String resutlStr = tweetService.submitAnswerDatas(appContext.getHost().getId(), answerList, examDTO.getId(), ExamQuestionView.this);
					if( resutlStr != null ) {
						try {
							JSONObject jo = new JSONObject(resutlStr);
							String result = jo.optString("result");
							// isDone is kept even when the result is not "success", and it later
							// decides whether POSITION is returned on leaving.
							isDone = jo.optInt("isDone");
							if( result != null && "success".equals(result)) {
								// removeAll of the list itself empties it; SUBMIT_SUCCESS then
								// rebuilds the screen from a fresh load.
								answerDatas.removeAll(answerDatas);
								mHandler.sendEmptyMessage( SUBMIT_SUCCESS );
							} else {
								mHandler.sendEmptyMessage( SUBMIT_FAIL );
							}
						} catch (JSONException e) {
							mHandler.sendEmptyMessage( SUBMIT_FAIL );
							e.printStackTrace();
						}
					}
					
				}
			} catch (TweetException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage( NETWORK_ERROR );
			} catch (HttpException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage( NETWORK_ERROR );
			}
		}
	};
	
	/**
	 * show the dialog
	 * @param msgStr
	 */
	private void showDialog(String msgStr, final int answeredSize) {
		// Partial-submit prompt: the positive button submits only when at least one answer exists.
		// Every way out resets answerednull so that the next count starts at zero.
		dialogSubmitAnswer = new FoxConfirmDialog(this, noticeMsg, msgStr);
		dialogSubmitAnswer.setOnPositiveButtonClickListener(new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if( answeredSize != 0 ) {
					submitAnswers();
				}
				
				answerednull = 0 ;
				dialogSubmitAnswer.hide();
			}
		}).setOnNegativeButtonClickListener(new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				answerednull = 0 ;
				dialogSubmitAnswer.hide();
			}
		}).setPositiveButtonText(R.string.sys_delete_now)
			.setNegativeButtonText(R.string.sys_delete_cancel);
		// Cancel also drops the reference, so onDestroy skips this dialog.
		dialogSubmitAnswer.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				answerednull = 0;
				if( dialogSubmitAnswer != null ) {
					dialogSubmitAnswer = null;
				}
			}
		});
		dialogSubmitAnswer.show();
	}
	
	private void showWarning(int resId) {
		FoxToast.showWarning(ExamQuestionView.this,
				resId, Toast.LENGTH_SHORT);
	}
	
	/**
	 * Holds the activity weakly so queued messages do not keep a finished activity alive; messages
	 * that arrive after it is collected are dropped.
	 */
	static class mHandler extends Handler {
		
		WeakReference<ExamQuestionView> reference;
		
		public mHandler( ExamQuestionView activity ) {
			reference = new WeakReference<ExamQuestionView>( activity );
		}
		
		@Override
	    public void handleMessage(Message msg) {
			ExamQuestionView activity = reference.get();
			if( activity == null ) {
				return;
			}
	        switch (msg.what) {
	        
	        case NETWORK_ERROR:
				// 无网络
	        	activity.hideLoadingView();
				activity.showWarning(R.string.ex_network_error);
				break;
	        	
	        case SUBMIT_FAIL :
				FoxToast.showToast(
						activity,
						R.string.fail_msg,
						Toast.LENGTH_SHORT);
	        	break;
	        
	        case NO_DATAS : 
	        	// 无数据返回
	        	activity.hideLoadingView();
	        	activity.scrollView.setVisibility(View.GONE);
	        	activity.btnSubmit.setVisibility(View.INVISIBLE);
	        	activity.showWarning(R.string.no_data_msg);
	        	break;
	        	
	        case SUBMIT_SUCCESS :
	        	// Drops all built cards and per-question state and resets the numbering and the
	        	// open count. It then reloads, and setView recomputes stdAnswers and finishedFlag
	        	// from the fresh data.
	        	activity.layoutContent.removeAllViews();
	        	activity.layoutContent.invalidate();
				activity.listblank.clear();
				activity.listmatch.clear();
				activity.questNum = 1;
				activity.answeredCount = 0;
				activity.answerDatas.clear();
				activity.requestQueContentList();
	        	break;
	        	
	        case QUESTION_NOT_FINISH :
				activity.showDialog(activity.submitStr, msg.arg1);
	        	break;
	        	
	        case QUESTION_FINISHED :
				activity.showQueFinishDialog();
	        	break;
	        	
	        case NOT_ANSWER_SUBMIT :
	        	activity.showContinueAnswer();
	        	break;
	        	
			case INIT_VIEW :
				activity.hideLoadingView();
				activity.tvExamName.setText( String.valueOf( activity.examDTO.getExamName() ) );
				activity.setView();
				break; 
				
	        // Expects msg.obj to be a map with resId and url. It wraps them in a one-element JSON
	        // array together with the local picture path and opens GalleryView with it under
	        // key_picture; any failure is only printed.
	        case GO_SHOW_PIC:
	        	try {
					if( msg.obj!= null ) {
						
						Map<String,String> map = (Map<String, String>) msg.obj;
						JSONArray jsonArray = new JSONArray();
			        	JSONObject jo = new JSONObject();
			        	jo.put("downloadState", 1);
						jo.put("filePath", Constants.buildPicturePath());
						jo.put("id", map.get("resId"));
						jo.put("size", 0);
						jo.put("url", map.get("url"));
						jo.put("what1", 0);
						jo.put("what2", 0);
						jsonArray.put(jo);
						
						Intent intent = new Intent(activity, GalleryView.class);
						intent.putExtra("key_picture", jsonArray.toString());
						activity.startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
	        	break;
	        }
	    }
	}
	
	/**
	 * 获取习题列表线程
	 * */
	private Runnable requestQueContentTask = new Runnable() {
		
		@Override
		public void run() {
			try {
				ArrayList<ExamCourseDTO> tempExamCourseDatas;
				// Students load with their own host id; other viewers load with the uid extra as
				// text.
				if(isStudent) 
					tempExamCourseDatas = tweetService.loadExam(appContext.getHost().getId(), examDTO.getId(),ExamQuestionView.this);
				else 
					tempExamCourseDatas = tweetService.loadExam(String.valueOf(uid), examDTO.getId(), ExamQuestionView.this);
				// The shared list is replaced only when the result is non-empty, and before
				// INIT_VIEW is posted, so setView reads complete data.
				if( null != tempExamCourseDatas && tempExamCourseDatas.size() > 0 ) {
					examCourseDatas.clear();
					examCourseDatas.addAll(tempExamCourseDatas);
					mHandler.sendEmptyMessage( INIT_VIEW );
				} else {
					// no data for user
					mHandler.sendEmptyMessage( NO_DATAS );
				}
			} catch (TweetException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage( NETWORK_ERROR );
			} catch (HttpException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage( NETWORK_ERROR );
			}
			
		}
	};

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}
	
	/**
	 * 本地浏览图片
	 * 
	 * @param id
	 * @param name
	 */
	private void loadAttachFile(String id,String name) {
		
		// The id may arrive as "15.0" from String.valueOf on a number. strDoubleToStr trims it to
		// "15" for the URL, while the untrimmed text goes to loadBitmap along with the picture
		// folder and mHandler.
		String resId = String.valueOf(id);
		String url = Constants.buildFileUrl(httpUtils.getHost() + "xiaoxun/",strDoubleToStr(resId) );
		bitmapManager.loadBitmap(mContext, url, Constants.buildPicturePath(), resId, mHandler);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses any dialog still referenced so that none outlives the activity's window.
		if( dialogGiveUpAnswer != null ) {
			dialogGiveUpAnswer.dismiss();
			dialogGiveUpAnswer = null;
		}
		if( dialogContinueAnswer != null ) {
			dialogContinueAnswer.dismiss();
			dialogContinueAnswer = null;
		}
		if( dialogFinishedAnswer != null ) {
			dialogFinishedAnswer.dismiss();
			dialogFinishedAnswer = null;
		}
		if( dialogSubmitAnswer != null ) {
			dialogSubmitAnswer.dismiss();
			dialogSubmitAnswer = null;
		}
	}
	
	/**
	 * The positive button leaves without submitting and without setting a result; the negative
	 * button and cancel only reset answerednull.
	 */
	private void showDialogGiveUpAnswer() {
		dialogGiveUpAnswer = new FoxConfirmDialog(this, R.string.sys_exit_title,
				R.string.dialog_giveup_content);
		dialogGiveUpAnswer.setOnPositiveButtonClickListener(new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
				dialogGiveUpAnswer.hide();
			}
		}).setOnNegativeButtonClickListener(new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				answerednull = 0 ;
				dialogGiveUpAnswer.hide();
			}
		}).setPositiveButtonText(R.string.sys_delete_now)
			.setNegativeButtonText(R.string.sys_delete_cancel);
		dialogGiveUpAnswer.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				answerednull = 0;
				if( dialogGiveUpAnswer != null ) {
					dialogGiveUpAnswer = null;
				}
			}
		});
		dialogGiveUpAnswer.show();
	}
	
	/**
	 * Shown when nothing has been answered; its single button only closes it and resets the
	 * counter.
	 */
	private void showContinueAnswer() {
		dialogContinueAnswer = new FoxConfirmDialog(this, R.string.sys_exit_title,
				R.string.dialog_continue_content);
		dialogContinueAnswer.setOnPositiveButtonClickListener(new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				answerednull = 0 ;
				dialogContinueAnswer.hide();
			}
		})
			.setPositiveButtonText(R.string.btn_dialog_confirm);
		dialogContinueAnswer.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				answerednull = 0;
				if( dialogContinueAnswer != null ) {
					dialogContinueAnswer = null;
				}
			}
		});
		dialogContinueAnswer.show();
	}
	
	/**
	 * Shown when every open question has an answer; the positive button submits.
	 */
	private void showQueFinishDialog() {
		dialogFinishedAnswer = new FoxConfirmDialog(this, R.string.sys_exit_title,
				R.string.dialog_finished_content);
		dialogFinishedAnswer.setOnPositiveButtonClickListener(new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				submitAnswers();
				
				answerednull = 0 ;
				dialogFinishedAnswer.hide();
			}
		}).setOnNegativeButtonClickListener(new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				answerednull = 0 ;
				dialogFinishedAnswer.hide();
			}
		}).setPositiveButtonText(R.string.sys_delete_now)
			.setNegativeButtonText(R.string.sys_delete_cancel);
		dialogFinishedAnswer.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				answerednull = 0;
				if( dialogFinishedAnswer != null ) {
					dialogFinishedAnswer = null;
				}
			}
		});
		dialogFinishedAnswer.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled here and returns false: a student with open questions gets the give-up
		// dialog, and anyone else leaves, reporting POSITION with result 1 when isDone is 1. Other
		// keys go to the base class.
		boolean b = true;
		if ( keyCode ==KeyEvent.KEYCODE_BACK ){
			b = false;
			if(finishedFlag && isStudent) {
				showDialogGiveUpAnswer();	
				
			} else {
				if(1 == isDone) {
					Intent intent = new Intent();
					intent.putExtra("POSITION", examPosition);
					setResult(1, intent);
				}
				finish();
			}
		}else{
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}
	
	/**
	 * 是否以下划线结尾
	 * @param tag
	 * @return
	 */
	private boolean isLastTag(String tag){
		// True when the last character is an underscore; an empty string throws, because substring
		// gets index −1.
		boolean b = false;
		if("_".equals(tag.substring(tag.length()-1))){
			b = true;
		}
		return b;
	}
	
	/**
	 * 替换掉所有的p标签
	 * @param tag
	 * @return
	 */
	private String replaceTag(String tag){
		// Strips opening and closing tags whose name starts with p or P and keeps their content:
		// "<p align='c'>x</p>" gives "x". Tags such as <pre> match too.
		if(tag==null){
			return "";
		}else{
			return tag.replaceAll("</?[p|P][^>]*>", "");
		}
    }
	
	private void buildImageGetter(final TextView v,final String content) {
		// Renders content as HTML at once through an ImageGetter. When that getter calls
		// refreshGetter, the text is rendered again on the UI thread with a new getter, so images
		// fetched later appear.
		ImageGetter mImageGetter = new ImageGetter(appContext,bitmapManager,content,screenWidth);
		mImageGetter.setmImageGetterListener(new ImageGetterListener() {
			
			@Override
			public void refreshGetter(int height) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						v.setText(Html.fromHtml(content, new ImageGetter(appContext,bitmapManager,content,screenWidth), null));
					}
				});
				
			}
		});
		v.setText(Html.fromHtml(content, mImageGetter, null));
	}
	
}
