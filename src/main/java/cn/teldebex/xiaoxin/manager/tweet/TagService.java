package cn.teldebex.xiaoxin.manager.tweet;

import android.content.Context;

import cn.teldebex.tweet.entity.Tag;
import cn.teldebex.xiaoxin.manager.dto.CCTagDTO;

import com.cysano.foxutils.exception.HttpException;

import java.util.List;

/**
 * Tag and group lists used to pick message recipients. Unlike the other services, these methods
 * declare only HttpException and no domain exception. loadCourseTags and
 * adiminLoadNotifacationTags take an fxUserId, which is a separate id from the personId used
 * elsewhere.
 */
public interface TagService {
		
	/**
	 * 加载接收分类
	 * @param userId fJson 内的 personId
	 * @throws HttpException 
	 */
	List<Tag> loadNotifacationTags(String userId, Context ctx) 
			throws HttpException ;
	
	/**
	 * 加载老师（管理员）的逍遥友
	 * @param userId fJson 内的 personId
	 * @return List<cn.teldebex.xiaoxin.manager.dto.CCTagDTO>
	 * @throws HttpException
	 */
	List<CCTagDTO> loadClassroomsOfTeacher(String userId, Context ctx) 
			throws HttpException;
	
	/**
	 * 加载家长的逍遥友
	 * @param userId fJson 内的 personId
	 * @return List<cn.teldebex.xiaoxin.manager.dto.CCTagDTO>
	 * @throws HttpException
	 */
	List<CCTagDTO> loadTeacherCourses(String userId, Context ctx)
			throws HttpException;
	
	/**
	 * 加载 管理员 的年级列表
	 * @param userId fJson 内的 personId
	 * @return List<cn.teldebex.xiaoxin.manager.dto.CCTagDTO>
	 * @throws HttpException
	 */
	List<CCTagDTO> loadGradeOfAdmin(String userId, Context ctx) 
			throws HttpException;
	
	
	/**
	 * 家长 与老师  已关联的 科目列表
	 * @param userId fJson 内的 personId
	 * @return List<cn.teldebex.tweet.entity.Tag>
	 * @throws HttpException
	 */
	List<Tag> loadSubjectTags(String userId, Context ctx) 
			throws HttpException;
	
	/**
	 * 家长已关联的 老师列表
	 * 即 科目关联的列表
	 * @param userId fJson 内的 personId
	 * @return List<cn.teldebex.tweet.entity.Tag>
	 * @throws HttpException
	 */
	List<Tag> loadCourseTags(String userId,String subjectId, Context ctx) 
			throws HttpException;
	
	
	/**
	 * 家长 与某个 老师 -- 即Course -- bridgeId
	 * 的关联的 班级列表
	 * @param userId fJson 内的 personId
	 * @param courseId  当前会话id (Course -- bridgeId)
	 * @param ctx  上下文对象
	 * @throws HttpException
	 */
	List<Tag> loadCourseClassrooms(String userId,String courseId, Context ctx)
			throws HttpException;
	
	/**
	 * 加载后台管理员发送公告时的 分组List
	 */
	List<Tag>adiminLoadNotifacationTags(String fxUserId,
			Context context) throws HttpException;
	

}
