/*
 * Tests the bean loader and factory under Robolectric. The loader parses beans.xml into a Resource
 * and saves it to the cache file CACHE; later loads read that file instead of the XML. The factory
 * tests rely on this: they write their own Resource under CACHE with CacheUtils, so the XML
 * content never reaches them. The factory builds the beans while it is constructed, so a broken
 * bean fails in the constructor rather than on getBean.
 */
package cn.dorrolor.foxioc.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import cn.dorrolor.foxioc.exception.BeanNotFoundException;
import cn.dorrolor.foxioc.exception.BeanTypeNotMatchException;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlResourceLoader;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.tool.CacheUtils;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XmlBeanFactoryTest {

	private static final String CACHE = "cache_bean_resource.data";

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void loaderReadsAttributesByPositionAndThenUsesTheCacheFile() throws Exception {
		Resource resource = new XmlResourceLoader(context).getResource("beans.xml");
		// httpUtils is the first bean of beans.xml, so the beans keep the file's order.
		assertEquals("httpUtils", resource.getBeans().keySet().iterator().next());
		Bean http = resource.getBean("httpUtils");
		assertEquals("com.cysano.foxutils.tool.HttpUtils", http.getClazz());
		assertEquals(Scope.SINGLETON, http.getScope());
		// Properties are read by position: index 0 is the host value with no ref, and index 1 is a
		// ref to the context bean.
		Property host = http.getProperties().get(0);
		assertEquals("host", host.getName());
		assertNull(host.getRef());
		assertEquals("http://127.0.0.1:8480/", host.getValue());
		assertEquals("context", http.getProperties().get(1).getRef());
		// Loading wrote the cache file as a side effect; the Resource planted below overwrites it.
		assertTrue(new CacheUtils(0L, context).isExistDataCache(CACHE));

		// Once the cache file exists it is read instead of the XML.
		Resource cached = new Resource();
		cached.addBean(bean("only", Sample.class.getName(), Scope.PROTOTYPE));
		new CacheUtils(0L, context).saveObject(cached, CACHE);
		assertEquals("[only]", new XmlResourceLoader(context).getResource("beans.xml")
				.getBeans().keySet().toString());
	}

	@Test
	public void factorySetsPropertiesRefsAndFailsOnABrokenBean() {
		Resource resource = new Resource();
		Bean a = bean("a", Sample.class.getName(), Scope.SINGLETON);
		// Each value is text, and the factory converts it to the field's type, as the asserts
		// show. For example, "5" becomes int 5, "7" becomes long 7, and "2014-05-06" becomes the
		// Date that DateUtils.generateDateFrom gives.
		a.addProperty(value("count", "5"));
		a.addProperty(value("size", "7"));
		a.addProperty(value("on", "true"));
		a.addProperty(value("day", "2014-05-06"));
		a.addProperty(value("ratio", "0.5"));
		a.addProperty(value("name", "abc"));
		// The ref "context" resolves to the Android context, which the factory also hands out as
		// the bean "context".
		a.addProperty(ref("context", "context"));
		resource.addBean(a);
		Bean b = bean("b", Sample.class.getName(), Scope.PROTOTYPE);
		// A ref to a bean declared earlier gets that very instance.
		b.addProperty(ref("other", "a"));
		resource.addBean(b);
		new CacheUtils(0L, context).saveObject(resource, CACHE);

		XmlBeanFactory factory = new XmlBeanFactory("beans.xml", context);
		Sample sa = (Sample) factory.getBean("a");
		assertEquals(5, sa.count);
		assertEquals(7L, sa.size);
		assertTrue(sa.on);
		assertEquals(DateUtils.generateDateFrom("2014-05-06"), sa.day);
		assertEquals(0.5, sa.ratio, 0);
		assertEquals("abc", sa.name);
		assertSame(context, sa.context);
		assertSame(context, factory.getBean("context"));

		// A prototype bean is still made once per factory.
		assertSame(sa, ((Sample) factory.getBean("b")).other);
		assertSame(factory.getBean("b"), factory.getBean("b"));
		// The declared scope is still reported, even though the instance is reused.
		assertFalse(factory.isSingleton("b"));

		assertSame(sa, factory.getBean("a", Sample.class));
		// The typed lookup accepts the bean's class or any supertype and rejects other types with
		// a message naming the bean.
		assertSame(sa, factory.getBean("a", Object.class));
		try {
			factory.getBean("a", String.class);
			fail();
		} catch (BeanTypeNotMatchException e) {
			assertTrue(e.getMessage().contains("a"));
		}

		// A bad value, a missing field or an unknown class stops the factory, naming the bean.
		Bean badValue = bean("badValue", Sample.class.getName(), Scope.SINGLETON);
		badValue.addProperty(value("count", "many"));
		Bean noField = bean("noField", Sample.class.getName(), Scope.SINGLETON);
		noField.addProperty(value("missing", "1"));
		// Each broken bean is written alone to the cache, so the failure can only come from it;
		// fail names the case that did not throw.
		for (Bean broken : new Bean[] { badValue, noField, bean("noClass", "no.such.Clazz", Scope.SINGLETON) }) {
			Resource one = new Resource();
			one.addBean(broken);
			new CacheUtils(0L, context).saveObject(one, CACHE);
			try {
				new XmlBeanFactory("beans.xml", context);
				fail(broken.getId());
			} catch (IllegalStateException e) {
				assertTrue(e.getMessage().contains(broken.getId()));
			}
		}
	}

	@Test(expected = BeanNotFoundException.class)
	public void refToALaterBeanFailsTheFactory() {
		Resource resource = new Resource();
		Bean first = bean("first", Sample.class.getName(), Scope.SINGLETON);
		first.addProperty(ref("other", "second"));
		resource.addBean(first);
		resource.addBean(bean("second", Sample.class.getName(), Scope.SINGLETON));
		new CacheUtils(0L, context).saveObject(resource, CACHE);
		// The test expects a ref to resolve only to beans declared before the one holding it.
		new XmlBeanFactory("beans.xml", context);
	}

	/**
	 * Builds a bean as the loader would. value and ref each set one of the two fields and leave
	 * the other null, as host's ref was above.
	 */
	private static Bean bean(String id, String clazz, String scope) {
		Bean bean = new Bean();
		bean.setId(id);
		bean.setClazz(clazz);
		bean.setScope(scope);
		return bean;
	}

	private static Property value(String name, String value) {
		Property property = new Property();
		property.setName(name);
		property.setValue(value);
		return property;
	}

	private static Property ref(String name, String ref) {
		Property property = new Property();
		property.setName(name);
		property.setRef(ref);
		return property;
	}

	/**
	 * Public and static so the factory can create it from its class name. Each property name used
	 * above has a field and setter of that name. The test reads the private fields directly, which
	 * a nested class allows.
	 */
	public static class Sample {
		private int count;
		private long size;
		private boolean on;
		private Date day;
		private double ratio;
		private String name;
		private Context context;
		private Sample other;

		public void setCount(int count) {
			this.count = count;
		}

		public void setSize(long size) {
			this.size = size;
		}

		public void setOn(boolean on) {
			this.on = on;
		}

		public void setDay(Date day) {
			this.day = day;
		}

		public void setRatio(double ratio) {
			this.ratio = ratio;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setContext(Context context) {
			this.context = context;
		}

		public void setOther(Sample other) {
			this.other = other;
		}
	}
}
