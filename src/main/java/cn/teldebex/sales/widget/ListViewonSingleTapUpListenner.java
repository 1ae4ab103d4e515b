/*
 * Callback interface with a single no-argument method, called on a single tap-up.
 */
package cn.teldebex.sales.widget;

public interface ListViewonSingleTapUpListenner {

	void onSingleTapUp();
}
