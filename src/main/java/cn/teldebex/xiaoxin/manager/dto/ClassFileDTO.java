package cn.teldebex.xiaoxin.manager.dto;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;
import java.util.Map;

/**
 * A class file as the server lists it, and the upload or download job built on it. It travels in
 * intents and is stored in tb_class_file while it is transferred. Two entries are equal when
 * their ids are.
 */
@Table(name = "tb_class_file")
public class ClassFileDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	private String id;
	private String resName;
	private String suffix;
	private long size;
	/** Upload time in seconds. */
	private long dateline;
	/** 0 file, 1 picture, 2 video. */
	private int fileType;
	/** 0 class file, 1 micro-lesson upload. */
	private int modelId;
	/** Owner of the transfer job. */
	private String uid;
	/** "upload" or "download". */
	private String action;
	private String url;
	private String filePath;
	private String savePath;
	private String saveName;
	/** Stored job state: 0 running, 1 finished, 2 failed. */
	private int status;
	/** Button state in the file list: 0 not loaded, 1 loaded, 2 waiting. */
	private int notityStatus;
	/** Extra form fields of an upload; not stored in the table. */
	@Transient
	private Map<String, Object> paramas;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getResName() {
		return resName;
	}

	public void setResName(String resName) {
		this.resName = resName;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getDateline() {
		return dateline;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public int getModelId() {
		return modelId;
	}

	public void setModelId(int modelId) {
		this.modelId = modelId;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public String getSaveName() {
		return saveName;
	}

	public void setSaveName(String saveName) {
		this.saveName = saveName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getNotityStatus() {
		return notityStatus;
	}

	public void setNotityStatus(int notityStatus) {
		this.notityStatus = notityStatus;
	}

	public Map<String, Object> getParamas() {
		return paramas;
	}

	public void setParamas(Map<String, Object> paramas) {
		this.paramas = paramas;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ClassFileDTO))
			return false;
		ClassFileDTO other = (ClassFileDTO) o;
		return id == null ? other.id == null : id.equals(other.id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
