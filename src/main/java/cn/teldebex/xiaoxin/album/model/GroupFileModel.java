package cn.teldebex.xiaoxin.album.model;

import cn.teldebex.xiaoxin.manager.dto.ClassFileDTO;

import java.util.List;

/**
 * A page of a group's files.
 */
public class GroupFileModel {

	private List<ClassFileDTO> list;

	public List<ClassFileDTO> getList() {
		return list;
	}
}
