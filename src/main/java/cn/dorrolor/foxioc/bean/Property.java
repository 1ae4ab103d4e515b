/*
 * Serializable holder for one named bean property, whose content is either another bean's id in
 * ref or a literal string in value.
 */
package cn.dorrolor.foxioc.bean;

import java.io.Serializable;

/**
 * bean的属性，ref为引用的bean的id，否则使用value
 */
public class Property implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String ref;

	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
