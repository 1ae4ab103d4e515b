/*
 * Lays out honour entries four to a row in a ListView, each cell showing an icon and a name, and a
 * tap on a cell reveals that entry's description in the row's shared text view. setData replaces
 * the entries, refreshes, and then sets the ListView's height to hold every row by measuring row
 * 0. openHeaderView and openDescriptionView are shared across all rows, so opening one description
 * closes the one opened before it. Icons come from app assets when present and otherwise from the
 * server through BitmapManager. The host is taken from an HttpUtils bean in the beans.xml
 * container.
 */
package cn.teldebex.xiaoxin.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.model.ProfileHonourModle;
import cn.teldebex.xiaoxin.manager.utils.Constants;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.BitmapUtils;
import com.cysano.foxutils.tool.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HonourAdapter extends BaseAdapter {
	Context mContext;
	/**
	 * Holds one row's views: four cells, each with a layout whose tag carries the description, an
	 * icon, a header marker and a name, plus tv, the single description area the four cells share.
	 */
	class ViewHolder {
		LinearLayout layout1;
		LinearLayout layout2;
		LinearLayout layout3;
		LinearLayout layout4;
		ImageView iconImageView1;
		ImageView iconImageView2;
		ImageView iconImageView3;
		ImageView iconImageView4;
		ImageView headerImageView1;
		ImageView headerImageView2;
		ImageView headerImageView3;
		ImageView headerImageView4;
		TextView name1;
		TextView name2;
		TextView name3;
		TextView name4;
		TextView tv;
	}

	/**
	 * Flat list of entries; row r shows entries 4r to 4r+3.
	 */
	private List<ProfileHonourModle> honourModles = new ArrayList<ProfileHonourModle>();
	private ImageView openHeaderView;
	private TextView openDescriptionView;
	private ListView listview;
	private BitmapManager bitmapManager;
	private BeanFactory beanFactory;
	private HttpUtils httpUtils;

	public HonourAdapter(Context context, ListView listview) {
		mContext = context;
		this.listview = listview;
		// The launcher icon is handed to BitmapManager as its default image.
		bitmapManager=new BitmapManager(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_launcher));
		// beanFactory is always null at this point, so each adapter builds its own container and
		// fetches httpUtils, which setIcon needs for the image host.
		if (beanFactory == null) {
			beanFactory = new XmlBeanFactory("beans.xml", context.getApplicationContext()); // 创建IoC容器
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
		}
	}

	public synchronized void setData(List<ProfileHonourModle> Modles) {
		// When CollectionUtils.isEmpty reports the input empty, the current entries and the height
		// stay as they are. The height is set after notifyDataSetChanged, from the new row count.
		if (!CollectionUtils.isEmpty(Modles)) {
			honourModles.clear();
			honourModles.addAll(Modles);
			notifyDataSetChanged();
			setListViewHeight();
		}
	}

	private int height;

	private void setListViewHeight() {
		// Row height times row count plus 75 dp of extra space. Example: a 100 px row, 3 rows and
		// density 2 give 300 + 150 = 450 px.
		height = getListItemHeight(listview);
		listview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				height * getCount() + dip2px(75)));
	}

	private int dip2px(float dpValue) {
		final float scale = mContext.getApplicationContext().getResources()
				.getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 75 dp at density 1.5 gives
		// 112.5 + 0.5 = 113 px.
		return (int) (dpValue * scale + 0.5f);
	}

	private int getListItemHeight(ListView listview) {
		// Builds row 0 through getView and measures it with no constraints, and every row is taken
		// to be this tall. It needs at least one entry, which holds because setData calls it only
		// after non-empty data.
		View child = getView(0, null, listview);
		child.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return child.getMeasuredHeight();
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows are never selectable as list items; taps reach only the cell listeners set in
		// getView.
		return false;

	}

	@Override
	public int getCount() {
		// Rounds size/4 up. Example: 10 entries give 3 rows, and 8 give 2.
		return honourModles.size() % 4 == 0 ? honourModles.size() / 4
				: honourModles.size() / 4 + 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Log.e("getview", position + "");
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = android.view.View.inflate(mContext,
					R.layout.item_honour, null);
			holder.layout1 = (LinearLayout) convertView
					.findViewById(R.id.item_honour_lin1);
			holder.layout2 = (LinearLayout) convertView
					.findViewById(R.id.item_honour_lin2);
			holder.layout3 = (LinearLayout) convertView
					.findViewById(R.id.item_honour_lin3);
			holder.layout4 = (LinearLayout) convertView
					.findViewById(R.id.item_honour_lin4);
			holder.iconImageView1 = (ImageView) convertView
					.findViewById(R.id.item_honour_icon1);
			holder.iconImageView2 = (ImageView) convertView
					.findViewById(R.id.item_honour_icon2);
			holder.iconImageView3 = (ImageView) convertView
					.findViewById(R.id.item_honour_icon3);
			holder.iconImageView4 = (ImageView) convertView
					.findViewById(R.id.item_honour_icon4);
			holder.headerImageView1 = (ImageView) convertView
					.findViewById(R.id.item_honour_tv_header1);
			holder.headerImageView2 = (ImageView) convertView
					.findViewById(R.id.item_honour_tv_header2);
			holder.headerImageView3 = (ImageView) convertView
					.findViewById(R.id.item_honour_tv_header3);
			holder.headerImageView4 = (ImageView) convertView
					.findViewById(R.id.item_honour_tv_header4);
			holder.name1 = (TextView) convertView
					.findViewById(R.id.item_honour_name1);
			holder.name2 = (TextView) convertView
					.findViewById(R.id.item_honour_name2);
			holder.name3 = (TextView) convertView
					.findViewById(R.id.item_honour_name3);
			holder.name4 = (TextView) convertView
					.findViewById(R.id.item_honour_name4);
			holder.tv = (TextView) convertView.findViewById(R.id.item_honour_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Only the last row can be partial. With 10 entries, row 2 equals 10/4 and 10 % 4 is 2, so
		// two cells are filled. When the size is a multiple of 4, no row index reaches size/4, so
		// every row takes the full branch.
		if (position == honourModles.size() / 4) {
			if (honourModles.size() % 4 == 1) {
				// INVISIBLE rather than GONE keeps the empty cells taking space, so the filled
				// ones stay in their columns.
				holder.layout2.setVisibility(View.INVISIBLE);
				holder.layout3.setVisibility(View.INVISIBLE);
				holder.layout4.setVisibility(View.INVISIBLE);
				holder.layout1
						.setTag(honourModles.get(position * 4).getDescription());
				setIcon(honourModles.get(position * 4).getImg(),honourModles.get(position * 4).getImg(),holder.iconImageView1);
				holder.name1.setText(honourModles.get(position * 4).getName());
			}
			if (honourModles.size() % 4 == 2) {
				holder.layout2.setVisibility(View.VISIBLE);
				holder.layout3.setVisibility(View.INVISIBLE);
				holder.layout4.setVisibility(View.INVISIBLE);
				setIcon(honourModles.get(position * 4).getImg(),honourModles.get(position * 4).getImg(),holder.iconImageView1);
				holder.layout1
						.setTag(honourModles.get(position * 4).getDescription());
				holder.name1.setText(honourModles.get(position * 4).getName());
				setIcon(honourModles.get(position * 4 + 1).getImg(),honourModles.get(position * 4 + 1).getImg(),
						holder.iconImageView2);
				holder.layout2.setTag(honourModles.get(position * 4 + 1)
						.getDescription());
				holder.name2.setText(honourModles.get(position * 4 + 1)
						.getName());
			}
			if (honourModles.size() % 4 == 3) {
				holder.layout2.setVisibility(View.VISIBLE);
				holder.layout3.setVisibility(View.VISIBLE);
				holder.layout4.setVisibility(View.INVISIBLE);
				setIcon(honourModles.get(position * 4).getImg(),honourModles.get(position * 4).getImg(), holder.iconImageView1);
				holder.layout1
						.setTag(honourModles.get(position * 4).getDescription());
				holder.name1.setText(honourModles.get(position * 4).getName());
				setIcon(honourModles.get(position * 4 + 1).getImg(),honourModles.get(position * 4 + 1).getImg(),
						holder.iconImageView2);
				holder.layout2.setTag(honourModles.get(position * 4 + 1)
						.getDescription());
				holder.name2.setText(honourModles.get(position * 4 + 1)
						.getName());
				setIcon(honourModles.get(position * 4 + 2).getImg(),honourModles.get(position * 4 + 2).getImg(),
						holder.iconImageView3);
				holder.layout3.setTag(honourModles.get(position * 4 + 2)
						.getDescription());
				holder.name3.setText(honourModles.get(position * 4 + 2)
						.getName());
			}
		} else {
			// A recycled view may come from a partial last row, so all three later cells are made
			// visible again before they are filled.
			holder.layout2.setVisibility(View.VISIBLE);
			holder.layout3.setVisibility(View.VISIBLE);
			holder.layout4.setVisibility(View.VISIBLE);
			setIcon(honourModles.get(position * 4).getImg(),honourModles.get(position * 4).getImg(), holder.iconImageView1);
			holder.layout1.setTag(honourModles.get(position * 4)
					.getDescription());
			holder.name1.setText(honourModles.get(position * 4).getName());
			setIcon(honourModles.get(position * 4 + 1).getImg(),honourModles.get(position * 4 + 1).getImg(),
					holder.iconImageView2);
			holder.layout2.setTag(honourModles.get(position * 4 + 1)
					.getDescription());
			holder.name2
					.setText(honourModles.get(position * 4 + 1).getName());
			setIcon(honourModles.get(position * 4 + 2).getImg(),honourModles.get(position * 4 + 2).getImg(),
					holder.iconImageView3);
			holder.layout3.setTag(honourModles.get(position * 4 + 2)
					.getDescription());
			holder.name3
					.setText(honourModles.get(position * 4 + 2).getName());
			setIcon(honourModles.get(position * 4 + 3).getImg(),honourModles.get(position * 4 + 3).getImg(),
					holder.iconImageView4);
			holder.layout4.setTag(honourModles.get(position * 4 + 3)
					.getDescription());
			holder.name4
					.setText(honourModles.get(position * 4 + 3).getName());
		}
		// The final copy lets the click listeners reach this row's views.
		final ViewHolder clickHolder = holder;
		holder.layout1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A second tap on the open cell hides its marker and the row text. Otherwise the
				// text comes from the cell's tag, which getView set to the entry's description.
				if (clickHolder.headerImageView1.getVisibility() == View.VISIBLE) {
					clickHolder.headerImageView1.setVisibility(View.GONE);
					clickHolder.tv.setVisibility(View.GONE);
				} else {
					// openHeaderView and openDescriptionView track the currently open header across all
					// rows. They are hidden first so only one description shows at a time.
					if (openHeaderView != null) {
						openHeaderView.setVisibility(View.GONE);
					}
					if (openDescriptionView != null) {
						openDescriptionView.setVisibility(View.GONE);
					}
					clickHolder.headerImageView1.setVisibility(View.VISIBLE);
					clickHolder.tv.setVisibility(View.VISIBLE);
					// tv is shared by the four cells, so its text is replaced by whichever cell
					// was opened last.
					clickHolder.tv.setText(v.getTag().toString());
					openHeaderView = clickHolder.headerImageView1;
					openDescriptionView = clickHolder.tv;
				}
			}
		});
		// Same toggle as the first cell, keyed on the second header marker.
		holder.layout2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (clickHolder.headerImageView2.getVisibility() == View.VISIBLE) {
					clickHolder.headerImageView2.setVisibility(View.GONE);
					clickHolder.tv.setVisibility(View.GONE);
				} else {
					if (openHeaderView != null) {
						openHeaderView.setVisibility(View.GONE);
					}
					if (openDescriptionView != null) {
						openDescriptionView.setVisibility(View.GONE);
					}
					clickHolder.headerImageView2.setVisibility(View.VISIBLE);
					clickHolder.tv.setVisibility(View.VISIBLE);
					clickHolder.tv.setText(v.getTag().toString());
					openHeaderView = clickHolder.headerImageView2;
					openDescriptionView = clickHolder.tv;
				}
			}
		});
		// Same toggle, keyed on the third header marker.
		holder.layout3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (clickHolder.headerImageView3.getVisibility() == View.VISIBLE) {
					clickHolder.headerImageView3.setVisibility(View.GONE);
					clickHolder.tv.setVisibility(View.GONE);
				} else {
					if (openHeaderView != null) {
						openHeaderView.setVisibility(View.GONE);
					}
					if (openDescriptionView != null) {
						openDescriptionView.setVisibility(View.GONE);
					}
					clickHolder.headerImageView3.setVisibility(View.VISIBLE);
					clickHolder.tv.setVisibility(View.VISIBLE);
					clickHolder.tv.setText(v.getTag().toString());
					openHeaderView = clickHolder.headerImageView3;
					openDescriptionView = clickHolder.tv;
				}
			}
		});
		// Same toggle, keyed on the fourth header marker.
		holder.layout4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (clickHolder.headerImageView4.getVisibility() == View.VISIBLE) {
					clickHolder.headerImageView4.setVisibility(View.GONE);
					clickHolder.tv.setVisibility(View.GONE);
				} else {
					if (openHeaderView != null) {
						openHeaderView.setVisibility(View.GONE);
					}
					if (openDescriptionView != null) {
						openDescriptionView.setVisibility(View.GONE);
					}
					clickHolder.headerImageView4.setVisibility(View.VISIBLE);
					clickHolder.tv.setVisibility(View.VISIBLE);
					clickHolder.tv.setText(v.getTag().toString());
					openHeaderView = clickHolder.headerImageView4;
					openDescriptionView = clickHolder.tv;
				}
			}
		});
		return convertView;
	}

	/**
	 * picId names both the asset and the server file, and picName is the cache name under
	 * Constants.buildMetalPath(); getView passes the entry's img for both.
	 */
	private void setIcon(String picId, String picName, ImageView im) {
		try {
			Bitmap assetBmp = BitmapUtils.loadBitmapFromAssets(mContext,
					picId);
			// A missing asset, whether null or an IOException, falls back to the download URL,
			// built from the host plus "xiaoxun//static/images/honor/" plus picId.
			if (assetBmp == null) {
				bitmapManager
						.loadBitmap(
								httpUtils.getHost()
										+ "xiaoxun//static/images/honor/" + picId,
								Constants.buildMetalPath(), picName, im);
			} else {
				im.setImageBitmap(assetBmp);
			}
		} catch (IOException e) {
			bitmapManager
					.loadBitmap(
							httpUtils.getHost()
									+ "xiaoxun//static/images/honor/" + picId,
							Constants.buildMetalPath(), picName, im);
		}
	}

}
