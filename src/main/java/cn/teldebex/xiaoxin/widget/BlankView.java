/*
 * Builds a fill-in-the-blank question inside a LineBreakLayout added to llcontainer. The title
 * from setDataKey is split on "_", text pieces become TextViews and each blank becomes an EditText
 * sized from its expected answer. Line breaks are handled by counting characters against
 * maxSizeLine and splitting text that would overflow. getAnswer rebuilds the sentence with the
 * expected answers. getAnswerBean collects the typed answers and marks the question correct only
 * when every blank matches. setDataKey must come before createBlanksView, and getAnswerBean needs
 * the edit fields that createBlanksView creates.
 */
package cn.teldebex.xiaoxin.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.dto.ExamCourseDTO;
import cn.teldebex.xiaoxin.manager.dto.QuestionAnswerBean;

import com.cysano.foxutils.tool.PhoneUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 生成带有空白输入框的view类
 */
public class BlankView {
	/**
	 * Filled in blank order, so index i lines up with entry i of the answer list, which
	 * getAnswerBean relies on.
	 */
	private List<EditText> edtList;//所有输入框
	
	private LayoutInflater inflater;//布局填充器
	private String title;// 内容信息
	private LinearLayout llcontainer;//内容容器 
	private Context context;// 
	
	private ExamCourseDTO examCourseDTO;//考卷实体，具体实体属性需看服务端
	
	/**
	 * tempSize and lineLength count characters on the current line across calls and reset only on a
	 * wrap. lineLength adds each piece's length, e.g. pieces of 3 then 4 chars give tempSize
	 * 3, lineLength 3, then tempSize 7, lineLength 7.
	 */
	private int tempSize = 0;//临时大小
	private int contentMiniHeight;//内容行最小高度
	private int etWidth;//单个输入框宽度
	private int contentTextSize = 15;//内容字体大小
	
	private float density;//伸缩程度
	
	/**
	 * Set once in the constructor from getMaxCharsPerLine.
	 */
	private int maxSizeLine;//一行最大可填充字数
	
	private int lineLength = 0;
	private Activity activity;
	private LineBreakLayout lineBreakLayout;
	/**
	 * Decides whether the blanks accept input (setEnabled in createEditText).
	 */
	public boolean hasNotAnswer;//是否尚未回答
	
	private int allLength; // 填充的所有文本长度
	
	
	/**
	 * Each map's "text" entry is the expected answer for the blank with the same index.
	 */
	private ArrayList<Map<String, String>>  answerMapList;//各空答案
	
	private boolean isStudent;//是否是学生登录
	
	
	/***
	 * 
	 * @param examCourseDTO 考卷实体
	 * @param llcontainer 内容容器 
	 * @param context 
	 * @param activity
	 */
	public BlankView(ExamCourseDTO examCourseDTO,LinearLayout llcontainer, Context context,Activity activity) {
		this.examCourseDTO = examCourseDTO;
		this.llcontainer = llcontainer;
		this.context = context;
		initDensity(activity);
		lineBreakLayout = new LineBreakLayout(context);
		contentMiniHeight = context.getResources().getDimensionPixelSize(R.dimen.exam_max_font_height);
		maxSizeLine = getMaxCharsPerLine(activity,context);
		// Converts the pixel dimension back to a unit setTextSize accepts, e.g. 30 px at density 2
		// gives 15. density must already be set by initDensity.
		contentTextSize = (int) (context.getResources().getDimension(R.dimen.ceyan_font_size)/density);
		etWidth = context.getResources().getDimensionPixelSize(R.dimen.et_width);
		inflater = LayoutInflater.from(context);
	}
	
	/***
	 * 
	 * @param examCourseDTO 考卷实体
	 * @param llcontainer 内容容器 
	 * @param context 
	 * @param isStudent 是否是学生登录
	 * @param activity
	 */
	public BlankView(ExamCourseDTO examCourseDTO,LinearLayout llcontainer, Context context,boolean isStudent,Activity activity) {
		this.examCourseDTO = examCourseDTO;
		this.llcontainer = llcontainer;
		this.context = context;
		this.isStudent = isStudent;
		this.activity=activity;
		initDensity(activity);
		lineBreakLayout = new LineBreakLayout(context);
		maxSizeLine = getMaxCharsPerLine(activity,context);
		contentMiniHeight = context.getResources().getDimensionPixelSize(R.dimen.exam_max_font_height);
		contentTextSize = (int) (context.getResources().getDimension(R.dimen.ceyan_font_size)/density);
		etWidth = context.getResources().getDimensionPixelSize(R.dimen.et_width);
		inflater = LayoutInflater.from(context);
	}
	
	
	/***
	 * 设置要填充的空白文本
	 * @param title 题目
	 */
	public void setDataKey(String title){
		this.title = title;
	}
	
	
	/***
	 * 生成填空输入界面
	 * @param hasNotAnswer 是否尚未回答
	 */
	@SuppressWarnings({"unchecked"})
	public void createBlanksView(boolean hasNotAnswer){
		// allLength restarts with each build, but tempSize and lineLength keep whatever earlier
		// calls left in them.
		allLength = 0;
		this.hasNotAnswer = hasNotAnswer;
		String data = this.title;
		
		try{
			// If the answer cannot be cast, the exception is only printed and answerMapList keeps
			// its previous value.
			answerMapList = (ArrayList<Map<String, String>>) examCourseDTO.getAnswer();	
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if (data.indexOf("_")>-1) { // 存在空白输入
			String Tdata =replaceTag(data);
			
			// split drops trailing empty strings, e.g. "A_B_" gives ["A","B"]: two text pieces
			// with blank 0 between them, and isLastTag then adds blank 1. "_A" gives ["","A"], so
			// blank 0 comes first.
			String[] text = Tdata.split("_");
			
			for(int i=0;i<text.length;i++){
				createTextView(i,text); // 创建文本框
				if(i<text.length-1){
					createEditText(i,text); // 创建空白输入框
				}
			}
			
			if(isLastTag(Tdata)){
				createEditText(text.length-1,text); // 最后生成一个空白输入框
			}
			llcontainer.addView(lineBreakLayout);
		}
		// Reserves two extra rows beyond the text's estimated row count, e.g. allLength 25 and
		// maxSizeLine 10 give 25/10 + 2 = 4 rows of contentMiniHeight. This also runs when the
		// title has no blank.
		lineBreakLayout.setMinimumHeight(contentMiniHeight*(Math.abs(allLength/maxSizeLine)+2)); // 设置整个面板的最小高度
	}
	
	/***
	 * 创建文本框
	 * @param textStr 文本内容
	 */
	private void formatTextView(String textStr){
		int textSize = textStr.length();
		
		tempSize += textSize;
		lineLength += textSize;
		if(lineLength <= maxSizeLine){
			TextView tv = new TextView(context);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setTextColor(context.getResources().getColor(R.color.black));
			tv.setTextSize(contentTextSize);
			tv.setMinHeight(contentMiniHeight);
			tv.setText(textStr);
			allLength += textStr.length(); //加上非空白输入的文本长度
			lineBreakLayout.addView(tv);
		}else{
			// Example: maxSizeLine 10, lineLength 13, a 5-char piece gives fitCount = 2. The first 2 chars
			// stay on this line, and the other 3 go through the recursive call on a new line.
			int fitCount = (textSize-(lineLength-maxSizeLine)); // 剩下一行的可以容纳的字符
			// Clamping to 0 keeps substring from getting a negative index; the whole piece then
			// moves to the next line.
			if(fitCount<0)fitCount=0;
			String subStrStart = textStr.substring(0,fitCount); // 截取从开始，到剩下一行可容纳字符的内容
			String subStrEnd = textStr.substring(fitCount,textStr.length()); // 截取始末，到剩下一行的剩余字符的内容
			
			TextView tv = new TextView(context);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setTextColor(context.getResources().getColor(R.color.black));
			tv.setTextSize(contentTextSize);
			tv.setMinHeight(contentMiniHeight);
			tv.setText(subStrStart);
			allLength += subStrStart.length(); //加上非空白输入的文本长度
			lineBreakLayout.addView(tv);
			
			tempSize = 0;
			lineLength = 0;
			// After the counters reset, a remainder longer than a full line is split again, one
			// line per recursive call.
			formatTextView(subStrEnd);
		}
	}
	
	
	/**
    * 半角转全角字符串
    * 
    * @param input
    *            半角字符串.
    * @return 全角字符串.
    */
   public static String ToSBC(String input) {
        //半角转全角：
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == 32) {
                c[i] = (char) 12288;
                continue;
            }
            // Space (32) becomes the ideographic space 12288, and every other char below 127
            // shifts by 65248 into the full-width block, e.g. 'A' (65) becomes 65313 'Ａ'.
            if (c[i]<127)
                c[i] = (char) (c[i] + 65248);
        }
        return new String(c);
   }
	
	
	/***
	 * 去除重复的空白标识"_"，否则会在最后面多出一个不必要的空白输入框
	 * @param tag 目标字符串
	 * @return 处理完后的字符串
	 */
	private String replaceTag(String tag){
		String newTag = tag;
		// replaceAll works on non-overlapping pairs, so one pass over "a___b" gives "a__b", and
		// the recursion repeats until a single "_" is left: "a_b".
		if(newTag.indexOf("__")>-1){
			tag = newTag.replaceAll("__", "_");
			newTag = replaceTag(tag);
		}
		return newTag;
	}
	
	/**
	 * 判断字符串最后一位 是否是空白标识"_"
	 * @param tag 目标字符串
	 * @return true 是空白标识
	 */
	private boolean isLastTag(String tag){
		boolean isLastTag = false;
		// The callers pass text that contains "_", so it is never empty here.
		if("_".equals(tag.substring(tag.length()-1))){
			isLastTag = true;
		}
		return isLastTag;
	}
	
	/***
	 * 创建编辑框
	 * @param i 第几个编辑框，以便设置每个编辑框tag
	 */
	private void createEditText(int i,String[] text){
		if(edtList == null){
			edtList = new ArrayList<EditText>();
		}
		// answerMapList must hold an entry for every blank index; its expected answer's length
		// sets the field width.
		String answerStr = answerMapList.get(i).get("text");
		int answerStrSize = answerStr.length();
		
		
		
		EditText et = new EditText(context);
		
		et.setTag(i);
		et.setTextColor(Color.BLACK);
		et.setBackgroundResource(R.drawable.textfield_disabled_holo_light);
		et.setGravity(Gravity.CENTER_VERTICAL);
		et.setMinHeight(contentMiniHeight);
		et.setCursorVisible(true);
			
		// An answer that would overflow the line gets the remaining width minus 3 ems, at least 5,
		// and the line is counted as full. E.g. maxSizeLine 20, tempSize 12, answer 10: 22 > 20
		// and 20-12-3 = 5 is not above 5, so 5 ems and tempSize 20. A fitting 4-char answer gets 6
		// ems but advances the counters by 4.
		if(tempSize+answerStrSize>maxSizeLine){
			if(maxSizeLine-tempSize-3>5){
				et.setEms(maxSizeLine-tempSize-3);
			}else{
				et.setEms(5);
			}
			allLength += (maxSizeLine-tempSize-3);
			tempSize=maxSizeLine;
			lineLength=maxSizeLine;
		}else{
			et.setEms(answerStrSize+2);
			allLength += (answerStrSize + 2); // 加上空白输入的文本长度
			tempSize=tempSize+answerStrSize;
			lineLength=lineLength+answerStrSize;
		}
		et.setSingleLine(true);
		et.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return false;
				}
		});
		et.setTextSize(contentTextSize);
		et.setEnabled(hasNotAnswer);
		// Blanks are created in index order, so inserting at i adds to the end of the list.
		edtList.add(i,et);
		lineBreakLayout.addView(et);
				
	}
	
	
	/***
	 * 创建文本框
	 * @param i 第几段文本
	 */
	private void createTextView(int i,String[] text){
		formatTextView(text[i]);
	}
	
	
	/***
	 * 得到答案
	 * @return 答案
	 */
	@SuppressWarnings("unchecked" )
	public String getAnswer(){
		// Returns the title with each blank replaced by its expected answer, e.g. "A_B_" with
		// answers x and y gives "AxBy"; a title without "_" gives "".
		StringBuffer sb = new StringBuffer();
		String data = this.title;
		
		
		if (data.indexOf("_")>-1) {
			String Tdata =replaceTag(data);
			
			String[] text = Tdata.split("_");
			for(int i=0;i<text.length;i++){
				sb.append(text[i]);
				if(i<text.length-1){
					sb.append(((List<Map<String,String>>)examCourseDTO.getAnswer()).get(i).get("text")); // 填充空白输入框的答案
				}
			}
			if(isLastTag(Tdata)){
				sb.append(((List<Map<String,String>>)examCourseDTO.getAnswer()).get(text.length-1).get("text")); // 最后生成一个空白输入框的答案
			}
		}
		return sb.toString();
	}
	
	/**
	 * null or the text "null" gives 0; any other value is parsed as a double and truncated toward
	 * zero, e.g. "3.7" gives 3.
	 */
	private int strDoubleToInteger(String strDouble){
		if("null".equals(String.valueOf(strDouble))){
			return 0;
		}else{
		    double y = Double.valueOf(strDouble) / 1;
			return (int)y;
		}
	}
	
	
	/**
	 * 返回答案题
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public QuestionAnswerBean getAnswerBean(){
		List<Map<String,String>> listmap = new ArrayList<Map<String, String>>();
		List<Map<String,String>> answerList = (List<Map<String,String>>)examCourseDTO.getAnswer();
		String success = "1";
		// Each blank's typed text is stored as entered, but compared after trimming; a single
		// mismatch turns success to "0".
		for(int i=0;i<edtList.size();i++){
			Map<String,String> map = new HashMap<String, String>();
			map.put("value", String.valueOf(i));
			map.put("text", edtList.get(i).getText().toString());
			
			if(!answerList.get(i).get("text").equals(edtList.get(i).getText().toString().trim())){
				if("1".equals(success)){
					success = "0";
				} 
			}
			listmap.add(map);
		}
		QuestionAnswerBean bean = new QuestionAnswerBean();
		bean.setId(examCourseDTO.getId());
		bean.setAnswer(listmap);
		bean.setSuccess(Integer.valueOf(success));
		return bean;
	}
	
	/***
	 * 获取一行能容下多少汉字
	 * @param activity
	 * @param context
	 * @return 容纳的最大汉字数
	 */
	private int getMaxCharsPerLine(Activity activity,Context context){
		// Measures "b" at the default text size and counts one Chinese character as two such
		// widths, e.g. a 1080 px window and a 20 px "b" give 27 characters per line.
		TextView tv = new TextView(context);
		tv.setText("b");
		Paint paint = new Paint();
		paint.setTextSize(tv.getTextSize());
		float size = paint.measureText(tv.getText().toString());
		return (int) (PhoneUtils.getWindowWidth(activity) / (size*2));
	}
	
	/**
	 * Stores the display density in density, which the constructors need before they compute
	 * contentTextSize.
	 */
	private int initDensity(Activity activity){
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;
		return metrics.widthPixels;  
	}
}
