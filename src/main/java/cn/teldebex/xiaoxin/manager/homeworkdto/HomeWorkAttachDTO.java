package cn.teldebex.xiaoxin.manager.homeworkdto;

import android.os.Parcel;
import android.os.Parcelable;

import com.cysano.foxutils.model.FoxMedia;

/**
 * An attachment of a homework or of a student's answer. For a link (fileType "link") the suffix
 * holds the address.
 */
public class HomeWorkAttachDTO implements Parcelable {

	private String id;
	// 资源id, the id the file is downloaded by
	private String resourceId;
	private String resourceName;
	private String suffix;
	// "link", "audio", or another kind of file
	private String fileType;
	// 文件大小, in bytes
	private String size;
	// 语音时长
	private String duration;

	public String getId() {
		return id;
	}

	public String getResourceName() {
		return resourceName;
	}

	public String getSuffix() {
		return suffix;
	}

	public String getFileType() {
		return fileType;
	}

	public String getSize() {
		return size;
	}

	public String getDuration() {
		return duration;
	}

	/**
	 * A media to download this attachment: its id, its suffix, and the resource id in obj, from
	 * which callers build the download URL.
	 */
	public FoxMedia toFoxMedia() {
		FoxMedia media = new FoxMedia();
		media.setId(id);
		media.setDownloadState(0);
		media.setSuffix(suffix);
		media.obj = resourceId;
		return media;
	}

	/**
	 * The attachment as an entry of a student's works list.
	 */
	public HWStudentWorksDTO toHWStudentWorks() {
		HWStudentWorksDTO works = new HWStudentWorksDTO();
		works.setId(id);
		works.setResourceId(resourceId);
		works.setResourceName(resourceName);
		works.setSuffix(suffix);
		works.setFileType(fileType);
		return works;
	}

	/**
	 * Fields are read in write order; both orders must change together.
	 */
	public static final Parcelable.Creator<HomeWorkAttachDTO> CREATOR = new Creator<HomeWorkAttachDTO>() {
		public HomeWorkAttachDTO[] newArray(int size) {
			return new HomeWorkAttachDTO[size];
		}

		public HomeWorkAttachDTO createFromParcel(Parcel source) {
			HomeWorkAttachDTO entity = new HomeWorkAttachDTO();
			entity.id = source.readString();
			entity.resourceId = source.readString();
			entity.resourceName = source.readString();
			entity.suffix = source.readString();
			entity.fileType = source.readString();
			entity.size = source.readString();
			entity.duration = source.readString();
			return entity;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.resourceId);
		dest.writeString(this.resourceName);
		dest.writeString(this.suffix);
		dest.writeString(this.fileType);
		dest.writeString(this.size);
		dest.writeString(this.duration);
	}
}
