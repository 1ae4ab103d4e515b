/*
 * Row entity for the tb_appx table, mapped by the xUtils database annotations.
 */
package cn.teldebex.xiaoxin.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 应用实体
 */
@Table(name = "tb_appx")
public class Appx {

	/**
	 * The table key. getAppid and setAppid read and write it, and the other getApp* and setApp*
	 * accessors likewise wrap name, url and icon.
	 */
	@Id
	private String id;
	@Column
	private String icon;
	@Column
	private String name;
	@Column
	private String appDes;
	@Column
	private String url;
	@Column
	private String packageName;
	@Column
	private boolean isSelf;
	
	
	public String getAppDes() {
		return appDes;
	}

	public void setAppDes(String appDes) {
		this.appDes = appDes;
	}

	public boolean isSelf() {
		return isSelf;
	}

	public void setIsSelf(boolean isSelf) {
		this.isSelf = isSelf;
	}

	public String getAppid() {
		return id;
	}

	public void setAppid(String appid) {
		this.id = appid;
	}

	public String getAppname() {
		return name;
	}

	public void setAppname(String appname) {
		this.name = appname;
	}

	public String getAppurl() {
		return url;
	}

	public void setAppurl(String appurl) {
		this.url = appurl;
	}

	public String getAppicon() {
		return icon;
	}

	public void setAppicon(String appicon) {
		this.icon = appicon;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		return packageName;
	}

}
