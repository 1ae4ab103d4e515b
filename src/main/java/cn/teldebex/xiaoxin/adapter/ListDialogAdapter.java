/*
 * Renders a list of TagItem entries as rows with a check box and a title, for single or multiple
 * choice. The mode only picks the check box background (check or radio drawable) when a row view
 * is first inflated. Each bind reads the checked state from the item's isSelected, so the
 * selection lives in the TagItem list, which getTagItems hands back to callers.
 */
package cn.teldebex.xiaoxin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.model.TagItem;

import java.util.List;

public class ListDialogAdapter extends BaseAdapter {

	private boolean isMultiple = false;

	private List<TagItem> mTagItems;
	private Context context;
	/**
	 * Defaults to true, and only the four-argument constructor can turn it off.
	 */
	private boolean isShowCheckBox = true;

	public ListDialogAdapter(List<TagItem> itemes, boolean isMultiple,
			Context context) {
		super();
		this.context = context;
		this.mTagItems = itemes;
		this.isMultiple = isMultiple;
	}

	public ListDialogAdapter(List<TagItem> itemes, boolean isMultiple,
			Context context, boolean isShowCheckBox) {
		super();
		this.context = context;
		this.mTagItems = itemes;
		this.isMultiple = isMultiple;
		this.isShowCheckBox = isShowCheckBox;
	}

	@Override
	public int getCount() {
		return mTagItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mTagItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row index serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ContentHolder holder;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.item_notifacation_receiver, null);
			holder = new ContentHolder();
			holder.checkBox = (CheckBox) view
					.findViewById(R.id.item_notifacation_receiver_checkbox);
			// The background is set only at inflation; isMultiple has no setter, so recycled views
			// keep the right drawable.
			if (isMultiple) {
				holder.checkBox.setBackgroundResource(R.drawable.widget_check_box);
			} else {
				holder.checkBox.setBackgroundResource(R.drawable.widget_radio_box);
			}
			holder.tvTitle = (TextView) view
					.findViewById(R.id.item_notifacation_receiver_title);
			view.setTag(holder);
		} else {
			holder = (ContentHolder) view.getTag();
		}
		// Nothing here makes the box visible again, which holds only because the flag cannot
		// change after construction.
		if (!isShowCheckBox) {
			holder.checkBox.setVisibility(View.GONE);
		}
		TagItem item = mTagItems.get(position);
		// Both branches set the state explicitly so that a recycled row does not keep the previous
		// item's check mark.
		if (item.isSelected()) {
			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}
		holder.tvTitle.setText(item.getTitle());
		return view;
	}

	class ContentHolder {
		public CheckBox checkBox;
		public TextView tvTitle;
	}

	/**
	 * Returns the same list the rows are drawn from, so callers see the current isSelected flags.
	 */
	public List<TagItem> getTagItems() {
		return mTagItems;
	}

}
