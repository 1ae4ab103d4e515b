package cn.teldebex.xiaoxin.manager.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Subject option of the public micro-lesson filter. It has its own creator so that it comes back
 * from a Parcel as this type.
 */
public class PubWeiKeSubjectDTO extends SubjectDTO {

	public static final Parcelable.Creator<PubWeiKeSubjectDTO> CREATOR = new Parcelable.Creator<PubWeiKeSubjectDTO>() {
		@Override
		public PubWeiKeSubjectDTO createFromParcel(Parcel source) {
			PubWeiKeSubjectDTO subject = new PubWeiKeSubjectDTO();
			subject.setSubjectName(source.readString());
			subject.setSubjectId(source.readString());
			return subject;
		}

		@Override
		public PubWeiKeSubjectDTO[] newArray(int size) {
			return new PubWeiKeSubjectDTO[size];
		}
	};
}
