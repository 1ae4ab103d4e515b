package cn.teldebex.xiaoxin.album.model;

/**
 * A class offered when joining one by search.
 */
public class JoinClassModel {

	private String id;
	private String className;

	public String getId() {
		return id;
	}

	public String getClassName() {
		return className;
	}
}
