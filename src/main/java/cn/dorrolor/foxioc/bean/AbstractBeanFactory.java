/*
 * Builds every bean that a resource describes when the factory is constructed, and keeps the beans
 * in a map keyed by id; lookups afterwards only read that map. The constructor asks the subclass
 * for a ResourceLoader, loads the resource from the location and then calls parseBeans. For each
 * definition, parseBeans creates the class with its no-argument constructor, sets each property
 * through a setter found by reflection, and stores the object. Literal values are turned from
 * strings into typed arguments by pattern checks, and references resolve through getBean, so a
 * referenced bean must already be in the map when the bean that refers to it is parsed.
 */
package cn.dorrolor.foxioc.bean;

import android.content.Context;

import cn.dorrolor.foxioc.exception.BeanNotFoundException;
import cn.dorrolor.foxioc.exception.BeanTypeNotMatchException;
import cn.dorrolor.foxioc.exception.BeansException;
import cn.dorrolor.foxioc.exception.NoSuchBeanDefinitionException;
import cn.teldebex.mjju.R;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.CacheUtils;
import com.cysano.foxutils.tool.RegexUtils;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * 抽象的BeanFactory
 */
public abstract class AbstractBeanFactory implements BeanFactory {

	public final static String TAG = "FoxIoC-AbstractBeanFactory";

	protected CacheUtils cacheUtils;

	private Resource resource;

	/**
	 * 解析后的bean存储在这，key为bean的id
	 */
	private Map<String, Object> beanMap = new HashMap<String, Object>();

	/**
	 * Supplied by the subclass through getResourceLoader and used only to load the resource.
	 */
	private ResourceLoader resourceLoader;

	protected Context context;

	/**
	 * context is assigned before parseBeans runs because parsing stores it in beanMap under the id
	 * "context".
	 */
	public AbstractBeanFactory(String location, Context context) {
		this.context = context;
		resourceLoader = getResourceLoader();
		try {
			resource = resourceLoader.getResource(location);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		parseBeans();
	}

	/**
	 * 解析bean
	 */
	public void parseBeans() {
		// Registered before any definition, so a property can name "context" as its ref and
		// receive this Context.
		beanMap.put("context", context);
		for (String id : resource.getBeans().keySet()) {
			Bean bean = resource.getBean(id);
			// A null definition ends the loop, so no definition after it in the iteration is
			// built.
			if (bean == null) {
				break;
			}
			Object result = null;
			try {
				Class<?> clazz = Class.forName(bean.getClazz());
				// An instance is created only when the definition lists no constructor arguments;
				// otherwise result stays null.
				if (CollectionUtils.isEmpty(bean.getConstructorArgs())) {
					result = clazz.newInstance();
				}
				if (!StringUtils.isEmpty(bean.getProperties())) {
					for (Property pro : bean.getProperties()) {
						// getDeclaredField and getDeclaredMethod look only at members declared on
						// the class itself, so the field and its setter must be declared there and
						// not inherited.
						Field field = clazz.getDeclaredField(pro.getName());
						field.setAccessible(true);
						String setMethodName = buildFieldSetMethodName(pro
								.getName());
						// The setter must take exactly the field's declared type, e.g. setAge(int)
						// for an int field age.
						Method setMethod = clazz.getDeclaredMethod(
								setMethodName, field.getType());
						// An empty ref means the property carries a literal value.
						if (StringUtils.isEmpty(pro.getRef())) {
							String value;
							if (pro.getValue() == null) {
								value = null;
							} else {
								value = pro.getValue().toString();
							}
							// The first matching pattern decides the argument type. The setter was
							// looked up with the field's exact type, so "5" is passed as Integer
							// and fails on a long or double setter. The resulting
							// IllegalArgumentException is caught and rethrown, and parsing stops.
							if (RegexUtils.isInteger(value)) {
								setMethod.invoke(result, Integer.parseInt(value));
							} else if (RegexUtils.isLong(value)) {
								setMethod.invoke(result, Long.parseLong(value));
							} else if (RegexUtils.isBoolean(value)) {
								setMethod.invoke(result,
										Boolean.parseBoolean(value));
							} else if (RegexUtils.isDate(value)) {
								setMethod.invoke(result,
										DateUtils.generateDateFrom(value));
							} else if (RegexUtils.isDouble(value)) {
								setMethod.invoke(result,
										Double.parseDouble(value));
							} else if (RegexUtils.isFloat(value)) {
								setMethod.invoke(result,
										Float.parseFloat(value));
							} else {
								setMethod.invoke(result, value);
							}
						} else {
							// getBean throws if the ref is not in beanMap yet; that exception is
							// not among those caught below, so it leaves parseBeans and the
							// constructor unwrapped.
							setMethod.invoke(result, getBean(pro.getRef()));
						}
					}
				}
				// Reached only when every property was set; any caught reflection failure is
				// rethrown.
				beanMap.put(bean.getId(), result);
			} catch (InstantiationException e) {
				// Every reflection failure is wrapped with the bean id, so the first bad
				// definition stops construction of the whole factory.
				throw new IllegalStateException("Failed to create bean " + bean.getId(), e);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Failed to create bean " + bean.getId(), e);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("Failed to create bean " + bean.getId(), e);
			} catch (NoSuchFieldException e) {
				throw new IllegalStateException("Failed to create bean " + bean.getId(), e);
			} catch (IllegalArgumentException e) {
				throw new IllegalStateException("Failed to create bean " + bean.getId(), e);
			} catch (NoSuchMethodException e) {
				throw new IllegalStateException("Failed to create bean " + bean.getId(), e);
			} catch (InvocationTargetException e) {
				throw new IllegalStateException("Failed to create bean " + bean.getId(), e);
			}
		}
	}

	/**
	 * 生成属性的set方法
	 * 
	 * @param fieldName
	 *            属性的名称
	 * @return set方法的名称
	 */
	private String buildFieldSetMethodName(String fieldName) {
		// Capitalises only the first character, e.g. "userName" becomes "setUserName"; an empty
		// name makes substring throw.
		return StringUtils.concat("set",
				fieldName.substring(0, 1).toUpperCase(), fieldName.substring(1));
	}

	/**
	 * 根据id查找bean
	 * 
	 * @param id
	 *            bean的id
	 * 
	 * @return bean
	 */
	@Override
	public Object getBean(String id) throws BeansException {
		// A key stored with a null value is reported as not found, the same as a missing key.
		Object result = beanMap.get(id);
		if (result == null) {
			throw new BeanNotFoundException(R.string.BeanNotExistException, new Object[]{id}, context);
		}
		return result;
	}

	/**
	 * 根据id查找bean，并检查其类型
	 * 
	 * @param id
	 *            bean的id
	 * @param requiredType
	 *            bean必须是的类型
	 */
	@Override
	public Object getBean(String id, Class<?> requiredType)
			throws BeansException {
		Object o = getBean(id);
		// Assignability check: a subclass, or an implementation of an interface passed as
		// requiredType, matches.
		if (!requiredType.isInstance(o)) {
			// The exception message comes from a string resource, resolved with the stored context
			// and the id as its argument.
			throw new BeanTypeNotMatchException(R.string.BeanTypeNotMatchException, new Object[]{id}, context);
		}
		return o;
	}

	@Override
	public boolean containsBean(String id) {
		// Checks keys only, so an id stored with a null value returns true here even though
		// getBean would throw for it.
		return beanMap.containsKey(id);
	}

	@Override
	public boolean isSingleton(String id) throws NoSuchBeanDefinitionException {
		return false;
	}

	@Override
	public Class<?> getType(String id) throws NoSuchBeanDefinitionException {
		return null;
	}

	@Override
	public String[] getAliases(String id) {
		return null;
	}

	/**
	 * Called from the constructor, before parsing, to supply the loader that turns the location
	 * into a Resource.
	 */
	public abstract ResourceLoader getResourceLoader();

	class BeanMap implements Serializable{
		private Map<String,Object> beans = new HashMap<String, Object>();
	}

}
