/*
 * Builds rows for a list of RelateMeDTO entries, showing the sender's avatar and name, a date, a
 * type label and an optional comment. Each row also shows a line with a name and a message, plus
 * an optional picture or voice label. getView reuses rows through ViewHolder and loads images
 * through bitmapManager, building the URLs from httpUtils' host plus "xiaoxun/". Text goes through
 * getWords and then imageSpanUtils, which is set up with the emotion tags and names. The picture's
 * left margin changes from row to row, so the layout's original margin is saved in the holder and
 * restored on reuse.
 */
package cn.teldebex.xiaoxin.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.dto.RelateMeDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.utils.EmotionUtils;
import cn.teldebex.xiaoxin.utils.UIUtils;
import cn.teldebex.xiaoxin.widget.CircleImageView;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.ImageSpanUtils;

import java.util.List;

public class RelateMeAdapter extends BaseAdapter {

	private List<RelateMeDTO> list;
	private Context context;
	private HttpUtils httpUtils;
	private BitmapManager bitmapManager;
	private ImageSpanUtils imageSpanUtils;
	private float density;
	private float width;

	public RelateMeAdapter(HttpUtils httpUtils, List<RelateMeDTO> list,Context context) {
		this.context = context;
		this.list = list;
		this.httpUtils = httpUtils;
		// Taken from the app-wide AppContext instance rather than passed in by the caller.
		bitmapManager = AppContext.getInstance().getBitmapManager();
		imageSpanUtils = new ImageSpanUtils(
				context,
				EmotionUtils.getEmotionTags(),
				EmotionUtils.getEmotionNames(),
				context.getResources().getDimensionPixelSize(
						R.dimen.widget_chat_input_emotion_item_show_size_small),
				context.getResources().getDimensionPixelSize(
						R.dimen.widget_chat_input_emotion_item_show_size_small));
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		density = metrics.density;
		width = (context.getResources().getDimension(R.dimen.icon_size_xlarge) + context
				.getResources().getDimension(R.dimen.padding_small))
				+ context.getResources().getDimension(R.dimen.padding_medium);
	}

	@Override
	public int getCount() {
		return (CollectionUtils.isEmpty(list)) ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final RelateMeDTO relateMeDTO = list.get(position);
		ViewHolder holder;
		// Views are looked up once per inflated row and cached in the holder. Recycled rows reuse
		// them, so every visibility and margin that one row changes must be set again for the
		// next.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_relate, null);
			holder.photo = (CircleImageView) convertView
					.findViewById(R.id.item_photo);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.item_tweet_icon);
			holder.uerNameTv = (TextView) convertView
					.findViewById(R.id.item_tweet_username);
			holder.typeTv = (TextView) convertView.findViewById(R.id.item_type);
			holder.contentTv = (TextView) convertView
					.findViewById(R.id.item_words);
			holder.commentUserTv = (TextView) convertView
					.findViewById(R.id.item_comment_user);
			holder.nullTextVeiew = (TextView) convertView
					.findViewById(R.id.item_comment_content);
			holder.dateTv = (TextView) convertView.findViewById(R.id.item_date);
			holder.nullIcon = (ImageView) convertView
					.findViewById(R.id.null_icon);
			// Captured right after inflation, before any row changes it, so it keeps the layout's
			// own margin for restoring later.
			holder.iconLeftMargin = ((LinearLayout.LayoutParams) holder.icon
					.getLayoutParams()).leftMargin;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		bitmapManager.loadAvatarBitmap(context, Constants.buildLoadAvatarUrl(
				httpUtils.getHost() + "xiaoxun/", relateMeDTO.getUid()),
				relateMeDTO.getUid(), null, holder.photo);
		holder.uerNameTv.setText(relateMeDTO.getName());
		// Multiplied by 1000L so the product is a long and cannot overflow int: 1,500,000,000
		// becomes 1,500,000,000,000.
		holder.dateTv.setText(DateUtils.getDateToStr(relateMeDTO.getDateline() * 1000L));
		String comments = "";
		if (!StringUtils.isEmpty(relateMeDTO.getComment())) {
			comments = relateMeDTO.getComment();
		}
		// A voice attachment overrides any text comment, so the row then shows the voice label
		// instead.
		if (!StringUtils.isEmpty(relateMeDTO.getCommentAudoResourceId())) {
			comments = context
					.getString(R.string.view_conversation_content_voice);
		}
		if(StringUtils.isEmpty(comments)){
			holder.contentTv.setVisibility(View.GONE);
		}else{
			holder.contentTv.setVisibility(View.VISIBLE);
			// getWords converts line breaks first; then @-names are highlighted and the result
			// goes to imageSpanUtils.
			imageSpanUtils.setImgTextView(holder.contentTv, UIUtils.highlightAtName(getWords(comments)));
		}
		
		String contentStr = "";
		// A decoration picture takes precedence. Only when it is empty does resourceId, through
		// isImage, choose between a thumbnail and the voice label.
		if (!StringUtils.isEmpty(relateMeDTO.getDecorationPicPath())) {
			holder.icon.setVisibility(View.VISIBLE);
			bitmapManager.loadBitmap(httpUtils.getHost() + "xiaoxun/"+ relateMeDTO.getDecorationPicPath(),
					Constants.buildPicturePath(),
					relateMeDTO.getDecorationPicPath(), holder.icon);

		} else if (!StringUtils.isEmpty(relateMeDTO.getResourceId())) {
			// "1" 表示图片，否则为语音
			if ("1".equals(relateMeDTO
					.getIsImage())) {
				holder.icon.setVisibility(View.VISIBLE);
				bitmapManager.loadBitmap(Constants.buildThumbPictureUrl(
						httpUtils.getHost() + "xiaoxun/",
						relateMeDTO.getResourceId()), 
						Constants.buildPicturePath(),
						relateMeDTO.getResourceId(), 
						holder.icon);
			} else {
				holder.icon.setVisibility(View.GONE);
				// A voice entry shows no icon; the voice label is appended after the message on
				// the name line instead.
				contentStr = context
						.getString(R.string.view_conversation_content_voice);
			}
		} else {
			holder.icon.setVisibility(View.GONE);
		}
		// Builds markup with the name inside a coloured font tag, followed by the highlighted
		// message and any voice label. getWords then converts the line breaks.
		imageSpanUtils.setImgTextView(holder.commentUserTv, getWords("<font color=\"#4E95AB\">" + relateMeDTO.getFname() + ": </font>" + UIUtils.highlightAtName(relateMeDTO.getMessage()) + contentStr));
								
		// With no message and no voice label, the line holds only "name: ". The icon is then
		// shifted right to start where that prefix ends, measured with the TextView's own paint
		// plus its left padding.
		if (StringUtils.isEmpty("" + relateMeDTO.getMessage() + contentStr)) {
			holder.nullTextVeiew.setVisibility(View.GONE);
			int len = (int) holder.commentUserTv.getPaint().measureText(
					relateMeDTO.getFname() + ": ")
					+ holder.commentUserTv.getPaddingLeft();
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.icon
					.getLayoutParams();
			layoutParams.leftMargin = len;
			holder.icon.setLayoutParams(layoutParams);
		} else {
			holder.nullTextVeiew.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.icon
					.getLayoutParams();
			// Restores the margin saved at inflation, because a recycled row may still carry a
			// shifted margin from an earlier row.
			layoutParams.leftMargin = holder.iconLeftMargin;
			holder.icon.setLayoutParams(layoutParams);
		}
		// nullIcon copies the icon's final visibility, so this check must come after every branch
		// that sets the icon.
		if (holder.icon.getVisibility() == View.VISIBLE) {
			holder.nullIcon.setVisibility(View.VISIBLE);
		} else {
			holder.nullIcon.setVisibility(View.GONE);
		}

		if ("like".equals(relateMeDTO.getType())) {
			holder.typeTv.setText(R.string.view_settings_praise_me);
			// Hides the comment line even though it may have been made visible above, so this
			// check has to stay after the comment handling.
			holder.contentTv.setVisibility(View.GONE);
		} else if ("relative".equals(relateMeDTO.getType())) {
			holder.typeTv.setText(R.string.view_settings_mention_me);
		} else if ("comment".equals(relateMeDTO.getType())) {
			holder.typeTv.setText(R.string.view_settings_comment_me);
		} else if ("comment_like".equals(relateMeDTO.getType())) {
			holder.typeTv.setText(R.string.view_settings_involved);
		}
		return convertView;
	}
	 /**
	  * Returns "" for null or empty input; otherwise replaces "</br>" and newlines with "<br/>",
	  * so "a\nb" becomes "a<br/>b".
	  */
	 public  String getWords(String words){
		 String htmlWords = "";
			if (!TextUtils.isEmpty(words)) {
				htmlWords = words					
						.replaceAll("</br>","<br/>")
						.replaceAll("\n", "<br/>"); 
			}
		 return htmlWords;
	 }
	/**
	 * Holds one row's views and the icon's original left margin from the inflated layout.
	 */
	public static class ViewHolder{
		CircleImageView photo;
		ImageView icon;
		TextView uerNameTv;
		TextView contentTv;
		TextView dateTv;
		TextView typeTv;
		TextView commentUserTv;
		ImageView nullIcon;
		TextView nullTextVeiew;
		int iconLeftMargin;
	}
}
