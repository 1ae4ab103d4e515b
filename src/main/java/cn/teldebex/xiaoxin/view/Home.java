/*
 * Top-level home fragment: onCreateView builds the HeaderHome title bar and a ViewPager whose
 * pages come from listfrag, which holds a single TweetView. The other public methods forward
 * refresh and type changes to that TweetView, so they rely on onCreateView having run first, since
 * tweetView and mViewPager are only set there.
 */
package cn.teldebex.xiaoxin.view;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.view.FoxIocFragment;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.widget.headers.HeaderHome;

import com.cysano.foxutils.tool.HttpUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页主视图
 * 
 */
public class Home extends FoxIocFragment {
	public Home() {

	}

	enum HomeType {
		TWEET, SQUARE
	}

	/**
	 * Main界面
	 */
	private Main mainActivity;

	private Resources resources;

	@Inject
	private HttpUtils httpUtils;

	private List<Fragment> listfrag;

	private SectionsPagerAdapter mSectionsPagerAdapter;
	private ViewPager mViewPager;

	private int linewidth;

	private Matrix matrix;

	/**
	 * 移动动画持续时间
	 */
	private final long durationMillis = 300;
	/**
	 * 当前索引
	 */
	private int currIndex = 0;

	private int lineHeight = 3;
	/**
	 * 状态内容文字
	 */

	private String tweetTypeText;

	/**
	 * Refresh requests from outside go through here to the TweetView held in tweetView.
	 */
	private int tweetLeft, squareLeft;

	// 顶部标题栏
	private HeaderHome header;

	private TweetView tweetView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_home, null);

		// 头部
		header = new HeaderHome(this, view);
		header.onCreate(savedInstanceState);

		// 中部
		listfrag = new ArrayList<Fragment>();

		// 添加TweetView
		tweetView = new TweetView();
		listfrag.add(tweetView);

		if (AppContext.getInstance().getApps().contains("homeSquare")) {
		}
		mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) view.findViewById(R.id.pager);

		// 加载view
		mViewPager.setAdapter(mSectionsPagerAdapter);

		mViewPager.setCurrentItem(0);

		resources = getResources();

		return view;
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	/**
	 * Delegates to the TweetView; tweetView is null until onCreateView has run.
	 */
	public boolean isRefreshing() {
		return tweetView.isRefreshing();
	}

	/**
	 * Reports every key as unhandled, leaving key handling to the caller.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Acts only while the first pager page is shown: a visible argument resets the tweet type to
	 * 0, and GONE asks the TweetView to refresh its items.
	 */
	@SuppressLint("NewApi")
	public void refreshTweetItems(int visible) {

		if (mViewPager.getCurrentItem() == 0) {
			if (visible != View.GONE) {
				setTweetType(0);
			} else {
				tweetView.refreshTweetItems();
			}
		}
	}

	public void setTweetType(int type) {
		tweetView.setTweetType(type);
	}

	/**
	 * Serves pages straight from listfrag by index, so the page count is listfrag's size, which
	 * onCreateView leaves at one.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return listfrag.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
		}

		@Override
		public int getCount() {
			return listfrag.size();
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

}
