/*
 * Builds a two-item AlertDialog, moves its window to the bottom, shows it and returns it so the
 * caller can dismiss it later.
 */
package cn.teldebex.sales;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;

/**
 * A sheet of actions at the bottom of the screen: button 0 deletes, button 1 cancels.
 */
public class ActionSheet {

	public interface OnActionSheetSelected {
		void onClick(int whichButton);
	}

	public static Dialog showSheet(Context context, final OnActionSheetSelected actionSheetSelected,
			DialogInterface.OnCancelListener cancelListener) {
		Dialog dialog = new AlertDialog.Builder(context)
				.setItems(new String[] { "删除", "取消" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the item index: 0 for the first label, 1 for the second.
						actionSheetSelected.onClick(which);
					}
				}).setOnCancelListener(cancelListener).create();
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.show();
		return dialog;
	}
}
