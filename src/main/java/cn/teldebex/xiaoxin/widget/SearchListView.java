/*
 * A ListView whose first header row is a search box. The edit box takes no focus, so a tap on it
 * hides the title through the CooperateTitle callback and opens a SearchDialog, created on the
 * first tap and then reused. The dialog gets a SearchHandler, and messages with
 * VIEW_STATE_HIDE_TITLE or VIEW_STATE_SHOW_TITLE hide or show the title. The dialog is built with
 * the AppContext held at the first tap, so setApplication has to come before it.
 */
package cn.teldebex.xiaoxin.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.dialog.SearchDialog;

import java.lang.ref.WeakReference;

/**
 * 朋友列表的listview
 * 
 * 
 */
public class SearchListView extends ListView  {
	/**显示标题*/
	public static final int VIEW_STATE_SHOW_TITLE = 0;
	/**隐藏标题*/
	public static final int VIEW_STATE_HIDE_TITLE = 1;
	

	private LayoutInflater inflater;
	/** 搜索布局 */
	private View searchView;

	
	/**搜索布局视图-初始顶部内边距 */
	private int headerOriginalPaddingTop;
	/** 搜索布局视图-测量高度 */
	private int headerContentHeight;

	/** 搜索框视图 */
	private RelativeLayout searchViewLayout;
	/** 编辑框 */
	private EditText etSearch;

	private Activity activity;
	
	/**搜索*/
	private AppContext appc;
	/**是否为公共号搜索*/
	private boolean isPubNot;
	
	private SearchDialog searchDialog;
	
	
	/**
	 * Holds this view only weakly, so a queued message cannot keep the list alive; messages after
	 * it is collected are dropped.
	 */
	private SearchHandler handler = new SearchHandler(this);

	public SearchListView(Context context) {
		super(context);
		init(context);
	}

	public SearchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void setApplication(AppContext appc){
		this.appc = appc;
	}
	private void init(final Context context) {
		inflater = LayoutInflater.from(context);
		searchView = inflater.inflate(R.layout.widget_search, null);
		this.addHeaderView(searchView);
		// 初始化下拉后出现的标题高度，像素值
		headerOriginalPaddingTop = searchView.getPaddingTop();

		headerContentHeight = searchView.getMeasuredHeight();
		etSearch = (EditText) searchView.findViewById(R.id.et_search_keyword);

		searchViewLayout = (RelativeLayout) searchView
				.findViewById(R.id.linear_contactlist_search_box);
		// Not focusable, so the box takes no typing itself and a tap only runs the click listener.
		etSearch.setFocusable(false);
		etSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Built once with the handler and the AppContext current at the first tap; later
				// setApplication calls do not reach it.
				if(searchDialog == null){
					searchDialog = new SearchDialog(context,handler,appc);
				}
				// The result activity is handed over only when isPubNot is true, and again on
				// every tap.
				if(isPubNot){
					searchDialog.setResultActivity(activity,true);
				}
				hideTile();
				searchDialog.show();
			}
		});

	}

	public void setResultActivity(Activity activity,boolean isPubNot){
		this.activity = activity;
		this.isPubNot = isPubNot;
	}
	private CooperateTitle mCooperateTitle;
	public void setTileListener(CooperateTitle s){
		mCooperateTitle =  s;
	}
	/**
	 * 隐藏Title
	 */
	private void hideTile() {
		// Without a CooperateTitle, the title calls do nothing.
		if(mCooperateTitle !=null){
			mCooperateTitle.hideTile();
		}
	}
	/**
	 * 显示Title
	 */
	private void showTitle() {
		if(mCooperateTitle != null){
			mCooperateTitle.showTitle();
		}
	}

	public RelativeLayout getSearchViewLayout() {
		return searchViewLayout;
	}

	/**
	 * 与之配合的标题
	 *
	 */
	public interface CooperateTitle{
		/**显示Title*/
		public void showTitle();
		/**隐藏Title*/
		public void hideTile();
		
	}
	static class SearchHandler extends Handler{
		WeakReference<SearchListView> reference;
		public SearchHandler(SearchListView view){
			reference =new WeakReference<SearchListView>(view); 
		}
		@Override
		public void handleMessage(Message msg) {
			SearchListView sl = reference.get();
			if (sl == null) {
				return;
			}
			// Other message codes are ignored.
			switch (msg.what) {
			case VIEW_STATE_HIDE_TITLE:
				sl.hideTile();
				break;
			case VIEW_STATE_SHOW_TITLE:
				sl.showTitle();
				break;
			}
		}
	}
}
