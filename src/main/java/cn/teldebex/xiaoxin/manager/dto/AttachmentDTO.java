/*
 * Carries an attachment's fields as received and turns them into a tweet Attachment through
 * toAttachment. Its kind is read in two ways. isImage, isAudio, isVideo and isOfficeFile compare
 * the type field. isDoc, isPPT, isXls, isTxt and isZip compare getSuffix, which takes resSuffix or
 * falls back to type. The size, duration and clicks getters store 0 on their first read of a null,
 * so toAttachment, which calls them, copies 0 rather than null for those values.
 */
package cn.teldebex.xiaoxin.manager.dto;

import cn.teldebex.tweet.entity.Attachment;

import com.cysano.foxutils.data.StringUtils;

public class AttachmentDTO {
	/**
	 * Compared case-insensitively against the type field by isImage, isAudio, isVideo and
	 * isOfficeFile.
	 */
	public static final String IMAGE = "image";
	public static final String AUDIO = "audio";
	public static final String VIDEO = "video";
	public static final String OFFICE = "office";
	/**
	 * From here on the constants are compared against getSuffix, which has its dots removed, not
	 * against type.
	 */
	public static final String DOC = "doc";
	public static final String DOCX = "docx";
	public static final String XLS = "xls";
	public static final String XLSX = "xlsx";
	public static final String PPT = "ppt";
	public static final String PPTX = "pptx";
	public static final String TXT = "txt";
	public static final String ZIP = "zip";
	public static final String RAR = "rar";
	public static final String M_7Z = "7z";
	private String resPath;
	private String resName;
	private String resSuffix;
    private String thumbSuffix;
	private String id;
	private String resModuleId;
	private String name;
	private String type;
	private Float size;
	private Long duration;
	private Integer clicks;
	private String text;
	private String url;

	public String getResPath() {
		return resPath;
	}

	public void setResPath(String resPath) {
		this.resPath = resPath;
	}

	public String getResName() {
		return resName;
	}

	public void setResName(String resName) {
		this.resName = resName;
	}

	public String getResSuffix() {
		return resSuffix;
	}

	public void setResSuffix(String resSuffix) {
		this.resSuffix = resSuffix;
	}

	public String getThumbSuffix() {
		return thumbSuffix;
	}

	public void setThumbSuffix(String thumbSuffix) {
		this.thumbSuffix = thumbSuffix;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getResModuleId() {
		return resModuleId;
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * A null size is replaced by 0 and stored on the first read, so later reads and toAttachment
	 * see 0f. duration and clicks below follow the same pattern.
	 */
	public Float getSize() {
		if (size == null){
			size = 0f;
		}
		return size;
	}

	public void setSize(Float size) {
		this.size = size;
	}

	public Long getDuration() {
		if (duration == null){
			duration = 0L;
		}
		return duration;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public Integer getClicks() {
		if (clicks == null){
			clicks = 0;
		}
		return clicks;
	}

	public void setClicks(Integer clicks) {
		this.clicks = clicks;
	}

	/**
	 * Builds and caches a display name when none was set. The suffix comes from resSuffix, else
	 * type, gets a leading dot if it has none, and is appended to name. For name 'report', a
	 * resSuffix of 'pdf' or '.pdf' gives 'report.pdf'. When resSuffix and type are both empty, the
	 * result is just name. A non-empty text set earlier is returned unchanged.
	 */
	public String getText() {
		if (StringUtils.isEmpty(text)) {
			String suffix;
			if (StringUtils.isEmpty(resSuffix)) {
				suffix = type;
			} else {
				suffix = resSuffix;
			}
			if (!StringUtils.isEmpty(suffix) && !suffix.contains(".")) {
				suffix = "." + suffix;
			}
			text = StringUtils.isEmpty(suffix) ? name : name + suffix;
		}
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

	public boolean isImage() {
		return IMAGE.equalsIgnoreCase(type);
	}

	public boolean isAudio() {
		return AUDIO.equalsIgnoreCase(type);
	}

	public boolean isVideo() {
		return VIDEO.equalsIgnoreCase(type);
	}

	public boolean isOfficeFile() {
		return OFFICE.equalsIgnoreCase(type);
	}

	/**
	 * Each comparison calls getSuffix again, so a resSuffix of '.DOCX' matches here once the dot
	 * is stripped and case is ignored.
	 */
	public boolean isDoc(){
		return DOC.equalsIgnoreCase(getSuffix())
				|| DOCX.equalsIgnoreCase(getSuffix());
	}
	
	public boolean isPPT(){
		return PPT.equalsIgnoreCase(getSuffix())
				|| PPTX.equalsIgnoreCase(getSuffix());
	}
	
	public boolean isXls(){
		return XLS.equalsIgnoreCase(getSuffix())
				|| XLSX.equalsIgnoreCase(getSuffix());
	}
	
	public boolean isTxt(){
		return TXT.equalsIgnoreCase(getSuffix());
	}
	
	public boolean isZip(){
		return ZIP.equalsIgnoreCase(getSuffix())
				|| RAR.equalsIgnoreCase(getSuffix())
				|| M_7Z.equalsIgnoreCase(getSuffix());
	}
	
	/**
	 * Makes the same resSuffix-or-type choice as getText but removes every dot instead of adding
	 * one, so '.pdf' becomes 'pdf'. When resSuffix is empty the type value is used, so a type such
	 * as 'image' yields 'image' and none of the suffix checks match.
	 */
	public String getSuffix(){
		String suffix;
		if (StringUtils.isEmpty(getResSuffix())) {
			suffix = getType();
		} else {
			suffix = getResSuffix();
		}
		if (!StringUtils.isEmpty(suffix) && suffix.contains(".")) {
			suffix = suffix.replaceAll("\\.", "");
		}
		return suffix;
	}

	/**
	 * Copies the fields and maps the suffix to an Attachment type, taking the first match in doc,
	 * ppt, xls, txt, zip order. A suffix that matches none of them, including an image or audio
	 * type, leaves setType uncalled.
	 */
	public Attachment toAttachment() {
		Attachment attachment = new Attachment();
		attachment.setClicks(getClicks());
		attachment.setDuration(getDuration());
		attachment.setId(getId());
		attachment.setName(getName());
		attachment.setResModuleId(getResModuleId());
		attachment.setSize(getSize());
		attachment.setText(getText());
		attachment.setSuffix(getSuffix());
		if (isDoc()) {
			attachment.setType(Attachment.Type.DOC);
		} else if (isPPT()) {
			attachment.setType(Attachment.Type.PPT);
		} else if (isXls()) {
			attachment.setType(Attachment.Type.XLS);
		} else if (isTxt()) {
			attachment.setType(Attachment.Type.TXT);
		} else if (isZip()) {
			attachment.setType(Attachment.Type.ZIP);
		}
		attachment.setUrl(getUrl());
		return attachment;
	}
}
