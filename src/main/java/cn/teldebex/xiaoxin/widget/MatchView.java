/*
 * Builds a matching exercise inside a container layout: a grid of prompts beside a drag-sortable
 * list of answers that the user reorders by swapping rows, then scores the final order against the
 * order first given. The expected call order is the constructor, optionally initArguments, then
 * setList or setObject, then createMatchingView. setViewIndex must be called before image
 * refreshes need it, and setExamCourseDTO before getAnswerBean. Both lists are shared by reference
 * with their adapters, and row heights travel through a "height" string that applyRowHeights
 * writes into every row map and the adapters read back. Rows render HTML, and when their images
 * load the whole view is resized and re-inserted.
 */
package cn.teldebex.xiaoxin.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.dto.ExamCourseDTO;
import cn.teldebex.xiaoxin.manager.dto.QuestionAnswerBean;
import cn.teldebex.xiaoxin.utils.ImageGetter;
import cn.teldebex.xiaoxin.utils.ImageGetterListener;

import com.cysano.foxutils.media.BitmapManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi") public class MatchView {

	private DragSortListView lvdrag;
	private CustomGridView lvQuession;
	private DragListAdapter adtdrag;
	private QuessionListAdapter adtQuession;
	private Context context;
	private LinearLayout.LayoutParams layoutparams;
	private Activity activity;
	private BitmapManager bitmapManager;
	private View matchView;
	/**
	 * Static, so initArguments on any instance changes the width for every instance; it is also
	 * the exact width each row is measured at.
	 */
	public static int screenWidth;		//用来取屏幕宽给imageGetter用于规定图片最大宽
	private List<Map<String,String>> listQuession;
	/**
	 * Expected order, copied in setList; getAnswerBean compares the user's order against it.
	 */
	private List<Map<String,String>> listAnswer;
	private List<Map<String,String>> listdrag;
	private Map<String,Object> dataMap;
	private ExamCourseDTO examCourseDTO;
	/**
	 * Slot at which an image refresh re-inserts matchView into llcontainer; stays 0 unless
	 * setViewIndex is called.
	 */
	private int viewIndex;
	/**
	 * Tallest row seen by the first measureMaxItemHeight call, which applyRowHeights makes on the
	 * drag list; it is fixed after that.
	 */
	private int firstMaxHeight;
	/**
	 * Running maximum over every row ever measured in both lists; it is never reset, so it only
	 * grows.
	 */
	private int itemMaxHeight;
	/**
	 * Largest image height reported by any refresh callback so far.
	 */
	private int imageMaxHeight;
	private boolean hasMove = false;
	private LinearLayout llcontainer;

	/**
	 * Replaced in the constructor by the match_item_height dimension, so the 80 does not survive
	 * construction.
	 */
	private int itemHeight = 80;
	private boolean isFirstHeightFlag = true;

	public MatchView(LinearLayout llcontainer,Context context){
		this.llcontainer = llcontainer;
		this.context = context;
		itemHeight = context.getResources().getDimensionPixelSize(R.dimen.match_item_height);
	}
	/**
	 * Optional: without an activity, images still load but never trigger the resize in
	 * buildImageGetter; without a bitmapManager, one is created on first render.
	 */
	public void initArguments(Activity activity,BitmapManager bitmapManager,int screenWidth) {
		this.activity = activity;
		this.bitmapManager = bitmapManager;
		MatchView.screenWidth = screenWidth;
	}
	/**
	 * The casts only check that each argument is a List; rows of another type fail later, where a
	 * row is read as a map.
	 */
	public void setObject(Object listdrag, Object listQuession) {
		setList((List<Map<String, String>>)listdrag, (List<Map<String, String>>)listQuession);
	}
	/**
	 * 数据和提交给后台的答案的集合都是相同的
	 * @param listdrag
	 * @param listQuession
	 */
	public void setList(List<Map<String,String>> listdrag, List<Map<String,String>> listQuession) {
		// listAnswer is a copy of the right answer, taken before the shuffle, the swaps and the row
		// heights change listdrag and its rows.
		this.listAnswer = new Gson().fromJson(new Gson().toJson(listdrag),
				new TypeToken<List<Map<String, String>>>() {}.getType());
		// Kept by reference, so the shuffle and the drop swaps reorder the caller's own list.
		this.listdrag = listdrag;
		this.listQuession = listQuession;
	}
	public boolean hasMove() {
		return hasMove;
	}
	private void shuffle(boolean beshuffle) {
		// Runs only for an editable view, so a read-only view keeps the given order.
		if(beshuffle) {
			Collections.shuffle(listdrag);
		}
	}
	public void setExamCourseDTO(ExamCourseDTO examCourseDTO) {
		this.examCourseDTO = examCourseDTO;
	}

	/**
	 * Swaps rather than moves: dropping row 0 at position 2 exchanges rows 0 and 2 and leaves row
	 * 1 in place. Because getAdapterList returns the listdrag object, the swap also changes what
	 * getAnswerBean reads.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (from != to) {
				adtdrag.getItem(from);
				// Set only when a row really changes position, and never cleared.
				hasMove = true;
				Collections.swap(adtdrag.getAdapterList(), from, to);
				adtdrag.notifyDataSetChanged();
            }
        }
    };
    /**
     * 刷新dragView
     */
	public void updateDragView(Object listdrag) {
		this.listdrag = (List<Map<String, String>>) listdrag;
		// Before createMatchingView has run, the new list is only stored, and the first build uses
		// it. listAnswer is not recopied, so scoring still uses the order given to setList.
		if(adtdrag != null) {
			// The adapter shows and swaps the new list, which getAnswerBean reads.
			adtdrag = new DragListAdapter(context, this.listdrag);
			lvdrag.setAdapter(adtdrag);
		}
	}
    @SuppressWarnings("unchecked")
	public void createMatchingView(boolean canTouchListView) {
    	// Shuffling before the adapter is built means the first rendering already shows the mixed
    	// order.
    	shuffle(canTouchListView);
    	matchView = LayoutInflater.from(context).inflate(R.layout.layout_subject_matchview, null);
    	lvdrag = (DragSortListView) matchView.findViewById(R.id.id_lv_subject_drag);
    	adtdrag = new DragListAdapter(context, listdrag);
    	lvdrag.setAdapter(adtdrag);
    	lvdrag.setDropListener(onDrop);
    	lvdrag.setEnabled(canTouchListView);

    	lvQuession = (CustomGridView) matchView.findViewById(R.id.id_lv_subject_quession);
    	adtQuession = new QuessionListAdapter(context, listQuession);
    	lvQuession.setAdapter(adtQuession);


    	// No image has loaded yet, so every row gets the first measured height; image callbacks
    	// later call this again with a larger value.
    	int height = applyRowHeights(0);
    	layoutparams =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	layoutparams.height = height;
		// One match_minimum_height per answer row: for example, 4 rows at 60 px give 240 px.
		matchView.setMinimumHeight(listdrag.size() *
				context.getResources().getDimensionPixelSize(R.dimen.match_minimum_height));
    	llcontainer.addView(matchView,layoutparams);
    	llcontainer.invalidate();
    }
    public void setViewIndex(int index) {
    	viewIndex = index;
    }
    /**
     * 利用gridView和dragListView的行间距和图片加载的最大size得到整个matchView的高度
     * @param imageHeight
     */
    @SuppressWarnings("unchecked")
	private int applyRowHeights(int imageHeight) {
    	// The row count comes from the question grid only, and is multiplied by the tallest row of
    	// either list.
    	int count = lvQuession.getCount();
    	measureMaxItemHeight(lvdrag);
    	measureMaxItemHeight(lvQuession);
    	//第一项的高度 + 图片加载的最大高度
    	int mHeight = firstMaxHeight;
    	// With firstMaxHeight at 120, a 90 px image leaves rows at 120, while a 200 px image gives
    	// 320, because the image height is added to the text height.
    	if(imageHeight > firstMaxHeight) {
    		mHeight = firstMaxHeight + imageHeight;
    	}
    	if(listdrag != null) {
    		int dragSize = listdrag.size();
        	for(int i = 0; i < dragSize; i++) {
        		// Stored as a decimal string because the row maps hold strings; the adapters parse
        		// it back with Integer.parseInt.
        		listdrag.get(i).put("height",mHeight + "");
        	}
    	}
    	if(listQuession != null) {
    		int quessionSize = listQuession.size();
    		for(int i = 0; i < quessionSize; i++) {
    			listQuession.get(i).put("height",mHeight + "");
    		}
    	}
    	adtQuession.notifyDataSetChanged();
    	adtdrag.notifyDataSetChanged();
        // Measurement ran before the new heights were written, so itemMaxHeight reflects the
        // previous pass. Example: 4 questions, a tallest row of 150 and a divider of 2 give (150 +
        // 2) * 4 = 608.
        return (itemMaxHeight + lvdrag.getDividerHeight()) * count;
    }
    /**
     * 测量ListView或者gridView中各项的高度，记录其中的最大高度
     * @param listView
     */
    @SuppressLint("NewApi")
	public void measureMaxItemHeight(AbsListView listView) {
        ListAdapter mAdapter = listView.getAdapter();
        if (mAdapter != null) {
        	int tempHeigh;
            for (int i = 0; i < mAdapter.getCount(); i++) {
                // Each row is rebuilt through getView and measured at exactly screenWidth wide
                // with unbounded height, so a stored "height" entry or the wrapped HTML text
                // decides its size.
                View mView = mAdapter.getView(i, null, listView);
                int widthSpec = View.MeasureSpec.makeMeasureSpec(screenWidth,
                        View.MeasureSpec.EXACTLY);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED);
                mView.measure(widthSpec, heightSpec);
				tempHeigh = mView.getMeasuredHeight();
				tempHeigh = tempHeigh > itemMaxHeight ? tempHeigh : itemMaxHeight;
                itemMaxHeight = tempHeigh;
            }  
            // Only the first call that finds an adapter fixes firstMaxHeight; later calls,
            // including the one for the grid, leave it unchanged.
            if(isFirstHeightFlag) {
            	firstMaxHeight = itemMaxHeight;
            }
            isFirstHeightFlag = false;
        } 
        
    }
	/**
	 * Returns 0 for a null argument or the text "null"; otherwise it parses a double and truncates
	 * toward zero, so "3.7" gives 3 and "-2.5" gives -2. Any other non-numeric text throws
	 * NumberFormatException.
	 */
	private int strDoubleToInteger(String strDouble) {
		return ("null".equals(String.valueOf(strDouble))? 0:(int) (Double.valueOf(strDouble) / 1));
	}
	public QuestionAnswerBean getAnswerBean() {
		List<Map<String, String>> answer = new ArrayList<Map<String,String>>();
		// Each answer row records its 1-based slot as value, plus the text now in that slot: the
		// row in third place gets value "3".
		for(int i = 0; i < listdrag.size(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("value",(i+1) + "");
			map.put("text",listdrag.get(i).get("text"));
			answer.add(map);
		}
		QuestionAnswerBean bean = new QuestionAnswerBean();
		// examCourseDTO must be set beforehand, or this throws a NullPointerException.
		bean.setId(examCourseDTO.getId());
		bean.setAnswer(answer);
		Gson gson = new Gson();
		// Success is 1 only when both lists hold the same rows in the same order.
		bean.setSuccess(Integer.valueOf(gson.toJsonTree(listAnswer).equals(gson.toJsonTree(answer))?"1":"0"));
		return bean;
	}
	
	/**
	 * Shows each row's value as the label and its text as HTML, at the stored row height when one
	 * exists.
	 */
	public class QuessionListAdapter extends ArrayAdapter<Map<String,String>>{
		
		private List<Map<String,String>> list;
		
		public QuessionListAdapter(Context context,List<Map<String,String>> list){
			super(context, 0, list);
			this.list = list;
		}
		
		@SuppressLint("NewApi") @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated on every call and convertView is ignored, so each measurement
			// and each display gets its own view.
			View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_subject_matchview_quession, null);
			TextView textView = (TextView) view.findViewById(R.id.id_tv_subject_item);

			if(list.get(position).get("height") != null) {
				textView.setHeight(Integer.parseInt(list.get(position).get("height")));
			}
			TextView tvLabel = (TextView) view.findViewById(R.id.id_tv_subject_item_before);
			tvLabel.setText(list.get(position).get("value"));
			buildImageGetter(textView,list.get(position).get("text"));
			return view;
		}
		
		@Override
		public Map<String, String> getItem(int position) {
			return super.getItem(position);
		}
	}
	
	/**
	 * Backed by the same list object it was given, which getAdapterList exposes so onDrop can swap
	 * rows in place.
	 */
	public class DragListAdapter extends ArrayAdapter<Map<String,String>>{
		private List<Map<String,String>> list;
		
		public DragListAdapter(Context context,List<Map<String,String>> list){
			super(context, 0, list);
			this.list = list;
		}
		
		public List<Map<String,String>> getAdapterList() {
			return list;
		}

		@SuppressLint("NewApi") @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_subject_matchview_item, null);
			TextView textView = (TextView) view.findViewById(R.id.drag_handle);

			if(list.get(position).get("height") != null) {
				textView.setHeight(Integer.parseInt(list.get(position).get("height")));
			}
			buildImageGetter(textView,list.get(position).get("text"));
			return view;
		}
		
		@Override
		public Map<String, String> getItem(int position) {
			return super.getItem(position);
		}
	}
	/**
	 * Renders content as HTML into v, with ImageGetter sizing images against screenWidth. When an
	 * activity is known, each image-load callback re-renders on the UI thread with images limited
	 * to screenWidth / 2.5 (1080 px gives 432).
	 */
	@SuppressLint("NewApi") private void buildImageGetter(final TextView v,final String content) {
		// Created lazily when initArguments was skipped or given null.
		if(bitmapManager == null) {
			bitmapManager = new BitmapManager();
		}
		ImageGetter mImageGetter = new ImageGetter(context,bitmapManager,content, screenWidth);
		if(activity != null) {
			mImageGetter.setmImageGetterListener(new ImageGetterListener() {
				public void refreshGetter(final int h) {
					activity.runOnUiThread(new Runnable() {
						@SuppressLint("NewApi") public void run() {
						        v.setText(Html.fromHtml(content, new ImageGetter(context, bitmapManager, content, (int) (screenWidth / 2.5)), null));
								// Keeps the largest height reported by any row's images, so a
								// smaller later image never shrinks the rows.
								imageMaxHeight = h > imageMaxHeight? h : imageMaxHeight;
								int height = applyRowHeights(imageMaxHeight);
						    	layoutparams =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						    	layoutparams.height = height;
								// Removing and re-adding at viewIndex applies the new height while
								// keeping the view in its slot among the container's children.
								llcontainer.removeView(matchView);
								llcontainer.addView(matchView,viewIndex,layoutparams);
								llcontainer.invalidate();
						}
					});
				}
			});
		}
		// This first rendering happens immediately; the listener above acts only once images
		// report in.
		v.setText(Html.fromHtml(content,mImageGetter, null));
	}
}
