/*
 * Popup showing a progress indicator from the loading_window layout, pinned to the bottom of the
 * parent view. getView supplies the content view to the base helper, and show does nothing until
 * the parent is attached to a window, because showing a popup needs the parent's window token.
 */
package com.elrazo.multiselectalbum;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import cn.teldebex.mjju.R;
import cn.teldebex.xiaoxin.utils.PopupWindowHelper;

/**
 * 加载Loading窗口
 */
public class LoadingWindow extends PopupWindowHelper
{
    private ProgressBar image;

    public LoadingWindow(Context context, View parent)
    {
        super(context, parent);
    }

    @Override
    public View getView()
    {
        View view = LayoutInflater.from(mContext).inflate(R.layout.loading_window, null);
        image = (ProgressBar) view.findViewById(R.id.loading);
        return view;
    }

    @Override
    public void show()
    {
        if (parent.getWindowToken() != null)
        {
            popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        }
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
    }
}
