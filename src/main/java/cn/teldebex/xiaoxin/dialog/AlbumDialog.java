/*
 * Shows a titled list dialog with its two buttons hidden, so tapping a row is the only choice
 * besides cancelling. setNames swaps in the row texts, setTitle fills the custom title view rather
 * than the window title, and setListViewItemListern hands row taps to the caller. The inner
 * adapter reads the names field on every call, so it always shows the list set last. The dialog's
 * width is the window width less a margin on each side.
 */
package cn.teldebex.xiaoxin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.teldebex.xiaoxin.R;

import com.cysano.foxutils.tool.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of names to pick one from (an album, a class, a level or a grade). The item
 * listener gets the position in the list given to setAdapter and must dismiss the dialog itself.
 */
public class AlbumDialog extends Dialog {

	private TextView tvTitle;
	private ListView lvContent;
	/**
	 * Starts empty so the list can be shown before setNames is called; setNames replaces the list
	 * itself rather than copying it.
	 */
	private List<String> names = new ArrayList<String>();
	private NameAdapter adapter = new NameAdapter();

	public AlbumDialog(Context context) {
		super(context, R.style.FoxDialog);
		// Touching outside the dialog cancels it without any row being picked.
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.dialog_listview);
		LinearLayout llDialog = (LinearLayout) findViewById(R.id.dialog);
		tvTitle = (TextView) findViewById(R.id.dialog_title);
		lvContent = (ListView) findViewById(R.id.dialog_listview);
		lvContent.setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.dialog_button_negative)).setVisibility(View.GONE);
		((Button) findViewById(R.id.dialog_button_positive)).setVisibility(View.GONE);
		int margin = context.getResources().getDimensionPixelSize(R.dimen.dialog_margin);
		// The context must be an Activity or this cast throws; for example, a 720 px window with a
		// 30 px margin gives a 660 px wide dialog.
		int width = PhoneUtils.getWindowWidth((Activity) context) - margin * 2;
		llDialog.setLayoutParams(new FrameLayout.LayoutParams(width,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		lvContent.setAdapter(adapter);
	}

	@Override
	public void setTitle(CharSequence title) {
		tvTitle.setText(title);
	}

	@Override
	public void setTitle(int titleId) {
		tvTitle.setText(titleId);
	}

	public void setNames(List<String> names) {
		this.names = names;
		// Needed because the adapter does not watch the list; without it the old rows stay on
		// screen.
		adapter.notifyDataSetChanged();
	}

	public void setListViewItemListern(AdapterView.OnItemClickListener listener) {
		lvContent.setOnItemClickListener(listener);
	}

	private class NameAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return names.size();
		}

		@Override
		public Object getItem(int position) {
			return names.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so the id passed to the item listener equals the
			// position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and only their text is reset below.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.album_dialog_item, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.widget_album_dialog_item_tv);
			tv.setText(names.get(position));
			return convertView;
		}
	}
}
