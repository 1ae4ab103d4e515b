/*
 * Scope name constants; the private constructor prevents instantiation.
 */
package cn.dorrolor.foxioc.bean;

/**
 * bean的作用域，取值与配置文件中的写法相同
 */
public final class Scope {

	public static final String SINGLETON = "singleton";

	public static final String PROTOTYPE = "prototype";

	private Scope() {
	}

}
