/*
 * Shows each SchoolBean's name as one item_school row, reusing the ViewHolder type of
 * ClassCourseAdapter with only its text field set.
 */
package cn.teldebex.xiaoxin.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.entity.SchoolBean;

public class SchoolAdapter extends ArrayListAdapter<SchoolBean> {

	
	public  SchoolAdapter(Activity context) {
		super(context);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ClassCourseAdapter.ViewHolder holder = null;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.item_school, null);
			holder = new ClassCourseAdapter.ViewHolder();
			holder.text = (TextView) view.findViewById(R.id.rss_tv);
			view.setTag(holder);
		} else {
			holder = (ClassCourseAdapter.ViewHolder) view.getTag();
		}
		// mList and mContext are inherited from ArrayListAdapter. The row holds nothing else, so a
		// recycled view only needs this text reset.
		holder.text.setText(mList.get(position).getName());
		return view;
	}
}
