package cn.teldebex.xiaoxin.manager.homeworkdto;

import com.cysano.foxutils.model.FoxMedia;

import java.util.ArrayList;

/**
 * A student's answer to a homework with its attachments (answers). The same class holds one
 * attachment of an answer once listed on its own (see HomeWorkAttachDTO.toHWStudentWorks).
 */
public class HWStudentWorksDTO {

	private String uid;
	private String name;
	private String className;
	// 提交的附件数; empty when nothing was handed in
	private String count;
	// 提交时间, in seconds
	private long dateline;
	private ArrayList<HomeWorkAttachDTO> answers;

	private String id;
	private String resourceId;
	private String resourceName;
	private String suffix;
	private String fileType;

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getClassName() {
		return className;
	}

	public String getCount() {
		return count;
	}

	/**
	 * The time the answer was handed in, in milliseconds.
	 */
	public long getDateline() {
		return dateline * 1000L;
	}

	public ArrayList<HomeWorkAttachDTO> getAnswers() {
		return answers;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	/**
	 * A media to download this attachment: its id, its suffix, and the resource id in obj.
	 */
	public FoxMedia toFoxMedia() {
		FoxMedia media = new FoxMedia();
		media.setId(id);
		media.setDownloadState(0);
		media.setSuffix(suffix);
		media.obj = resourceId;
		return media;
	}
}
