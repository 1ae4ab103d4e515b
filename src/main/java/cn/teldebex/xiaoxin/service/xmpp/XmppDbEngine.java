/*
 * Declares the storage operations the XMPP layer needs: storing and reading chat messages and
 * conversations, read, apply and send status, unread counts, voice and media data, extras and the
 * forum group list. XmppService subclasses hand out their implementation through getDbEngine.
 */
package cn.teldebex.xiaoxin.service.xmpp;

import cn.teldebex.chat.core.entity.MessageCount;
import cn.teldebex.xiaoxin.entity.SysType;
import cn.teldebex.xiaoxin.manager.dto.ForumDTO;

import com.lidroid.xutils.db.DbException;

import java.util.Date;
import java.util.List;

public interface XmppDbEngine {
	/**
	 * As an interface field it is implicitly public static final, shared by every implementation
	 * and caller.
	 */
	int PAGE_SIZE = 12;

	XmppMsg insertInnerMessage(XmppMsg msg);
	
	XmppMsg selectOneMessage(String id);

	void updateReadStatusById(String id);

	void updateApplyRes(String id, int result);

	void deleteFriend(String id);

	void deleteFriendMessage(String id);

	void deleteOneMessage(String id);

	MessageCount selectNotReadMessageCount(String self);

	List<XmppMsg> selectConversations(String self);

	void deleteOneConversation(XmppMsg message);

	/**
	 * Only selectHistoryMessage, selectSCMsg and selectApplyMsgs declare DbException, so callers
	 * of those three must handle it; the other methods declare no checked exception.
	 */
	List<XmppMsg> selectHistoryMessage(String self, String friendId, String groupId, String sysType, int sys, Date time) throws DbException;

	void selectCurrrentContacts(String group);

	List<XmppMsg> selectSCMsg(String self, String Id, Date sysTime) throws DbException;

	void insertOutterMessage(XmppMsg message);

	int selectMessageSendStatus(String id);

	/**
	 * Returns a boolean where the other update methods return void or a count, letting callers see
	 * whether the change was applied.
	 */
	boolean updateSendMessageStatus(String uuid, String timeStamp, int status);

	int updateAllHistoryReadState(String friendId, String groupId, String sysType, int sys);

	void updateMediaMessage(XmppMsg msg);

	List<ForumDTO> getGroupList();

	boolean deleteGroupById(String id);

	boolean clearAllGroups();

	ForumDTO findGroupById(String id);

	void insertListGroup(List<ForumDTO> list);

	void deleteMessageList(List<XmppMsg> chatList);

	void setInterruptStatus(Date time);

	int getRecentMessageCount();

	void updateVoicePath(String Id, String filePath);

	int countUnreadMsgByName(String name, String groupId);

	int countUnreadPM();

	void updateXmppExtras(String id, String extras);

	void groupNamesChange(String groupId, String newGroupName);

	void groupOperateMembers(String groupId, String groupName, String msg, SysType sysType, Long dateline);

	void insertSingleGroup(ForumDTO group);

	List<XmppMsg> selectApplyMsgs(String self, Date date) throws DbException;
}
