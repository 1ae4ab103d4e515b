/*
 * Carries a teacher's uid and name as a filter choice that can be passed between Android
 * components in a Parcel. Equality and hash code use the uid alone, so two entries with the same
 * uid but different names count as one in sets and list lookups.
 */
package cn.teldebex.xiaoxin.manager.homeworkdto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A teacher to filter the homework list by. Two are equal when their uids are.
 */
public class HWTeacherSiftDTO implements Parcelable {

	private String uid;
	private String name;

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		// A null uid hashes to 31, matching equals, which treats two null uids as equal.
		return 31 + ((uid == null) ? 0 : uid.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass is compared rather than using instanceof, so a subclass instance never equals
		// this class.
		if (getClass() != obj.getClass())
			return false;
		HWTeacherSiftDTO other = (HWTeacherSiftDTO) obj;
		if (uid == null) {
			return other.uid == null;
		}
		return uid.equals(other.uid);
	}

	/**
	 * Fields are read in write order; both orders must change together.
	 */
	public static final Parcelable.Creator<HWTeacherSiftDTO> CREATOR = new Creator<HWTeacherSiftDTO>() {
		public HWTeacherSiftDTO[] newArray(int size) {
			return new HWTeacherSiftDTO[size];
		}

		public HWTeacherSiftDTO createFromParcel(Parcel source) {
			HWTeacherSiftDTO entity = new HWTeacherSiftDTO();
			entity.uid = source.readString();
			entity.name = source.readString();
			return entity;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.uid);
		dest.writeString(this.name);
	}
}
