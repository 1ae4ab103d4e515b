/*
 * A serializable holder for one media item: its server id and url, local path and file name
 * fields, a suffix, size, download state and resource name, path and suffix, plus two free slots
 * for caller data. Every field carries @Expose, so a Gson set to require that annotation reads and
 * writes all of them.
 */
package com.cysano.foxutils.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 媒体文件：服务器上的资源及其本地文件
 */
public class FoxMedia implements Serializable {

	/**
	 * Changing this value makes instances saved earlier with Java serialization unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 附带的数据，例如资源模块ID或原始文件名
	 */
	@Expose
	public Object obj;

	/**
	 * 附带的整数，例如表情的编号
	 */
	@Expose
	public int what1;

	/**
	 * 文件后缀，不带点
	 */
	@Expose
	public String suffix;

	@Expose
	private String id;

	@Expose
	private String url;

	/**
	 * 本地文件的完整路径
	 */
	@Expose
	private String uri;

	@Expose
	private String filePath;

	@Expose
	private String fileName;

	/**
	 * 下载状态，由调用者定义取值
	 */
	@Expose
	private int downloadState;

	@Expose
	private float size;

	@Expose
	private String resName;

	@Expose
	private String resPath;

	@Expose
	private String resSuffix;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * suffix is also a public field, so it can be read or written directly as well as through
	 * these accessors.
	 */
	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}

	public float getSize() {
		return size;
	}

	public void setSize(float size) {
		this.size = size;
	}

	public String getResName() {
		return resName;
	}

	public void setResName(String resName) {
		this.resName = resName;
	}

	public String getResPath() {
		return resPath;
	}

	public void setResPath(String resPath) {
		this.resPath = resPath;
	}

	public String getResSuffix() {
		return resSuffix;
	}

	public void setResSuffix(String resSuffix) {
		this.resSuffix = resSuffix;
	}

}
