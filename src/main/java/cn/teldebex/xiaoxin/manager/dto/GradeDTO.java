/*
 * A Parcelable holder for a grade level: a combined level-grade name, a level id and a grade
 * value. writeToParcel writes the three strings in declared order, and CREATOR reads them back in
 * the same order into a new instance.
 */
package cn.teldebex.xiaoxin.manager.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class GradeDTO implements Parcelable{
	
	private String levelGradeName;
	private String levelId;
	private String grade;   //班级
	
	
	public String getLevelGradeName() {
		return levelGradeName;
	}
	public void setLevelGradeName(String levelGradeName) {
		this.levelGradeName = levelGradeName;
	}
	public String getLevelId() {
		return levelId;
	}
	public void setLevelId(String levelId) {
		this.levelId = levelId;
	}
	public String getGrade() {
		return grade;
	}
	public void setGrade(String grade) {
		this.grade = grade;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order levelGradeName, levelId, grade must match createFromParcel. Because all three
		// are strings, swapping two writes would not fail but would silently swap the values.
		dest.writeString(levelGradeName);
		dest.writeString(levelId);
		dest.writeString(grade);
	}
	
	public static final Parcelable.Creator<GradeDTO> CREATOR = new Parcelable.Creator<GradeDTO>() {
		@Override
		public GradeDTO createFromParcel(Parcel source) {
			GradeDTO gradeDTO = new GradeDTO();
			gradeDTO.levelGradeName = source.readString();
			gradeDTO.levelId = source.readString();
			gradeDTO.grade = source.readString();
			return gradeDTO;
		}

		@Override
		public GradeDTO[] newArray(int size) {
			return new GradeDTO[size];
		}
	};
	
	@Override
	public String toString() {
		return "GradeDTO [levelGradeName=" + levelGradeName + ", levelId="
				+ levelId + ", grade=" + grade + "]";
	}

}
