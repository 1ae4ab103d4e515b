package cn.teldebex.tweet.entity;

import com.cysano.foxutils.model.FoxMedia;

import java.io.Serializable;

/**
 * A tweet's non-image, non-audio attachment: a file or a link. Tweets keep their attachments as a
 * JSON list of this class (attachmentsJson), so the field names are the JSON names.
 */
public class Attachment implements Serializable {

	private static final long serialVersionUID = -6064372713810569066L;

	/**
	 * Kind of attachment, chosen by file suffix. LINK is a web link with no file.
	 */
	public enum Type {
		DOC, PPT, XLS, TXT, ZIP, PDF, PNG, VIDEO, LINK
	}

	private String id;
	// 资源模块id, the id the file is downloaded by
	private String resModuleId;
	private String name;
	// 文件后缀, without the dot
	private String suffix;
	// 显示的文字
	private String text;
	private String url;
	private Type type;
	private Float size;
	private Long duration;
	private Integer clicks;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setResModuleId(String resModuleId) {
		this.resModuleId = resModuleId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public void setSize(Float size) {
		this.size = size;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public void setClicks(Integer clicks) {
		this.clicks = clicks;
	}

	/**
	 * A media to download this attachment: its id, its suffix, and the resource module id in
	 * obj, from which callers build the download URL. File name, path and URL are left to the
	 * caller.
	 */
	public FoxMedia toFoxMedia() {
		FoxMedia media = new FoxMedia();
		media.setId(id);
		media.setDownloadState(0);
		media.setSuffix(suffix);
		media.obj = resModuleId;
		return media;
	}
}
