/*
 * Describes one student who can receive a homework, with the student's class and whether the
 * picker has selected them. It crosses Android components as a Parcelable and is also kept in
 * serialized form. Identity rests on uid alone: equals and hashCode ignore name, class and
 * selection. A receiver with the same uid but another classId therefore counts as the same, so a
 * set or map holds one entry per uid.
 */
package cn.teldebex.xiaoxin.manager.homeworkdto;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A student who may receive a homework. Also Serializable, as the picker keeps its receivers per
 * class in a serialized map. Two receivers are equal when their uids are.
 */
public class HWClassReceiverDTO implements Parcelable, Serializable {

	private static final long serialVersionUID = -1160870287612566413L;

	private String uid;
	private String name;
	private String classId;
	private String className;
	private boolean selected;

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public String getClassName() {
		return className;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public int hashCode() {
		// Like equals, this hashes only uid, with null counted as 0, so equal receivers share a
		// hash. For example, two receivers with uid "7" but different selected flags hash alike.
		return 31 + ((uid == null) ? 0 : uid.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// This is an exact class check, so an instance of a subclass never equals a plain
		// receiver.
		if (getClass() != obj.getClass())
			return false;
		HWClassReceiverDTO other = (HWClassReceiverDTO) obj;
		if (uid == null) {
			return other.uid == null;
		}
		return uid.equals(other.uid);
	}

	/**
	 * Fields are read in write order; both orders must change together.
	 */
	public static final Parcelable.Creator<HWClassReceiverDTO> CREATOR = new Creator<HWClassReceiverDTO>() {
		public HWClassReceiverDTO[] newArray(int size) {
			return new HWClassReceiverDTO[size];
		}

		public HWClassReceiverDTO createFromParcel(Parcel source) {
			HWClassReceiverDTO entity = new HWClassReceiverDTO();
			entity.uid = source.readString();
			entity.name = source.readString();
			entity.classId = source.readString();
			entity.className = source.readString();
			// selected travels as an int, 1 for true and 0 for false, to match the writeInt in
			// writeToParcel.
			entity.selected = source.readInt() == 1;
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
		dest.writeString(this.classId);
		dest.writeString(this.className);
		dest.writeInt(this.selected ? 1 : 0);
	}
}
