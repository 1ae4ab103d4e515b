/*
 * Recognises and strips in-band markers carried in chat message bodies. A group message has a
 * trailer that starts with "[$#" and ends with "#$]true", holding a group id and a group name
 * split by "[#$#]". Group operations carry the "*+-@=-*" marker followed by a starred keyword.
 * Shake or address attachments follow a "[&" tag. The static helpers test for these markers, pull
 * the id and name out of the trailer, and screning cuts the markers off so only the visible text
 * is left.
 */
package cn.teldebex.xiaoxin.service.xmpp.filter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 消息过滤
 */
public class MessageFilter {
	/**
	 * 群消息传入值前缀
	 */
	private static final String SIGN_GROUP_MSG_PREFIX = "[$#";
	/**
	 * 群消息传入值后缀
	 */
	private static final String SIGN_GROUP_MSG_SUFFIX = "#$]true";

	/**
	 * 群id与群名称分隔符
	 */
	private static final String SIGN_GROUP_ID_TAG = "\\[\\#\\$\\#\\]";

	/**
	 * 群消息传入值分隔符
	 */
	private static final String SIGN_GROUP_SPLIT = "\\[\\$\\#";

	/**
	 * 群操作标记
	 */
	public static final String SING_GROUP = "*+-@=-*";

	/**
	 * 创建群
	 */
	public static final String SING_GROUP_CREATE = "*+-@=-*c*r*e*a*t*e";

	/**
	 * 群刷新
	 */
	public static final String SING_GROUP_REFRESH = "*+-@=-*j*o*i*n";// "j o i n"

	/**
	 * 解散群
	 */
	public static final String SING_GROUP_DIMISS = "*+-@=-*d*e*l*e*t*e";

	/**
	 * 退出群
	 */
	public static final String SING_GROUP_LEAVE = "*+-@=-*l*e*a*v*e";

	/**
	 * 更新群
	 */
	public static final String SING_UPDATE_CREATE = "*+-@=-*u*p*d*a*t*e";

	/**
	 * 踢出群
	 */
	public static final String SING_GROUP_KICK = "*+-@=-*k*i*c*k";
	/**
	 * 允许加群
	 */
	public static final String SING_GRANT = "*+-@=-*g*r*a*n*t";
	/**
	 * 拒绝加群
	 */
	public static final String SING_UNGRANT = "*+-@=-*u*n*g*r*a*n*t";

	/**
	 * 显示地址的标志
	 */
	public static final String SIGN_JIET = "getfile.do?path=";

	/**
	 * 摇一摇发送附件信息
	 */
	public static final String SING_FASLE_ID_TAG = "[&shake&]false";
	/**
	 * 摇一摇附件标记
	 */
	private static final String SIGN_SHAKE = "[&";
	/**
	 * 摇一摇分隔符
	 */
	private static final String SIGN_SPLIT_SHAKE = "\\[\\&";

	/**
	 * 过滤是否是群消息
	 * 
	 * @param messageBody
	 * @return
	 */
	public static boolean isGroupMessage(String messageBody) {
		// 匹配 [$# 和#$]true中间的任意0到M个字符
		String regex = "\\[\\$#(.*)#\\$\\]true";
		Pattern pattern = Pattern.compile(regex);
		Matcher m = pattern.matcher(messageBody);
		// find() lets the trailer sit anywhere in the body, and the greedy (.*) spans from the
		// first "[$#" to the last "#$]true".
		return (m.find());
	}

	/**
	 * 过滤是否时群刷新
	 * 
	 * @param messagetBody
	 * @return
	 */
	public static boolean isGroupRefresh(String messagetBody) {
		return messagetBody.contains(SING_GROUP_REFRESH) || messagetBody.contains(SING_GROUP_CREATE);
	}

	/**
	 * 获取群id
	 * 
	 * @param messagetBody
	 * @return
	 */
	public static String getGroupId(String messagetBody) {
		String groupId = "";
		int start = messagetBody.indexOf(SIGN_GROUP_MSG_PREFIX);
		// Both indexes are first occurrences, and the end > start check rejects a suffix that
		// appears before the prefix, leaving "".
		int end = messagetBody.indexOf(SIGN_GROUP_MSG_SUFFIX);// #$]true
		if (-1 != start && -1 != end && end > start) {
			// start + 3 skips the three-character prefix, e.g. "hi[$#g1[#$#]Team#$]true" gives
			// "g1[#$#]Team" and the id "g1".
			String afterSplit = messagetBody.substring(start + 3, end);
			groupId = afterSplit.split(SIGN_GROUP_ID_TAG)[0];// [#$#]
		}
		return groupId;

	}

	/**
	 * 获取群名称
	 * 
	 * @param messagetBody
	 * @return
	 */
	public static String getGroupName(String messagetBody) {
		String groupName = "";
		int start = messagetBody.indexOf(SIGN_GROUP_MSG_PREFIX);
		int end = messagetBody.indexOf(SIGN_GROUP_MSG_SUFFIX);// #$]true
		if (-1 != start && -1 != end && end > start) {
			String afterSplit = messagetBody.substring(start + 3, end);
			// Element 1 only exists when the trailer contains the "[#$#]" separator, so callers
			// must pass a body that carries it.
			groupName = afterSplit.split(SIGN_GROUP_ID_TAG)[1];// [#$#]
		}
		return groupName;
	}

	/**
	 * 过滤消息中的数据
	 * 
	 * @param msg
	 * @return
	 */
	public static String screning(String msg) {
		String message = msg;
		// Bodies with the group-operation marker are returned unchanged so their command text
		// stays intact.
		if (!msg.contains(MessageFilter.SING_GROUP)) {
			if (msg.contains(MessageFilter.SIGN_GROUP_MSG_PREFIX)) {
				// 群消息
				String[] str = msg.split(MessageFilter.SIGN_GROUP_SPLIT);
				// Keeps the text before the first "[$#", e.g. "hi[$#g1[#$#]Team#$]true" becomes
				// "hi", and a body starting with the prefix becomes "".
				message = str[0];
			} else if (msg.contains(MessageFilter.SIGN_SHAKE)) {
				// 摇一摇或查看地址消息过滤
				String[] str = msg.split(MessageFilter.SIGN_SPLIT_SHAKE);
				// Keeps the text before the first "[&", e.g. "look[&shake&]false" becomes "look".
				message = str[0];
			}
		}
		return message;
	}

}
