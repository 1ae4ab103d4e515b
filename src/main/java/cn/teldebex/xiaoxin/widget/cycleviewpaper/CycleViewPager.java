package cn.teldebex.xiaoxin.widget.cycleviewpaper;

import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.entity.Advertisement;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows advertisement pictures one page at a time, with a dot per advertisement. In cycle mode
 * the caller's picture list starts with a copy of the last picture and ends with a copy of the
 * first; when one of the copies is reached the pager jumps to the real page, so paging never
 * ends. With the wheel on, the next page is shown every setTime milliseconds, counted from the
 * user's last drag.
 */
public class CycleViewPager extends Fragment implements ViewPager.OnPageChangeListener {

	private static final int WHEEL = 100;

	private FrameLayout viewPagerLayout;

	private ViewPager viewPager;

	private LinearLayout indicatorLayout;

	private List<ImageView> imageViews = new ArrayList<ImageView>();

	private List<Advertisement> infos;

	private ImageView[] indicators;

	private ImageCycleViewListener listener;

	private CycleViewPagerHandler handler;

	private boolean isCycle = false;

	private boolean isWheel = false;

	private boolean isScrolling = false;

	/** Time between two automatic page changes, in milliseconds. */
	private int time = 5000;

	private int currentPosition = 0;

	/** When the user last let go of the pager. */
	private long releaseTime = 0;

	private Runnable wheelRunnable = new Runnable() {
		@Override
		public void run() {
			if (getActivity() != null && !getActivity().isFinishing() && isWheel) {
				handler.sendEmptyMessage(WHEEL);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_cycle_viewpager, container, false);
		viewPagerLayout = (FrameLayout) view.findViewById(R.id.cycle_viewpager_layout);
		viewPager = (ViewPager) view.findViewById(R.id.cycle_viewpager);
		indicatorLayout = (LinearLayout) view.findViewById(R.id.cycle_indicator);
		handler = new CycleViewPagerHandler(getActivity()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == WHEEL && imageViews.size() > 1) {
					// A page changes only when the user has not touched the pager for a full
					// period; otherwise the wheel waits one more period.
					if (!isScrolling && SystemClock.uptimeMillis() - releaseTime >= time - 500) {
						viewPager.setCurrentItem((currentPosition + 1) % imageViews.size(), true);
					}
					removeCallbacks(wheelRunnable);
					postDelayed(wheelRunnable, time);
				}
			}
		};
		return view;
	}

	@Override
	public void onDestroyView() {
		if (handler != null) {
			handler.removeCallbacks(wheelRunnable);
		}
		super.onDestroyView();
	}

	/**
	 * Shows the pictures; infos holds the advertisement of each real page, in order. The
	 * listener gets the advertisement, the pager position and the picture of a tapped page.
	 */
	public void setData(List<ImageView> views, List<Advertisement> list, ImageCycleViewListener listener) {
		this.listener = listener;
		this.infos = list;
		imageViews.clear();
		if (views.size() == 0) {
			viewPagerLayout.setVisibility(View.GONE);
			return;
		}
		imageViews.addAll(views);
		viewPagerLayout.setVisibility(View.VISIBLE);

		int count = isCycle ? views.size() - 2 : views.size();
		indicatorLayout.removeAllViews();
		indicators = new ImageView[Math.max(count, 0)];
		int size = getResources().getDimensionPixelSize(R.dimen.icon_dot_size_medium);
		for (int i = 0; i < indicators.length; i++) {
			indicators[i] = new ImageView(getActivity());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(size / 2, 0, size / 2, 0);
			indicatorLayout.addView(indicators[i], params);
		}

		viewPager.setOffscreenPageLimit(3);
		viewPager.setOnPageChangeListener(this);
		viewPager.setAdapter(new ImagePagerAdapter());
		currentPosition = isCycle ? 1 : 0;
		viewPager.setCurrentItem(currentPosition);
		setIndicator(currentPosition);
	}

	public void setCycle(boolean isCycle) {
		this.isCycle = isCycle;
	}

	public boolean isCycle() {
		return isCycle;
	}

	/**
	 * Turns the automatic page change on or off.
	 */
	public void setWheel(boolean isWheel) {
		this.isWheel = isWheel;
		handler.removeCallbacks(wheelRunnable);
		if (isWheel) {
			handler.postDelayed(wheelRunnable, time);
		}
	}

	public void setTime(int time) {
		this.time = time;
	}

	/**
	 * Puts the dots in the middle of the bottom edge instead of the right corner.
	 */
	public void setIndicatorCenter() {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) indicatorLayout.getLayoutParams();
		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		indicatorLayout.setLayoutParams(params);
	}

	/**
	 * The real page a pager position stands for; a copy page stands for the page it copies.
	 */
	private int toRealIndex(int position) {
		if (!isCycle) {
			return position;
		}
		int count = imageViews.size() - 2;
		if (position == 0) {
			return count - 1;
		}
		if (position == imageViews.size() - 1) {
			return 0;
		}
		return position - 1;
	}

	private void setIndicator(int position) {
		int selected = toRealIndex(position);
		for (int i = 0; i < indicators.length; i++) {
			indicators[i].setBackgroundResource(i == selected ? R.drawable.dot_focused : R.drawable.dot_normal);
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentPosition = position;
		setIndicator(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (state == ViewPager.SCROLL_STATE_DRAGGING) {
			isScrolling = true;
			return;
		}
		if (state == ViewPager.SCROLL_STATE_SETTLING) {
			releaseTime = SystemClock.uptimeMillis();
		}
		isScrolling = false;
		if (state == ViewPager.SCROLL_STATE_IDLE && isCycle) {
			// From a copy page the pager moves, without animation, to the page it copies.
			int last = imageViews.size() - 1;
			if (currentPosition == 0) {
				viewPager.setCurrentItem(last - 1, false);
			} else if (currentPosition == last) {
				viewPager.setCurrentItem(1, false);
			}
		}
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			final ImageView imageView = imageViews.get(position);
			if (listener != null) {
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onImageClick(infos.get(toRealIndex(position)), position, imageView);
					}
				});
			}
			container.addView(imageView);
			return imageView;
		}
	}

	/**
	 * Told which advertisement was tapped, with the pager position of its page and its picture.
	 */
	public interface ImageCycleViewListener {
		void onImageClick(Advertisement info, int position, View imageView);
	}

}
