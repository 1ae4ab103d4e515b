package cn.teldebex.xiaoxin.service.xmpp;

import android.content.Context;
import android.database.Cursor;

import cn.teldebex.chat.core.entity.MessageCount;
import cn.teldebex.xiaoxin.entity.NewApply;
import cn.teldebex.xiaoxin.entity.ServiceBuilder;
import cn.teldebex.xiaoxin.entity.SysType;
import cn.teldebex.xiaoxin.entity.XmppBean;
import cn.teldebex.xiaoxin.manager.dto.ForumDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.User;
import cn.teldebex.xiaoxin.service.xmpp.status.MsgReadStatus;
import cn.teldebex.xiaoxin.service.xmpp.status.MsgSendStatus;
import cn.teldebex.xiaoxin.service.xmpp.status.MsgType;
import cn.teldebex.xiaoxin.utils.NativeUtils;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.google.gson.Gson;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.util.LogUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;

public class XmppDbTool implements XmppDbEngine {

	private static XmppDbTool xDb;
	private Context context;

	public static synchronized XmppDbTool getInstance(Context context) {
		if (xDb == null) {
			xDb = new XmppDbTool(context);
		}
		return xDb;
	}

	private DbUtils db;

	private XmppDbTool(Context context) {
		this.context = context;
		db = FoxDB.create(context, Constants.DB_NAME, Constants.DB_VERSION);
	}

	@Override
	public synchronized XmppMsg insertInnerMessage(XmppMsg msg) {
		try {
			db.save(msg);
		} catch (DbException e) {

			e.printStackTrace();
		}
		return msg;
	}

	@Override
	public void selectCurrrentContacts(String userid) {

	}

	@Override
	public List<XmppMsg> selectApplyMsgs(String userId, Date time)
			throws DbException {
		Map<String, Object> map = new HashMap<String, Object>();
		if (time != null) {
			map.put("time", time);
		}
		map.put("sys", 1);
		map.put("sysType", SysType.NEW_APPLY.getSysTypeValue());
		return selectHistoryMessgeByArgs(userId, null, null, map);
	}

	@Override
	public List<XmppMsg> selectHistoryMessage(String userid, String friendId,
			String groupId, String sysType, int sys, Date time)
			throws DbException {
		Map<String, Object> map = new HashMap<String, Object>();
		if (time != null) {
			map.put("time", time);
		}
		if (-1 != sys) {
			map.put("sys", sys);
		}
		if (!StringUtils.isEmpty(sysType)) {
			map.put("sysType", sysType);
		}
		List<XmppMsg> list = selectHistoryMessgeByArgs(userid, friendId,
				groupId, map);

		if (!CollectionUtils.isEmpty(list)) {
			java.util.Collections.sort(list, new Comparator<XmppMsg>() {

				@Override
				public int compare(XmppMsg lhs, XmppMsg rhs) {
					return lhs.getTranstime().after(rhs.getTranstime()) ? 1
							: lhs.getTranstime().before(rhs.getTranstime()) ? -1
									: (int) (lhs.getId() - rhs.getId());
				}
			});
		}

		return list;
	}

	@Override
	public List<XmppMsg> selectSCMsg(String userid, String friendId, Date time)
			throws DbException {
		Selector select = Selector.from(XmppMsg.class);
		WhereBuilder whereBuilder = WhereBuilder.b("userid", "=", userid);
		whereBuilder.and("friendid", "=", friendId).and("groupid", "=", null);
		if (time != null) {
			whereBuilder.and("transtime", "<", time.getTime());
		}
		// where orderby limit
		select.where(whereBuilder);
		select.orderBy("transtime", true);
		select.limit(12);

		List<XmppMsg> list = db.findAll(select);

		if (!CollectionUtils.isEmpty(list)) {
			java.util.Collections.sort(list, new Comparator<XmppMsg>() {

				@Override
				public int compare(XmppMsg lhs, XmppMsg rhs) {
					return lhs.getTranstime().after(rhs.getTranstime()) ? 1
							: lhs.getTranstime().before(rhs.getTranstime()) ? -1
									: (int) (lhs.getId() - rhs.getId());
				}
			});
		}
		return list;
	}

	private List<XmppMsg> selectHistoryMessgeByArgs(String userid,
			String friendId, String groupId, Map<String, Object> args)
			throws DbException {
		Selector select = Selector.from(XmppMsg.class);
		WhereBuilder whereBuilder = WhereBuilder.b("userid", "=", userid);
		//set where groupId
		whereBuilder.and("groupId","=",groupId);

		if (args != null && args.containsKey("sys")) {
			int sys = (Integer) args.get("sys");
			whereBuilder.and("sys", "=", sys);
			if (sys == 0) {
				if (StringUtils.isBlank(groupId)) {
					whereBuilder.and("friendid", "=", friendId);
				}
			} else if (sys >= 1 && StringUtils.isNotBlank(friendId)) {
				whereBuilder.and("friendid", "=", friendId);
			}
		}
		if (args != null && args.containsKey("time")) {
			whereBuilder.and("transtime", "<", ((Date) args.get("time"))
					.getTime());
		}
		if (args != null && args.containsKey("isread")) {
			whereBuilder
					.and("isread", "=", ((Integer) args.get("isread"))
							.intValue());
		}

		if (args != null && args.containsKey("sysType")) {
			String sysType = args.get("sysType").toString();
			whereBuilder.and("sysType", "=", sysType);
		}

		// where orderby limit
		select.where(whereBuilder);
		select.orderBy("transtime", true);
		if (args == null || !args.containsKey("isAll")) {
			select.limit(12);
		}

		return db.findAll(select);
	}

	@Override
	public XmppMsg selectOneMessage(String uuid) {
		XmppMsg msg = null;
		try {
			WhereBuilder whereBuilder = WhereBuilder.b("uuid", "=", uuid);
			msg = db.findFirst(XmppMsg.class, whereBuilder);
		} catch (DbException e) {

			e.printStackTrace();
		}
		return msg;
	}

	@Override
	public int selectMessageSendStatus(String uuid) {
		int result = -1;
		XmppMsg msg = selectOneMessage(uuid);
		if (msg != null) {
			result = msg.getSendStatus();
		}
		return result;
	}

	@Override
	public boolean updateSendMessageStatus(String uuid, String timeStamp,
			int status) {
		boolean result = false;
		try {
			XmppMsg msg = selectOneMessage(uuid);
			if (msg != null) {
				msg.setSendStatus(status);
				if (StringUtils.isNotBlank(timeStamp)) {
					Date updateDate = DateUtils.parseDate(timeStamp,
							"yyyy-MM-dd HH:mm:ss.SSS");
					msg.setTranstime(updateDate);
				}
				db.update(msg);
				LogUtils.d("updateSendMessageStatus" + msg.getUuid());
				result = true;
			}
		} catch (DbException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	private boolean updateSendMessageReadState(List<XmppMsg> msgs, int stutas) {
		boolean result = false;
		try {
			if (msgs != null) {
				for (XmppMsg xmppMsg : msgs) {
					xmppMsg.setIsread(stutas);
				}
				db.updateAll(msgs, "isread");
				result = true;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public int updateAllHistoryReadState(String friendId, String groupId,
			String sysType, int sys) {
		int result = 0;
		String userid = NativeUtils.getInstance(context).getXmppAccountId();
		List<XmppMsg> msgs;
		try {
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("isAll", true);
			args.put("isread", MsgReadStatus.NOT_READ);
			if (StringUtils.isNotBlank(sysType)) {
				args.put("sysType", sysType);
			}
			if (-1 != sys) {
				args.put("sys", sys);
			}
			msgs = selectHistoryMessgeByArgs(userid, friendId, groupId, args);
			if (!CollectionUtils.isEmpty(msgs)) {
				updateSendMessageReadState(msgs, MsgReadStatus.HAS_READ);
			}
			if (msgs != null) {
				result = msgs.size();
			}

		} catch (DbException e) {

			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void insertOutterMessage(XmppMsg xmsg) {
		try {
			db.save(xmsg);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void deleteFriendMessage(String friendId) {
		String userId = NativeUtils.getInstance(context).getXmppAccountId();
		try {
			WhereBuilder where = WhereBuilder.b("userId", "=", userId)
					.and("friendid", "=", friendId).and("groupid", "=", null);
			db.delete(XmppMsg.class, where);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void deleteOneMessage(String uuid) {
		try {
			XmppMsg msg = selectOneMessage(uuid);
			if (msg != null) {
				db.delete(msg);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void deleteMessageList(List<XmppMsg> msgs) {

	}

	@Override
	public void updateVoicePath(String uuid, String localPath) {
		try {
			XmppMsg msg = selectOneMessage(uuid);
			if (msg != null) {
				msg.setLocalPath(localPath);
				db.update(msg);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updateXmppExtras(String uuid, String extras) {
		try {
			XmppMsg msg = selectOneMessage(uuid);
			if (msg != null) {
				msg.setExtras(extras);
				db.update(msg);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<XmppMsg> selectConversations(String userId) {
		List<XmppMsg> lists= null;
		try {
			db.createTableIfNotExist(XmppMsg.class);
		} catch (DbException e) {
			return lists;
		}
		// one row per private chat, per group chat and per new apply, newest first
		String sql = "select * from (select uuid,userid,friendid,sum(isread) as notread,userName,groupName,transtime,groupid,message,sendStatus,messageType,type,sys,sysType,extras,userid from t_message where groupid is null and sys = '0' or sysType = '"
				+ SysType.APPLY_SUCCESS.getSysTypeValue()
				+ "' group by friendid,userid union select uuid,userid,friendid,sum(isread) as notread,userName,groupName,transtime,groupid,message,sendStatus,messageType,type,sys,sysType,extras,userid from t_message where groupid is not null group by groupid,userid union select uuid,userid,friendid,sum(isread) as notread,userName,groupName,transtime,groupid,message,sendStatus,messageType,type,sys,sysType,extras,userid from t_message where sys = '1' and sysType = 'newApply' group by friendid,userid)group by groupid,friendid,userid,uuid having userid = ? order by transtime desc";
		Cursor c = db.getDatabase().rawQuery(sql, new String[] { userId });

		if (c != null && c.moveToFirst()) {
			lists = new ArrayList<XmppMsg>();
			do {
				String uuid = c.getString(0);
				String userid = c.getString(1);
				String friendid = c.getString(2);
				int notread = c.getInt(3);
				String userName = c.getString(4);
				String groupName = c.getString(5);
				Date transtime = new Date(c.getLong(6));
				String groupId = c.getString(7);
				String message = c.getString(8);
				int sendStatus = c.getInt(9);
				int messageType = c.getInt(10);
				int type = c.getInt(11);
				int sys = c.getInt(12);
				String sysType = c.getString(13);
				String extras = c.getString(14);

				XmppMsg msg = new XmppMsg(uuid, userid, groupId, groupName,
						friendid, message, transtime, type, MsgReadStatus.NOT_READ, sendStatus,
						messageType);
				msg.setNotread(notread);
				msg.setUserName(userName);
				msg.setSys(sys);
				msg.setSysType(sysType);
				msg.setExtras(extras);
				lists.add(msg);
			} while (c.moveToNext());
		} else {
			lists = null;
		}
		if (c != null) {
			c.close();
		}

		return lists;
	}

	@Override
	public void deleteOneConversation(XmppMsg xMsg) {
		String userId = NativeUtils.getInstance(this.context).getXmppAccountId();
		WhereBuilder where = WhereBuilder.b("userid", "=", userId);
		if (xMsg.getGroupId() != null) { // 删除群会话
			where.and("groupid", "=", xMsg.getGroupId());
			try {
				db.delete(XmppMsg.class, where);
			} catch (DbException e) {
				e.printStackTrace();
			}
		} else { // 删除单人会话
			where.and("friendid", "=", xMsg.getFriendid());
			try {
				db.delete(XmppMsg.class, where);
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void insertListGroup(List<ForumDTO> groups) {
		try {
			db.saveAll(groups);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void insertSingleGroup(ForumDTO group) {
		try {
			db.save(group);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<ForumDTO> getGroupList() {
		String userId = new ServiceBuilder().getAccountName();
		WhereBuilder where = WhereBuilder.b("userid", "=", userId);
		List<ForumDTO> groups = null;
		try {
			groups = db.findAll(ForumDTO.class, where);
		} catch (DbException e) {
		}
		return groups;
	}

	@Override
	public boolean deleteGroupById(String groupId) {
		boolean flag = false;
		WhereBuilder where = WhereBuilder.b("groupid", "=", groupId);
		try {
			db.delete(ForumDTO.class, where);
			flag = true;
		} catch (DbException e) {
		}
		return flag;
	}

	@Override
	public boolean clearAllGroups() {
		boolean flag = false;
		try {
			db.deleteAll(ForumDTO.class);
			flag = true;
		} catch (DbException e) {
		}
		return flag;
	}

	/**
	 * 通过groupid查询一个group model
	 */
	@Override
	public ForumDTO findGroupById(String groupId) {
		WhereBuilder where = WhereBuilder.b("groupid", "=", groupId);
		ForumDTO group = null;
		try {
			group = db.findFirst(ForumDTO.class, where);
		} catch (DbException e) {
		}
		return group;
	}

	@Override
	public MessageCount selectNotReadMessageCount(String userid) {

		Map<String, Integer> map = NativeUtils
				.getInstance(context).getCounter();

		WhereBuilder whereBuilder1 = WhereBuilder.b("userid", "=", userid).and(
				"isread", "=", MsgReadStatus.NOT_READ).expr(
				"and (sys=0 or sysType in ('"
						+ StringUtils.join(Constants.pm, "','") + "') )");

		WhereBuilder whereBuilder2 = WhereBuilder.b("userid", "=", userid).and(
				"isread", "=", MsgReadStatus.NOT_READ).and("sysType", "in", Constants.feed);

		WhereBuilder whereBuilder3 = WhereBuilder.b("userid", "=", userid).and(
				"isread", "=", MsgReadStatus.NOT_READ).and("sysType", "in", Constants.relatedMe);

		WhereBuilder whereBuilder4 = WhereBuilder.b("userid", "=", userid).and(
				"isread", "=", MsgReadStatus.NOT_READ).and("sysType", "=",
				SysType.NEW_NOTICE.getSysTypeValue());

		WhereBuilder whereBuilder5 = WhereBuilder.b("userid", "=", userid).and(
				"isread", "=", MsgReadStatus.NOT_READ).and("sysType", "in", Constants.exam);

		WhereBuilder whereBuilder6 = WhereBuilder.b("userid", "=", userid).and(
				"isread", "=", MsgReadStatus.NOT_READ).and("sysType", "in", Constants.homework);

		WhereBuilder whereBuilder7 = WhereBuilder.b("userid", "=", userid).and(
				"isread", "=", MsgReadStatus.NOT_READ).and("sysType", "=",
				SysType.NEW_MICRO.getSysTypeValue());

		WhereBuilder whereBuilder8 = WhereBuilder.b("userid", "=", userid).and(
				"isread", "=", MsgReadStatus.NOT_READ).and("sysType", "=",
				SysType.NEW_CLASS_ALBUM.getSysTypeValue());

		WhereBuilder whereBuilder9 = WhereBuilder.b("userid", "=", userid).and(
				"isread", "=", MsgReadStatus.NOT_READ).and("sysType", "=",
				SysType.NEW_CLASS_FILE.getSysTypeValue());

		WhereBuilder whereBuilder10 = WhereBuilder.b("userid", "=", userid).and(
				"isread", "=", MsgReadStatus.NOT_READ).and("sysType", "=",
				SysType.NEW_INFOMATION.getSysTypeValue());

		WhereBuilder whereBuilder11 = WhereBuilder.b("userid", "=", userid).and(
				"isread", "=", MsgReadStatus.NOT_READ).and("sysType", "=",
				SysType.NEW_PARENT_CHANNEL.getSysTypeValue());

		WhereBuilder whereBuilder12 = WhereBuilder.b("userid", "=", userid).and(
				"isread", "=", MsgReadStatus.NOT_READ).and("sysType", "=",
				SysType.NEW_TEACHER_CHANEL.getSysTypeValue());

		WhereBuilder whereBuilder13 = WhereBuilder.b("userid", "=", userid).and(
				"isread", "=", MsgReadStatus.NOT_READ).and("sysType", "=",
				SysType.CLASS_REVIEW.getSysTypeValue());
		try {

			map
					.put(SysType.NEW_PM.getSysTypeValue(), (int) db.count(
							XmppMsg.class, whereBuilder1));

			map
					.put(SysType.NEW_FEED.getSysTypeValue(), (int) db.count(
							XmppMsg.class, whereBuilder2));

			map
					.put(SysType.NEW_CALL_ME.getSysTypeValue(), (int) db.count(
							XmppMsg.class, whereBuilder3));

			map
					.put(SysType.NEW_NOTICE.getSysTypeValue(), (int) db.count(
							XmppMsg.class, whereBuilder4));

			map
					.put(SysType.NEW_EXAM.getSysTypeValue(), (int) db.count(
							XmppMsg.class, whereBuilder5));

			map
					.put(SysType.NEW_HOMEWORK.getSysTypeValue(), (int) db.count(
							XmppMsg.class, whereBuilder6));

			map.put(SysType.NEW_MICRO.getSysTypeValue(), (int) db.count(
					XmppMsg.class, whereBuilder7));

			map.put(SysType.NEW_CLASS_ALBUM.getSysTypeValue(), (int) db.count(
					XmppMsg.class, whereBuilder8));

			map.put(SysType.NEW_CLASS_FILE.getSysTypeValue(), (int) db.count(
					XmppMsg.class, whereBuilder9));

			map.put(SysType.NEW_INFOMATION.getSysTypeValue(), (int) db.count(
					XmppMsg.class, whereBuilder10));

			map.put(SysType.NEW_PARENT_CHANNEL.getSysTypeValue(), (int) db
					.count(XmppMsg.class, whereBuilder11));

			map.put(SysType.NEW_TEACHER_CHANEL.getSysTypeValue(), (int) db
					.count(XmppMsg.class, whereBuilder12));

			map.put(SysType.CLASS_REVIEW.getSysTypeValue(), (int) db.count(
					XmppMsg.class, whereBuilder13));

		} catch (DbException e) {

		}
		MessageCount mCount = new ServiceBuilder()
				.createMessageCount(map);
		NativeUtils.getInstance(context).createMessageCount(null);
		return mCount;
	}

	@Override
	public int getRecentMessageCount() {
		String userid = NativeUtils.getInstance(this.context)
				.getXmppAccountId();
		WhereBuilder whereBuilder = WhereBuilder.b("userid", "=", userid).and(
				"isread", "=", MsgReadStatus.NOT_READ).expr(
				"and (sys=0 or sysType in ('"
						+ StringUtils.join(Constants.pm, "','") + "') )");
		int count = 0;
		try {
			count = (int) db.count(XmppMsg.class, whereBuilder);
		} catch (DbException e) {

			e.printStackTrace();
		}
		return count;
	}

	@Override
	public void setInterruptStatus(Date date) {
		WhereBuilder where = WhereBuilder.b("sendStatus", "=", MsgSendStatus.ING).and(
				"userid", "=",
				NativeUtils.getInstance(context).getXmppAccountId());
		try {
			List<XmppMsg> datas = db.findAll(XmppMsg.class, where);
			if (datas != null) {
				for (XmppMsg msg : datas) {
					msg.setSendStatus(MsgSendStatus.FAIL);
				}
				db.updateAll(datas, "sendStatus");
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updateReadStatusById(String uuid) {
		XmppMsg msg = selectOneMessage(uuid);
		if (msg != null) {
			msg.setIsread(MsgReadStatus.HAS_READ);
			try {
				db.update(msg, "isread");
			} catch (DbException e) {
			}
		}
	}

	@Override
	public int countUnreadMsgByName(String name, String groupid) {
		int count = 1;
		String userId = NativeUtils.getInstance(this.context).getXmppAccountId();
		WhereBuilder where = WhereBuilder.b("userName", "=", name)
				.and("groupid", "=", groupid).and("isread", "=", MsgReadStatus.NOT_READ)
				.and("sys", "=", 0).and("userId", "=", userId);
		try {
			count = (int) db.count(XmppMsg.class, where);
		} catch (DbException e) {

			e.printStackTrace();
		}
		return count;
	}

	@Override
	public void groupOperateMembers(String groupId, String groupName,
			String msg, SysType sysType, Long dateline) {
		XmppBean bean = new XmppBean();
		bean.setGroupId(groupId);
		bean.setGroupName(groupName);
		bean.setMsg(msg);
		bean.setSys(1);
		bean.setSysType(sysType.getSysTypeValue());
		bean.setT(0);
		String uuid = StringUtils.getUUID();
		String uId = NativeUtils.getInstance(context).getXmppAccountId();
		Date date;
		if (dateline == 0L) {
			date = new Date();
		} else {
			date = new Date(dateline * 1000);
		}

		XmppMsg xMsg = new XmppMsg(uuid, uId, groupId, groupName,
				"groupnull@iphone-feedback", msg, date, MsgType.SEND_TYPE,
				MsgReadStatus.HAS_READ,
				MsgSendStatus.SUCCESS);
		xMsg.setXmppBean(bean);
		try {
			db.save(xMsg);
		} catch (DbException e) {

			e.printStackTrace();
		}
	}

	/**
	 * 群名称变更时更新本地消息表中的群名称
	 */
	@Override
	public void groupNamesChange(String groupId, String groupName) {
		try {
			db.createTableIfNotExist(XmppMsg.class);
			String userId = NativeUtils.getInstance(this.context)
					.getXmppAccountId();
			db.getDatabase()
					.execSQL(
							"update t_message set groupName = ? where userid = ? and groupId = ?",
							new Object[] { groupName, userId, groupId });
		} catch (DbException e) {

		}
	}

	@Override
	public void deleteFriend(String uid) {
		String userId = NativeUtils.getInstance(this.context).getXmppAccountId();
		try {
			WhereBuilder where = WhereBuilder.b("userId", "=", userId).and(
					"uid", "=", uid);
			db.delete(User.class, where);
		} catch (DbException e) {

			e.printStackTrace();
		}
	}

	@Override
	public void updateApplyRes(String uid, int applyRes) {
		String userId = NativeUtils.getInstance(this.context).getXmppAccountId();
		WhereBuilder where = WhereBuilder.b("userid", "=", userId).and(
				"sysType", "=", SysType.NEW_APPLY.getSysTypeValue());
		List<XmppMsg> applys = null;
		try {
			applys = db.findAll(XmppMsg.class, where);
		} catch (DbException e) {
			e.printStackTrace();
		}

		if (!CollectionUtils.isEmpty(applys)) {
			Gson gson = new Gson();
			for (XmppMsg xmppMsg : applys) {
				if (xmppMsg.getExtras().contains(uid)) { // 如果这条apply包含uid
					NewApply apply = gson.fromJson(xmppMsg.getExtras(),
							NewApply.class);
					if (apply.getId().equals(uid)) {
						apply.setApplyResult(applyRes);
						xmppMsg.setExtras(gson.toJson(apply));
						try {
							db.update(xmppMsg, "extras");
						} catch (DbException e) {

						}
					}
				}
			}
		}
	}

	@Override
	public int countUnreadPM() {
		int count = 0;
		String userId = NativeUtils.getInstance(this.context).getXmppAccountId();
		WhereBuilder where = WhereBuilder.b("userid", "=", userId)
				.and("sys", "=", 0).and("isread", "=", MsgReadStatus.NOT_READ);
		try {
			count = (int) db.count(XmppMsg.class, where);
		} catch (DbException e) {

		}

		return count;
	}

	@Override
	public void updateMediaMessage(XmppMsg xMsg) {
		WhereBuilder whereBuilder = WhereBuilder.b("uuid", "=", xMsg.getUuid());
		try {
			db.update(xMsg, whereBuilder, "source", "name", "thumb");
		} catch (DbException e) {
			e.printStackTrace();
		}

	}

}
