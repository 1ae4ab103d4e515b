/*
 * Shows a drop-down under the parent view with file, picture and video items. Clicks on those
 * three items are handled by the context itself, which must implement View.OnClickListener. Only
 * pup_view closes the popup.
 */
package cn.teldebex.xiaoxin.widget;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.utils.PopupWindowHelper;

public class ClassFilePopupWindow extends PopupWindowHelper {
	
	public ClassFilePopupWindow(Context context, View parent) {
		super(context, parent);
	}

	@Override
	public View getView() {
		View v = View.inflate(mContext, R.layout.class_file_popupwindow_layout, null);
		TextView respondFile = (TextView) v.findViewById(R.id.respondFile);
		TextView respondPic = (TextView) v.findViewById(R.id.respondPic);
		TextView respondVideo = (TextView) v.findViewById(R.id.respondVideo);
		final View pup_view = v.findViewById(R.id.pup_view);
		// The popup does not dismiss itself on these clicks; the host's onClick must do so if
		// needed.
		respondFile.setOnClickListener((OnClickListener) mContext);
		respondPic.setOnClickListener((OnClickListener) mContext);
		respondVideo.setOnClickListener((OnClickListener) mContext);
		pup_view.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return v;
	}

	@Override
	public void show() {
		popupWindow.showAsDropDown(parent);
	}

}
