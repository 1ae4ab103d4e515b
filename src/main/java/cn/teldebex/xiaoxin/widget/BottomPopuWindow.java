/*
 * Bottom-anchored popup built on PopupWindowHelper that shows a list of strings. getView inflates
 * the layout, keeps the ListView and makes a tap on pop_view dismiss the popup. setInitAdapter
 * supplies the rows through MyAdater, and setListViewItemListener forwards row taps. listView is
 * assigned only in getView, so both setters need getView to have run first.
 */
package cn.teldebex.xiaoxin.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.utils.PopupWindowHelper;

import java.util.ArrayList;
import java.util.List;

public class BottomPopuWindow extends PopupWindowHelper {
	private ListView listView;
	private List<String> listString = new ArrayList<String>();
	public BottomPopuWindow(Context context, View parent) {
		super(context, parent);
	}

	@Override
	public View getView() {
		View view = View.inflate(mContext, R.layout.bottom_popuwindow, null);
		listView = (ListView) view.findViewById(R.id.item_bottom_pup_list);
		View pop_view = view.findViewById(R.id.pop_view);
		pop_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		return view;
	}

	@Override
	public void show() {
		popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}
	
	public void setInitAdapter(List<String> list){
		if(list!=null){
			// Strings are appended, so repeated calls add to the rows already there; a null list
			// only reattaches the adapter.
			listString.addAll(list);
		}
		listView.setAdapter(new MyAdater());
	}
	
	public void setListViewItemListener(AdapterView.OnItemClickListener onItemClickListener){
		// A null listener is ignored, leaving any earlier listener in place.
		if(onItemClickListener != null){
			listView.setOnItemClickListener(onItemClickListener);
		}
	}
	 
	 
	class MyAdater extends BaseAdapter{
		@Override
		public int getCount() {
			return listString.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem returns null and getItemId returns 0 for every row, so click handlers must
			// use the position to look up the text.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Rows are recycled: a new row inflates its layout once and keeps its TextView in a
			// Holder tag for reuse.
			if(convertView == null){
				holder = new Holder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.album_dialog_item, null);
				holder.tv = (TextView) convertView.findViewById(R.id.widget_album_dialog_item_tv);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			holder.tv.setText(listString.get(position));
			return convertView;
		}
		
		class Holder{
			TextView tv;
		}
		
	}
}
