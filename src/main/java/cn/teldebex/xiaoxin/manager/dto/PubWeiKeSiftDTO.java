/*
 * Groups three lists used as filter options: grade levels, tags and subjects. The setters store
 * the given list references as they are, and each list stays null until set.
 */
package cn.teldebex.xiaoxin.manager.dto;

import java.util.ArrayList;

public class PubWeiKeSiftDTO {
	private ArrayList<PubWeiKeGradDTO> gradLevelList;
	private ArrayList<PubWeiKeActionDTO> tagList;
	private ArrayList<PubWeiKeSubjectDTO> subjectList;
	public ArrayList<PubWeiKeGradDTO> getGradLevelList() {
		return gradLevelList;
	}
	public void setGradLevelList(ArrayList<PubWeiKeGradDTO> gradLevelList) {
		this.gradLevelList = gradLevelList;
	}
	 
	
	public ArrayList<PubWeiKeSubjectDTO> getSubjectList() {
		return subjectList;
	}
	public void setSubjectList(ArrayList<PubWeiKeSubjectDTO> subjectList) {
		this.subjectList = subjectList;
	}
	public ArrayList<PubWeiKeActionDTO>getTagList() {
		return tagList;
	}
	public void setTagList(ArrayList<PubWeiKeActionDTO> tagList) {
		this.tagList = tagList;
	}
	
	
	
}
