/*
 * Drop-down popup whose view is the inflated tweet-filter layout; show anchors it directly below
 * the inherited parent view, with no offset.
 */
package cn.teldebex.xiaoxin.dialog;

import android.content.Context;
import android.view.View;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.utils.PopupWindowHelper;

public class TweetFilterChooser extends PopupWindowHelper {

	public TweetFilterChooser(Context context, View parent) {
		super(context, parent);

	}

	@Override
	public View getView() {
		return View.inflate(mContext, R.layout.dlg_tweet_fitler, null);
	}

	@Override
	public void show() {
		popupWindow.showAsDropDown(parent);
	}

}
