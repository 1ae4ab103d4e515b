/*
 * A popup that lists strings, drawing the row at the selected position in green and the others in
 * black. getView builds the content and dismisses the popup on a tap on that view. setInitAdapter
 * and setListViewItemListener use the listView found there, so getView must have run first. show
 * places the popup over the parent with vertical fill gravity.
 */
package cn.teldebex.xiaoxin.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.utils.PopupWindowHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 点中间item后的弹出的框
 * 
 * 
 */
public class RelateMeCenterPop extends PopupWindowHelper {

	private ListView listView;

	private List<String> listString = new ArrayList<String>();

	private int local = 0;

	private int[] picIds = new int[] { R.drawable.icon_at_me_orange, R.drawable.icon_comment_blue, R.drawable.icon_praise_purple, R.drawable.icon_praise_purple };
	/**
	 * Row drawn in green; setPosition turns negatives into 0, so -1 highlights the first row.
	 */
	private int selectePosition = 0;

	public RelateMeCenterPop(Context context, View parent) {
		super(context, parent);
	}

	public RelateMeCenterPop(Context context, View parent, int local) {
		super(context, parent);
		this.local = local;
	}

	@Override
	public View getView() {
		View view = View.inflate(mContext, R.layout.relate_me_center_popuwindow, null);
		listView = (ListView) view.findViewById(R.id.item_center_pup_list);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return view;
	}

	@Override
	public void show() {
		popupWindow.showAtLocation(parent, Gravity.FILL_VERTICAL, 0, 0);
	}

	public void setInitAdapter(List<String> list) {
		if (list != null) {
			// Items are appended, so a second call keeps the earlier strings and sets a new
			// adapter over all of them.
			listString.addAll(list);
		}

		// 设置数据
		listView.setAdapter(new MyAdater());
	}

	/**
	 * 设置列表项点击监听
	 */
	public void setListViewItemListener(AdapterView.OnItemClickListener onItemClickListener) {
		// A null listener leaves any earlier one in place.
		if (onItemClickListener != null) {
			listView.setOnItemClickListener(onItemClickListener);
		}
	}

	public void setPosition(int position) {
		selectePosition = (position < 0) ? 0 : position;
	}

	/**
	 * Adapter
	 * 
	 */
	class MyAdater extends BaseAdapter {

		@Override
		public int getCount() {
			return listString.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId return null and 0; getView reads listString directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			// Reuses the Holder kept in a recycled row's tag. The colour is set on every bind, so
			// a recycled green row turns black again.
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.center_dialog_item, null);
				holder.tv = (TextView) convertView.findViewById(R.id.widget_center_dialog_item_tv);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			if (selectePosition == position) {
				holder.tv.setTextColor(mContext.getResources().getColor(R.color.green));
			} else {
				holder.tv.setTextColor(mContext.getResources().getColor(R.color.black));
			}
			holder.tv.setText(listString.get(position));
			return convertView;
		}

		class Holder {
			ImageView img;
			TextView tv;
		}

	}
}
