/*
 * Hosts one of two fragments in a single container, the weike list (TweetWeiKeView) or the publish
 * view (TweetPubWeiKeView), and switches between them from the header's two conversion tabs.
 * weikeSiftFlag records which tab is active, so the header's sort button forwards to openSiftView
 * on the matching fragment. When the activity is recreated, it looks up the fragment that the
 * FragmentManager restored and re-links the field, the flag and the header tab to it. The back key
 * finishes the activity outright instead of popping the fragment back stack.
 */
package cn.teldebex.xiaoxin.view;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragmentActivity;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.metroui.widget.RotateImageView;

/**
 * 微课信息
 */
public class TweetWeiKeFragmentActivity extends FoxIocFragmentActivity {
	// 获取该工具的资源管理，主要为了使用其中的字符串数据
	private Resources res;
	/**
	 * Shared by both switch paths; each switch begins a fresh transaction here before committing
	 * it.
	 */
	private FragmentTransaction ft;
	// 操作文本控件
	private TextView tvOperate;
	// 微课信息控件
	private TweetWeiKeView tweetWeiKeFragment;
	// 发布微课控件
	private TweetPubWeiKeView tweetPubWeiKeFragment;
	// 微课信息分拣切换标志
	private int weikeSiftFlag = 0;
	// 微课信息
	private static final int WEIKE_SIFT = 0;
	// 发布微课
	private static final int WEIKE_SIFT_PUB = 1;
	@ViewInject(id = R.id.widget_header_back)
	private RotateImageView ritBack;
	@ViewInject(id = R.id.widget_header_title)
	private TextView tvTitle;
	private FragmentManager fmanager;
	private HeaderView headerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_contacts_activity);
		// 获取相关的资源，如：字符串数据等
		res = getResources();

		// res must already be set, because initHeaderView reads labels from it; initHeaderView
		// must also run before the restore branch below, which calls
		// headerView.selectConversionContacts().
		initHeaderView(savedInstanceState);

		// Only a fresh start adds the list fragment; after recreation the manager re-attaches
		// whatever was showing, and adding again would put a second fragment in the container.
		if (savedInstanceState == null) {
			tweetWeiKeFragment = new TweetWeiKeView();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.view_contacts_activity_rel, tweetWeiKeFragment)
					.commit();
		} else {
			// Re-link the restored fragment so the sort button reaches it; if the publish view was
			// showing, restore the flag and the header tab, otherwise the flag keeps its default
			// WEIKE_SIFT.
			Fragment restored = getSupportFragmentManager().findFragmentById(
					R.id.view_contacts_activity_rel);
			if (restored instanceof TweetWeiKeView) {
				tweetWeiKeFragment = (TweetWeiKeView) restored;
			} else if (restored instanceof TweetPubWeiKeView) {
				tweetPubWeiKeFragment = (TweetPubWeiKeView) restored;
				weikeSiftFlag = WEIKE_SIFT_PUB;
				headerView.selectConversionContacts();
			}
		}
	}

	/**
	 * Builds a new list fragment on every call and replaces the container's content with it; the
	 * earlier entry named "tweetWeiKeFragment" is popped inclusively before the new one is pushed
	 * under the same name.
	 */
	private void showTweetWeiKeFragment() {
		fmanager = getSupportFragmentManager();
		ft = fmanager.beginTransaction();
		tweetWeiKeFragment = new TweetWeiKeView();
		ft.replace(R.id.view_contacts_activity_rel, tweetWeiKeFragment);
		fmanager.popBackStack("tweetWeiKeFragment",
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
		ft.addToBackStack("tweetWeiKeFragment");
		ft.show(tweetWeiKeFragment);
		ft.commit();
	}

	/**
	 * 设置微课信息头部工具条，其中显示切换按钮、返回按钮和筛选按钮
	 * 
	 * @param savedInstanceState
	 *            Bundle 该activity最近存储的状态
	 */
	private void initHeaderView(Bundle savedInstanceState) {
		// 实例化头部工具条
		headerView = new HeaderView(this, ViewType.TWEET_PUBLIC_WEIKE);
		headerView.onCreate(savedInstanceState);
		// The conversion tabs take the place of the title: left for viewable weike, right for
		// published weike.
		headerView.getTitleConversion().setVisibility(View.VISIBLE);
		headerView.hideTitle();
		headerView.getConversionLeftTextView().setText(
				res.getString(R.string.tv_in_weike_sift));
		headerView.getConversionRightTextView().setText(
				res.getString(R.string.tv_out_weike_sift));
		headerView
				.setOnButtonClickListener(new HeaderView.OnButtonClickListener() {
					@Override
					public boolean onClick(View v) {
						// The chat tab shows the list and the contacts tab shows the publish view;
						// the flag is set before switching so the sort button follows the tab.
						switch (v.getId()) {

						case R.id.widget_header_conversion_chat:
							weikeSiftFlag = WEIKE_SIFT;
							headerView.selectConversionChat();
							showTweetWeiKeFragment();
							break;
						case R.id.widget_header_conversion_contacts:
							weikeSiftFlag = WEIKE_SIFT_PUB;
							headerView.selectConversionContacts();
							fmanager = getSupportFragmentManager();
							ft = fmanager.beginTransaction();
							// A new publish fragment each time; its back stack entry "cvfragment"
							// is pushed without popping earlier ones.
							tweetPubWeiKeFragment = TweetPubWeiKeView
									.newInstance(123456);
							ft.replace(R.id.view_contacts_activity_rel,
									tweetPubWeiKeFragment);
							ft.addToBackStack("cvfragment");
							ft.show(tweetPubWeiKeFragment);
							ft.commit();
							break;
						}

						return false;
					}
				});

		ritBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The operate text acts as the sort button and routes by weikeSiftFlag, since the header
		// itself is shared by both fragments.
		tvOperate = headerView.getOperateTextView();
		tvOperate.setVisibility(View.VISIBLE);
		tvOperate.setText(res.getString(R.string.tv_sort));
		tvOperate.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (weikeSiftFlag == WEIKE_SIFT) {
							gotoWeikeSift();
						} else {
							gotoPubWeikeSift();
						}
					}
				});
	}

	/**
	 * The null guard makes the sort button a no-op until a list fragment exists.
	 */
	private void gotoWeikeSift() {
		if (null != tweetWeiKeFragment) {
			tweetWeiKeFragment.openSiftView();
		}
	}

	/**
	 * Stays null until the publish tab is first chosen or restored, so sorting before that does
	 * nothing.
	 */
	private void gotoPubWeikeSift() {
		if (null != tweetPubWeiKeFragment) {
			tweetPubWeiKeFragment.openSiftView();
		}
	}

	/**
	 * Supplies the bean configuration resource name that the FoxIoc base class asks for.
	 */
	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		
		return this.getClass();
	}

	/**
	 * Back finishes the activity at once and returns true to consume the key, so the entries
	 * pushed by tab switches are never popped this way.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
