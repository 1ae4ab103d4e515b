/*
 * Callbacks for a delete gesture: ask whether a position may be deleted, delete it, or go back.
 */
package cn.teldebex.sales.widget;

public interface OnDeleteListioner {
	public boolean isCandelete(int position);
	public void onDelete(int position);
	public void onBack();
	
}
