/*
 * Carries a teacher's author name and id and can be passed through an Android Parcel.
 * writeToParcel writes the name and then the id, and CREATOR reads them back in that order;
 * toString prints both fields.
 */
package cn.teldebex.xiaoxin.manager.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class TeacherDTO implements Parcelable {

	private String authorName;
	private String teacherId;

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public String getTeacherId() {
		return teacherId;
	}

	public void setTeacherId(String teacherId) {
		this.teacherId = teacherId;
	}

	public static final Parcelable.Creator<TeacherDTO> CREATOR = new Creator<TeacherDTO>() {
		public TeacherDTO[] newArray(int size) {
			return new TeacherDTO[size];
		}

		public TeacherDTO createFromParcel(Parcel source) {
			TeacherDTO entity = new TeacherDTO();
			// The read order must match writeToParcel; describeContents returns 0 because no file
			// descriptors are written.
			entity.authorName = source.readString();
			entity.teacherId = source.readString();
			return entity;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.authorName);
		dest.writeString(this.teacherId);
	}

	@Override
	public String toString() {
		return "TeacherDTO [authorName=" + authorName + ", teacherId="
				+ teacherId + "]";
	}
}
