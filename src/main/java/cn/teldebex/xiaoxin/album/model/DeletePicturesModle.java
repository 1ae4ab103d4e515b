package cn.teldebex.xiaoxin.album.model;

/**
 * Reply to editing or deleting an album or its pictures.
 */
public class DeletePicturesModle {

	private boolean success;

	public boolean getSuccess() {
		return success;
	}
}
