package cn.teldebex.xiaoxin.manager.homeworkdto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A class offered as homework receiver, with the picker's state: whether it is the class shown,
 * how many of its students are checked, and whether all are (then it is sent as a whole).
 */
public class HWClassesDTO implements Parcelable {

	private String id;
	private String name;
	private int count;
	private boolean selected;
	private boolean childAll;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isChildAll() {
		return childAll;
	}

	public void setChildAll(boolean childAll) {
		this.childAll = childAll;
	}

	/**
	 * Fields are read in write order; both orders must change together.
	 */
	public static final Parcelable.Creator<HWClassesDTO> CREATOR = new Creator<HWClassesDTO>() {
		public HWClassesDTO[] newArray(int size) {
			return new HWClassesDTO[size];
		}

		public HWClassesDTO createFromParcel(Parcel source) {
			HWClassesDTO entity = new HWClassesDTO();
			entity.id = source.readString();
			entity.name = source.readString();
			entity.count = source.readInt();
			entity.selected = source.readInt() == 1;
			entity.childAll = source.readInt() == 1;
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
		dest.writeString(this.name);
		dest.writeInt(this.count);
		dest.writeInt(this.selected ? 1 : 0);
		dest.writeInt(this.childAll ? 1 : 0);
	}
}
