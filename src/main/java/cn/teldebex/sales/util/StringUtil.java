/*
 * Static helpers that report whether a string is null or "", and turn an object or a map entry
 * into text: null or a missing map or key becomes "", and text ending in ".0" has it removed, so
 * 3.0 gives "3".
 */
package cn.teldebex.sales.util;

import java.util.Map;

public class StringUtil {

	public static Boolean isEmpty(String str){
		Boolean flag = false;
		if(str==null){
			flag = true;
		}else if("".equals(str)){
			flag = true;
		}else{
			flag = false;
		}
		return flag;
	}

	public static String getStr(Object obj){
		String revalue = "";
		if(obj!=null){
			if(obj.toString().endsWith(".0")){
				revalue = obj.toString().replace(".0", "");
			}else{
				revalue = obj.toString();
			}

		}
		return revalue;
	}

	public static String getStrFromMap(Map map, String key){
		String revalue = "";
		if(map==null){
			return revalue;
		}
		Object obj = map.get(key);
		if(obj!=null){
			if(obj.toString().endsWith(".0")){
				revalue = obj.toString().replace(".0", "");
			}else{
				revalue = obj.toString();
			}

		}
		return revalue;
	}
}
