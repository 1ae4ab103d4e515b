/*
 * Builds a Resource of bean definitions from an XML asset, reusing a serialized copy from the
 * cache when one can be read. getResource first tries the fixed cache entry. On a miss or a failed
 * read, it walks the XML with a pull parser: each bean start tag becomes a Bean, and each property
 * start tag is attached to the most recent Bean. The result is saved to the cache only when the
 * whole document was parsed. The cache entry name does not depend on location, so once it exists
 * it is returned for any location passed.
 */
package cn.dorrolor.foxioc.xmlbeanfactory;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import cn.dorrolor.foxioc.bean.Bean;
import cn.dorrolor.foxioc.bean.Property;
import cn.dorrolor.foxioc.bean.Resource;
import cn.dorrolor.foxioc.bean.ResourceLoader;
import cn.dorrolor.foxioc.bean.Scope;
import cn.dorrolor.foxioc.bean.Tags;

import com.cysano.foxutils.tool.CacheUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlResourceLoader implements ResourceLoader {
	public static final String TAG = "FoxIoC-XmlResourceLoader";
	private CacheUtils cacheUtils;
	private Context context;
	public XmlResourceLoader(Context context) {
		this.context = context;
		cacheUtils = new CacheUtils(0L, context);
	}

	@Override
	public Resource getResource(String location) throws FileNotFoundException {
		Resource resource = null;
		// 如果缓存文件存在，则不需要重新解析
		if (cacheUtils.isExistDataCache("cache_bean_resource.data")) {
			Log.d(TAG, "存在缓存文件");
			try {
				//读取缓存文件
				resource = (Resource) cacheUtils.readObject("cache_bean_resource.data");
			} catch (Exception e) {
				Log.d(TAG, "加载缓存文件失败");
				e.printStackTrace();
			}
		}
		// Parse errors are only printed, so whatever was read before the error is still returned,
		// but it is not cached. A missing asset file is passed on to the caller.
		if (null == resource) {
			resource = new Resource();
			Log.d(TAG, "不使用缓存文件加载");
			XmlPullParser parser = Xml.newPullParser();
			InputStream inputStream = null;
			// Set only after the loop reaches END_DOCUMENT, and it gates the save at the end.
			boolean complete = false;
			try {
				inputStream = context.getAssets().open(location);
				parser.setInput(inputStream, "UTF-8");
				int evtType = parser.getEventType();
				// Holds the latest bean start tag, and property tags are added to it, so in the
				// XML a property must come after a bean tag.
				Bean bean = null;
				while (evtType != XmlPullParser.END_DOCUMENT) {
					// getName is only used under START_TAG, where it names the element.
					String tag = parser.getName();
					switch (evtType) {
					case XmlPullParser.START_TAG:
						if (tag.equals(Tags.BEAN.getTag())) {
							bean = new Bean();
							// Attributes are read by position, not by name: the first is the id
							// and the second the class, so the XML must list them in that order.
							bean.setClazz(parser.getAttributeValue(1));
							bean.setId(parser.getAttributeValue(0));
							// A third attribute picks the scope: PROTOTYPE only when the equals
							// check passes, otherwise SINGLETON, and also SINGLETON when there are
							// only two attributes.
							if (parser.getAttributeCount() > 2) {
								if (Scope.PROTOTYPE.equals(parser.getAttributeValue(2))) {
									bean.setScope(Scope.PROTOTYPE);
								} else {
									bean.setScope(Scope.SINGLETON);
								}
							} else {
								bean.setScope(Scope.SINGLETON);
							}
							resource.addBean(bean);
						} else if (tag.equals(Tags.PROPERTY.getTag())) {
							Property property = new Property();
							// The name is the first attribute, and a second attribute, if present,
							// is the ref.
							property.setName(parser.getAttributeValue(0));
							if (parser.getAttributeCount() > 1) {
								property.setRef(parser.getAttributeValue(1));
							} else {
								property.setRef(null);
							}
							// nextText returns the element's text and leaves the parser on the
							// property's end tag, so the next() below moves past it.
							property.setValue(parser.nextText());
							bean.addProperty(property);
						}
						break;
					default:
						break;
					}
					evtType = parser.next();
				}
				complete = true;
			} catch (FileNotFoundException e) {
				throw e;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} finally {
				// The stream is closed on every path, including the rethrown
				// FileNotFoundException.
				if (inputStream != null){
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			//保存缓存文件
			if (complete) {
				cacheUtils.saveObject(resource, "cache_bean_resource.data");
			}
		}
		return resource;
	}

}
