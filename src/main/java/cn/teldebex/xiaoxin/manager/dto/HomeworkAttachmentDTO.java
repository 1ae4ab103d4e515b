/*
 * Holds one homework resource record (id, resource id, name, file suffix) and sorts it into a kind
 * by its suffix. toAttachment turns a record into an Attachment and picks its type from the suffix
 * checks. getResourceName adds the suffix to the stored name when the name lacks it, and
 * toAttachment reads the name through that getter.
 */
package cn.teldebex.xiaoxin.manager.dto;

import cn.teldebex.tweet.entity.Attachment;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.FileUtils;

public class HomeworkAttachmentDTO {

	private String id;
	private String moduleType;
	private String resourceId;
	private String resourceName;
	private String suffix;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getResourceName() {
		// The suffix is added by changing the field itself, so later calls see the longer name;
		// e.g. name "notes" with suffix "pdf" becomes "notes.pdf". The test is a substring test,
		// so a name such as "pdfguide" with suffix "pdf" is left as it is.
		if (!StringUtils.isEmpty(suffix) && !StringUtils.isEmpty(resourceName) && !resourceName.contains(suffix)) {
			resourceName += "." + suffix;
		}
		return resourceName;
	}
	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}
	public String getResourceId() {
		return resourceId;
	}
	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}
	public String getModuleType() {
		return moduleType;
	}
	public void setModuleType(String moduleType) {
		this.moduleType = moduleType;
	}
	public String getSuffix() {
		return suffix;
	}
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
	
	public boolean isImage() {
		return FileUtils.isImage(suffix);
	}
	
	public boolean isAudio() {
		return FileUtils.isAudio(suffix);
	}
	
	public boolean isDoc() {
		return "doc".equalsIgnoreCase(suffix) || "docx".equalsIgnoreCase(suffix);
	}
	
	public boolean isPPT() {
		return "ppt".equalsIgnoreCase(suffix) || "pptx".equalsIgnoreCase(suffix);
	}
	
	public boolean isXls() {
		return "xls".equalsIgnoreCase(suffix) || "xlsx".equalsIgnoreCase(suffix);
	}
	
	public boolean isTxt() {
		return "txt".equalsIgnoreCase(suffix);
	}
	
	public boolean isZip() {
		return "zip".equalsIgnoreCase(suffix) || "rar".equalsIgnoreCase(suffix) || "7z".equalsIgnoreCase(suffix);
	}
	
	public Attachment toAttachment() {
		Attachment attachment = new Attachment();
		attachment.setId(this.getId());
		attachment.setName(this.getResourceName());
		attachment.setResModuleId(this.getResourceId());
		// The size is always zero here; this record carries no byte count to pass on.
		attachment.setSize(0F);
		attachment.setSuffix(this.getSuffix());
		// The text reuses the name, which already has the added suffix.
		attachment.setText(attachment.getName());
		// The checks run in order and the first match wins; a suffix that matches none, such as
		// "pdf", leaves the type unset.
		if (this.isDoc()) {
			attachment.setType(Attachment.Type.DOC);
		}else if (this.isPPT()) {
			attachment.setType(Attachment.Type.PPT);
		}else if (this.isXls()) {
			attachment.setType(Attachment.Type.XLS);
		}else if (this.isTxt()) {
			attachment.setType(Attachment.Type.TXT);
		}else if (this.isZip()) {
			attachment.setType(Attachment.Type.ZIP);
		}
		attachment.setUrl(null);
		
		return attachment;
	}
}
