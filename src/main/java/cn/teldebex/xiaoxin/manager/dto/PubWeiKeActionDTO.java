package cn.teldebex.xiaoxin.manager.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Tag option of the public micro-lesson filter, passed as a Parcelable.
 */
public class PubWeiKeActionDTO implements Parcelable {
	private String id;
	private String tagName;

	public String getId() {
		return id;
	}

	public String getTagName() {
		return tagName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes id, then name; CREATOR reads them back in this order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(tagName);
	}

	public static final Parcelable.Creator<PubWeiKeActionDTO> CREATOR = new Parcelable.Creator<PubWeiKeActionDTO>() {
		@Override
		public PubWeiKeActionDTO createFromParcel(Parcel source) {
			PubWeiKeActionDTO action = new PubWeiKeActionDTO();
			action.id = source.readString();
			action.tagName = source.readString();
			return action;
		}

		@Override
		public PubWeiKeActionDTO[] newArray(int size) {
			return new PubWeiKeActionDTO[size];
		}
	};
}
