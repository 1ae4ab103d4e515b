/*
 * Holds string keys for built-in apps. AppServiceImpl skips an app whose key appears in
 * AppContext's app list, and most keys also become that app's full-pinyin name.
 */
package cn.teldebex.xiaoxin.manager.app;

public class AppNameString {
	public static final String HOMESQUARE = "homeSquare";
	public static final String RSS = "xiaoyuanzixun";
	public static final String CEYAN = "ceyan";
	public static final String WEIKE = "weike";
	public static final String ZUOYE = "zuoye";
	public static final String CLASS_NOTIC = "banjitongzhi";
	public static final String CLASS_PIC = "banjixiangce";
	public static final String CLASS_FILE = "banjiwenjian";
	public static final String KEBIAO = "kebiao";
	public static final String CHANEL_TA = "jiaoshipindao";
	public static final String CHANEL_PA = "jiazhangpindao";

}
