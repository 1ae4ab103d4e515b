/*
 * Fills a one-text row per course from the inherited mList, reusing recycled rows and their
 * ViewHolder tag so rss_tv is looked up once per row.
 */
package cn.teldebex.xiaoxin.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.entity.ClassCourse;

/**
 * Shows each course's name.
 */
public class ClassCourseAdapter extends ArrayListAdapter<ClassCourse> {

	public ClassCourseAdapter(Activity context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			// Inflated with a null parent, so the layout parameters on item_school's root are not
			// applied.
			view = LayoutInflater.from(mContext).inflate(R.layout.item_school, null);
			holder = new ViewHolder();
			holder.text = (TextView) view.findViewById(R.id.rss_tv);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.text.setText(mList.get(position).getCourseName());
		return view;
	}

	public static class ViewHolder {
		public TextView text;
	}
}
