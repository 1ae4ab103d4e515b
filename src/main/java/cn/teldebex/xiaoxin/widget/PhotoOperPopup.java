package cn.teldebex.xiaoxin.widget;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.utils.PopupWindowHelper;
import cn.teldebex.xiaoxin.view.ClassPictureCreate;
import cn.teldebex.xiaoxin.view.PublishPicture;

/**
 * The plus menu of the class album: upload pictures (the album is picked on the publish screen)
 * or create a new album. It drops down below the plus button.
 */
public class PhotoOperPopup extends PopupWindowHelper {

	public PhotoOperPopup(Context context, View parent) {
		super(context, parent);
	}

	@Override
	public View getView() {
		View v = View.inflate(mContext, R.layout.photo_oper_popupwindow_layout, null);
		v.findViewById(R.id.photo_oper_upload).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				mContext.startActivity(new Intent(mContext, PublishPicture.class));
			}
		});
		v.findViewById(R.id.photo_oper_create).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				mContext.startActivity(new Intent(mContext, ClassPictureCreate.class));
			}
		});
		v.findViewById(R.id.pup_view).setOnClickListener(new OnClickListener() {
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
