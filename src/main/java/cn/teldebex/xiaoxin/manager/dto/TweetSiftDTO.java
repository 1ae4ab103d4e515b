/*
 * Parses a JSON response whose first array element holds teacher, grade-level and subject arrays,
 * and turns each array into a list of small DTOs. The lists go into a HashMap under the same keys
 * as the JSON arrays. getData is the only entry point. It returns an empty map when the first
 * element is not an object or when any JSON step throws, and returns all three lists otherwise.
 */
package cn.teldebex.xiaoxin.manager.dto;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TweetSiftDTO
{	
	//获取数据
	public HashMap<String, Object> getData(String result)
	{
		// The map is filled only after all three loops finish, so callers see either all three
		// keys or none.
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		JSONArray joa = null;
		JSONObject joo = null;
		JSONArray teacherJoa = null;
		ArrayList<TeacherDTO> teacherData = null;
		JSONArray gradeJoa = null;
		ArrayList<GradeDTO> gradeData = null;
		JSONArray subjectJoa = null;
		ArrayList<SubjectDTO> subjectData = null;
		int teacherCount = 0;
		int gradeCount = 0;
		int subjectCount = 0;
		
		try
		{
			joa = new JSONArray(result);
			// optJSONObject yields null for an empty array or a non-object first element, which
			// ends the method early with the empty map.
			joo = joa.optJSONObject(0);
			if (joo == null)
			{
				return map;
			}
			// getJSONArray throws JSONException when a key is missing or is not an array; the
			// catch below then returns the still-empty map.
			teacherJoa = joo.getJSONArray("teacherList");
			teacherData = new ArrayList<TeacherDTO>();
			gradeJoa = joo.getJSONArray("gradLevelList");
			gradeData = new ArrayList<GradeDTO>();
			subjectJoa = joo.getJSONArray("subjectList");
			subjectData = new ArrayList<SubjectDTO>();
			
			//获取老师的个数
			teacherCount = teacherJoa.length();
			//获取年级的个数
			gradeCount = gradeJoa.length();
			//获取科目的个数
			subjectCount = subjectJoa.length();
			
			//teacherData
			for (int i = 0; i < teacherCount; i++)
			{
				TeacherDTO teacherDTO = new TeacherDTO();
				JSONObject teacherJo = teacherJoa.optJSONObject(i);
				// optString returns an empty string for a missing key, so absent fields become
				// empty strings rather than null.
				teacherDTO.setAuthorName(teacherJo.optString("authorName"));
				teacherDTO.setTeacherId(teacherJo.optString("teacherId"));
				teacherData.add(teacherDTO);
			}
			
			//gradeData
			for (int j = 0; j < gradeCount; j++)
			{
				GradeDTO gradeDTO = new GradeDTO();
				JSONObject gradeJo = gradeJoa.optJSONObject(j);
				gradeDTO.setLevelGradeName(gradeJo.optString("levelGradeName"));
				gradeDTO.setGrade(gradeJo.optString("grade"));
				gradeDTO.setLevelId(gradeJo.optString("levelId"));
				gradeData.add(gradeDTO);
			}

			//subjectData
			for (int k = 0; k < subjectCount; k++)
			{
				SubjectDTO subjectDTO = new SubjectDTO();
				JSONObject subjectJo = subjectJoa.optJSONObject(k);
				subjectDTO.setSubjectName(subjectJo.optString("subjectName"));
				subjectDTO.setSubjectId(subjectJo.optString("subjectId"));
				subjectData.add(subjectDTO);
			}
			
			map.put("teacherList", teacherData);
			map.put("gradLevelList", gradeData);
			map.put("subjectList", subjectData);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return map;
	}
}
