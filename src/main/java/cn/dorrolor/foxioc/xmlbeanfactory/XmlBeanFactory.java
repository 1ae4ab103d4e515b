package cn.dorrolor.foxioc.xmlbeanfactory;

import android.content.Context;

import cn.dorrolor.foxioc.bean.AbstractBeanFactory;
import cn.dorrolor.foxioc.bean.ResourceLoader;

/**
 * 从assets中的xml配置文件创建bean的工厂
 */
public class XmlBeanFactory extends AbstractBeanFactory {

	public XmlBeanFactory(String location, Context context) {
		super(location, context);
	}

	/**
	 * Called from the super constructor, so only the context set there may be used.
	 */
	@Override
	public ResourceLoader getResourceLoader() {
		return new XmlResourceLoader(context);
	}

}
