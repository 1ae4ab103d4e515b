package cn.teldebex.xiaoxin.manager.dto;

/**
 * A class a homework is shared with.
 */
public class HomeWorkShareClass {
	private String name;

	public String getName() {
		return name;
	}
}
