/*
 * Fills in annotated fields of an Activity or support Fragment by reflection. Fields marked
 * @ViewInject receive the view with that id, or a loaded Animation, and fields marked @Inject
 * receive a bean looked up by name. The constructor records which kind of host was passed and
 * resolves its activity; the four-argument form also keeps the root view that fragment lookups
 * use. initConvertView walks the fields declared on clazz and leaves any field that already holds
 * a value. The bean factory is kept in a static field shared by all instances and is built from
 * the first beanLocation that needs it.
 */
package cn.dorrolor.foxioc.view;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.exception.BeansException;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.CacheUtils;

import java.lang.reflect.Field;

/**
 * FoxIoC上下文对象
 */
public class FoxIocContext {

	public final static int TYPE_ACTIVITY = 0;
	public final static int TYPE_FRAGMENT = 1;

	/**
	 * If the context is neither an Activity nor a Fragment, the type stays TYPE_ACTIVITY and
	 * activity stays null.
	 */
	private int currentType = TYPE_ACTIVITY;
	private Fragment fragment;
	private Activity activity;
	private Class<?> clazz;
	private View view;
	private String beanLocation;
	private CacheUtils cacheUtils;

	// 此处使用静态变量，防止多次加载造成空间浪费
	private static BeanFactory beanFactory = null;

	/**
	 * 构造函数，context为Activity或Fragment
	 * 
	 * @param context
	 *            Activity或Fragment对象
	 * @param clazz
	 *            需要注入的类
	 * @param beanLocation
	 *            bean配置文件的位置
	 */
	public FoxIocContext(Object context, Class<?> clazz, String beanLocation) {
		if (context instanceof Activity) {
			activity = (Activity) context;
			currentType = TYPE_ACTIVITY;
		} else if (context instanceof Fragment) {
			fragment = (Fragment) context;
			// The host activity is kept because the cache and the bean factory's application
			// context both come from it.
			activity = fragment.getActivity();
			currentType = TYPE_FRAGMENT;
		}
		this.clazz = clazz;
		this.beanLocation = beanLocation;
		// Used only to check whether the bean cache file exists before reusing the static factory.
		cacheUtils = new CacheUtils(0, activity);
	}

	/**
	 * 构造函数，当类类型为TYPE_FRAGMENT的时候使用该构造函数
	 * 
	 * @param context
	 *            Activity或Fragment对象
	 * @param view
	 *            用于查找控件的根View
	 * @param clazz
	 *            需要注入的类
	 * @param beanLocation
	 *            bean配置文件的位置
	 */
	public FoxIocContext(Object context, View view, Class<?> clazz,
			String beanLocation) {
		this(context, clazz, beanLocation);
		// Fragment view lookups and fragment animations use this root view; the three-argument
		// constructor leaves it null.
		this.view = view;
	}

	/**
	 * 获取当前的beanFactory
	 * 
	 * @return BeanFactory对象
	 */
	private BeanFactory getCurrentBeanFactory() {
		// The factory is static and shared by every instance. It is rebuilt only on first use or
		// when the cache file is missing, so a later beanLocation is ignored while the cache
		// exists. It gets the application context, so it keeps no activity alive.
		if (beanFactory == null || !cacheUtils.isExistDataCache("cache_bean_resource.data")) {
			beanFactory = new XmlBeanFactory(beanLocation, activity.getApplicationContext());
		}

		return beanFactory;
	}

	/**
	 * 初始化View
	 */
	public void initConvertView() {
		// Only fields declared on clazz itself are visited, not inherited ones, and they are read
		// and written on the host object, so clazz must be the host's class.
		Field[] fields = clazz.getDeclaredFields();
		if (!CollectionUtils.isEmpty(fields)) {
			for (Field f : fields) {
				f.setAccessible(true);
				try {
					if (currentType == TYPE_ACTIVITY) {
						// A field that already holds a value is skipped before either annotation
						// is looked at, so existing values are never replaced.
						if (f.get(activity) != null) {
							continue;
						}
					} else if (currentType == TYPE_FRAGMENT) {
						if (f.get(fragment) != null) {
							continue;
						}
					}
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
				} catch (IllegalAccessException e1) {
					e1.printStackTrace();
				}
				ViewInject ana = f.getAnnotation(ViewInject.class);
				if (ana != null) {
					int id = ana.id();
					// An id of -1 means no id was given, and the field is left alone.
					if (id != -1) {
						try {
							// Matches only a field declared exactly as Animation; a field of a
							// subclass type goes to findViewById instead.
							if (f.getGenericType().equals(Animation.class)) {
								if (currentType == TYPE_ACTIVITY) {
									f.set(activity,
											AnimationUtils.loadAnimation(activity,
													id));
								} else if (currentType == TYPE_FRAGMENT) {
									// The fragment animation is loaded with the root view's
									// context, because fragment is not a Context.
									f.set(fragment,
											AnimationUtils.loadAnimation(
													view.getContext(), id));
								}
							} else {
								if (currentType == TYPE_ACTIVITY) {
									f.set(activity, activity.findViewById(id));
								} else if (currentType == TYPE_FRAGMENT) {
									f.set(fragment, view.findViewById(id));
								}
							}
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}
				}

				Inject ijAnotation = f.getAnnotation(Inject.class);
				// @Inject is ignored when no bean location was given, so no factory is ever built.
				if (ijAnotation != null && !StringUtils.isEmpty(beanLocation)) {
					beanFactory = getCurrentBeanFactory();
					String beanName = ijAnotation.name();
					// The bean name defaults to the field name, e.g. a field userService is filled
					// from the bean with id "userService".
					if (StringUtils.isEmpty(beanName)) {
						beanName = f.getName();
					}
					try {
						if (currentType == TYPE_ACTIVITY) {
							f.set(activity, beanFactory.getBean(beanName));
						} else if (currentType == TYPE_FRAGMENT) {
							f.set(fragment, beanFactory.getBean(beanName));
						}
					} catch (BeansException e1) {
						e1.printStackTrace();
					} catch (IllegalArgumentException e1) {
						e1.printStackTrace();
					} catch (IllegalAccessException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}

}
