/*
 * Carries a grade-level name and id and can be passed through an Android Parcel. writeToParcel
 * writes the name and then the id, and CREATOR reads them back in the same order, so both sides
 * must change together when a field is added.
 */
package cn.teldebex.xiaoxin.manager.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class PubWeiKeGradDTO implements Parcelable{
	private String  levelGradeName;
	private String levelId;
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
	
	 
	 
    public static final Parcelable.Creator<PubWeiKeGradDTO> CREATOR = new Creator<PubWeiKeGradDTO>() {  
        public PubWeiKeGradDTO[] newArray(int size) {  
            return new PubWeiKeGradDTO[size];  
        }  
        // Fields are read in the order writeToParcel wrote them; swapping the order on one side
        // would swap name and id.
        public PubWeiKeGradDTO createFromParcel(Parcel source) {  
            PubWeiKeGradDTO entity = new PubWeiKeGradDTO(); 
            entity.levelGradeName = source.readString();
            entity.levelId = source.readString();
            return entity;  
        }  
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.levelGradeName);
		dest.writeString(this.levelId);
	}
}
