/*
 * Mutable, serializable record of one parsed bean definition: id, class name, scope string, and
 * ordered lists of properties and constructor arguments, both created empty for each instance.
 */
package cn.dorrolor.foxioc.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 配置文件中的一个bean定义
 */
public class Bean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String clazz;

	private String scope;

	private List<Property> properties = new ArrayList<Property>();

	private List<String> constructorArgs = new ArrayList<String>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getClazz() {
		return clazz;
	}

	public void setClazz(String clazz) {
		this.clazz = clazz;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public List<Property> getProperties() {
		return properties;
	}

	public void addProperty(Property property) {
		properties.add(property);
	}

	/**
	 * Returns the internal list itself; since there is no adder for constructor arguments, callers
	 * append to this list directly.
	 */
	public List<String> getConstructorArgs() {
		return constructorArgs;
	}

}
