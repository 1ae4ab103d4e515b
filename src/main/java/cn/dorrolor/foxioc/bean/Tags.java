/*
 * Configuration element kinds, each tied to its XML tag name string.
 */
package cn.dorrolor.foxioc.bean;

/**
 * 配置文件中的标签
 */
public enum Tags {

	BEAN("bean"), PROPERTY("property");

	private final String tag;

	private Tags(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

}
