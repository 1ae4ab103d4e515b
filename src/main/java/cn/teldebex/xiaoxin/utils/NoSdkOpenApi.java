package cn.teldebex.xiaoxin.utils;

import cn.teldebex.xiaoxin.AppContext;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the open campus API over plain HTTP, the same way as the banner list, without an SDK.
 */
public class NoSdkOpenApi {

	/**
	 * The app center's apps for this user, as the JSON list under "result" of
	 * opencampus/api/v1/app/list. Runs on a worker thread.
	 */
	public static String getAppCenterData(HttpUtils httpUtils, String username)
			throws HttpException, JSONException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", username);
		String url = httpUtils.formatUrl(httpUtils.getHost() + "opencampus/api/v1/app/list",
				params);
		String result = httpUtils.httpGetForString(AppContext.getInstance(), url);
		return new JSONObject(result).get("result").toString();
	}
}
