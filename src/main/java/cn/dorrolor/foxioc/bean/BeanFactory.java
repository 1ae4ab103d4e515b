/*
 * Bean lookup by id: plain or type-checked retrieval, a presence test, scope and type queries, and
 * alias listing; failures surface as unchecked BeansException subtypes.
 */
package cn.dorrolor.foxioc.bean;

import cn.dorrolor.foxioc.exception.BeansException;
import cn.dorrolor.foxioc.exception.NoSuchBeanDefinitionException;

/**
 * bean工厂
 */
public interface BeanFactory {

	Object getBean(String id) throws BeansException;

	Object getBean(String id, Class<?> requiredType) throws BeansException;

	boolean containsBean(String id);

	boolean isSingleton(String id) throws NoSuchBeanDefinitionException;

	Class<?> getType(String id) throws NoSuchBeanDefinitionException;

	String[] getAliases(String id);

}
