/*
 * Parsed bean definitions keyed by id, kept in insertion order.
 */
package cn.dorrolor.foxioc.bean;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 解析后的bean定义，按配置文件中的顺序保存，key为bean的id
 */
public class Resource implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, Bean> beans = new LinkedHashMap<String, Bean>();

	public Map<String, Bean> getBeans() {
		return beans;
	}

	public Bean getBean(String id) {
		return beans.get(id);
	}

	public void addBean(Bean bean) {
		// A second bean with the same id replaces the first but keeps the first one's position in
		// iteration order.
		beans.put(bean.getId(), bean);
	}

}
