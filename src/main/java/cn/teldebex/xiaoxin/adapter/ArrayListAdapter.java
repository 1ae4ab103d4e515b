package cn.teldebex.xiaoxin.adapter;

import android.app.Activity;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base adapter over a list. setList keeps the caller's list itself, so later changes to that list
 * show after notifyDataSetChanged.
 */
public abstract class ArrayListAdapter<T> extends BaseAdapter {

	protected Activity mContext;

	protected List<T> mList = new ArrayList<T>();

	/**
	 * Whether a tap on a link in a row is followed; a row's long-click menu turns it off while the
	 * menu is open.
	 */
	private boolean linkViewClick = true;

	public ArrayListAdapter(Activity context) {
		this.mContext = context;
	}

	public void setList(List<T> list) {
		this.mList = list;
		notifyDataSetChanged();
	}

	public boolean isLinkViewClick() {
		return linkViewClick;
	}

	public void setLinkViewClick(boolean linkViewClick) {
		this.linkViewClick = linkViewClick;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public T getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
