/*
 * Turns each row map prepared by the sales list activity into a list row that shows data1 to data4
 * and an optional image from img2. Row views are inflated once and then reused through a
 * ViewHolder kept in the view's tag. A row's delete control passes its position to the registered
 * OnDeleteListioner. Its edit control opens SalesAddActivity with the row's id and then finishes
 * the hosting activity.
 */
package cn.teldebex.sales.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.teldebex.mjju.R;
import cn.teldebex.sales.SalesAddActivity;
import cn.teldebex.sales.util.StringUtil;
import cn.teldebex.sales.widget.OnDeleteListioner;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.manager.utils.Constants;

import java.util.List;
import java.util.Map;

public class SalesDataAdapter extends BaseAdapter {
	private List<Map<String, Object>> datas;
	private LayoutInflater mInflater;
	private OnDeleteListioner mOnDeleteListioner;
	private Context context;
	private boolean delete = false;

	/**
	 * The list is kept by reference, so the owner's changes show after notifyDataSetChanged. The
	 * edit action later casts context to Activity, so the context must be one.
	 */
	public SalesDataAdapter(Context context, List data) {
		super();
		this.datas = data;
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	public void setDelete(boolean delete) {
		this.delete = delete;
	}

	public boolean isDelete() {
		return this.delete;
	}

	public void setOnDeleteListioner(OnDeleteListioner onDeleteListioner) {
		this.mOnDeleteListioner = onDeleteListioner;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so a row's id shifts when an earlier row is removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// With no view to recycle, the row is inflated and its child views are cached in a
		// ViewHolder. A recycled view gets its holder back from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.view_sales_data_item,
					parent, false);
			holder = new ViewHolder();
			holder.img1 = (ImageView) convertView.findViewById(R.id.img1);
			holder.img2 = (ImageView) convertView.findViewById(R.id.img2);
			holder.data1 = (TextView) convertView.findViewById(R.id.data1);
			holder.data2 = (TextView) convertView.findViewById(R.id.data2);
			holder.data3 = (TextView) convertView.findViewById(R.id.data3);
			holder.data4 = (TextView) convertView.findViewById(R.id.data4);
			holder.delete_action = (TextView) convertView.findViewById(R.id.delete_action);
			holder.edit_action = (TextView) convertView.findViewById(R.id.edit_action);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (position < datas.size()) {
			Map<String, Object> map = datas.get(position);
			holder.data1.setText(getStrFromMap(map, "data1"));
			holder.data2.setText(getStrFromMap(map, "data2"));
			holder.data3.setText(getStrFromMap(map, "data3"));
			holder.data4.setText(getStrFromMap(map, "data4"));

			// The label 出售 gets the red background, and every other label gets the blue one.
			if("出售".equals(getStrFromMap(map, "data3"))){
				holder.data3.setBackgroundResource(R.drawable.btn_red_style);
			}else{
				holder.data3.setBackgroundResource(R.drawable.btn_blue_style);
			}
			
			String img2 = StringUtil.getStrFromMap(map,"img2");
			// Visibility is set in both branches because a recycled row may still carry the
			// previous row's state.
			if(StringUtil.isEmpty(img2)){
				holder.img2.setVisibility(View.GONE);
			}else{
				holder.img2.setVisibility(View.VISIBLE);
				String filepath = Constants.buildAppiconPath();
				((AppContext)context.getApplicationContext()).getBitmapManager().loadBitmap(img2, filepath,"",holder.img2);
			}
			
			// The listeners are set again on each bind, so a recycled row reports its current
			// position.
			View.OnClickListener mOnClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// With no listener registered, the delete tap does nothing.
					if (mOnDeleteListioner != null)
						mOnDeleteListioner.onDelete(position);
				}
			};
			holder.delete_action.setOnClickListener(mOnClickListener);
			
			holder.edit_action.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(context,SalesAddActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("id", StringUtil.getStrFromMap(datas.get(position),"id"));
					i.putExtras(bundle);
					context.startActivity(i);
					((Activity)SalesDataAdapter.this.context).finish();
				}
			});
			
		}
		return convertView;
	}
	
	/**
	 * Returns "" for a null map or for a missing or null value, and otherwise the value's
	 * toString(), so setText never gets null.
	 */
	public static String getStrFromMap(Map map, String key) {
		if (map == null)
			return "";
		Object o = map.get(key);
		return (o != null ? o.toString() : "");
	}
	
	private final class ViewHolder {
		ImageView img1;
		ImageView img2;
		TextView data1;
		TextView data2;
		TextView data3;
		TextView data4;
		TextView delete_action;
		TextView edit_action;
	}
}
