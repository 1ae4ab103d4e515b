/*
 * Builds REST requests for albums, group forums, user spaces, class and school joining,
 * registration and the splash image, and returns each server reply as a string (the splash call
 * returns whether a picture was saved). Each interface method first calls initBeans. On first use
 * it loads the HttpUtils bean from beans.xml and derives baseUrl; on every use it reloads uid from
 * the application's host user. The method then joins baseUrl with ids into a path, fills a
 * parameter map, and hands it to doGet, to a doPost overload, or straight to HttpUtils. An
 * HttpException is rethrown as AlbumConnectException, except in test, which returns null instead.
 */
package cn.teldebex.xiaoxin.album.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.album.AlbumConnectException;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.BitmapUtils;
import com.cysano.foxutils.tool.HttpUtils;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Album API实现类.
 * 
 */
public class AlbumApiImpl implements AlbumApi {

	/**
	 * Shared HTTP client, assigned by initBeans from the bean factory. It is null until the first
	 * interface method runs, so doGet, doPost and getHttpUtils rely on that call having happened.
	 */
	private HttpUtils httpUtils;

	/**
	 * Root of most endpoint URLs: the HttpUtils host followed by "xiaoxun/services/lexin", fixed
	 * on first initialization. The paths below are appended to it, each starting with a slash.
	 */
	private String baseUrl;
	/**
	 * Id of the current host user. initBeans re-reads it on every call, so the next request picks
	 * up a change of user without rebuilding the factory.
	 */
	private String uid;
	/**
	 * Also serves as the initialized flag: initBeans builds the factory and sets httpUtils and
	 * baseUrl only while this is null.
	 */
	private BeanFactory beanFactory;

	/**
	 * HTTP工具类，可以用来自己扩展一些其他API接口.
	 * 
	 * @return the httpUtils
	 */
	public HttpUtils getHttpUtils() {
		// Returns null until some API method has triggered initBeans.
		return httpUtils;
	}

	/**
	 * Example: with uid "42" and albumId "7" this posts to baseUrl +
	 * "/class/42/album/7/upload/photo". The description field is included only when StringUtils
	 * reports it non-empty.
	 */
	@Override
	public String findUploadPictures(Context context, String albumId,
			String description, List<File> files) throws AlbumConnectException {
		initBeans(context);

		String url = baseUrl + "/class/" + uid + "/album/" + albumId
				+ "/upload/photo";

		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("albumId", albumId);

		if (!StringUtils.isEmpty(description))
			mapParams.put("description", description);

		// A LinkedHashMap keeps the files in list order. Keying by absolute path means the same
		// file listed twice is sent once. A null or empty list leaves the map empty, and the post
		// still goes out with the fields alone.
		Map<String, File> attachments = new LinkedHashMap<String, File>();
		if (!CollectionUtils.isEmpty(files)) {
			for (File file : files) {
				attachments.put(file.getAbsolutePath(), file);
			}
		}

		// The HttpException becomes the cause of the AlbumConnectException. Most methods below
		// wrap failures the same way.
		try {
			return this.doPost(context, url, mapParams, attachments);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String findPowerAlbumList(Context context)
			throws AlbumConnectException {
		initBeans(context);

		// The uid is both the first path segment and a query value, which doGet appends through
		// formatUrl.
		String url = baseUrl + "/" + uid + "/class/album/power/list";

		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("uid", uid);

		try {
			return this.doGet(context, url, mapParams);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String findDeleteAlbum(Context context, String albumId)
			throws AlbumConnectException {
		initBeans(context);

		String url = baseUrl + "/class/" + uid + "/album/" + albumId + "/remove";

		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("albumId", albumId);
		mapParams.put("uid", uid);

		try {
			// Uses the three-argument doPost, which passes null files to HttpUtils, so nothing is
			// attached.
			return this.doPost(context, url, mapParams);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String findEditAlbum(Context context, String albumId, String power,
			String name, String description) throws AlbumConnectException {
		initBeans(context);

		// In this path albumId comes before uid, the reverse of the remove and delete paths.
		// findCreatAlbum uses the same order with classId.
		String url = baseUrl + "/class/" + albumId + "/" + uid + "/album/edit";

		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("uid", uid);
		mapParams.put("albumId", albumId);
		mapParams.put("power", power);
		mapParams.put("name", name);
		mapParams.put("description", description);

		try {
			return this.doPost(context, url, mapParams);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String findDeletePictures(Context context, String albumId,
			String moduleTypeId) throws AlbumConnectException {
		initBeans(context);

		String url = baseUrl + "/class/" + uid + "/album/" + albumId
				+ "/photo/delete";

		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("uid", uid);
		mapParams.put("albumId", albumId);
		// A single string value is sent under the plural key moduleTypeIds.
		mapParams.put("moduleTypeIds", moduleTypeId);

		try {
			return this.doPost(context, url, mapParams);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String findPictures(Context context, String albumId, String page,
			String limit) throws AlbumConnectException {
		initBeans(context);

		// Unlike the other album paths, this one carries no uid. albumId, page and limit go out as
		// query values.
		String url = baseUrl + "/class/album/" + albumId + "/photo/list";

		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("albumId", albumId);
		mapParams.put("page", page);
		mapParams.put("limit", limit);

		try {
			return this.doGet(context, url, mapParams);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String findCreatAlbum(Context context, String classId, String power,
			String name, String description) throws AlbumConnectException {
		initBeans(context);

		String url = baseUrl + "/class/" + classId + "/" + uid + "/album/add";

		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("classId", classId);
		mapParams.put("uid", uid);
		mapParams.put("power", power);
		mapParams.put("name", name);
		mapParams.put("description", description);

		try {
			return this.doPost(context, url, mapParams);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String findClassesByUid(Context context, String uId)
			throws AlbumConnectException {
		initBeans(context);
		// Both the path and the id query value come from the cached uid set by initBeans.
		String url = baseUrl + "/teacher/" + uid + "/classes";

		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("id", uid);

		try {
			return this.doGet(context, url, mapParams);
		} catch (HttpException e) {

			e.printStackTrace();
			throw new AlbumConnectException(e);
		}
	}

	/**
	 * params must hold at least two entries: params[0] is the page and params[1] the limit. With
	 * fewer entries, ArrayIndexOutOfBoundsException is thrown before any request is built.
	 */
	@Override
	public String findAlbumList(Context context, String... params)
			throws AlbumConnectException {
		initBeans(context);

		String url = baseUrl + "/class/" + uid + "/album/list";

		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("page", params[0]);
		mapParams.put("limit", params[1]);
		mapParams.put("id", uid);

		try {
			return this.doGet(context, url, mapParams);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String findCourseList(Context context, String... params)
			throws AlbumConnectException {
		initBeans(context);

		String url = baseUrl + "/global/micro/course/" + uid + "/list";

		Map<String, Object> mapParams = new HashMap<String, Object>();
		// Same paging pair as findAlbumList. The only query values sent are page and limit; uid
		// appears only in the path.
		mapParams.put("page", params[0]);
		mapParams.put("limit", params[1]);

		try {
			return this.doGet(context, url, mapParams);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String findUserList(Context context, String... params)
			throws AlbumConnectException {
		initBeans(context);

		// Needs four params. Example: with uid "42" and params {"p","9","1","20"}, the path is
		// "/42/praise/p/9/users", with page 1 and limit 20 as query values.
		String url = baseUrl + "/" + uid + "/praise/" + params[0] + "/"
				+ params[1] + "/users";

		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("page", params[2]);
		mapParams.put("limit", params[3]);

		try {
			return this.doGet(context, url, mapParams);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String findUserLiveInfos(Context context, String... params)
			throws AlbumConnectException {
		initBeans(context);

		// 获取空间动态列表
		// url =
		// '/user/{uid}/space/{suid}/feed/list?uid={uid}&suid={suid}&page={page}&limit={limit}'
		String url = baseUrl + "/user/" + uid + "/space/" + params[0]
				+ "/feed/list";

		// params[0] is the viewed space's id (suid) and appears in both the path and the query.
		// params[1] and params[2] are page and limit.
		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("uid", uid);
		mapParams.put("suid", params[0]);
		mapParams.put("page", params[1]);
		mapParams.put("limit", params[2]);

		try {
			return this.doGet(context, url, mapParams);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	/**
	 * Adds the map as query parameters through HttpUtils.formatUrl, but only when the map has
	 * entries. A null or empty map leaves the URL as given, which is why callers that put
	 * everything in the path pass null.
	 */
	public String doGet(Context context, String url,
			Map<String, Object> mapParams) throws HttpException {
		// 构造URL
		String formatURL = url;
		if (mapParams != null && mapParams.size() > 0) {
			formatURL = httpUtils.formatUrl(url, mapParams);
		}

		return httpUtils.httpGetForString(context, formatURL);
	}

	/**
	 * Multipart variant: fields and files go straight to HttpUtils.httpPostForString. The file map
	 * may be empty, as the upload methods allow.
	 */
	public String doPost(Context context, String url,
			Map<String, Object> mapParams, Map<String, File> files)
			throws HttpException {
		return httpUtils.httpPostForString(context, url, mapParams, files);
	}

	public String doPost(Context context, String url,
			Map<String, Object> mapParams) throws HttpException {
		return httpUtils.httpPostForString(context, url, mapParams, null);
	}

	/**
	 * One-time setup followed by a per-call refresh. The first call reads beans.xml, takes the
	 * httpUtils bean and fixes baseUrl; later calls skip that block. uid is reloaded on every
	 * call, so the application context must be an AppContext, otherwise the cast throws
	 * ClassCastException before any URL is built.
	 */
	private void initBeans(Context context) {
		if (beanFactory == null) {
			beanFactory = new XmlBeanFactory("beans.xml", context);
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");

			baseUrl = httpUtils.getHost() + "xiaoxun/services/lexin";
		}

		uid = ((AppContext)context.getApplicationContext()).getHost().getId();
	}

	@Override
	public String findProfile(Context context, String... params)
			throws AlbumConnectException {
		initBeans(context);

		String url = baseUrl + "/user/" + uid + "/space/" + params[0]
				+ "/info";

		// The caller's uid and the viewed space id are both sent as query values, and also appear
		// in the path.
		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("uid", uid);
		mapParams.put("suid", params[0]);

		try {
			return this.doGet(context, url, mapParams);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String findHonour(Context context, String... params)
			throws AlbumConnectException {
		initBeans(context);

		String url = baseUrl + "/user/" + uid + "/space/" + params[0]
				+ "/decoration";

		// Same space addressing as findProfile; only the last path segment differs.
		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("uid", uid);
		mapParams.put("suid", params[0]);

		try {
			return this.doGet(context, url, mapParams);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String updateSign(Context context, String... params)
			throws AlbumConnectException {

		initBeans(context);

		// params[0] is posted as the text field for the current uid.
		String url = baseUrl + "/user/" + uid + "/update/status";

		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("uid", uid);
		mapParams.put("text", params[0]);

		try {
			return this.doPost(context, url, mapParams);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String refreshVoteResult(Context context, String... params)
			throws AlbumConnectException {
		initBeans(context);

		// params[0] is only a path segment. With a null map, doGet sends the URL unchanged.
		String url = baseUrl + "/user/" + uid + "/refresh/" + params[0]
				+ "/vote";

		try {

			return this.doGet(context, url, null);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String loadAdInfo(Context context, String... params)
			throws AlbumConnectException {
		initBeans(context);

		// This path has no uid: params[0] is the leading segment and params[1] the role query
		// value.
		String url = baseUrl + "/" + params[0] + "/advertisement/new";
		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("role", params[1]);

		try {
			return this.doGet(context, url, mapParams);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	/**
	 * The front field is set only when at least one extra param is given. If the file is null or
	 * does not exist, the attachment map stays empty and the request is still posted with just the
	 * fields. The attachment is keyed by file name, not full path.
	 */
	@Override
	public String UpdateBackPicture(Context context, File file,
			String... params) throws AlbumConnectException {
		initBeans(context);
		String url = baseUrl + "/user/" + uid + "/cover/upload";

		Map<String, Object> mapParams = new HashMap<String, Object>();
		if (params != null && params.length > 0) {
			mapParams.put("front", params[0]);
		}
		mapParams.put("userId", uid);

		Map<String, File> attachments = new LinkedHashMap<String, File>();
		if (file != null && file.exists()) {
			attachments.put(file.getName(), file);
		}

		try {
			return this.doPost(context, url, mapParams, attachments);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String getJoinClassString(Context context, String... params)
			throws AlbumConnectException {
		initBeans(context);

		// params[0] and params[1] are plain path segments. No query values are added because the
		// map is null.
		String url = baseUrl + "/" + params[0] + "/" + params[1] + "/class/list";
		try {
			return this.doGet(context, url, null);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String getJoinGradeString(Context context, String... params)
			throws AlbumConnectException {
		initBeans(context);

		// Same two-segment addressing as getJoinClassString, ending in the grade list.
		String url = baseUrl + "/" + params[0] + "/" + params[1] + "/grade/list";

		try {
			return this.doGet(context, url, null);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String getJoinLevelString(Context context, String... params)
			throws AlbumConnectException {
		initBeans(context);
		// /{schoolId}/level/list
		String url = baseUrl + "/" + params[0] + "/level/list";
		try {
			// params[0] is the only input and goes into the path, as the existing path comment
			// shows.
			return this.doGet(context, url, null);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String JoinClassByCode(Context context, String... params)
			throws AlbumConnectException {
		initBeans(context);
		// /{uid}/json/join/classcode/{classCode}, params[0] is classCode
		String url = baseUrl + "/" + uid + "/json/join/classcode/" + params[0];
		try {
			return this.doGet(context, url, null);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String JoinClassById(Context context, String... params)
			throws AlbumConnectException {
		initBeans(context);
		// /{uid}/join/classid/{classId}
		String url = baseUrl + "/" + uid + "/join/classid/" + params[0];

		try {
			return this.doGet(context, url, null);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	/**
	 * Needs at least four params. params[0] goes into the path, params[1] and params[2] form the
	 * "level_resolution" file segment, and params[3] is the loadingLatestTime query value.
	 * Example: {"s1","hd","720x1280","t"} fetches host +
	 * "xiaoxun/resource/s1/mobile/loading/hd_720x1280" with loadingLatestTime=t.
	 */
	@Override
	public boolean getSplashImage(Context context, String... params)
			throws AlbumConnectException {
		initBeans(context);
		String deviceLevel = params[1];
		String deviceResolution = params[2];

		// Built from the host directly rather than baseUrl, so it sits under the resource path
		// instead of the services path.
		String url = httpUtils.getHost()+ "xiaoxun/resource/" + params[0] +
		 "/mobile/loading/"+deviceLevel+"_"+deviceResolution;
		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("loadingLatestTime", params[3]); // 本地保存的时间
		// formatUrl runs unconditionally here, because the map always holds its one entry.
		url = httpUtils.formatUrl(url, mapParams);
		try {
			// A null bitmap means no new image and leads to false. Any exception in this block,
			// including one thrown while saving, is wrapped into AlbumConnectException.
			Bitmap bit = httpUtils.getNetBitmap(url);
			if (bit != null) {
				String fileName = "splash.png";
				// A fifth param, when present, names the saved file; otherwise splash.png is used.
				// Both cases save at quality 80.
				if (params.length < 5) {
					BitmapUtils.persistImage(context, fileName, bit, 80);
				} else
					BitmapUtils.persistImage(context, params[4], bit, 80);
				return true;
			}
		} catch (Exception e) {
			throw new AlbumConnectException(e);
		}

		return false;
	}

	@Override
	public String validateMobile(Context context, String... params)
			throws AlbumConnectException {
		initBeans(context);
		String url = baseUrl + "/registerValidate";
		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("mobile", params[0]);

		try {
			// Calls the three-argument httpPostForString directly instead of doPost. Only the
			// exception message is carried into AlbumConnectException, so the original cause is
			// not attached.
			return this.httpUtils.httpPostForString(context, url, mapParams);
		} catch (HttpException e) {
			throw new AlbumConnectException(e.getMessage());
		}
	}

	@Override
	public String validateUsername(Context context, String... params)
			throws AlbumConnectException {
		initBeans(context);

		// Same registerValidate endpoint as validateMobile; only the field name differs, username
		// instead of mobile.
		String url = baseUrl + "/registerValidate";
		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("username", params[0]);

		try {
			return this.httpUtils.httpPostForString(context, url, mapParams);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String registerAccout(Context context, String... params)
			throws AlbumConnectException {
		// 上传：字段名：role, 值：account角色
		// teacher mobile*(手机号（登录账号）)、password*(登录密码)
		// schoolId(学校ID)、name*(真实姓名)、email(邮箱)，通过
		// mobile、password、schoolId、name、email注册老师账号。
		// student password*(登录密码) username*(用户名)、name*(真实姓名)
		// email(邮箱)、mobile(手机号)，通过password、username、name、email、mobile注册学生账号。
		// parent password*(登录密码)、 mobile*(手机号（登录账号）)、
		// childCode*(学号)、email(邮箱)、name*(真实姓名) ，通过 password、mobile、
		// childCode、email、name注册家长账号。

		initBeans(context);

		// params[0] is the role and also the last path segment.
		String url = baseUrl + "/register/" + params[0];
		Map<String, Object> mapParams = new HashMap<String, Object>();

		// Every branch reads params[1] through params[5], so six entries are required even when
		// optional fields are blank. TextUtils.isEmpty treats null and "" alike, and those
		// optional fields are then left out of the map.
		if ("teacher".equals(params[0])) {
			mapParams.put("mobile", params[1]);
			mapParams.put("password", params[2]);
			if (!TextUtils.isEmpty(params[3])) {
				mapParams.put("schoolId", params[3]);
			}
			mapParams.put("name", params[4]);
			if (!TextUtils.isEmpty(params[5])) {
				mapParams.put("email", params[5]);
			}
		} else if ("student".equals(params[0])) {
			// Example: role "student" with params[1] "" sends no mobile field, whereas the teacher
			// branch always sends mobile.
			if (!TextUtils.isEmpty(params[1])) {
				mapParams.put("mobile", params[1]);
			}
			mapParams.put("password", params[2]);
			mapParams.put("username", params[3]);
			mapParams.put("name", params[4]);
			if (!TextUtils.isEmpty(params[5])) {
				mapParams.put("email", params[5]);
			}

		} else {
			// Any role other than teacher or student ends up here and is sent with the parent
			// fields, including childCode.
			mapParams.put("mobile", params[1]);
			mapParams.put("password", params[2]);
			mapParams.put("childCode", params[3]);
			mapParams.put("name", params[4]);
			if (!TextUtils.isEmpty(params[5])) {
				mapParams.put("email", params[5]);
			}
		}
		try {
			return this.httpUtils.httpPostForString(context, url, mapParams);
		} catch (HttpException e) {
			// As in validateMobile, only the message is wrapped.
			throw new AlbumConnectException(e.getMessage());
		}
	}

	@Override
	public String searchSchool(Context context, String... params)
			throws AlbumConnectException {
		initBeans(context);

		String url = baseUrl + "/school/search";
		Map<String, Object> mapParams = new HashMap<String, Object>();
		// Search is a POST whose query, pageNum and limit come from params[0], params[1] and
		// params[2].
		mapParams.put("query", params[0]);
		mapParams.put("pageNum", params[1]);
		mapParams.put("limit", params[2]);
		try {
			return this.doPost(context, url, mapParams);
		} catch (HttpException e) {
			throw new AlbumConnectException(e.getMessage());
		}
	}

	@Override
	public String joinSchoolById(Context context, String... params)
			throws AlbumConnectException {
		initBeans(context);
		// params[0] is the school id path segment; the request carries no query values.
		String url = baseUrl + "/" + uid + "/join/school/" + params[0];
		try {
			return this.doGet(context, url, null);
		} catch (HttpException e) {
			throw new AlbumConnectException(e.getMessage());
		}
	}

	/**
	 * 获得公告
	 * 
	 * @throws Exception
	 */
	@Override
	public String getGroupNotice(Context context, long forumId, long fieldId,
			int page, int limit) throws Exception {
		initBeans(context);
		Map<String, Object> mapParams = new HashMap<String, Object>();
		// forumId, fieldId, page and limit are autoboxed into the map. The ids also appear in the
		// path, so they are sent twice.
		mapParams.put("forumId", forumId);
		mapParams.put("fieldId", fieldId);
		mapParams.put("uid", uid);
		mapParams.put("page", page);
		mapParams.put("limit", limit);
		String url1 = baseUrl + "/forum/" + uid + "/" + forumId + "/"
				+ fieldId + "/notice/list";

		try {
			return this.doGet(context, url1, mapParams);

		} catch (HttpException exception) {
			throw new AlbumConnectException(exception);
		}

	}

	/**
	 * 删除公告
	 */
	@Override
	public String deletGroupNotice(Context context, long forumId, long fieldId,
			String ids) throws Exception {
		initBeans(context);
		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("forumId", forumId);
		mapParams.put("uid", uid);
		mapParams.put("fieldId", fieldId);
		// Removal is sent as a GET with ids as a query value, like the other forum remove calls
		// below.
		mapParams.put("ids", ids);

		String url1 = baseUrl + "/forum/" + uid + "/" + forumId + "/"
				+ fieldId + "/notice/remove";
		try {
			return this.doGet(context, url1, mapParams);

		} catch (HttpException exception) {
			throw new AlbumConnectException(exception);
		}

	}

	/**
	 * 发公告
	 */
	@Override
	public String pubGroupNotice(Context context, long forumId, long fieldId,
			String title, String content, String duration, List<File> files)
			throws Exception {

		initBeans(context);

		String url = baseUrl + "/forum/" + uid + "/" + forumId + "/" + fieldId
				+ "/notice/save";

		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("forumId", forumId);
		mapParams.put("uid", uid);
		mapParams.put("fieldId", fieldId);
		// Title, content and duration are each optional and dropped when empty. Files follow the
		// same path-keyed attachment rule as findUploadPictures.
		if (!StringUtils.isEmpty(title)) {
			mapParams.put("title", title);
		}
		if (!StringUtils.isEmpty(content)) {
			mapParams.put("content", content);
		}
		if (!StringUtils.isEmpty(duration)) {
			mapParams.put("duration", duration);
		}

		Map<String, File> attachments = new LinkedHashMap<String, File>();
		if (!CollectionUtils.isEmpty(files)) {
			for (File file : files) {
				attachments.put(file.getAbsolutePath(), file);
			}
		}

		try {
			return this.doPost(context, url, mapParams, attachments);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	/**
	 * 
	 * 获得文库文件
	 */
	@Override
	public String getGroupFile(Context context, long forumId, long fieldId,
			int limit, String minIdNotIncludeSelf, String maxIdNotIncludeSelf)
			throws Exception {
		initBeans(context);

		String url = baseUrl + "/forum/" + uid + "/" + forumId + "/" + fieldId
				+ "/lib/list";

		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("forumId", forumId);
		mapParams.put("uid", uid);
		mapParams.put("fieldId", fieldId);
		mapParams.put("limit", limit);
		// The min and max cursor ids are sent only when non-empty. With neither given, the request
		// carries just the ids and the limit.
		if (!StringUtils.isEmpty(minIdNotIncludeSelf)) {
			mapParams.put("minIdNotIncludeSelf", minIdNotIncludeSelf);
		}
		if (!StringUtils.isEmpty(maxIdNotIncludeSelf)) {
			mapParams.put("maxIdNotIncludeSelf", maxIdNotIncludeSelf);
		}

		try {
			return this.doGet(context, url, mapParams);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String upGroupFile(Context context, long forumId, long fieldId,
			List<File> files) throws Exception {
		initBeans(context);

		String url = baseUrl + "/forum/" + uid + "/" + forumId + "/" + fieldId
				+ "/lib/save";

		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("forumId", forumId);
		mapParams.put("uid", uid);
		mapParams.put("fieldId", fieldId);

		// Same attachment handling as pubGroupNotice, but with no text fields beyond the ids.
		Map<String, File> attachments = new LinkedHashMap<String, File>();
		if (!CollectionUtils.isEmpty(files)) {
			for (File file : files) {
				attachments.put(file.getAbsolutePath(), file);
			}
		}

		try {
			return this.doPost(context, url, mapParams, attachments);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String getGroupAlbum(Context context, long forumId, long fieldId,
			long page, long limit) throws AlbumConnectException {
		initBeans(context);
		String url = baseUrl + "/forum/" + uid + "/" + forumId + "/" + fieldId
				+ "/album/list";
		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("uid", uid);
		mapParams.put("forumId", forumId);
		mapParams.put("fieldId", fieldId);
		// page and limit are longs here, autoboxed alongside the ids.
		mapParams.put("page", page);
		mapParams.put("limit", limit);

		try {
			return this.doGet(context, url, mapParams);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String getGroupPic(Context context, long forumId, long fieldId,
			long albumId, long page, long limit) throws AlbumConnectException {

		initBeans(context);

		// Here albumId is a bare path segment after fieldId, whereas groupDeleteAlbum places it
		// after "/album/".
		String url = baseUrl + "/forum/" + uid + "/" + forumId + "/" + fieldId
				+ "/" + albumId + "/photo/list";
		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("uid", uid);
		mapParams.put("forumId", forumId);
		mapParams.put("fieldId", fieldId);
		mapParams.put("albumId", albumId);
		mapParams.put("page", page);
		mapParams.put("limit", limit);

		try {
			return this.doGet(context, url, mapParams);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String groupDeleteAlbum(Context context, long forumId, long fieldId,
			long albumId) throws AlbumConnectException {
		initBeans(context);
		String url = baseUrl + "/forum/" + uid + "/" + forumId + "/" + fieldId
				+ "/album/" + albumId + "/remove";
		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("uid", uid);
		mapParams.put("forumId", forumId);
		mapParams.put("fieldId", fieldId);
		mapParams.put("albumId", albumId);
		// Removal goes out as a GET, with albumId in both the path and the query.
		try {
			return this.doGet(context, url, mapParams);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String groupUpPicture(Context context, String forumId,
			String fieldId, String albumId, String name, String description,
			List<File> files) throws AlbumConnectException {
		
		initBeans(context);

		// 添加相册
		String url = baseUrl + "/forum/" + uid + "/" + forumId + "/" + fieldId
				+ "/album/save";

		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("forumId", forumId);
		mapParams.put("uid", uid);
		mapParams.put("fieldId", fieldId);

		// An id field is sent only when albumId is non-empty; either way the request goes to the
		// same album/save endpoint.
		if (!StringUtils.isEmpty(albumId)) {
			mapParams.put("id", albumId);
		}
		if (!StringUtils.isEmpty(name)) {
			mapParams.put("name", name);
		}
		if (!StringUtils.isEmpty(description)) {
			mapParams.put("description", description);
		}

		Map<String, File> attachments = new LinkedHashMap<String, File>();
		if (!CollectionUtils.isEmpty(files)) {
			for (File file : files) {
				attachments.put(file.getAbsolutePath(), file);
			}
		}

		try {
			return this.doPost(context, url, mapParams, attachments);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String groupDelPictures(Context context, String forumId,
			String fieldId, String albumId, String ids)
			throws AlbumConnectException {
		
		initBeans(context);

		// 删除照片列表
		String url = baseUrl + "/forum/" + uid + "/" + forumId + "/" + fieldId
				+ "/" + albumId + "/photo/remove";

		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("forumId", forumId);
		mapParams.put("uid", uid);
		mapParams.put("fieldId", fieldId);
		mapParams.put("albumId", albumId);
		// ids is passed through as one string. The album id appears in the path as well as the
		// query.
		mapParams.put("ids", ids);

		try {
			return this.doGet(context, url, mapParams);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String groupDelFile(Context context, String forumId,
			String fieldId, String ids) throws AlbumConnectException {
		initBeans(context);
		// 删除文件列表
		// /forum/{uid}/{forumId}/{fieldId}/lib/remove
		String url = baseUrl + "/forum/" + uid + "/" + forumId + "/" + fieldId
				+ "/lib/remove";
		// uid 操作人ID fieldId ids forumId
		Map<String, Object> mapParams = new HashMap<String, Object>();

		mapParams.put("forumId", forumId);
		mapParams.put("uid", uid);
		mapParams.put("fieldId", fieldId);
		// Same forum addressing as the other lib calls. ids is sent as a single query value.
		mapParams.put("ids", ids);

		try {
			return this.doGet(context, url, mapParams);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String freshSinature(Context context) throws Exception {
		initBeans(context);
		// The refresh flag is written into the URL itself. Passing a null map stops doGet from
		// reformatting it, so the query stays as written.
		String url = baseUrl + "/user/" + uid + "/space/" + uid
				+ "/info?refresh=true";
		try {
			return this.doGet(context, url, null);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String test(Context context, String url) {
		// Sends a fixed notice-list request that ignores the current uid. On an HTTP failure it
		// prints the trace and returns null instead of throwing.
		initBeans(context);
		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("forumId", 2182043);
		mapParams.put("fieldId", 1);
		mapParams.put("uid", 3);
		mapParams.put("page", 1);
		mapParams.put("limit", 22);
		String url1 = baseUrl + "/forum/3/2182043/1/notice/list";

		String strout = null;
		try {
			strout = this.doGet(context, url1, mapParams);
		} catch (HttpException e) {
			e.printStackTrace();
		}

		return strout;
	}

	@Override
	public String getClassNameByCode(Context context, String... params) throws AlbumConnectException {
		initBeans(context);
		// params[1] is the class code, sent both in the path and as the classCode query value.
		// params[0] is the leading path segment.
		String url = baseUrl + "/" + params[0] + "/classcode/" + params[1] + "/info";
		
		Map<String, Object> mapParams = new HashMap<String, Object>();
		
		mapParams.put("uid", uid);
		mapParams.put("classCode", params[1]);
		try{
			return this.doGet(context, url, mapParams);
		}
		catch(HttpException e){
			// Only the message is wrapped, so the original HttpException is not attached as the
			// cause.
			throw new AlbumConnectException(e.getMessage());
		}
	}

	

}
