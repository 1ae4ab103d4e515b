/*
 * A Parcelable summary of one exam paper, so it can be passed between Android components.
 * writeToParcel flattens the five fields, and CREATOR rebuilds a new instance by reading them back
 * in the same order.
 */
package cn.teldebex.xiaoxin.manager.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class ExamDTO implements Parcelable {
	// 试卷id
	private long id;
	// 已完成人数
	private int complete;
	// 截止时间
	private long dateline;
	// 试卷名称
	private String examName;
	// 该试卷总共学生数
	private int stdCount;
	

	public int getStdCount() {
		return stdCount;
	}

	public void setStdCount(int stdCount) {
		this.stdCount = stdCount;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getComplete() {
		return complete;
	}

	public void setComplete(int complete) {
		this.complete = complete;
	}

	public long getDateline() {
		return dateline;
	}

	public void setDateline(long dateline) {
		this.dateline = dateline;
	}

	public String getExamName() {
		return examName;
	}

	public void setExamName(String examName) {
		this.examName = examName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// Write order is id, complete, dateline, examName, stdCount. createFromParcel must read the same
		// types in the same order, or every later value shifts.
		dest.writeLong(id);
		dest.writeInt(complete);
		dest.writeLong(dateline);
		dest.writeString(examName);
		dest.writeInt(stdCount);

	}
	@SuppressWarnings("unused")
	public static final Parcelable.Creator<ExamDTO> CREATOR = new Parcelable.Creator<ExamDTO>() {
		// Called by the framework to allocate arrays of this type when unparcelling.
		public ExamDTO[] newArray(int size) {
			return new ExamDTO[size];
		}

		// Assigns the private fields directly on a fresh instance, since the class has only the
		// default constructor. Each read must match the type written at the same position.
		public ExamDTO createFromParcel(Parcel source) {
			ExamDTO examDTO = new ExamDTO();
			examDTO.id = source.readLong();
			examDTO.complete = source.readInt();
			examDTO.dateline = source.readLong();
			examDTO.examName = source.readString();
			examDTO.stdCount = source.readInt();
			return examDTO;
		}
	};

	@Override
	public String toString() {
		return "ExamDTO [id=" + id + ", complete=" + complete + ", dateline="
				+ dateline + ", examName=" + examName + ", stdCount="
				+ stdCount + "]";
	}

	

}
