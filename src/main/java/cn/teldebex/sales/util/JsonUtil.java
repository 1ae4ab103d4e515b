package cn.teldebex.sales.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class JsonUtil {

	/**
	 * Reads a JSON object into a map: objects become maps, arrays lists, and numbers Doubles
	 * (so 3 is read as 3.0, which StringUtil.getStrFromMap prints as "3").
	 */
	public static Map<String, Object> toMap(String json) {
		return new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {
		}.getType());
	}
}
