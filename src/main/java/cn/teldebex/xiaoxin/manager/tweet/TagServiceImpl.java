/*
 * Fetches lists of tags (notice recipients, subjects, courses, classes, grades) from HTTP
 * endpoints built on httpUtils' host, and parses each JSON array body with Gson. Every public
 * method first calls init, which creates the bean factory and the httpUtils bean once, so
 * httpUtils is usable only after that call. A body that fails StringUtils.isJson raises
 * HttpException. A JsonSyntaxException is only printed, and the caller gets an empty list. Tag
 * methods convert each TagDTO through toTag, while the CCTagDTO methods hand back the Gson-built
 * list itself.
 */
package cn.teldebex.xiaoxin.manager.tweet;

import android.content.Context;

import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.tweet.entity.Tag;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.dto.CCTagDTO;
import cn.teldebex.xiaoxin.manager.dto.TagDTO;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TagServiceImpl implements TagService{
	public static final String TAG = "Xiaoxin-TagServiceImpl";
	/**
	 * Doubles as the initialized flag: init builds the factory and httpUtils only while this is
	 * null.
	 */
	private BeanFactory beanFactory;
	private HttpUtils httpUtils;
	/**
	 * Plain Gson with no Expose filtering, shared by every parse in this class.
	 */
	private Gson gsonNormal = new Gson();
	public TagServiceImpl() {
	}

	/**
	 * Must run before any use of httpUtils; the first call reads beans.xml with the given context,
	 * and later calls ignore their context.
	 */
	private  void init( Context ctx){
	 if(beanFactory == null){
		 beanFactory = new XmlBeanFactory(
					"beans.xml"
					,ctx
			);
		 this.httpUtils =  (HttpUtils) beanFactory.getBean("httpUtils");
	 }
	}
	
	/**
	 * 管理员
	 * 加载通知发送类列表
	 * @param context 上下文对象
	 * @return 标签列表
	 */
	@Override
	public List<Tag> adiminLoadNotifacationTags(String userId, Context context) throws HttpException {
		init(context);
		// getHost() is joined straight to the path, so userId "42" gives host +
		// "xiaoxun/services/lexin/admin/42/notice/receiver".
		String url = httpUtils.getHost()+"xiaoxun/services/lexin/admin/"+userId+"/notice/receiver";
		String result = httpUtils.httpGetForString(context, url);
		List<Tag> tags = new ArrayList<Tag>();
		// Rejects a non-JSON body before parsing, so the caller gets an exception rather than an
		// empty list.
		if(!StringUtils.isJson(result)){
			throw new HttpException(R.string.ex_response_illegal,context);
		}
		try {
			// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
			// TagDTO objects rather than maps.
			List<TagDTO> tagDTOs = gsonNormal.fromJson(result, new TypeToken<List<TagDTO>>(){}.getType());
			// Skips conversion when the parse yields no elements, so a body of "[]" returns an
			// empty list.
			if (!CollectionUtils.isEmpty(tagDTOs)) {
				for (TagDTO dto : tagDTOs) {
					tags.add(dto.toTag());
				}
			}
		} catch (JsonSyntaxException e) {
			// A syntax error is only logged; the empty list from above is returned instead of an
			// exception.
			e.printStackTrace();
		}
		return tags;
	}
	/**
	 * 普通用户
	 * 加载通知发送类列表
	 * @param context 上下文对象
	 * @return 标签列表
	 */
	@Override
	public List<Tag> loadNotifacationTags(String userId, Context context) throws HttpException {
		init(context);
		// Same flow as the admin method but against the user recipient path.
		String url = httpUtils.getHost()+"xiaoxun/services/lexin/user/"+userId+"/class/recipient";
		String result = httpUtils.httpGetForString(context, url);
		List<Tag> tags = new ArrayList<Tag>();
		if(!StringUtils.isJson(result)){
			throw new HttpException(R.string.ex_response_illegal,context);
		}
		try {
			List<TagDTO> tagDTOs = gsonNormal.fromJson(result, new TypeToken<List<TagDTO>>(){}.getType());
			if (!CollectionUtils.isEmpty(tagDTOs)) {
				for (TagDTO dto : tagDTOs) {
					tags.add(dto.toTag());
				}
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return tags;
	}

	/**
	 * Requests the user's subjects and converts each TagDTO to a Tag, with the same error handling
	 * as the other tag loaders.
	 */
	@Override
	public List<Tag> loadSubjectTags(String userId, Context context)
			throws HttpException {
		init(context);
		List<Tag> tags = new ArrayList<Tag>();
		String url=httpUtils.getHost()+"xiaoxun/services/lexin/user/"+userId+"/subjects";
		String data = httpUtils.httpGetForString(context, url);
		if(!StringUtils.isJson(data)){
			throw new HttpException(R.string.ex_response_illegal,context);
		}
		try {
			List<TagDTO> retList = gsonNormal.fromJson(data.toString(), new TypeToken<List<TagDTO>>(){}.getType());
			if (!CollectionUtils.isEmpty(retList)) {
				for(TagDTO dto:retList){
					tags.add(dto.toTag());
				}
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return tags;
	}

	@Override
	public List<Tag> loadCourseTags(String userId,String subjectId,
			Context context) throws HttpException {
		init(context);
		List<Tag> tags = new ArrayList<Tag>();
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("subjectId",subjectId);
		// formatUrl merges the params map into the courses URL, so the subject filter travels with
		// the request rather than in the path.
		String url = httpUtils.formatUrl(httpUtils.getHost()+"xiaoxun/services/lexin/user/"+userId+"/courses", params);
		String data = httpUtils.httpGetForString(context, url);
		if(!StringUtils.isJson(data)){
			throw new HttpException(R.string.ex_response_illegal,context);
		}
		try {
			List<TagDTO> retList = gsonNormal.fromJson(data.toString(), new TypeToken<List<TagDTO>>(){}.getType());
			if (!CollectionUtils.isEmpty(retList)) {
				for(TagDTO dto:retList){
					tags.add(dto.toTag());
				}
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return tags;
	}

	/**
	 * Hits the same subjects path as loadSubjectTags but adds homework=1 and parses into CCTagDTO
	 * instead of Tag.
	 */
	@Override
	public List<CCTagDTO> loadTeacherCourses(String userId, Context context)
			throws HttpException {
		init(context);
		List<CCTagDTO> tags = new ArrayList<CCTagDTO>();
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("homework", 1);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/user/"+userId+"/subjects";
		url = httpUtils.formatUrl(url, params);
		String result = httpUtils.httpGetForString(context, url);
		if(!StringUtils.isJson(result)){
			throw new HttpException(R.string.ex_response_illegal,context);
		}
		try {
			List<CCTagDTO> list = gsonNormal.fromJson(result, new TypeToken<List<CCTagDTO>>(){}.getType());
			if (!CollectionUtils.isEmpty(list)) {
				// Returns Gson's list directly; the fresh list is returned only when the parse is
				// empty or fails.
				return list;
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return tags;
	}

	/**
	 * 加载班级
	 * @param courseId 课程id
	 * @param context  上下文对象
	 * @return 班级列表
	 * @throws HttpException
	 */
	@Override
	public List<Tag> loadCourseClassrooms(String userId,String courseId, Context context)
			throws HttpException {
		init(context);
		List<Tag> tags = new ArrayList<Tag>();
		// Only courseId appears in this path; userId is not part of the request.
		String url = httpUtils.getHost()+"xiaoxun/services/lexin/course/"+courseId+"/classes";
		String data = httpUtils.httpGetForString(context, url);
		if(!StringUtils.isJson(data)){
			throw new HttpException(R.string.ex_response_illegal,context);
		}
		try {
			List<TagDTO> retList = gsonNormal.fromJson(data.toString(), new TypeToken<List<TagDTO>>(){}.getType());
			if (!CollectionUtils.isEmpty(retList)) {
				for(TagDTO dto:retList){
					tags.add(dto.toTag());
				}
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return tags;
	}

	/**
	 * 加载班级
	 * @param context  上下文对象
	 * @return 班级列表
	 * @throws HttpException
	 */
	@Override
	public List<CCTagDTO> loadClassroomsOfTeacher(String userId, Context context)
			throws HttpException {
		init(context);
		List<CCTagDTO> tags = new ArrayList<CCTagDTO>();
		// Teacher classes are addressed by the teacher's userId in the path.
		String url = httpUtils.getHost()+"xiaoxun/services/lexin/teacher/" + userId+"/classes";
		String result = httpUtils.httpGetForString(context, url);
		if(!StringUtils.isJson(result)){
			throw new HttpException(R.string.ex_response_illegal,context);
		}
		try {
			List<CCTagDTO> list = gsonNormal.fromJson(result, new TypeToken<List<CCTagDTO>>(){}.getType());
			if (!CollectionUtils.isEmpty(list)) {
				return list;
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return tags;
	}
	/**
	 * 加载年级
	 * @param context  上下文对象
	 * @return 年级列表
	 * @throws HttpException
	 */
    @Override
	public List<CCTagDTO> loadGradeOfAdmin(String userId,Context context)
			throws HttpException {
		init(context);
		List<CCTagDTO> tags = new ArrayList<CCTagDTO>();
		// Uses the same endpoint as adiminLoadNotifacationTags; only the target type, CCTagDTO,
		// differs.
		String url = httpUtils.getHost()+"xiaoxun/services/lexin/admin/" + userId+"/notice/receiver";
		String result = httpUtils.httpGetForString(context, url);
		if(!StringUtils.isJson(result)){
			throw new HttpException(R.string.ex_response_illegal,context);
		}
		try {
			List<CCTagDTO> list = gsonNormal.fromJson(result, new TypeToken<List<CCTagDTO>>(){}.getType());
			if (!CollectionUtils.isEmpty(list)) {
				return list;
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return tags;
	}
}
