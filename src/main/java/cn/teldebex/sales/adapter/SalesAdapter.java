/*
 * Binds each trade map of the market list to a row of view_sales_item. getView inflates a row only
 * when none is recycled, keeps its eight views in a ViewHolder tag, then fills the seven texts,
 * colours the kind label and shows or hides the picture. getCount, getItem and getView all read
 * the list passed to the constructor, so changes to that list appear after notifyDataSetChanged.
 */
package cn.teldebex.sales.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.teldebex.mjju.R;
import cn.teldebex.sales.util.StringUtil;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.manager.utils.Constants;

import java.util.List;
import java.util.Map;

/**
 * The market's list of trades. Each map holds data1 the poster's name, data2 the time, data3
 * the kind ("求购" or "出售"), data4 the title, data5 to data7 the view, message and like counts,
 * and img2 the full address of the first picture, or "" when there is none.
 */
public class SalesAdapter extends BaseAdapter {

	/**
	 * Held as given, not copied; getCount and getView read it on each call.
	 */
	private List<Map<String, Object>> datas;

	private Context context;

	private LayoutInflater mInflater;

	public SalesAdapter(Context context, List<Map<String, Object>> data) {
		this.context = context;
		this.datas = data;
		mInflater = LayoutInflater.from(context);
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// A recycled row already has its holder as tag, so the findViewById lookups run only
			// once per inflated row.
			convertView = mInflater.inflate(R.layout.view_sales_item, parent, false);
			holder = new ViewHolder();
			holder.img2 = (ImageView) convertView.findViewById(R.id.img2);
			holder.data1 = (TextView) convertView.findViewById(R.id.data1);
			holder.data2 = (TextView) convertView.findViewById(R.id.data2);
			holder.data3 = (TextView) convertView.findViewById(R.id.data3);
			holder.data4 = (TextView) convertView.findViewById(R.id.data4);
			holder.data5 = (TextView) convertView.findViewById(R.id.data5);
			holder.data6 = (TextView) convertView.findViewById(R.id.data6);
			holder.data7 = (TextView) convertView.findViewById(R.id.data7);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> map = datas.get(position);
		holder.data1.setText(StringUtil.getStrFromMap(map, "data1"));
		holder.data2.setText(StringUtil.getStrFromMap(map, "data2"));
		holder.data3.setText(StringUtil.getStrFromMap(map, "data3"));
		holder.data4.setText(StringUtil.getStrFromMap(map, "data4"));
		holder.data5.setText(StringUtil.getStrFromMap(map, "data5"));
		holder.data6.setText(StringUtil.getStrFromMap(map, "data6"));
		holder.data7.setText(StringUtil.getStrFromMap(map, "data7"));
		// Only the exact text 出售 gets red; 求购 or any other value gets blue. Both branches set a
		// background, since a reused row keeps the last one it was given.
		if ("出售".equals(StringUtil.getStrFromMap(map, "data3"))) {
			holder.data3.setBackgroundResource(R.drawable.btn_red_style);
		} else {
			holder.data3.setBackgroundResource(R.drawable.btn_blue_style);
		}
		String img2 = StringUtil.getStrFromMap(map, "img2");
		// A reused row may have had its picture hidden, so a non-empty address must make it
		// visible again before loading through the application's bitmap manager, which needs the
		// application context to be an AppContext.
		if (StringUtil.isEmpty(img2)) {
			holder.img2.setVisibility(View.GONE);
		} else {
			holder.img2.setVisibility(View.VISIBLE);
			((AppContext) context.getApplicationContext()).getBitmapManager().loadBitmap(img2,
					Constants.buildAppiconPath(), "", holder.img2);
		}
		return convertView;
	}

	private final class ViewHolder {
		ImageView img2;
		TextView data1;
		TextView data2;
		TextView data3;
		TextView data4;
		TextView data5;
		TextView data6;
		TextView data7;
	}
}
