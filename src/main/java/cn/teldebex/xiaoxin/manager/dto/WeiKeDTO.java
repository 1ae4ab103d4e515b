/*
 * Holds one resource entry of a course list as string fields plus an int view count. It is filled
 * by Gson from JSON or by the Parcelable creator, and it travels between Android components
 * through a Parcel. writeToParcel and CREATOR.createFromParcel handle the fields in one fixed
 * sequence, so the two must be changed together. Equality and hashing use only id and resourceId,
 * so two entries with the same pair count as the same item in sets and maps, whatever their other
 * fields hold.
 */
package cn.teldebex.xiaoxin.manager.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 微课列表的javabean
 * 
 */
public class WeiKeDTO implements Parcelable {
   /**
    * Together with resourceId, this is the only field that equals and hashCode compare.
    */
   private String id;
   private String resourceName;//资源名字
   private String resourceId;
   private String moduleType;//课件类别
   private String moduleTypeId;//课件类别ID
   private String schoolId;//school
   private String dateline;
   private String clicks;//被点击次数
   private String likeCount;
   private String description;
   private String courseId;//课程id
   private String logId;
   private String isShare;//是否共享
   private String notificationId;
   private String filepath;
   private String resourceContent;//资源内容
   private String uid;
   private String suffix;//文件类型
   private String name;//名字
   private String love;//点赞
   private String commentCount;//评论数
   private String size;//文件大小
   private String transfilePath;
   private String transpicPath;//图片(网络图片)
   private String fileType;//文件格式
   
   
   /**
    * The only non-string field, so it is parcelled with writeInt and readInt between fileType and
    * schoolName, and it stays 0 when never set.
    */
   private int views;//浏览数
   private String schoolName;//学校名字
   
   
	public String getSchoolName() {
	return schoolName;
}

public void setSchoolName(String schoolName) {
	this.schoolName = schoolName;
}

	public int getViews() {
	return views;
}

public void setViews(int views) {
	this.views = views;
}

	public String getId() {
       return id;
	}
	public void setId(String id) {
       this.id = id;
	}
	
	public String getResourceName() {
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
	
	public String getModuleTypeId() {
      return moduleTypeId;
	}
	public void setModuleTypeId(String moduleTypeId) {
      this.moduleTypeId = moduleTypeId;
	}
	
	public String getSchoolId() {
       return schoolId;
	}
	public void setSchoolId(String schoolId) {
       this.schoolId = schoolId;
	}
	
	public String getDateline() {
       return dateline;
	}
	public void setDateline(String dateline) {
       this.dateline = dateline;
	}
	
	public String getClicks() {
       return clicks;	   
	}
	public void setClicks(String clicks) {
       this.clicks = clicks;
	}
	
	public String getLikeCount() {
      return likeCount;
	}
	public void setLikeCount(String likeCount) {
      this.likeCount = likeCount;
	}
	
	public String getDescription() {
       return description;
	}
	public void setDescription(String description) {
       this.description = description;
	}
	
	public String getCourseId() {
        return courseId;
	}
	public void setCourseId(String courseId) {
        this.courseId = courseId;
	}
	
	public String getLogId() {
        return logId;
	}
	public void setLogId(String logId) {
        this.logId = logId;
	}
	
	public String getIsShare() {
        return isShare;
	}
	public void setIsShare(String isShare) {
        this.isShare = isShare;
	}
	
	public String getNotificationId() {
        return notificationId;
	}
	public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
	}
	
	public String getFilepath() {
        return filepath;
	}
	public void setFilepath(String filepath) {
        this.filepath = filepath;
	}
	
	public String getResourceContent() {
       return resourceContent;
	}
	public void setResourceContent(String resourceContent) {
        this.resourceContent = resourceContent;
	}
	
	public String getUid() {
       return uid;
	}
	public void setUid(String uid) {
       this.uid = uid;
	}
	
	public String getSuffix() {
       return suffix;
	}
	public void setSuffix(String suffix) {
       this.suffix = suffix;
	}
	
	public String getName() {
       return name;
	}
	public void setName(String name) {
       this.name = name;
	}
	
	public String getLove() {
       return love;
	}
	public void setLove(String love) {
       this.love = love;
	}
	
	public String getCommentCount() {
       return commentCount;
	}
	public void setCommentCount(String commentCount) {
       this.commentCount = commentCount;
	}
	
	public String getSize() {
        return size;
	}
	public void setSize(String size) {
        this.size = size;
	}
	
	public String getTransfilePath() {
        return transfilePath;
	}
	public void setTransfilePath(String transfilePath) {
        this.transfilePath = transfilePath;
	}
	
	public String getTranspicPath() {
        return transpicPath;
	}
	public void setTranspicPath(String transpicPath) {
        this.transpicPath = transpicPath;
	}

	public String getFileType() {
        return fileType;
	}
	public void setFileType(String fileType) {
        this.fileType = fileType;
	}
	
	/**
	 * Returns 0 to tell Android that the parcel holds no file descriptors or other special
	 * objects.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes every field in a fixed sequence: the 25 strings from id to fileType, then views, then
	 * schoolName. A Parcel carries no field names, so createFromParcel must read in exactly this
	 * order. Adding a field to only one of the two methods shifts every later value.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeString(id);
		dest.writeString(resourceName);
		dest.writeString(resourceId);
		dest.writeString(moduleType);
		dest.writeString(moduleTypeId);
		dest.writeString(schoolId);
		dest.writeString(dateline);
		dest.writeString(clicks);
		dest.writeString(likeCount);
		dest.writeString(description);
		dest.writeString(courseId);
		dest.writeString(logId);
		dest.writeString(isShare);
		dest.writeString(notificationId);
		dest.writeString(filepath);
		dest.writeString(resourceContent);
		dest.writeString(uid);	
		dest.writeString(suffix);
		dest.writeString(name);
		dest.writeString(love);
		dest.writeString(commentCount);
		dest.writeString(size);
		dest.writeString(transfilePath);
		dest.writeString(transpicPath);
		dest.writeString(fileType);
		
		// views sits between the string block and schoolName, so the reader must call readInt at
		// this same position.
		dest.writeInt(views);
		dest.writeString(schoolName);
		
		
	}
	
	/**
	 * Android finds this creator through the public static CREATOR field when it unparcels
	 * WeiKeDTO objects and arrays.
	 */
	public static final Parcelable.Creator<WeiKeDTO> CREATOR = new Parcelable.Creator<WeiKeDTO>() {

		@Override
		public WeiKeDTO createFromParcel(Parcel source) {
			// Builds an empty object and assigns its fields directly, taking values in the order
			// that writeToParcel produced them.
			WeiKeDTO weiKeDTO=new WeiKeDTO();
			   
			weiKeDTO.id=source.readString();
			weiKeDTO.resourceName=source.readString();
			weiKeDTO.resourceId=source.readString();
			weiKeDTO.moduleType=source.readString();
			weiKeDTO.moduleTypeId=source.readString();
			weiKeDTO.schoolId=source.readString();
			weiKeDTO.dateline=source.readString();
			weiKeDTO.clicks=source.readString();
			weiKeDTO.likeCount=source.readString();
			weiKeDTO.description=source.readString();
			weiKeDTO.courseId=source.readString();
			weiKeDTO.logId=source.readString();
			weiKeDTO.isShare=source.readString();
			weiKeDTO.notificationId=source.readString();
			weiKeDTO.filepath=source.readString();
			weiKeDTO.resourceContent=source.readString();
			weiKeDTO.uid=source.readString();
			weiKeDTO.suffix=source.readString();
			weiKeDTO.name=source.readString();
			weiKeDTO.love=source.readString();
			weiKeDTO.commentCount=source.readString();
			weiKeDTO.size=source.readString();
			weiKeDTO.transfilePath=source.readString();
			weiKeDTO.transpicPath=source.readString();
			weiKeDTO.fileType=source.readString();
			
			weiKeDTO.views=source.readInt();
			weiKeDTO.schoolName=source.readString();
			
			
			return weiKeDTO;
		}

		@Override
		public WeiKeDTO[] newArray(int size) {
			// Allocates an array of the requested length with every slot null; it is used when a
			// typed array of WeiKeDTO is read from a parcel.
			return new WeiKeDTO[size];
		}

	};
	
	/**
	 * Two WeiKeDTOs are equal when their ids match and their resourceIds match, with null equal
	 * only to null. Any other type, or a null argument, gives false. For example, id "7" with
	 * resourceId null equals another entry with id "7" and resourceId null even if their names
	 * differ.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof WeiKeDTO) {
			WeiKeDTO weike=(WeiKeDTO)o;
			if ((this.id == null ? weike.getId() == null : this.id.equals(weike.getId()))
					&& (this.resourceId == null ? weike.getResourceId() == null : this.resourceId.equals(weike.getResourceId()))) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Combines the same two fields that equals uses, treating null as 0, so equal objects share a
	 * hash. For id "a" (hash 97) and resourceId null, the result is 31 * 97 + 0 = 3007.
	 */
	@Override
	public int hashCode() {
		int result = id == null ? 0 : id.hashCode();
		return 31 * result + (resourceId == null ? 0 : resourceId.hashCode());
	}

}
