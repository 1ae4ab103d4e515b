/*
 * Shows an app-settings screen: a header whose back icon closes it, and a two-tab pager with one
 * AppSettingFragment per tab, served by a FragmentPagerAdapter from a fixed fragment list.
 * onCreate loads app items through AppContext and queries Appx records from the database. It then
 * builds the fragments before the adapter is attached, because getItem indexes that list. The
 * adapter records a tag for each page it instantiates. When a fragment reports a click through
 * FragmentListener, the pages under the first two recorded tags are looked up and told to update.
 * Every exit, by back key or header icon, goes through finish, which returns result code 3 with a
 * refresh extra.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.Appx;
import cn.teldebex.xiaoxin.utils.AppxUtils;
import cn.teldebex.xiaoxin.view.fragment.AppSettingFragment;
import cn.teldebex.xiaoxin.view.fragment.listener.FragmentListener;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.ViewType;
import cn.teldebex.xiaoxin.widget.tabpageindicator.TabPageIndicator;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.metroui.widget.RotateImageView;
import com.lidroid.xutils.db.DbUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用设置
 */
public class AppSettingView extends FoxIocActivity implements FragmentListener {

	/**
	 * Filled from the database in onCreate; stays null if the query throws.
	 */
	private List<Appx> appxs;
	private ListView appsLv;
	private AppContext appContext;
	private List<Fragment> list;
	private FragmentManager fm;
	private AppSettingFragment appSettingFragment0;
	private AppSettingFragment appSettingFragment1;
	/**
	 * Tags are appended in instantiateItem call order, so update(0) and update(1) read the first
	 * two pages the pager created.
	 */
	private List<String> tagList;
	private TabPageIndicatorAdapter adapter;
	private HeaderView headerView;
	private RotateImageView headerBack;
	/**
	 * Its length fixes the page count at two, and each index matches the fragment at the same
	 * index in list.
	 */
	private final static String[] TITLE = { "全部应用", "我的应用" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_application_setting);
		initHeader(savedInstanceState);

		appsLv = (ListView) findViewById(R.id.appsLv);
		appContext = (AppContext) getApplication();
		appContext.getAppItems(); // 加载应用数据
		DbUtils db = FoxDB.create(appContext, Constants.DB_NAME, Constants.DB_VERSION);

		// A failed query is only printed; the screen is still built, with appxs left null.
		try {
			appxs = AppxUtils.getInstance().queryAll(db);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Must run before pager.setAdapter, since the adapter's getItem reads list.
		initFragment();
		fm = getSupportFragmentManager();
		tagList = new ArrayList<String>();
		adapter = new TabPageIndicatorAdapter(getSupportFragmentManager());

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);

		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		indicator
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					public void onPageScrollStateChanged(int arg0) {
					}

					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					// Each tab switch asks the pager to recheck its pages.
					public void onPageSelected(int arg0) {
						adapter.notifyDataSetChanged();
					}
				});
	}

	class TabPageIndicatorAdapter extends FragmentPagerAdapter {
		public TabPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return list.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLE[position % TITLE.length];
		}

		@Override
		public int getCount() {
			return TITLE.length;
		}

		// support-v4 r7 has no getItemId: its page tags use the position.
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Uses the same tag format FragmentPagerAdapter gives its fragments, e.g. container id
			// 5 and position 1 give "android:switcher:5:1", so findFragmentByTag can find the page
			// later.
			tagList.add(makeFragmentName(container.getId(), (int) getItemId(position)));
			return super.instantiateItem(container, position);
		}

		/**
		 * item must be below the number of recorded tags; a tag whose fragment is not in the
		 * manager yields null and is skipped.
		 */
		public void update(int item) {
			Fragment fragment = fm.findFragmentByTag(tagList.get(item));
			if (fragment != null) {
				((AppSettingFragment) fragment).update();
			}
		}
	}

	private void initFragment() {
		list = new ArrayList<Fragment>();
		appSettingFragment0 = new AppSettingFragment(this, 0);
		appSettingFragment1 = new AppSettingFragment(this, 1);
		list.add(appSettingFragment0);
		list.add(appSettingFragment1);
	}

	private void initHeader(Bundle savedInstanceState) {
		headerView = new HeaderView(this, ViewType.MAIN);
		headerView.onCreate(savedInstanceState);
		headerView.getRivBack().setVisibility(View.VISIBLE);
		headerView.setTitle("应用中心");
		headerBack = headerView.getRivBack();
		headerBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(); // 返回事件
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed through the overridden finish so the refresh result is set; false is
		// returned instead of the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void finish() {
		// The intent only carries the result; the int 1 under key_flush_boolean together with
		// result code 3 reaches whichever activity started this one.
		Intent i = new Intent(AppSettingView.this, Main.class);
		i.putExtra("key_flush_boolean", 1); // 通知主界面刷新
		setResult(3, i);
		super.finish();
	}

	/**
	 * 返回视图的名字,用于fragment动态添加的view的命名
	 * 
	 * @return 名字
	 */
	public static String makeFragmentName(int viewId, int index) {
		return "android:switcher:" + viewId + ":" + index;

	}

	@Override
	public void onFragmentClickListener(int item) {
		// The clicked item is ignored; both tabs are refreshed every time.
		adapter.update(0);
		adapter.update(1);
	}
}
