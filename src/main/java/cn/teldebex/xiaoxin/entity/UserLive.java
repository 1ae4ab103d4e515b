/*
 * Serializable container for a feed result: an error flag, a list of UserLiveDTO entries and a
 * SpaceInfoDTO. Its setters store the given references directly, and its getters return them, so
 * the list is null until set.
 */
package cn.teldebex.xiaoxin.entity;

import java.io.Serializable;
import java.util.List;

public class UserLive implements Serializable {
	private static final long serialVersionUID = 1L;
	private boolean feedError;
	private List<UserLiveDTO> list;
	private SpaceInfoDTO spaceInfo;

	public boolean isFeedError() {
		return feedError;
	}

	public void setFeedError(boolean feedError) {
		this.feedError = feedError;
	}

	public List<UserLiveDTO> getList() {
		return list;
	}

	public void setList(List<UserLiveDTO> list) {
		this.list = list;
	}

	public SpaceInfoDTO getSpaceInfo() {
		return spaceInfo;
	}

	public void setSpaceInfo(SpaceInfoDTO spaceInfoDTO) {
		this.spaceInfo = spaceInfoDTO;
	}
}
