/*
 * Holds a single public selection flag, false until a caller sets it.
 */
package cn.teldebex.xiaoxin.album.model;

public class DeletePicturesItem {
	public boolean isSelected = false;
}
