/*
 * Supplies one page of an emoticon grid. The constructor picks the page size, column count, cell
 * size and page count for one of two emoticon sets from EmotionUtils, then toPage fills arrays of
 * drawable ids and tags for the requested page. Each page has countPerPage cells plus a final
 * delete cell, and on the last page the unused cells are padded with a transparent drawable tagged
 * as blank. Each cell view carries its tag and each item id is its drawable id, so clicks on
 * emoticons, blanks and delete can be told apart.
 */
package cn.teldebex.xiaoxin.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.utils.EmotionUtils;

public class EmotionPagerAdapter extends BaseAdapter {

	private int emotionType = -1;

	private int currentPage = 1;

	private int countPerPage = 20;
	
	private int columnNumbers;

	private int totalPage = 0;

	private int startIndex = -1;

	private int endIndex;

	private Activity activity;

	private int[] emotionImageIds;

	private String[] emotionImageTags;

	private int emotionImageWidth;
	/**
	 * 
	 * @param emotionType  0 default emotion, 1 ali emotion
	 * @param currentPage starts from 1
	 * 	    
	 */
	public EmotionPagerAdapter(int emotionType,int currentPage ,Activity activity) {
		this.emotionType = emotionType;
		this.currentPage = currentPage;
		this.activity = activity;
		// Set 0 uses 20 per page in 7 columns and set 1 uses 5 per page in 3 columns; totalPage is
		// ceiling division, so 45 images at 20 per page give 3 pages. Any other type builds no
		// arrays.
		switch (emotionType) {
		case 0:
			countPerPage = 20;
			columnNumbers = 7;
			emotionImageWidth = activity.getResources().getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_size_small);
			totalPage = EmotionUtils.EMOTION_DEFAULT_IMAGE_IDS.length% countPerPage == 0 ? EmotionUtils.EMOTION_DEFAULT_IMAGE_IDS.length	/ countPerPage : EmotionUtils.EMOTION_DEFAULT_IMAGE_IDS.length / countPerPage + 1;
			break;
		case 1:
			countPerPage = 5;
			columnNumbers = 3;
			emotionImageWidth = activity.getResources().getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_size_medium);
			totalPage = EmotionUtils.EMOTION_ALI_IMAGE_IDS.length % countPerPage == 0 ? EmotionUtils.EMOTION_ALI_IMAGE_IDS.length	/ countPerPage : EmotionUtils.EMOTION_ALI_IMAGE_IDS.length / countPerPage + 1;
			break;
		default:
			break;
		}
		toPage(currentPage);
	}

	/**
	 * Takes a 1-based page number and stores it zero-based; startIndex is the page's first image,
	 * so page 3 of set 0 starts at index 40.
	 */
	public void toPage(int pageNumber) {
		currentPage = pageNumber -1 ;
		startIndex = countPerPage * currentPage;
		switch (emotionType) {
		case 0:
			initPage(EmotionUtils.EMOTION_DEFAULT_IMAGE_IDS,EmotionUtils.EMOTION_DEFAULT_IMAGE_TAGS);
			break;
		case 1:
			initPage(EmotionUtils.EMOTION_ALI_IMAGE_IDS,EmotionUtils.EMOTION_ALI_IMAGE_TAGS);
			break;
		default:
			break;
		}
		
	}
	
	private void initPage(int []resourceIds ,String []tags){
		// endIndex is clipped to the last image: with 45 images and startIndex 40, 60 exceeds 44,
		// so endIndex is 44 and size is 5, while startIndex 20 gives endIndex 39.
		endIndex = (startIndex + countPerPage <= resourceIds.length -1) ? (startIndex + countPerPage - 1) : resourceIds.length - 1;
		int size = endIndex - startIndex + 1;
		// One slot beyond the page is kept for the delete key, so the arrays hold 21 entries for
		// set 0 and 6 for set 1.
		int realSize = countPerPage +1;
		emotionImageIds = new int[realSize];
		emotionImageTags = new String[realSize];
		for (int i = 0; i < size; i++) {
			emotionImageIds[i] = resourceIds[startIndex + i];
			emotionImageTags[i] = tags[startIndex + i];
		}
		// currentPage is zero-based here, so the last page is totalPage - 1
		if(currentPage == totalPage - 1){
			// Padding stops before the delete slot; a last set-0 page with 5 images fills indices
			// 5 to 19 with blanks.
			for (int i = size; i < realSize - 1; i++) {
				emotionImageIds[i] = R.drawable.bg_alpha_zero;
				emotionImageTags[i] = "tag_emotion_blank";
			}
		}
		emotionImageIds[realSize-1] = R.drawable.icon_delete_black;
		emotionImageTags[realSize-1] = "tag_emotion_delete";
	}

	@Override
	public int getCount() {
		return emotionImageIds.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		// The item id is the drawable resource id, not the position.
		return emotionImageIds[position];
	}

	public String getItemTag(int position) {
		return emotionImageTags[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(activity);
			// Cells are square, sized by the dimension that the constructor chose for the set.
			imageView.setLayoutParams(new AbsListView.LayoutParams(emotionImageWidth,emotionImageWidth));
			imageView.setScaleType(ImageView.ScaleType.CENTER);
		} else {
			imageView = (ImageView) convertView;
		}
		imageView.setImageResource(emotionImageIds[position]);
		// The tag is set on the view, so the clicked view itself carries its emoticon, blank or
		// delete tag.
		imageView.setTag(getItemTag(position));
		return imageView;
	}

	public int getTotalPage() {
		return totalPage;
	}
	
	public int getColumnNumbers() {
		return columnNumbers;
	}
}
