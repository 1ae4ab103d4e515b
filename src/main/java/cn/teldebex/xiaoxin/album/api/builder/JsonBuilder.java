/*
 * Base for the builders that turn a JSON response string into a typed object T, declaring
 * AlbumConnectException for parse failures.
 */
package cn.teldebex.xiaoxin.album.api.builder;

import cn.teldebex.xiaoxin.album.AlbumConnectException;

import com.google.gson.Gson;

public abstract class JsonBuilder<T> {
	
	protected Gson gson = new Gson();
	
	/**
	 * 将json字符串转化成bean对象
	 * @param jsonString  json字符串
	 * @return  Bean对象
	 */
	public abstract T build(String jsonString) throws AlbumConnectException;

}
