package cn.teldebex.xiaoxin.album.api;

import android.content.Context;

import cn.teldebex.xiaoxin.album.AlbumConnectException;

import java.io.File;
import java.util.List;

/**
 * Client calls for the album, class and group services. Most return a String and declare the
 * checked AlbumConnectException. The notice, group-file and signature calls declare plain
 * Exception instead, so callers need a wider catch.
 */
public interface AlbumApi {
	
	/**
	 * The only call that returns a boolean rather than a String. Because it takes varargs, the
	 * signature enforces no argument count.
	 */
	public boolean getSplashImage(Context context, String... params) throws AlbumConnectException;
	
	/**
	 * Positional varargs: the signature checks neither count nor order, so arguments must be
	 * passed in the order the call expects.
	 */
	public String registerAccout(Context context, String... params) throws AlbumConnectException;
	
	/**
	***查询各种信息***
	[
	 1、params为数组，长度为3，二次查询参数按顺序为param[0]为college_id、param[1]为即grade_id、param[2]为class_id（其中在第一次查询学校和年纪班级传“第一次查询”此为标识字段即可）
	 2、第一次查询为查询学校列表（param1必填，值为college）
	 3、第二次查询为查询年级班级列表（前两个字段必填）
	 4、第三次查询为学生列表（前三个字段必填）
	]
	 **/
	public String getJoinClassString(Context context, String... params) throws AlbumConnectException;
	
	/**
	 * Positional varargs like getJoinClassString above; the signature checks neither count nor
	 * order.
	 */
	public String getJoinGradeString(Context context, String... params) throws AlbumConnectException;
	
	/**
	 * Same varargs form as the two join queries above, so a call with an empty array still
	 * compiles.
	 */
	public String getJoinLevelString(Context context, String... params) throws AlbumConnectException;
	
	/**
	 ************************查询用户的班级信息****************************
	 参数1：是userId
	 返回的结果是json String
	 ************************返回结果完毕******************************
	 
	 */
	public String findClassesByUid(Context context, String uid) throws AlbumConnectException;

	/**
    ********组最新相册，组相册，组照片*********************
	参数1、 groupId----组ID（必填）
	参数2、 albumId----相册ID（必填）
	参数3、start-----分页起始条数（记录标识）
	参数4、number----分页条数 
	{
	 
	 成功返回 ：['AlbumBean1','AlbumBean2','...']
	          AlbumBean:  'id' - 相册ID;'name' - 相册名称;'description' - 相册描述;'cover' - 相册封面;'type' - 相册分类;'comment' - 评论数;'zan' - 赞数;
	          PictureBean: 'id' - 图片ID;'name' - 照片名称;'album' - 相册ID;'pic' - 图片地址;'comment' - 评论数;'zan' - 赞数;

	 错误返回 ：{'error':'错误信息'}	          
	}
	*/	
	public String getGroupAlbum(Context context, long forumId, long fieldId, long page, long limit) throws AlbumConnectException;
	
	//****************************************班级相册接口******************************//
	
	/**
	 * 获取班级相册列表接口
	 * @param context
	 * @param userId  必须
	 * @param start  获取相册列表起始记录位置，默认值：0 非必须
	 * @param count  显示相册个数，默认值：10 非必须
	 */
	public String findAlbumList(Context context,String... params) throws AlbumConnectException;
	
	/**
	 * 获取有权限的相册列表
	 * @param context
	 */
	public String findPowerAlbumList(Context context) throws AlbumConnectException;
	
	/**
	 * 获取班级相册里的照片列表
	 * @param context
	 * @param albumId --相册ID 必须
	 * @param page --获取相册列表起始记录位置，默认值：0 非必须
	 * @param limit --显示相册个数，默认值：10 必须
	 */
	public String findPictures(Context context, String albumId, String page, String limit) throws AlbumConnectException;
	/**
	 * 创建班级相册接口
	 * @param context
	 * @param classId	    班级ID 必须
	 * @param name	          相册名称 必须
	 * @param description	相册描述 必须  
	 * @param power	            相册权限
	 * @return
	 */
	public String findCreatAlbum(Context context,String classId, String power, String name, String description) throws AlbumConnectException;
	
	/**
	 * 编辑班级相册接口
	 * @param context
	 * @param albumId	    相册ID 必须
	 * @param name         相册名称 非必须 
	 * @param description	相册描述 非必须 
	 * @param power	                   相册权限
	 * @return
	 */
	public String findEditAlbum(Context context, String albumId, String power, String name, String description )
	throws AlbumConnectException ;
	
	/**
	 * 删除班级相册接口
	 * @param context
	 * @param albumId  必须
	 * @return
	 */
	public String findDeleteAlbum(Context context, String albumId)
	throws AlbumConnectException ;
	
	/**
	 * 删除班级相册图片接口
	 * @param context
	 * @param albumId      必须
	 * @param pictures  过删除几张图片，用 ";"分割  必须
	 * @return
	 */
	public String findDeletePictures(Context context, String albumId, String pictures)
	throws AlbumConnectException ;
	
	/**
	 * 上传班级相册图片接口
	 * @param context
	 * @param albumId       必须
	 * @param description   非必须
	 * @return
	 */
	public String findUploadPictures(Context context, String albumId, String description, List<File> files)
			throws AlbumConnectException;
	
	/**
	 * 更新用户背景
	 * @param context
	 * @param file  
	 * @param params  userId 必须
	 * @return
	 */
	public String UpdateBackPicture(Context context, File file, String... params) throws AlbumConnectException ;
	
	
	
	
	/**
	 * Takes positional varargs, so calling it with no arguments still compiles.
	 */
	public String updateSign(Context context,String... params) throws AlbumConnectException;
	
	/**
	***课程接口***
    第一次查询为查询：课程；传参数，第一个位置为用户id; 第二个位置为“课程”二字，即可
    第二次查询为：我的课表，第一个位置为用户id，第二个位置为“我的课表” ，第三个位置为用户id

	[
	传参数，第一个位置为用户id,
	第二个位置为“课程
	]
	**/
	public String findCourseList(Context context,
			String... params) throws AlbumConnectException;
	
	/**
	***班级荣誉墙的照片列表***
	参数1、 userId----用户id（必须）
	{
		参数1为param1传"荣誉墙"    返回字段('picUrl' - 照片地址；'name' - 名称；)
	}
	**/
	public String findHonour(Context context,
			String...params) throws AlbumConnectException;
	
	
	/**
	***用户列表***
	参数列表：
	1.classCode   不需要传什么  此字段是标识
	**/
	public String findUserList(Context context, String... params) throws AlbumConnectException;
	
	
	/**
	***当前用户个人信息***
	1、参数1为用户id,参数2为“个人信息” ：返回结果有
	返回参数：{"realName" - 真实姓名；"sex" - 性别；"birthday" - 生日；"image" - 头像；"phone" - 手机号；
	"class" - 班级 ；"college" - 学校；"position" - 地点；"classCode" - 班级代码；"schoolCode" - 学校代码；"teacher" - 老师id}
	2、第二次查询为获取教师信息，第一个位置为用户id，第二个位置为“老师”二字，第三个位置为“老师id”
	3、第三次查询为获取学生列表，第一个位置为用户id，第二个位置为“学生”二字，第三个位置为classCode
	**/
	public String findProfile(Context context, String... params) throws AlbumConnectException;
	
	/**
	 ****加入班级****
	 第一次查询根据code加入班级，第一个位置为用户id，第二个位置为“根据code查询班级” ，第三个位置为：班级代码（userId必填，code必填）[返回结果分别为：'ok'为成功，'class'为找到了班级，'notFound'为未找到班级]
	 第二次查询根据id加入班级 第一个位置为用户id，第二个位置为“根据id查询班级” ，第三个位置为：班级代码（userId必填，id必填）[返回结果分别为：'ok'为成功，'class'为找到了班级，'notFound'为未找到班级]
	 **/
	public String JoinClassByCode(Context context,String... param) throws AlbumConnectException;
	
	/**
	 * By-id counterpart of JoinClassByCode. The second case in that comment gives the argument
	 * order: user id, the by-id marker, then the id.
	 */
	public String JoinClassById(Context context,  String... param) throws AlbumConnectException;
	
	/**
	 * 验证用户名
	 * @param context
	 * @param params  userName
	 * @return  返回  {'flag':'not in','info':'不存在'}
	 * @throws AlbumConnectException  
	 */
	public String validateUsername(Context context, String... params) throws AlbumConnectException;
	
	
	/**
	 * 验证手机号
	 * @param context
	 * @param params  mobile
	 * @return  返回  {'flag':'not in','info':'不存在'}
	 * @throws AlbumConnectException  
	 */
	public String validateMobile(Context context, String... params) throws AlbumConnectException;
	
	
	/**
	* 用户直播接口
	* @param context
	* @param params  mobile
	* @return  返回  {'roomNumber':'sdf3nj','roomName':'房间名','userName':'用户名','headImage':'/static/images/head.png'}
	* @throws AlbumConnectException  
	*/
	
	public String findUserLiveInfos(Context context, String... params) throws AlbumConnectException;
	
	
	/**
	 * 投票接口
	 * @param context
	 * @param params  mobile
	 * @return  返回  {'error':'','choices':array(array('id'=>'选项1编号','choice'=>'选项的提示文字','votes'=>'选项1的票数'),array('id'=>'选项2编号','choice'=>'选项的提示文字','votes'=>'选项2的票数'))}
	 * @throws AlbumConnectException  
	 */
	public String refreshVoteResult(Context context, String... params) throws AlbumConnectException; 
	
	/**
	 * 搜索学校
	 * @param context
	 * @param params  mobile
	 * @return  返回  ('flag' - 标志；'school' - 学校名称)')
	 * @throws AlbumConnectException  
	 */
	public String searchSchool(Context context, String... params) throws AlbumConnectException; 
	
	/**
	 * 广告接口
	 * @param context
	 * @param params  mobile
	 * @return  返回JSON字符串  ；'id' - 广告ID；'title' - 标题；'type' - 类型；'creat' - 创建时间；'outime' - 失效时间
	 * @throws AlbumConnectException  
	 */
	public String loadAdInfo(Context context, String... params) throws AlbumConnectException; 
	
	/**
	 * 根据班级代码获取班级名称
	 * @param context
	 * @param params  userId userCode
	 * @throws AlbumConnectException  
	 */
	public String getClassNameByCode(Context context, String... params) throws AlbumConnectException; 
	
	/**
	 * 加入学校 通过学校id接口
	 * @param context
	 * @param params  userId    schoolId
	 * @return  返回  {'flag':'ok','school':'加入的学校名称'}
	 * @throws AlbumConnectException  
	 */
	public String joinSchoolById(Context context, String... params) throws AlbumConnectException; 
	
	/**
	 * Like getGroupAlbum but also takes albumId; page and limit page through the results.
	 */
	public String getGroupPic(Context context, long forumId, long fieldId, long albumId, long page, long limit)throws AlbumConnectException ;
	/**
	 * Paging uses int here, unlike the long page and limit of the album calls. Declares plain
	 * Exception.
	 */
	public String getGroupNotice(Context context, long forumId, long fieldId, int page, int limit )throws Exception ;
	/**
	 * Declares plain Exception rather than AlbumConnectException and takes limit as an int.
	 */
	public String getGroupFile(Context context, long forumId, long fieldId, int limit, String minIdNotIncludeSelf, String maxIdNotIncludeSelf) throws Exception;
	
	/**
	 * Takes every id as a String, unlike the long ids of groupDeleteAlbum.
	 */
	public String groupUpPicture(Context context, String forumId, String fieldId, String albumId, String name, String description, List<File> files ) throws AlbumConnectException;
	
	/**
	 * Ids are longs here but Strings in groupDelPictures below, so callers convert differently for
	 * the two deletes.
	 */
	public String groupDeleteAlbum(Context context, long forumId, long fieldId, long albumId ) throws AlbumConnectException;
	/**
	 * All ids are Strings, matching the other String-based delete calls such as
	 * findDeletePictures.
	 */
	public String groupDelPictures(Context context, String forumId, String fieldId, String albumId, String ids ) throws AlbumConnectException;
	
	/**
	 * 上传文件
	 * @param context
	 * @param forumId  组id
	 * @param fieldId  组的fieldId
	 * @param files    应用包名下的文件
	 * @throws Exception  
	 */
	public String upGroupFile(Context context, long forumId, long fieldId, List<File> files) throws Exception; 
	
	/**
	 * Declares plain Exception like the other notice calls, so AlbumConnectException handlers
	 * alone do not cover it.
	 */
	public String pubGroupNotice(Context context, long forumId, long fieldId, String title, String content, String duration, List<File> files) throws Exception ;
	
	/**
	 * Declares plain Exception, like pubGroupNotice.
	 */
	public String deletGroupNotice(Context context, long forumId, long fieldId, String ids) throws Exception ;
	
	/**
	 * Takes only the context and declares plain Exception.
	 */
	public String freshSinature(Context context) throws Exception;
	
	/**
	 * Ids are Strings in the order forumId, fieldId, ids.
	 */
	public String groupDelFile(Context context, String forumId, String fieldId, String ids) throws AlbumConnectException;
	/**
	 * Declares no checked exception, so failures can only surface as unchecked exceptions or in
	 * the returned String.
	 */
	public String test(Context context, String path);
	

}
