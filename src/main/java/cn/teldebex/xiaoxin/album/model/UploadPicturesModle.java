package cn.teldebex.xiaoxin.album.model;

import java.util.List;

/**
 * Reply to uploading pictures to a class album: the new pictures' resource ids.
 */
public class UploadPicturesModle {

	private List<String> resourceIds;

	public List<String> getResourceIds() {
		return resourceIds;
	}
}
