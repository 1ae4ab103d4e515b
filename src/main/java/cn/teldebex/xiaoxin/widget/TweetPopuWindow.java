/*
 * A popup built on PopupWindowHelper that lists fixed tweet filter labels (types and authors) and
 * reports row taps to a listener the caller supplies. getView inflates the layout, makes a tap on
 * the root dismiss the popup, and creates MyAdapter. The listView and adapter fields exist only
 * after getView, so setListItemClickListener and getPositionStr depend on it having run. Callers
 * turn a tapped position back into its label with getPositionStr.
 */
package cn.teldebex.xiaoxin.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.utils.PopupWindowHelper;

import java.util.ArrayList;
import java.util.List;

public class TweetPopuWindow extends PopupWindowHelper {

	ListView listView;

	MyAdapter adapter;

	public TweetPopuWindow(Context c, View v) {
		super(c, v);
	}

	/**
	 * The position argument is not used, so this behaves like the two-argument constructor.
	 */
	public TweetPopuWindow(Context c, View v, int position) {
		super(c, v);
	}

	@Override
	public View getView() {
		View view = View.inflate(mContext, R.layout.tweet_popuwindow, null);
		listView = (ListView) view.findViewById(R.id.listview);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		return view;
	}

	@Override
	public void show() {
		// Places the popup relative to the parent view with vertical fill gravity and zero
		// offsets.
		popupWindow.showAtLocation(parent, Gravity.FILL_VERTICAL, 0, 0);
	}

	public void setListItemClickListener(AdapterView.OnItemClickListener listener) {
		// A null listener is ignored, which leaves any earlier listener in place.
		if (listener != null) {
			listView.setOnItemClickListener(listener);
		}
	}

	/**
	 * Returns the label at a row index. An index outside 0 to 9 throws from the list.
	 */
	public String getPositionStr(int position) {
		return (String)adapter.getItem(position);
	}
	
	class MyAdapter extends BaseAdapter {
		List<String> list = new ArrayList<String>();
		String apps = "";
		
		/**
		 * Labels are added in a fixed order, so row positions always map to the same filters.
		 * Position 0 is "all", 1 to 6 are types and 7 to 9 are authors. apps is read once here.
		 */
		public MyAdapter() {
			apps = AppContext.getInstance().getApps();
			list.add(mContext.getString(R.string.view_tweet_type_all));
			list.add(mContext.getString(R.string.view_tweet_type_eassy));
			list.add(mContext.getString(R.string.view_tweet_type_share));
			list.add(mContext.getString(R.string.view_tweet_type_vote));
			list.add(mContext.getString(R.string.view_tweet_type_decoration));
			list.add(mContext.getString(R.string.view_tweet_type_activity));
			list.add(mContext.getString(R.string.view_tweet_type_album));
			list.add(mContext.getString(R.string.view_tweet_author_by_me));
			list.add(mContext.getString(R.string.view_tweet_author_by_student));
			list.add(mContext.getString(R.string.view_tweet_author_by_teacher));
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so rows are told apart only by position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				// The layout is chosen only when a row is first inflated. Recycled rows keep it,
				// which holds because apps never changes.
				if (apps.contains("homeSquare")) {
					convertView = View.inflate(mContext, R.layout.tweet_popuwindow_item_center, null);
				} else {
					convertView = View.inflate(mContext, R.layout.tweet_popuwindow_item_left, null);
				}
				holder = new ViewHolder();
				holder.tv = (TextView) convertView.findViewById(R.id.tv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Sets the text on every call, including recycled rows.
			holder.tv.setText(list.get(position));
			return convertView;
		}

		class ViewHolder {
			TextView tv;
		}
	}

}
