/*
 * Callback through which an activity receives click events from fragments, identified by an int
 * id.
 */
package cn.teldebex.xiaoxin.view.fragment.listener;

public interface FragmentListener {
	public void onFragmentClickListener(int id);
}
