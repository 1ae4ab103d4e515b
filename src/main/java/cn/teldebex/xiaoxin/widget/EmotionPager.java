/*
 * Pairs an emoji GridView with its EmotionPagerAdapter. The constructor copies the adapter's
 * column count into the grid and caches the adapter's page count. The getters and setters just
 * hold the three values.
 */
package cn.teldebex.xiaoxin.widget;

import android.widget.GridView;

import cn.teldebex.xiaoxin.adapter.EmotionPagerAdapter;

public class EmotionPager {

	private GridView gridView;

	private EmotionPagerAdapter adapter;

	private int totalPage;

	public EmotionPager(GridView gridView, EmotionPagerAdapter adapter) {
		this.gridView = gridView;
		this.adapter = adapter;
		// This is a one-time copy: setAdapter later changes neither totalPage nor the grid's
		// column count.
		this.totalPage = adapter.getTotalPage();
		this.gridView.setNumColumns(adapter.getColumnNumbers());
	}

	public GridView getGridView() {
		return gridView;
	}

	public void setGridView(GridView gridView) {
		this.gridView = gridView;
	}

	public EmotionPagerAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(EmotionPagerAdapter adapter) {
		this.adapter = adapter;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

}
