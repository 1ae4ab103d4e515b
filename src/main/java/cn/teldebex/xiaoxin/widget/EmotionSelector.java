/*
 * Builds and drives an emoji panel for a chat input, using views that already sit in the host
 * activity's layout. onCreate looks up the panel, pager, dot box and tab bar, then
 * showNormalEmotions builds one grid page per emoji page, a matching row of dots and a pager
 * adapter. Paging the pager checks the dot at the same index. Tapping a grid cell becomes an
 * EmotionActionListener callback: delete, blank, or a SpannableString that renders the emoji as an
 * image. isVisible and onKeyDown read vEmotions without a null check, so onCreate must run before
 * them.
 */
package cn.teldebex.xiaoxin.widget;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.teldebex.xiaoxin.FakeActivity;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.EmotionPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class EmotionSelector extends FakeActivity {
	/* 活动宿主 */
	private Activity activity;
	/* 表情布局 */
	private View vEmotions;
	/* 表情Pager */
	private ViewPager pagerEmotions;
	/* 普通表情Pager布局List */
	private List<EmotionPager> normalEmotionViews;
	/* 阿狸表情Pager布局List */
	private List<EmotionPager> aliEmotionViews;

	/* 表情原点容器 */
	private LinearLayout llEmotionDots;
	/* 表情标签框 */
	private RadioGroup rgEmotions;
	/* 普通表情原点框 */
	private RadioGroup rgEmotionNormal;
	/* 阿狸表情原点框 */
	private RadioGroup rgEmotionAli;

	/* 普通表情容器 */
	private PagerAdapter padtEmotionNormal;
	/* 阿狸表情容器 */
	private PagerAdapter padtEmotionAli;

	/* 监听表情选择 */
	private EmotionActionListener emotionActionListener;

	/**
	 * Only keeps the host activity; no view is looked up until onCreate.
	 */
	public EmotionSelector(Activity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Returns no layout of its own; onCreate finds every view by id in the host activity instead.
	 */
	@Override
	public View layoutView() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		vEmotions = activity.findViewById(R.id.widget_chat_input_emotions);
		pagerEmotions = (ViewPager) activity
				.findViewById(R.id.widget_chat_input_emotions_pager);
		llEmotionDots = (LinearLayout) activity
				.findViewById(R.id.widget_chat_input_emotions_dots_box);
		rgEmotions = (RadioGroup) activity
				.findViewById(R.id.widget_chat_input_emotions_tabs);

		// Fills the pager with normal emoji first, so content is shown before the tab bar is
		// examined.
		showNormalEmotions();
		// A tab bar with a single child offers no choice, so it is hidden.
		if (rgEmotions.getChildCount() == 1) {
			rgEmotions.setVisibility(View.GONE);
			showNormalEmotions();
		} else {
			rgEmotions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Only the normal tab id rebuilds the pager; any other checked id is ignored.
					switch (checkedId) {
					case R.id.widget_chat_input_emotions_normal:
						showNormalEmotions();
						break;

					default:
						break;
					}
				}
			});
		}
	}

	private void showNormalEmotions() {
		// The page list is built once and then reused. The first createEmotionPager(0, 1) call
		// serves only to ask its adapter for the total page count. With a total of 3, pages 1, 2
		// and 3 are then created, so four grids are inflated in all.
		if (normalEmotionViews == null) {
			normalEmotionViews = new ArrayList<EmotionPager>();
			int pageNumber = createEmotionPager(0, 1).getTotalPage();
			for (int i = 0; i < pageNumber; i++) {
				normalEmotionViews.add(createEmotionPager(0, i + 1));
			}
		}
		// The dot count equals the page count, so dot i always stands for page i.
		showEmotionRadioGroup(0, normalEmotionViews.size());
		((RadioButton) rgEmotionNormal.getChildAt(0)).setChecked(true);
		// Each call installs a new adapter over the same cached grids.
		padtEmotionNormal = getPagerAdapter(0);
		pagerEmotions.setAdapter(padtEmotionNormal);
		// Keeps the checked dot in step with the visible page. Index 2 in the pager checks the
		// third dot.
		pagerEmotions.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				((RadioButton) rgEmotionNormal.getChildAt(position))
						.setChecked(true);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		pagerEmotions.setCurrentItem(0);
	}

	/**
	 * The adapter reads the page lists live on every call. Type 0 is normal and type 1 is ali; any
	 * other type reports zero pages.
	 */
	private PagerAdapter getPagerAdapter(final int emotionType) {
		// 分页布局适配
		return new PagerAdapter() {

			@Override
			public int getCount() {
				int size = 0;
				switch (emotionType) {
				case 0:
					size = normalEmotionViews.size();
					break;
				case 1:
					size = aliEmotionViews.size();
					break;
				}
				return size;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key object is the grid view itself, as returned by instantiateItem.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View view = null;
				switch (emotionType) {
				case 0:
					view = normalEmotionViews.get(position).getGridView();
					break;
				case 1:
					view = aliEmotionViews.get(position).getGridView();
					break;
				}
				// Grids are cached and reused, and a view can have only one parent, so each grid
				// is added here and removed again in destroyItem.
				container.addView(view);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				switch (emotionType) {
				case 0:
					container.removeView(normalEmotionViews.get(position)
							.getGridView());
					break;
				case 1:
					container.removeView(aliEmotionViews.get(position)
							.getGridView());
					break;
				}
			}

			@Override
			public int getItemPosition(Object object) {
				// POSITION_NONE makes the ViewPager rebuild every page whenever the adapter
				// reports a change.
				return POSITION_NONE;
			}
		};
	}

	/**
	 * Builds one page: a grid inflated from view_emotions, backed by an EmotionPagerAdapter for
	 * the given type and 1-based page number.
	 */
	private EmotionPager createEmotionPager(final int emotionType,
			int currentPage) {
		GridView gridView = (GridView) activity.getLayoutInflater().inflate(
				R.layout.view_emotions, null);

		final EmotionPagerAdapter adapter = new EmotionPagerAdapter(emotionType,
				currentPage, activity);

		gridView.setAdapter(adapter);

		EmotionPager emotionPager = new EmotionPager(gridView, adapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The cell's tag picks the action: the delete marker, a blank or untagged cell, or
				// otherwise the emoji's text.
				String tag = (String) view.getTag();
				if ("tag_emotion_delete".equals(tag)) {
					if (emotionActionListener != null) {
						emotionActionListener.onEmotionDelete();
					}
				} else if ("tag_emotion_blank".equals(tag) || tag == null) {
					// 空白位置或无标签的格子
					if (emotionActionListener != null) {
						emotionActionListener.onBlankEmotionSelect();
					}
				} else {
					// With no listener set, every tap is ignored.
					if (emotionActionListener != null) {
						SpannableString ss = new SpannableString(tag);
						// The drawable resource id comes from the adapter's item id for that cell,
						// narrowed to int.
						Drawable d = activity.getResources().getDrawable((int) adapter.getItemId(position));
						int emotionSize = activity.getResources()
								.getDimensionPixelSize(
										R.dimen.widget_chat_input_emotion_item_show_size_small);
						// Sized as a square of the small show dimension, so the emoji sits at text
						// scale in the input.
						d.setBounds(0, 0, emotionSize, emotionSize);
						ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
						// The span covers the whole tag text, so the inserted text is drawn as the
						// image. EXCLUSIVE_INCLUSIVE lets text typed right after it join the span.
						ss.setSpan(span, 0, tag.length(),
								Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						emotionActionListener.onEmotionSelect(ss);
					}
				}
			}
		});

		return emotionPager;
	}

	/**
	 * A dot group is inflated once per type; totalPages only counts on that first call, and later
	 * calls just reattach the cached group.
	 */
	public void showEmotionRadioGroup(int emotionType, int totalPages) {

		switch (emotionType) {
		case 0:
			if (rgEmotionNormal == null) {
				rgEmotionNormal = (RadioGroup) activity.getLayoutInflater()
						.inflate(R.layout.widget_emotion_dots, null);
				// Clears whatever children the inflated dot layout already has, so the group holds
				// exactly totalPages dots.
				rgEmotionNormal.removeAllViews();
				for (int i = 0; i < totalPages; i++) {
					RadioButton dot = createRadioButton();
					rgEmotionNormal.addView(dot);
				}
			}

			// The box is emptied first so only one dot group shows at a time.
			llEmotionDots.removeAllViews();
			llEmotionDots.addView(rgEmotionNormal);
			break;
		case 1:
			if (rgEmotionAli == null) {
				rgEmotionAli = (RadioGroup) activity.getLayoutInflater()
						.inflate(R.layout.widget_emotion_dots, null);
				rgEmotionAli.removeAllViews();
				for (int i = 0; i < totalPages; i++) {
					RadioButton dot = createRadioButton();
					rgEmotionAli.addView(dot);
				}
			}

			llEmotionDots.removeAllViews();
			llEmotionDots.addView(rgEmotionAli);
			break;
		}
	}

	/**
	 * Each dot is a square of icon_dot_size_medium with a right margin of padding_medium. It is
	 * not clickable, so only paging changes which dot is checked.
	 */
	private RadioButton createRadioButton() {

		RadioButton dot = new RadioButton(activity);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				activity.getResources().getDimensionPixelSize(
						R.dimen.icon_dot_size_medium), activity.getResources()
						.getDimensionPixelSize(R.dimen.icon_dot_size_medium));
		params.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.padding_medium);

		dot.setButtonDrawable(R.drawable.icon_dot_small);
		dot.setClickable(false);
		dot.setChecked(false);
		dot.setLayoutParams(params);
		return dot;
	}

	public void setEmotionActionListener(
			EmotionActionListener emotionActionListener) {
		this.emotionActionListener = emotionActionListener;
	}

	/**
	 * 监听表情选择情况
	 */
	public interface EmotionActionListener {
		void onEmotionSelect(SpannableString sicon);

		void onEmotionDelete();

		void onBlankEmotionSelect();
	}

	/**
	 * Does nothing before onCreate has found the panel.
	 */
	public void hide() {
		if (vEmotions != null) {
			vEmotions.setVisibility(View.GONE);
		}
	}

	public void show() {
		if (vEmotions != null) {
			vEmotions.setVisibility(View.VISIBLE);
		}
	}

	public boolean isVisible() {
		return vEmotions.getVisibility() == View.VISIBLE;
	}

	/**
	 * 返回键按下时，若表情面板可见则隐藏并消费该事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back hides a visible panel and consumes the key. Back on a hidden panel returns false
		// without calling super. Every other key goes to the superclass.
		boolean consume = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (vEmotions.getVisibility() == View.VISIBLE) {
				vEmotions.setVisibility(View.GONE);
				consume = true;
			}
		} else {
			consume = super.onKeyDown(keyCode, event);
		}
		return consume;
	}
}
