/*
 * Grid adapter for choosing a background: it shows eight preview drawables, each labelled with the
 * matching entry of preview_name_list, followed by one extra tile for a custom picture. Positions
 * 0 to 7 map into ids and picNames, and position 8 is the custom tile.
 */
package cn.teldebex.xiaoxin.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.teldebex.xiaoxin.R;

public class ChangeAdapter extends BaseAdapter {

	int[] ids = {
	        R.drawable.preview_backgroud_1,
	        R.drawable.preview_backgroud_2, 
	        R.drawable.preview_backgroud_3,
	        R.drawable.preview_backgroud_4, 
	        R.drawable.preview_backgroud_5, 
	        R.drawable.preview_backgroud_6,
	        R.drawable.preview_backgroud_7,
	        R.drawable.preview_backgroud_8, 
	};
	private Context mContext;
	class ViewHolder {
		private ImageView iv;
		private ImageView selected;
		private TextView text;
		private TextView name;

	}
    private String[] picNames;
	public ChangeAdapter(Context context) {
		mContext = context;
		// The array must hold at least as many names as ids has drawables, since getView indexes
		// both with the same position.
		picNames = context.getResources().getStringArray(R.array.preview_name_list);
	}

	public int getCount() {

		// One more than the drawables, 8 + 1 = 9, for the custom tile at the end.
		return ids.length+1;
	}

	public Object getItem(int position) {
		// Tiles carry no data object, so callers work only from the position.
		return null;
	}

	public long getItemId(int position) {

		return position;
	}

	public View getView(int position,View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView==null){
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_changebackroud_grid, null);
			viewHolder.iv = (ImageView) convertView.findViewById(R.id.image);
			viewHolder.selected = (ImageView) convertView.findViewById(R.id.isselected);
			viewHolder.text = (TextView) convertView.findViewById(R.id.item_backgroud);
			viewHolder.name = (TextView) convertView.findViewById(R.id.item_image_grid_name);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// Only the position past the last drawable, 8, gets the add-picture icon and the custom
		// label.
		if(position < ids.length){
			viewHolder.iv.setBackgroundResource(ids[position]);
			viewHolder.name.setText(picNames[position]);
			
		}else{
			viewHolder.iv.setBackgroundResource(R.drawable.icon_addpic_unfocused);
			viewHolder.name.setText(R.string.preview_custom);
		}
		return convertView;
	}

	public int getTotalItem() {

		// Returns the same count as getCount.
		return ids.length+1;
	}

}
