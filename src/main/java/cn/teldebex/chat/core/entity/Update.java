/*
 * Serializable value object describing an available client update: version string, package
 * download url, release notes and a force flag, with no logic of its own.
 */
package cn.teldebex.chat.core.entity;

import java.io.Serializable;

/**
 * 客户端版本更新信息.
 */
public class Update implements Serializable {

	private static final long serialVersionUID = 2863097722012473541L;

	// 版本号, such as "2.1.0"
	private String version;
	// 安装包下载地址
	private String url;
	// 更新说明
	private String info;
	// 是否强制更新
	private boolean force;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public boolean isForce() {
		return force;
	}

	/**
	 * Only a flag; acting on a forced update is left to callers.
	 */
	public void setForce(boolean force) {
		this.force = force;
	}
}
