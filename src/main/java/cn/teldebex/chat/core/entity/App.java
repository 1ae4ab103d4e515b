/*
 * Persisted record of an app entry, mapped to table t_app through the foxdb annotations. Its id is
 * filled by UUID generation, and every other column is declared non-null. The class itself only
 * holds values through plain getters and setters, with no checks.
 */
package cn.teldebex.chat.core.entity;

import com.cysano.foxdb.annotation.Column;
import com.cysano.foxdb.annotation.GeneratedType;
import com.cysano.foxdb.annotation.GeneratedValue;
import com.cysano.foxdb.annotation.Id;
import com.cysano.foxdb.annotation.Table;

import java.io.Serializable;
import java.util.Date;

@Table(name = "t_app")
public class App implements Serializable {	
	private static final long serialVersionUID = -7331998478718663303L;
	/**
	 * The class never assigns the id; the foxdb GeneratedValue strategy UUID governs how it gets
	 * filled.
	 */
	@Id
	@GeneratedValue(strategy=GeneratedType.UUID) 
	private String id;
	@Column(nullable=false)
	private String name;
	@Column(nullable=false)
	private String nameQuanPin;
	@Column(nullable=false)
	private String namePinYinHeadChar;
	/**
	 * The class never sets either date itself, so both stay null until a setter runs.
	 */
	@Column(nullable=false)
	private Date createDate;
	@Column(nullable=false)
	private Date modifyDate;
	//是否有新消息
	@Column(nullable=false)
	private Boolean isExistNewMessage;
	//启动的ACITIVTIY
	@Column(nullable=false)
	private String startClassName;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNameQuanPin() {
		return nameQuanPin;
	}
	public void setNameQuanPin(String nameQuanPin) {
		this.nameQuanPin = nameQuanPin;
	}
	public String getNamePinYinHeadChar() {
		return namePinYinHeadChar;
	}
	public void setNamePinYinHeadChar(String namePinYinHeadChar) {
		this.namePinYinHeadChar = namePinYinHeadChar;
	}
	public Date getCreateDate() {
		return createDate;
	}
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
	public Date getModifyDate() {
		return modifyDate;
	}
	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}
	/**
	 * Returns the boxed Boolean, which is null until a setter call fills it; unboxing that null
	 * into a boolean would throw.
	 */
	public Boolean getIsExistNewMessage() {
		return isExistNewMessage;
	}
	public void setIsExistNewMessage(Boolean isExistNewMessage) {
		this.isExistNewMessage = isExistNewMessage;
	}
	/**
	 * Holds a class name as text, and nothing here checks that it names a real class.
	 */
	public String getStartClassName() {
		return startClassName;
	}
	public void setStartClassName(String startClassName) {
		this.startClassName = startClassName;
	}
}
