package cn.teldebex.xiaoxin.album.model;

/**
 * A grade offered when joining a class by search.
 */
public class JoinGradeModel {

	private String id;
	private String gradeName;

	public String getId() {
		return id;
	}

	public String getGradeName() {
		return gradeName;
	}
}
