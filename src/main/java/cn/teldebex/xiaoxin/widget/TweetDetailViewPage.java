/*
 * A ViewPager that pages either a tweet's pictures or a single emotion image, all built from one
 * shared list of ImageViews. fillPageResources or fillEmotionPage rebuilds that list and then sets
 * the one lazily created SimpleAdapter, which reads the list for its page count and page views.
 * When attached with IndexPoints, SimplePageChangeListener uses oldPosition to move the selected
 * dot as pages change. Refilling pictures moves the dot back to the first page.
 */
package cn.teldebex.xiaoxin.widget;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.common.OnTweetActionAdapter;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.TweetItem;
import cn.teldebex.xiaoxin.utils.EmotionUtils;

import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;

import java.util.ArrayList;
import java.util.List;

/**
 *  动态表情页面控件 
 *
 */
public class TweetDetailViewPage extends ViewPager{
	/**
	 * Backing list for the adapter. Each fill method clears and refills it before calling
	 * setAdapter, so the count and pages always match the latest fill.
	 */
	private List<ImageView> imageViews = new ArrayList<ImageView>();
	private SimpleAdapter mAdapter;
	private SimplePageChangeListener mPageListener;
	/**
	 * Index of the page whose dot is selected. It changes on page selection and returns to 0 when
	 * pictures are refilled.
	 */
	private int oldPosition = 0;
	private BitmapManager bitmapManager = AppContext.getInstance().getBitmapManager();
	private OnTweetActionAdapter mListener;
	public TweetDetailViewPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mListener = new OnTweetActionAdapter(context);
	}
	
	/*
	 * 填充缩略图并设置点击动作
	 */
	public void fillPageResources(final TweetItem item,final HttpUtils httpUtils){
		imageViews.clear();
		// Loops over the thumbnail count but reads URLs and ids from getPictures(), so both lists
		// are indexed together.
		for(int i=0;i<item.getThumbPictures().size();i++){
			// Captured per iteration so each click reports its own picture index to the gallery
			// handler.
			final int pictureIndex =i;
			ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			String imgUrl = Constants.buildPictureUrl(httpUtils.getHost()+"xiaoxun/",item.getPictures().get(i));
			bitmapManager.loadBitmap(imgUrl, item.getPictures().get(i).getFilePath(),
					item.getPictures().get(i).getId(), imageView);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onGalleryItemClicked(pictureIndex, item);
				}
			});
			imageViews.add(imageView);
		}
		// The first fill creates the adapter. Later fills reuse it and move the selected dot from
		// oldPosition back to 0, to match the first page shown after setAdapter.
		if (mAdapter==null) {
			mAdapter = new SimpleAdapter();
		}else if (mPageListener!=null) {
			mPageListener.changeSelectedPoint(oldPosition, 0);
			oldPosition = 0;
		}
		setAdapter(mAdapter);
	}

	/**
	 * Shows one page holding the emotion image. The emotion id minus the base id indexes
	 * EMOTIONS_NORMAL, so an id below the base or past the array's end throws.
	 */
	public void fillEmotionPage(TweetItem item){
		imageViews.clear();
		ImageView imageView = new ImageView(getContext());
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageViews.add(imageView);
		// 表情编号从51开始
		imageView.setImageResource(EmotionUtils.EMOTIONS_NORMAL[item.getEmotionId()-Constants.NOTE_EMOTION_BASE_ID]);
		if (mAdapter==null) {
			mAdapter = new SimpleAdapter();
		}
		setAdapter(mAdapter);
	}
	
	public void attachPageChangeListener(OnPageChangeListener listener){
		super.setOnPageChangeListener(listener);
	}
	
	/**
	 * Replaces any listener set by the other overload. Only this one drives the dot reset in
	 * fillPageResources.
	 */
	public void attachPageChangeListener(IndexPoints points){
		mPageListener = new SimplePageChangeListener(points);
		super.setOnPageChangeListener(mPageListener);
	}
	
	private class SimplePageChangeListener implements OnPageChangeListener{
		private IndexPoints points;
		
		public SimplePageChangeListener(IndexPoints points) {
			this.points = points;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Deselects the previous dot and selects the new one, then stores position for the next
		 * change.
		 */
		@Override
		public void onPageSelected(int position) {
			//切换小圆点
			changeSelectedPoint(oldPosition,position);
			oldPosition = position;
		}
		
		private void changeSelectedPoint(int oldPosition,int newPosition){
			points.changeSelectedPoint(oldPosition, newPosition);
		}
	}
	
	/**
	 * Pages are the ImageViews themselves: instantiateItem returns the same view it adds, so
	 * isViewFromObject can compare identity.
	 */
	private class SimpleAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return imageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(imageViews.get(position));
			return imageViews.get(position);
		}
		
		@Override
		public void finishUpdate(View arg0) {
		}
		
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}
		
		/**
		 * No state is saved and restoreState ignores its input, so pages come only from
		 * imageViews.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}
		
		@Override
		public void startUpdate(View arg0) {
		}
	}
}
