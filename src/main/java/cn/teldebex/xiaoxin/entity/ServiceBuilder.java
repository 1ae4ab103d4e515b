/*
 * Builds and parses XMPP account names and chat message bodies, using a stored service name and
 * the host user's id from NativeUtils. buildMessage serialises an XmppMsg's bean and appends a
 * group suffix. parseMessage reverses this by stripping that suffix, parsing the JSON into an
 * XmppBean and wrapping it in a received XmppMsg. createMessageCount turns a counter map keyed by
 * SysType strings into a MessageCount, reading the database when the map is empty. clearXmppCache
 * zeroes those counters and marks history rows read.
 */
package cn.teldebex.xiaoxin.entity;

import android.content.Context;
import android.text.TextUtils;

import cn.teldebex.chat.core.entity.MessageCount;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.album.api.builder.XmppBeanBuilder;
import cn.teldebex.xiaoxin.chat.ChatModel;
import cn.teldebex.xiaoxin.manager.dto.ForumDTO;
import cn.teldebex.xiaoxin.service.xmpp.XmppConnectTool;
import cn.teldebex.xiaoxin.service.xmpp.XmppDbTool;
import cn.teldebex.xiaoxin.service.xmpp.XmppMsg;
import cn.teldebex.xiaoxin.service.xmpp.filter.MessageFilter;
import cn.teldebex.xiaoxin.utils.NativeUtils;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;

import java.util.Date;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;

public class ServiceBuilder {
	private SharedPreferenceUtils prefer;
	private Context ctx;

	/**
	 * Without a context argument the application instance from AppContext is used for both
	 * preferences and later lookups.
	 */
	public ServiceBuilder() {
		ctx = AppContext.getInstance();
		prefer = NativeUtils.getInstance(ctx).getSharedPreferenceUtils();
	}

	public ServiceBuilder(Context context) {
		prefer = NativeUtils.getInstance(context).getSharedPreferenceUtils();
		ctx = context;
	}

	public String getServiceName() {
		String serviceName = prefer.getString("service_name");
		// A missing or empty "service_name" preference falls back to the default server name.
		if (TextUtils.isEmpty(serviceName)) {
			serviceName = XmppConnectTool.DEFAULT_XMPP_SERVERNAME;
		}
		return serviceName;
	}

	public String getAccountName() {
		String uid = NativeUtils.getInstance(ctx).getHost().getId();
		// For example, host id "1001" and service "im" give "1001@im".
		return uid + "@" + getServiceName();
	}

	/**
	 * friendId must not be null; it is cut at the first "@", so "7@im/phone" becomes "7".
	 */
	public String trimFriendId(String friendId) {
		if (friendId.contains("@")) {
			return friendId.substring(0, friendId.indexOf("@"));
		}
		return friendId;
	}

	public String buildFriendAccount(String friendId) {
		// This reverses trimFriendId: a bare "7" becomes "7@im", and an id that already has "@" is
		// returned unchanged.
		if (!friendId.contains("@")) {
			return friendId + "@" + getServiceName();
		}
		return friendId;
	}

	public String getAccountPwd() {
		return "YOUR_XMPP_PASSWORD";
	}

	public String getGroupFriendId() {
		return "groupnull@iphone-feedback";
	}

	public String getGroupId(ForumDTO forum) {
		String groupId;
		// A field id of 3 gives the bare forum id, for example "57"; any other gives "57:2" for
		// field id 2.
		if (forum.getFieldId() == 3) {
			groupId = String.valueOf(forum.getId());
		} else {
			groupId = forum.getId() + ":" + forum.getFieldId();
		}
		return groupId;
	}

	public String buildMessage(XmppMsg xMsg) {
		XmppBeanBuilder beanBuilder = new XmppBeanBuilder();
		String msg = beanBuilder.parse(xMsg.getXmppBean());
		// The suffix is added only for a non-empty group id; id "57" and name "Math" give body +
		// "[$#57[#$#]Math#$]true".
		if (!StringUtils.isEmpty(xMsg.getGroupId())) {
			msg = msg + "[$#" + xMsg.getGroupId() + "[#$#]" + xMsg.getGroupName()
					+ "#$]true";
		}
		return msg;
	}

	public XmppMsg parseMessage(Message msg, String uuid, String timeStamp) {
		XmppBeanBuilder beanBuilder = new XmppBeanBuilder();
		XmppBean bean = null;
		String groupId = null;
		String groupName = null;
		String messeagBody = msg.getBody();
		if (MessageFilter.isGroupMessage(messeagBody)) {
			groupId = MessageFilter.getGroupId(messeagBody);
			groupName = MessageFilter.getGroupName(messeagBody);
			// Subtracting 3 drops the three-character "[$#" marker that buildMessage puts before
			// the group id. The cut uses the first occurrence of the id text in the body.
			messeagBody = messeagBody.substring(0,
					messeagBody.indexOf(groupId) - 3);
		}
		// A body that is not JSON leaves bean null, and the method then returns null.
		if (StringUtils.isJson(messeagBody)) {
			bean = beanBuilder.build(messeagBody);
		}
		XmppMsg xMsg = null;
		if (bean == null) {
			xMsg = null;
		} else {
			String friendid;
			// The resource part after "/" is dropped, so "7@im/phone" becomes "7@im".
			int index = msg.getFrom().indexOf("/");
			if (index != -1) {
				friendid = msg.getFrom().substring(0, index);
			} else {
				friendid = msg.getFrom();
			}
			String userid = this.getAccountName();
			Date time = DateUtils.parse(timeStamp);
			// Group data from the body suffix takes precedence; the bean's own group fields are
			// used only when there was no suffix.
			if (groupId == null) {
				groupId = bean.getGroupId();
			}
			if (groupName == null) {
				groupName = bean.getGroupName();
			}
			xMsg = new XmppMsg(uuid, userid, groupId, groupName, friendid,
					bean.getMsg(), time, ChatModel.RECEIVE_TYPE, 0, 0, bean.getT());
			xMsg.setXmppBean(bean);
			// Length is copied from the bean only for file messages.
			if (ChatModel.TYPE_FILE == bean.getT()) {
				xMsg.setLength(bean.getSize());
			}
		}
		return xMsg;
	}

	public MessageCount createMessageCount(Map<String, Integer> counter) {
		MessageCount msgCount = new MessageCount();
		// A null or empty map makes the unread counts come from the message database for the
		// current host user.
		if (counter == null || counter.size() == 0) {
			NativeUtils nativeUtils = NativeUtils.getInstance(null);
			String userId = nativeUtils.getHost().getId();
			msgCount = nativeUtils.getXmppDbInstance().selectNotReadMessageCount(userId);
		} else {
			// Homework is flagged if either homework key is above zero; for example, newHomework 0
			// and homeworkRemind 2 give true.
			boolean hasHomeWork = false;
			if (counter.get(SysType.NEW_HOMEWORK.getSysTypeValue()) != null) {
				hasHomeWork = counter.get(SysType.NEW_HOMEWORK.getSysTypeValue()) > 0 ? true
						: false;
			}
			if (counter.get(SysType.HOMEWORK_REMIND.getSysTypeValue()) != null) {
				hasHomeWork |= counter.get(SysType.HOMEWORK_REMIND
						.getSysTypeValue()) > 0;
			}
			msgCount.setHasNewHomeWork(hasHomeWork);
			// A key missing from the map leaves that MessageCount field at its default.
			if (counter.get(SysType.NEW_NOTICE.getSysTypeValue()) != null) {
				msgCount.setHasNewNotice(counter.get(SysType.NEW_NOTICE
						.getSysTypeValue()) > 0);
			}
			if (counter.get(SysType.NEW_CLASS_ALBUM.getSysTypeValue()) != null) {
				msgCount.setNewClassAlbum(counter.get(SysType.NEW_CLASS_ALBUM
						.getSysTypeValue()) > 0);
			}
			if (counter.get(SysType.NEW_MICRO.getSysTypeValue()) != null) {
				msgCount.setNewMicro(counter.get(SysType.NEW_MICRO
						.getSysTypeValue()) > 0);
			}
			// Exam works like homework, combining NEW_EXAM and EXAM_REMIND with a logical or.
			boolean hasExam = false;
			if (counter.get(SysType.NEW_EXAM.getSysTypeValue()) != null) {
				hasExam = counter.get(SysType.NEW_EXAM.getSysTypeValue()) > 0 ? true
						: false;
			}
			if (counter.get(SysType.EXAM_REMIND.getSysTypeValue()) != null) {
				hasExam |= counter.get(SysType.EXAM_REMIND.getSysTypeValue()) > 0;
			}
			msgCount.setNewExam(hasExam);
			if (counter.get(SysType.NEW_CLASS_FILE.getSysTypeValue()) != null) {
				msgCount.setNewClassFile(counter.get(SysType.NEW_CLASS_FILE
						.getSysTypeValue()) > 0);
			}
			if (counter.get(SysType.NEW_INFOMATION.getSysTypeValue()) != null) {
				msgCount.setNewInfomation(counter.get(SysType.NEW_INFOMATION
						.getSysTypeValue()) > 0);
			}
			if (counter.get(SysType.NEW_PARENT_CHANNEL.getSysTypeValue()) != null) {
				msgCount.setNewParentChannel(counter
						.get(SysType.NEW_PARENT_CHANNEL.getSysTypeValue()) > 0);
			}
			if (counter.get(SysType.NEW_TEACHER_CHANEL.getSysTypeValue()) != null) {
				msgCount.setNewTeacherChannel(counter
						.get(SysType.NEW_TEACHER_CHANEL.getSysTypeValue()) > 0);
			}
			// Feed, at-me and private-message entries copy the raw number; every other key becomes
			// a boolean meaning above zero.
			if (counter.get(SysType.NEW_FEED.getSysTypeValue()) != null) {
				msgCount.setTweetCount(counter.get(SysType.NEW_FEED
						.getSysTypeValue()));
			}
			if (counter.get(SysType.NEW_CALL_ME.getSysTypeValue()) != null) {
				msgCount.setCount(counter.get(SysType.NEW_CALL_ME
						.getSysTypeValue()));
			}
			if (counter.get(SysType.NEW_PM.getSysTypeValue()) != null) {
				msgCount.setChatMessageCount(counter.get(SysType.NEW_PM
						.getSysTypeValue()));
			}
			if (counter.get(SysType.CLASS_REVIEW.getSysTypeValue()) != null) {
				msgCount.setClassReview(counter.get(SysType.CLASS_REVIEW
						.getSysTypeValue()) > 0);
			}
			if(counter.get(SysType.NEW_APPLY.getSysTypeValue())!=null){
				msgCount.setNewApply(counter.get(SysType.NEW_APPLY
						.getSysTypeValue())>0);	
			}
		}
		return msgCount;
	}

	public void clearXmppCache(int sys, String... sysTypes) {
		// Empty varargs do nothing. For each type, an existing counter entry is set to 0, but
		// absent keys are not added. Database history for that type and sys is then marked read.
		for (String sysType : sysTypes) {
			Map<String, Integer> counter = NativeUtils.getInstance(ctx)
					.getCounter();
			if (counter.containsKey(sysType)) {
				counter.put(sysType, 0);
			}
			XmppDbTool.getInstance(ctx).updateAllHistoryReadState(null, null,
					sysType, sys);
		}
	}
}
