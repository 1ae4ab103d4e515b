/*
 * Holds one subject option of a filter, a name and an id, and moves it between Android components
 * through a Parcel. writeToParcel and CREATOR must keep the same field order, because a Parcel
 * stores values without their names.
 */
package cn.teldebex.xiaoxin.manager.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Subject entry of a filter, passed as a Parcelable.
 */
public class SubjectDTO implements Parcelable {
	private String subjectName;
	private String subjectId;

	public String getSubjectName() {
		return subjectName;
	}

	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}

	public String getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(String subjectId) {
		this.subjectId = subjectId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes name, then id; the creators read them back in this order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(subjectName);
		dest.writeString(subjectId);
	}

	/**
	 * This creator always builds a plain SubjectDTO, so a subclass read back through it loses its
	 * own type. PubWeiKeSubjectDTO declares its own creator for that reason.
	 */
	public static final Parcelable.Creator<SubjectDTO> CREATOR = new Parcelable.Creator<SubjectDTO>() {
		@Override
		public SubjectDTO createFromParcel(Parcel source) {
			SubjectDTO subject = new SubjectDTO();
			subject.subjectName = source.readString();
			subject.subjectId = source.readString();
			return subject;
		}

		@Override
		public SubjectDTO[] newArray(int size) {
			return new SubjectDTO[size];
		}
	};
}
