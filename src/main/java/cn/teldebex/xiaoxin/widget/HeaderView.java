/*
 * Drives a header bar that already sits in the host activity's layout instead of building one,
 * which is why layoutView returns null. onCreate must run before the other methods: it looks up
 * every header child by id through the activity, wires the back button, and sets button visibility
 * from the ViewType given to the constructor. After that, callers change the bar through the
 * getters and setters, and can swap the normal header for the home bar. The back button and the
 * two conversion tabs report clicks to one optional OnButtonClickListener. That listener is read
 * at click time, so it may be set before or after onCreate.
 */
package cn.teldebex.xiaoxin.widget;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.teldebex.xiaoxin.FakeActivity;
import cn.teldebex.xiaoxin.R;

import com.cysano.metroui.widget.RotateImageView;

public class HeaderView extends FakeActivity {

	public TextView getTweetText() {
		return tweetText;
	}

	public TextView getSquareText() {
		return squareText;
	}

	/**
	 * Source of every view lookup and string resource, and the activity that the back button
	 * finishes.
	 */
	private Activity activity;
	private View headerView;
	private ViewType viewType;
	private RotateImageView rivBack;

	private RotateImageView rivPlus;
	private RotateImageView rivSetting;
	private RotateImageView rivPlain;
	private RelativeLayout rlHeadView;
	private LinearLayout llTweetTitle;
	private TextView tvTextTag;
	private LinearLayout llCurrentVoice;
	private TextView tvRBTextview;
	private ImageView ivRBImageView;
	private Button webViewBack;
	private Button webViewClose;
	private TextView tvRight;
	private TextView tvTitle;
	private LinearLayout llTitleConversion;
	private ImageView ivTweetChoose;
	private TextView tvCVChat;
	private TextView tvCVContacts;
	private TextView tvRightBottem;
	private LinearLayout llHome;
	private ImageView ivHometweet;
	private ImageView ivHomesquare;
	private ImageView ivHomeline;
	private TextView tweetText;
	private TextView squareText;
	private TextView tvHomeFlag;
	private ImageView ivMarkStar;
	private FrameLayout squareLayout;

	public HeaderView(Activity activity, ViewType viewType) {
		this.activity = activity;
		this.viewType = viewType;
	}
	/**
	 * Leaves viewType null, so onCreate only wires the back button and keeps every visibility as
	 * the layout declares it.
	 */
	public HeaderView(Activity activity){
		this.activity = activity;
	}
	@Override
	public View layoutView() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// 获取组件
		headerView = activity.findViewById(R.id.widget_header_box);
		// 首页加号中tweet,square
		tweetText = (TextView) activity.findViewById(R.id.view_home_tweet_text);
		squareText = (TextView) activity.findViewById(R.id.view_home_square_text);
		
		rivBack = (RotateImageView) activity.findViewById(R.id.widget_header_back);
		webViewBack = (Button) activity.findViewById(R.id.widget_header_webview_back);
		webViewClose = (Button) activity.findViewById(R.id.widget_header_webview_close);
		tvTitle = (TextView) activity.findViewById(R.id.widget_header_title);
		rivPlus = (RotateImageView) activity.findViewById(R.id.widget_header_plus);
		rivPlain = (RotateImageView) activity.findViewById(R.id.widget_header_plain);
		rivSetting = (RotateImageView) activity.findViewById(R.id.widget_header_setting);
		// Same id as headerView, so both fields hold the one header view; setHomeTitleVisible and
		// setHomeTitleGone toggle it through this field.
		rlHeadView = (RelativeLayout) activity.findViewById(R.id.widget_header_box);
		llTweetTitle = (LinearLayout) activity.findViewById(R.id.widget_header_tweet_title);
		tvTextTag = (TextView) activity.findViewById(R.id.widget_header_tweet_text_tag);
		llCurrentVoice = (LinearLayout) activity.findViewById(R.id.widget_header_tweet_audio);
		tvRBTextview = (TextView) activity.findViewById(R.id.widget_header_right_bottom_text);
		ivRBImageView = (ImageView) activity.findViewById(R.id.widget_header_right_bottom_view);
		llTitleConversion = (LinearLayout) activity.findViewById(R.id.widget_header_conversion);
		tvCVChat = (TextView) activity.findViewById(R.id.widget_header_conversion_chat);
		tvCVContacts = (TextView) activity.findViewById(R.id.widget_header_conversion_contacts);
		tvRightBottem = (TextView) activity.findViewById(R.id.widget_header_tweet_text_right);
		tvRight = (TextView) activity.findViewById(R.id.widget_header_tweet_text_operate);
		llHome = (LinearLayout) activity.findViewById(R.id.view_title_home_ll);
		ivHometweet = (ImageView) activity.findViewById(R.id.view_home_iv_tweet);
		ivHomesquare = (ImageView) activity.findViewById(R.id.view_home_iv_square);
		ivHomeline = (ImageView) activity.findViewById(R.id.view_home_iv_line);
		tvHomeFlag = (TextView) activity.findViewById(R.id.view_home_tv_tweet);
		ivTweetChoose = (ImageView) activity.findViewById(R.id.view_home_iv_choose_tweet);
		ivMarkStar = (ImageView) activity.findViewById(R.id.widget_header_tweet_img_star);
		squareLayout = (FrameLayout) activity.findViewById(R.id.view_home_squre);
		// 返回按钮点击事件，若用户有定义，就调用用户的，否则就finish
		rivBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener is read on each click; with none set, or with one returning false,
				// the activity finishes.
				if (onButtonClickListener == null
						|| !onButtonClickListener.onClick(rivBack)) {
					activity.finish();
				}

			}
		});
		// With no type, no visibility is changed here.
		if (viewType == null) {

		} else if (viewType == ViewType.MAIN) {
			// Top-level screen: title only, with no back button.
			rivBack.setVisibility(View.GONE);
			tvTitle.setVisibility(View.VISIBLE);
			rivPlus.setVisibility(View.GONE);
			rivPlain.setVisibility(View.GONE);
			llTitleConversion.setVisibility(View.GONE);
			webViewBack.setVisibility(View.GONE);
			webViewClose.setVisibility(View.GONE);
		} else if ((viewType == ViewType.CHAT)
				|| (viewType == ViewType.SETTINGS_SON)) {
			// Back button plus title; TWEET_COMMENT, the TWEET_AT_ME group, CONTACTS and
			// STUDENT_GROUP below set exactly the same visibilities.
			rivBack.setVisibility(View.VISIBLE);
			tvTitle.setVisibility(View.VISIBLE);
			rivPlus.setVisibility(View.GONE);
			rivPlain.setVisibility(View.GONE);
			llTitleConversion.setVisibility(View.GONE);
			webViewBack.setVisibility(View.GONE);
			webViewClose.setVisibility(View.GONE);
		} else if ((viewType == ViewType.TWEET_COMMENT)) {
			rivBack.setVisibility(View.VISIBLE);
			tvTitle.setVisibility(View.VISIBLE);
			rivPlus.setVisibility(View.GONE);
			rivPlain.setVisibility(View.GONE);
			llTitleConversion.setVisibility(View.GONE);
			webViewBack.setVisibility(View.GONE);
			webViewClose.setVisibility(View.GONE);
		} else if ((viewType == ViewType.TWEET_PUB_NOTIFACATION)
				|| (viewType == ViewType.TWEET_PUB_NOTE)
				|| (viewType == ViewType.TWEET_PUB_HOMEWORK)) {
			rivBack.setVisibility(View.VISIBLE);
			tvTitle.setVisibility(View.VISIBLE);
			rivPlus.setVisibility(View.GONE);
			// The compose types add rivPlain to the back-plus-title layout.
			rivPlain.setVisibility(View.VISIBLE);
			llTitleConversion.setVisibility(View.GONE);
			webViewBack.setVisibility(View.GONE);
			webViewClose.setVisibility(View.GONE);
		} else if ((viewType == ViewType.TWEET_AT_ME)
				|| (viewType == ViewType.TWEET_COMMENT_AT_ME)
				|| (viewType == ViewType.TWEET_HOMEWORK)
				|| (viewType == ViewType.TWEET_NOTIFIFATION)
				|| (viewType == ViewType.TWEET_WEIKE)
				|| (viewType == ViewType.TWEET_PRAISE_ME)
				|| (viewType == ViewType.APP_COMING_SOON)) {
			rivBack.setVisibility(View.VISIBLE);
			tvTitle.setVisibility(View.VISIBLE);
			rivPlus.setVisibility(View.GONE);
			rivPlain.setVisibility(View.GONE);
			llTitleConversion.setVisibility(View.GONE);
			webViewBack.setVisibility(View.GONE);
			webViewClose.setVisibility(View.GONE);
		} else if ((viewType == ViewType.GROUP)) {
			rivBack.setVisibility(View.GONE);
			tvTitle.setVisibility(View.VISIBLE);
			rivPlus.setVisibility(View.GONE);
			rivPlain.setVisibility(View.GONE);
			// No back button; the voice area is shown with the refresh text and its image hidden.
			llCurrentVoice.setVisibility(View.VISIBLE);
			tvRBTextview.setText(activity
					.getString(R.string.view_title_refresh));
			ivRBImageView.setVisibility(View.GONE);
			llTitleConversion.setVisibility(View.GONE);
			webViewBack.setVisibility(View.GONE);
			webViewClose.setVisibility(View.GONE);
		} else if (viewType == ViewType.CONVERSATION
				|| viewType == ViewType.TWEET_PUBLIC_WEIKE) {
			// Changes no visibility and only routes tab clicks to the shared listener; which tab
			// looks selected is set separately by selectConversionChat or
			// selectConversionContacts.
			tvCVChat.setOnClickListener(conversionTabClickListener);
			tvCVContacts.setOnClickListener(conversionTabClickListener);

		}

		else if (viewType == ViewType.CLASS_ALBUM) {
			rivBack.setVisibility(View.VISIBLE);
			tvTitle.setVisibility(View.VISIBLE);
			// The only type that shows rivPlus beside the back button.
			rivPlus.setVisibility(View.VISIBLE);
			rivPlain.setVisibility(View.GONE);
			llTitleConversion.setVisibility(View.GONE);
			webViewBack.setVisibility(View.GONE);
			webViewClose.setVisibility(View.GONE);
		} else if (viewType == ViewType.INTERACTION) {
			// Same visibilities as MAIN: title only.
			rivBack.setVisibility(View.GONE);
			tvTitle.setVisibility(View.VISIBLE);
			rivPlus.setVisibility(View.GONE);
			rivPlain.setVisibility(View.GONE);
			llTitleConversion.setVisibility(View.GONE);
			webViewBack.setVisibility(View.GONE);
			webViewClose.setVisibility(View.GONE);
		} else if (viewType == ViewType.CONTACTS) {
			rivBack.setVisibility(View.VISIBLE);
			tvTitle.setVisibility(View.VISIBLE);
			rivPlus.setVisibility(View.GONE);
			rivPlain.setVisibility(View.GONE);
			llTitleConversion.setVisibility(View.GONE);
			webViewBack.setVisibility(View.GONE);
			webViewClose.setVisibility(View.GONE);
		} else if (viewType == ViewType.STUDENT_GROUP) {
			rivBack.setVisibility(View.VISIBLE);
			tvTitle.setVisibility(View.VISIBLE);
			rivPlus.setVisibility(View.GONE);
			rivPlain.setVisibility(View.GONE);
			llTitleConversion.setVisibility(View.GONE);
			webViewBack.setVisibility(View.GONE);
			webViewClose.setVisibility(View.GONE);
		} else if (viewType == ViewType.WEBVIEW_APP) {
			// Web pages replace rivBack with webViewBack, and webViewClose stays hidden until a
			// caller shows it through getWebViewClose. A type that matches no branch leaves all
			// visibilities untouched.
			rivBack.setVisibility(View.GONE);
			tvTitle.setVisibility(View.VISIBLE);
			rivPlus.setVisibility(View.GONE);
			rivPlain.setVisibility(View.GONE);
			llTitleConversion.setVisibility(View.GONE);
			webViewBack.setVisibility(View.VISIBLE);
			webViewClose.setVisibility(View.GONE);
		} 
	}

	public void setTitle(int resId) {
		// Resolves the string through the activity, then goes through the String overload and its
		// null check.
		setTitle(activity.getString(resId));
	}

	public void setTitle(String title) {
		// Null before onCreate, or when the layout has no title; then the call does nothing.
		// Always makes the title visible, which undoes hideTitle.
		if (tvTitle != null) {
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(title);
		}
	}

	public void hideTitle() {
		if (tvTitle != null) {
			// GONE rather than INVISIBLE, so the title gives up its space; the next setTitle shows
			// it again.
			tvTitle.setVisibility(View.GONE);
		}
	}

	public RotateImageView getRivPlus() {
		return rivPlus;
	}

	public void setTweetTextTag(String tag) {
		// Null-safe like setTitle: does nothing before onCreate or when the layout has no tag
		// view.
		if (tvTextTag != null) {
			tvTextTag.setText(tag);
		}
	}

	public TextView getRBTextview() {
		// For the GROUP type, onCreate fills this view with the refresh string.
		return tvRBTextview;
	}

	public LinearLayout getTweetDialogTitle() {
		return llTweetTitle;
	}

	public View getCurrentVoiceView() {
		return llCurrentVoice;
	}

	public ImageView getTweetChoose() {
		return ivTweetChoose;
	}

	public RotateImageView getRivBack() {
		return rivBack;
	}

	public RotateImageView getRivPlain() {
		return rivPlain;
	}

	public TextView getOperateTextView() {
		return tvRight;
	}

	public Button getWebViewBack() {
		return webViewBack;
	}

	public Button getWebViewClose() {
		return webViewClose;
	}

	public LinearLayout getTitleConversion() {
		return llTitleConversion;
	}

	public void selectConversionChat() {
		// Marks the chat tab as selected: pressed background and white text, with the contacts tab
		// unpressed and black. There is no null check, so onCreate must have run; tab clicks do
		// not call this, so callers pick the tab themselves.
		tvCVChat.setBackgroundResource(R.drawable.icon_conversion_title_left_pressed);
		tvCVChat.setTextColor(Color.WHITE);
		tvCVContacts.setBackgroundResource(R.drawable.icon_conversion_title_right_unpressed);
		tvCVContacts.setTextColor(Color.BLACK);
	}

	public void selectConversionContacts() {
		// Mirror of selectConversionChat, with the contacts tab highlighted.
		tvCVChat.setBackgroundResource(R.drawable.icon_conversion_title_left_unpressed);
		tvCVChat.setTextColor(Color.BLACK);
		tvCVContacts.setBackgroundResource(R.drawable.icon_conversion_title_right_pressed);
		tvCVContacts.setTextColor(Color.WHITE);
	}

	public TextView getConversionLeftTextView() {
		return tvCVChat;
	}

	public TextView getConversionRightTextView() {
		return tvCVContacts;
	}

	/**
	 * One listener shared by the back button and both conversion tabs; setting it replaces the
	 * previous one, and null brings back finishing on back.
	 */
	private OnButtonClickListener onButtonClickListener;

	public ImageView getHomeWorkStarButton() {
		return ivMarkStar;
	}

	public interface OnButtonClickListener {

		/**
		 * Only the back button uses the result; tab clicks ignore it.
		 */
		public boolean onClick(View v);

	}

	public void setOnButtonClickListener(
			OnButtonClickListener onButtonClickListener) {
		this.onButtonClickListener = onButtonClickListener;
	}

	public ImageView getHomeTweetImageView() {
		return ivHometweet;
	}

	public ImageView getHomeSquareImageView() {
		return ivHomesquare;
	}

	public TextView getHomeFlag() {
		return tvHomeFlag;
	}

	public ImageView getHomeLineImageView() {
		return ivHomeline;
	}

	public TextView getRightBottemTextView() {
		return tvRightBottem;
	}

	public void setHomeTitleVisible() {
		// Hides the standard header and shows the home bar in its place; unlike setTitle, there is
		// no null check.
		rlHeadView.setVisibility(View.GONE);
		llHome.setVisibility(View.VISIBLE);
	}

	public void setHomeTitleGone() {
		// Reverses setHomeTitleVisible.
		llHome.setVisibility(View.GONE);
		rlHeadView.setVisibility(View.VISIBLE);
	}

	public RotateImageView getRivSetting() {
		return rivSetting;
	}

	/**
	 * Created with the object, before onCreate, but attached only for CONVERSATION and
	 * TWEET_PUBLIC_WEIKE. It forwards the tapped TextView, so the listener can tell the tabs apart
	 * by comparing v with getConversionLeftTextView or getConversionRightTextView. The return
	 * value is ignored, and with no listener a tap does nothing.
	 */
	View.OnClickListener conversionTabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (onButtonClickListener != null) {
				onButtonClickListener.onClick(v);
			}
		}
	};

	public TextView getTitleTv() {
		return tvTitle;
	}

	public View getHomeTitleView() {
		return llHome;
	}


}
