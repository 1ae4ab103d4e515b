package com.elrazo.multiselectalbum;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import cn.teldebex.mjju.R;
import cn.teldebex.xiaoxin.utils.PopupWindowHelper;

/**
 * The choice between taking a picture and picking from the album, shown at the bottom of the
 * screen as soon as it is made. The camera and album items (R.id.item_popupwindows_camera,
 * R.id.item_popupwindows_Photo) go to the caller's listener, which dismisses the window; cancel
 * and the dimmed area above close it.
 */
public class PopWind extends PopupWindowHelper
{
	public PopWind(Context context, View parent, View.OnClickListener itemsOnClick)
	{
		super(context, parent);
		view.findViewById(R.id.item_popupwindows_camera).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.item_popupwindows_Photo).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.item_popupwindows_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		show();
	}

	@Override
	public View getView()
	{
		return LayoutInflater.from(mContext).inflate(R.layout.album_pop_wind, null);
	}

	@Override
	public void show()
	{
		popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}
}
