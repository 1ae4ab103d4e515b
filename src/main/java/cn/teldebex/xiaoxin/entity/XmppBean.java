package cn.teldebex.xiaoxin.entity;

/**
 * The JSON body of an XMPP chat message. An uploaded attachment is answered with the same shape,
 * carrying the file's addresses.
 */
public class XmppBean {

	/**
	 * Kind of message, as the message type of XmppMsg: 0 text, 1 picture, 2 voice.
	 */
	private int t;
	private String msg;
	private String groupId;
	private String groupName;
	/**
	 * 1 for a system message, whose kind is sysType (a SysType value).
	 */
	private int sys;
	private String sysType;
	/**
	 * Details of a system message: a JSON object (such as NewApply or ApplyExtra) or text.
	 */
	private Object extras;
	// 媒体长度
	private int size;
	// 附件地址
	private String source;
	// 缩略图地址
	private String thumb;
	// 附件名
	private String name;
	/**
	 * The sender's display name.
	 */
	private String userName;

	public int getT() {
		return t;
	}

	public void setT(int t) {
		this.t = t;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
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

	/**
	 * The SysType named by sysType, or null when it names none.
	 */
	public SysType getSystemType() {
		return SysType.getByName(sysType);
	}

	public Object getExtras() {
		return extras;
	}

	public int getSize() {
		return size;
	}

	public String getSource() {
		return source;
	}

	public String getThumb() {
		return thumb;
	}

	public String getName() {
		return name;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
