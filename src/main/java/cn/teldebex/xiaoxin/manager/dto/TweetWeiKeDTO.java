/*
 * Parses a JSON array of courses into a list of TweetWeiKeDTO holders, one per course. Each course
 * has a courseName and an optional resList array, and each holder's datas list gets one WeiKeDTO
 * per resList entry, built by Gson from that entry's JSON text.
 */
package cn.teldebex.xiaoxin.manager.dto;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**微课封装数据使用
 * 
 *
 */
public class TweetWeiKeDTO {
	public String courseName;//课程名
	public ArrayList<WeiKeDTO> datas=null;//微课内容
	public String id;

	public ArrayList<TweetWeiKeDTO> getData(String result) {

		ArrayList<TweetWeiKeDTO> weiKeData = new ArrayList<TweetWeiKeDTO>();// 微课容器
		
		try {

			JSONArray parentJOA = new JSONArray(result);
			int parentSize = parentJOA.length();
			// An empty top-level array makes the method return null instead of an empty list.
			if(parentSize<=0){
				weiKeData = null;
			}else
			for (int i = 0; i < parentSize; i++) {
				TweetWeiKeDTO tweetWeiKeDTO = new TweetWeiKeDTO();
				
				ArrayList<WeiKeDTO> data=new ArrayList<WeiKeDTO>();
				JSONObject childJO = new JSONObject(parentJOA.optString(i));

				JSONArray childJOA = childJO.optJSONArray("resList");

				// getString throws when courseName is absent; the catch then returns the courses
				// collected so far.
				tweetWeiKeDTO.courseName = childJO.getString("courseName");// 获取课程名

				// A missing resList gives the course an empty datas list.
				int childSize = childJOA == null ? 0 : childJOA.length();
				for (int j = 0; j < childSize; j++) {
					WeiKeDTO weiKeDTO = new WeiKeDTO();

					JSONObject weiKeJO = new JSONObject(childJOA.optString(j));
					String weiKeJOStr=weiKeJO.toString();
					Gson gson=new Gson();
					// Gson fills WeiKeDTO fields whose names match the entry's JSON keys.
					WeiKeDTO weiKeDTObean=gson.fromJson(weiKeJOStr, WeiKeDTO.class);//Gson解析

					data.add(weiKeDTObean);
					
				}
				tweetWeiKeDTO.datas=data;
				weiKeData.add(tweetWeiKeDTO);

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return weiKeData;

	}

}
