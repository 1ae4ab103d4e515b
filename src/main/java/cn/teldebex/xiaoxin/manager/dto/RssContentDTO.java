package cn.teldebex.xiaoxin.manager.dto;

import java.util.List;

/**
 * The articles of one feed.
 */
public class RssContentDTO {
	private List<RssListDTO> list;

	public List<RssListDTO> getList() {
		return list;
	}
}
