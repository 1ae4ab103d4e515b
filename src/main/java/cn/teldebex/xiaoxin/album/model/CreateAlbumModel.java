/*
 * The server's reply to album creation: a success flag that may be null, a message and the new
 * album's id.
 */
package cn.teldebex.xiaoxin.album.model;

/**
 * Reply to creating an album.
 */
public class CreateAlbumModel {

	private Boolean success;
	private String message;
	private String albumId;

	public Boolean getSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public String getAlbumId() {
		return albumId;
	}
}
