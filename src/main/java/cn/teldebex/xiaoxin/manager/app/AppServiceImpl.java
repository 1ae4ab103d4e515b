/*
 * Supplies the list of built-in apps and checks the server for a different Android version. On
 * first use, loadApps fills the static, process-wide apps map, keyed by fixed ids. It then returns
 * the map's values in insertion order. isExistNewVersion lazily builds a bean factory to obtain an
 * HttpUtils, fetches the version config as JSON and compares it with the caller's version string.
 * The two paths are independent: the app list needs no network, and the version check never
 * touches apps.
 */
package cn.teldebex.xiaoxin.manager.app;

import android.content.Context;

import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.chat.core.entity.App;
import cn.teldebex.chat.core.entity.Update;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.dto.AppVersionDTO;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class AppServiceImpl implements AppService {
	public static final String TAG = "Xiaoxin-AppServiceImpl";

	/**
	 * beanFactory doubles as the init flag. httpUtils is assigned only in the same branch that
	 * creates it, so httpUtils stays null until initBeans has run once on this instance.
	 */
	private BeanFactory beanFactory;
	private HttpUtils httpUtils;

	/**
	 * Static, so every instance shares one map. LinkedHashMap keeps insertion order, which becomes
	 * the order of the list that loadApps returns.
	 */
	public static final LinkedHashMap<String, App> apps = new LinkedHashMap<String, App>();

	/**
	 * Reads beans.xml only on the first call per instance; the context passed to later calls is
	 * ignored.
	 */
	private void initBeans(Context context) {
		if (beanFactory == null) {
			beanFactory = new XmlBeanFactory("beans.xml",
					context);
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
		}
	}

	/**
	 * Builds the list only while apps is empty, so it is built once per process. Later changes to
	 * AppContext's app list or to the host's role have no effect until apps is cleared. Each
	 * built-in app is added only when its key is absent from getApps().
	 */
	private void initAppData() {
		if (apps.size() == 0) {
			AppContext appContext = AppContext.getInstance();
			App tempApp = new App();

			if (!appContext.getApps().contains(AppNameString.CLASS_NOTIC)) {
				tempApp = new App();
				tempApp.setCreateDate(new Date());
				tempApp.setId("1001");
				tempApp.setIsExistNewMessage(false);
				tempApp.setModifyDate(new Date());
				// Only the notice app's display name depends on the host role. Admins get
				// notice_tv_title_admin and everyone else gets notice_tv_title, evaluated at the
				// moment the map is first built.
				if (appContext.getHost().isAdmin())
					tempApp.setName(appContext
							.getString(R.string.notice_tv_title_admin));
				else
					tempApp.setName(appContext
							.getString(R.string.notice_tv_title));
				tempApp.setNamePinYinHeadChar("bjtz");
				tempApp.setNameQuanPin(AppNameString.CLASS_NOTIC);
				tempApp.setStartClassName(null);

				// The id is the map key, so each fixed id appears at most once. Display order
				// follows insertion, not numeric id: 1001 is placed before 1000.
				apps.put(tempApp.getId(), tempApp);
			}
			if (!appContext.getApps().contains(
					AppNameString.CLASS_PIC)) {
				tempApp = new App();
				tempApp.setCreateDate(new Date());
				tempApp.setId("1005");
				tempApp.setIsExistNewMessage(false);

				tempApp.setModifyDate(new Date());
				tempApp.setName(appContext
						.getString(R.string.view_title_class_picture));
				tempApp.setNamePinYinHeadChar("bjxc");
				tempApp.setNameQuanPin(AppNameString.CLASS_PIC);
				tempApp.setStartClassName(null);

				apps.put(tempApp.getId(), tempApp);
			}
			if (!appContext.getApps().contains(
					AppNameString.CLASS_FILE)) {
				tempApp = new App();
				tempApp.setCreateDate(new Date());
				tempApp.setId("1006");
				tempApp.setIsExistNewMessage(false);
				tempApp.setModifyDate(new Date());
				tempApp.setName(appContext
						.getString(R.string.classfile_title));
				tempApp.setNamePinYinHeadChar("bjwj");
				tempApp.setNameQuanPin(AppNameString.CLASS_FILE);
				tempApp.setStartClassName(null);

				apps.put(tempApp.getId(), tempApp);
			}
			if (!appContext.getApps().contains(AppNameString.CEYAN)) {
				tempApp = new App();
				tempApp.setCreateDate(new Date());
				tempApp.setId("1002");
				tempApp.setIsExistNewMessage(false);
				tempApp.setModifyDate(new Date());
				tempApp.setName(appContext
						.getString(R.string.titile_exam_header));
				tempApp.setNamePinYinHeadChar("cy");
				tempApp.setNameQuanPin(AppNameString.CEYAN);
				tempApp.setStartClassName(null);

				apps.put(tempApp.getId(), tempApp);
			}
			if (!appContext.getApps().contains(AppNameString.WEIKE)) {
				tempApp = new App();
				tempApp.setCreateDate(new Date());
				tempApp.setId("1003");
				tempApp.setIsExistNewMessage(false);
				tempApp.setModifyDate(new Date());
				tempApp.setName(appContext.getString(R.string.titile_header));
				tempApp.setNamePinYinHeadChar("wk");
				tempApp.setNameQuanPin(AppNameString.WEIKE);
				tempApp.setStartClassName(null);

				apps.put(tempApp.getId(), tempApp);
			}
			if (!appContext.getApps().contains(AppNameString.ZUOYE)) {
				tempApp = new App();
				tempApp.setCreateDate(new Date());
				tempApp.setId("1000");
				tempApp.setIsExistNewMessage(false);
				tempApp.setModifyDate(new Date());
				tempApp.setName(appContext
						.getString(R.string.appliction_homework));
				tempApp.setNamePinYinHeadChar("zy");
				tempApp.setNameQuanPin(AppNameString.ZUOYE);
				tempApp.setStartClassName(null);

				apps.put(tempApp.getId(), tempApp);
			}
			if (!appContext.getApps().contains(AppNameString.KEBIAO)) {
				// The timetable app needs two conditions: the KEBIAO key must be absent and the
				// host must be ecampus. Its full pinyin is "kechengbiao", not the KEBIAO value.
				if (appContext.getHost().isEcampus()) {
					tempApp = new App();
					tempApp.setCreateDate(new Date());
					tempApp.setId("1009");
					tempApp.setIsExistNewMessage(false);
					tempApp.setModifyDate(new Date());
					tempApp.setName(appContext
							.getString(R.string.time_table));
					tempApp.setNamePinYinHeadChar("kcb");
					tempApp.setNameQuanPin("kechengbiao");
					tempApp.setStartClassName(null);

					apps.put(tempApp.getId(), tempApp);
				}

			}
			// The key checked here and the stored full-pinyin name differ: the check uses RSS
			// ("xiaoyuanzixun"), while the app is given "rssdingyue".
			if (!appContext.getApps().contains(AppNameString.RSS)) {
				tempApp = new App();
				tempApp.setCreateDate(new Date());
				tempApp.setId("1004");
				tempApp.setIsExistNewMessage(false);
				tempApp.setModifyDate(new Date());
				tempApp.setName(appContext.getString(R.string.application_rss));
				tempApp.setNamePinYinHeadChar("rss");
				tempApp.setNameQuanPin("rssdingyue");
				tempApp.setStartClassName(null);
				apps.put(tempApp.getId(), tempApp);
			}
			if (!appContext.getApps().contains(AppNameString.CHANEL_TA)) {
				tempApp = new App();
				tempApp.setCreateDate(new Date());
				tempApp.setId("1007");
				tempApp.setIsExistNewMessage(false);
				tempApp.setModifyDate(new Date());
				tempApp.setName(appContext
						.getString(R.string.channel_teacher_title));
				tempApp.setNamePinYinHeadChar("jspd");
				tempApp.setNameQuanPin("jiaoshipindao");
				tempApp.setStartClassName(null);
				apps.put(tempApp.getId(), tempApp);
			}
			if (!appContext.getApps().contains(AppNameString.CHANEL_PA)) {
				tempApp = new App();
				tempApp.setCreateDate(new Date());
				tempApp.setId("1008");
				tempApp.setIsExistNewMessage(false);
				tempApp.setModifyDate(new Date());
				tempApp.setName(appContext
						.getString(R.string.channel_parent_title));

				tempApp.setNamePinYinHeadChar("jzpd");
				tempApp.setNameQuanPin("jiazhangpindao");
				tempApp.setStartClassName(null);

				apps.put(tempApp.getId(), tempApp);
			}
		}
	}

	@Override
	public List<App> loadApps(Context context) {
		initAppData();
		// A new list is built on each call, but its elements are the same App objects held in the
		// shared map. Setters called on them, such as setIsExistNewMessage, are therefore visible
		// to every later caller.
		List<App> appList = new ArrayList<App>();
		App tempApp = null;
		// Walks the keys in insertion order. For example, with no keys listed in AppContext and an
		// ecampus host, the ids come out as 1001, 1005, 1006, 1002, 1003, 1000, 1009, 1004, 1007,
		// 1008.
		for (String key : apps.keySet()) {
			tempApp = apps.get(key);
			appList.add(tempApp);
		}
		return appList;
	}

	@Override
	public Update isExistNewVersion(String versionId, Context context)
			throws HttpException {
		// Must run before the next line, because httpUtils stays null until initBeans has run.
		initBeans(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/config/android-version";

		String result = httpUtils.httpGetForString(context, url);
		// A reply that is not JSON, and JSON that Gson cannot parse, both fall through to the null
		// return.
		if (StringUtils.isJson(result)) {
			try {
				final Gson gson = new Gson();
				AppVersionDTO version = gson.fromJson(result,
						AppVersionDTO.class);
				// Any difference counts as a new version, not only a higher one: local "2.1"
				// against server "2.0" still returns an Update. versionId must be non-null, since
				// equals is called on it. An equal version returns null.
				if(!versionId.equals(version.getVersion()))
					return version.toUpdate();
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}
