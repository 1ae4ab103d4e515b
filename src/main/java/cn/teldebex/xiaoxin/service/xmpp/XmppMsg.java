package cn.teldebex.xiaoxin.service.xmpp;

import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.entity.ServiceBuilder;
import cn.teldebex.xiaoxin.entity.XmppBean;

import com.google.gson.Gson;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;
import java.util.Date;

/**
 * One chat or system message as kept in the local table t_message. Chat screens, the send queue
 * and broadcasts pass it around whole, so it stays Serializable.
 * <p>
 * type is the direction (0 received, 1 sent), messageType the content (0 text, 1 picture, 2
 * voice, 3 file), isread 1 while unread, sendStatus -1 sending, 0 sent, 1 failed.
 */
@Table(name = "t_message")
public class XmppMsg implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private long id;
	@Column
	private String uuid;
	/** The owner's account, uid@server. */
	@Column
	private String userid;
	/** The other side's account, uid@server. */
	@Column
	private String friendid;
	@Column
	private String groupId;
	@Column
	private String groupName;
	/** The sender's display name. */
	@Column
	private String userName;
	@Column
	private String message;
	@Column
	private Date transtime;
	@Column
	private int type;
	@Column
	private int isread;
	@Column
	private int sendStatus;
	@Column
	private int messageType;
	/** 0 for chat, 1 or more for a system push. */
	@Column
	private int sys;
	@Column
	private String sysType;
	/** JSON of the push's extra data. */
	@Column
	private String extras;
	/** Remote address of the picture, voice or file. */
	@Column
	private String source;
	/** File name of the media. */
	@Column
	private String name;
	/** Remote address of the picture's thumbnail. */
	@Column
	private String thumb;
	@Column
	private String localPath;
	@Column
	private String thumbPath;
	/** Voice length. */
	@Column
	private long length;

	/** Unread count of a conversation row. */
	@Transient
	private int notread;
	@Transient
	private int progress;
	@Transient
	private boolean playAudio;
	@Transient
	private transient XmppBean xmppBean;

	public XmppMsg() {
	}

	public XmppMsg(String uuid, String userid, String groupId, String groupName, String friendid,
			String message, Date transtime, int type, int isread, int sendStatus) {
		this(uuid, userid, groupId, groupName, friendid, message, transtime, type, isread,
				sendStatus, 0);
	}

	public XmppMsg(String uuid, String userid, String groupId, String groupName, String friendid,
			String message, Date transtime, int type, int isread, int sendStatus, int messageType) {
		this.uuid = uuid;
		this.userid = userid;
		this.groupId = groupId;
		this.groupName = groupName;
		this.friendid = friendid;
		this.message = message;
		this.transtime = transtime;
		this.type = type;
		this.isread = isread;
		this.sendStatus = sendStatus;
		this.messageType = messageType;
	}

	/**
	 * The body that goes over XMPP. A message built here without one gets a bean of its own text,
	 * content type, group and push kind, sent in the name of the host.
	 */
	public XmppBean getXmppBean() {
		if (xmppBean == null) {
			XmppBean bean = new XmppBean();
			bean.setUserName(AppContext.getInstance().getHost().getName());
			bean.setMsg(message);
			bean.setT(messageType);
			bean.setGroupId(groupId);
			bean.setGroupName(groupName);
			bean.setSys(sys);
			bean.setSysType(sysType);
			xmppBean = bean;
		}
		return xmppBean;
	}

	/**
	 * Keeps the bean as this message's body and copies its push kind, extras and media fields into
	 * the columns, and the sender's name when the bean has one.
	 */
	public void setXmppBean(XmppBean xmppBean) {
		this.xmppBean = xmppBean;
		if (xmppBean == null) {
			return;
		}
		sys = xmppBean.getSys();
		sysType = xmppBean.getSysType();
		Object beanExtras = xmppBean.getExtras();
		if (beanExtras == null || beanExtras instanceof String) {
			extras = (String) beanExtras;
		} else {
			extras = new Gson().toJson(beanExtras);
		}
		source = xmppBean.getSource();
		name = xmppBean.getName();
		thumb = xmppBean.getThumb();
		if (xmppBean.getUserName() != null) {
			userName = xmppBean.getUserName();
		}
	}

	/**
	 * The other side's account with its server part, e.g. "12@xiaoxin".
	 */
	public String getfriendIdWithServerName() {
		if (friendid == null || friendid.contains("@")) {
			return friendid;
		}
		return new ServiceBuilder().buildFriendAccount(friendid);
	}

	public long getId() {
		return id;
	}

	public String getUuid() {
		return uuid;
	}

	public String getUserid() {
		return userid;
	}

	public String getFriendid() {
		return friendid;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getMessage() {
		return message;
	}

	public Date getTranstime() {
		return transtime;
	}

	public void setTranstime(Date transtime) {
		this.transtime = transtime;
	}

	public int getType() {
		return type;
	}

	public void setIsread(int isread) {
		this.isread = isread;
	}

	public int getSendStatus() {
		return sendStatus;
	}

	public void setSendStatus(int sendStatus) {
		this.sendStatus = sendStatus;
	}

	public int getMessageType() {
		return messageType;
	}

	public int getSys() {
		return sys;
	}

	public void setSys(int sys) {
		this.sys = sys;
	}

	public String getSysType() {
		return sysType;
	}

	public void setSysType(String sysType) {
		this.sysType = sysType;
	}

	public String getExtras() {
		return extras;
	}

	public void setExtras(String extras) {
		this.extras = extras;
	}

	public String getSource() {
		return source;
	}

	public String getName() {
		return name;
	}

	public String getThumb() {
		return thumb;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public void setNotread(int notread) {
		this.notread = notread;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public boolean isPlayAudio() {
		return playAudio;
	}

	public void setPlayAudio(boolean playAudio) {
		this.playAudio = playAudio;
	}
}
