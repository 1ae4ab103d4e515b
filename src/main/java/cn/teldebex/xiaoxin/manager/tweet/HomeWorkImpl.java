/*
 * Fetches and publishes homework over HTTP and returns the responses as DTO lists or objects. Each
 * public method first calls init, which builds the bean factory from beans.xml on first use and
 * keeps its HttpUtils and cache helper. The method then builds a URL under the host's homework
 * path, sends a GET or POST, and parses the response text with Gson. GET parameters are added with
 * formatUrl, while sendHomeWorks posts form fields together with file attachments. The list and
 * detail loaders return null, and markStar returns false, when the body fails to parse, so callers
 * must check the result; a declared HttpException is not caught here.
 */
package cn.teldebex.xiaoxin.manager.tweet;

import android.content.Context;

import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.tweet.entity.Tweet;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.service.HomeWorkService;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.homeworkdto.HWClassReceiverDTO;
import cn.teldebex.xiaoxin.manager.homeworkdto.HWClassesDTO;
import cn.teldebex.xiaoxin.manager.homeworkdto.HWStudentWorksDTO;
import cn.teldebex.xiaoxin.manager.homeworkdto.HWTeacherSiftDTO;
import cn.teldebex.xiaoxin.manager.homeworkdto.HomeWorkContentDTO;
import cn.teldebex.xiaoxin.manager.homeworkdto.HomeWorkDTO;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.CacheUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeWorkImpl implements HomeWorkService {
	
	public static final String TAG                = "Xiaoxin-HomeWorkImpl";
	
	/**
	 * Also serves as the setup flag: init does its work only while this is null.
	 */
	private BeanFactory        beanFactory;
	
	private HttpUtils          httpUtils;
	private CacheUtils		   cacheUtilsForTweet;

	private GsonBuilder builder       = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
	private Gson        gson          = builder.create();
	private Gson        gsonNormal    = new Gson();
	
	/**
	 * Setup runs once per instance, so the Context passed on later calls is ignored and the cache
	 * helper keeps the first Context it was given.
	 */
	private void init(Context ctx){
		if (this.beanFactory == null) {
			beanFactory = new XmlBeanFactory("beans.xml", ctx);
		
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
			cacheUtilsForTweet =(CacheUtils)beanFactory.getBean("cacheUtilsForTweet");
			cacheUtilsForTweet.setContext(ctx);
		}
	}
	
	/**
	 * 根据 flag 或者 teacherId 加载对应的作业
	 */
	@Override
	public ArrayList<HomeWorkDTO> loadHomeWorks(String userId, String teacherId,int flag
			, int page, int limit, Context context) throws HttpException,
			TweetException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/homework/list/" + userId;
		HashMap<String, Object> params = new HashMap<String, Object>();
		// A flag of 0 is left out of the query; any other value, negative ones included, is sent.
		if(flag != 0)
			params.put("flag", flag);
		params.put("page", page);
		params.put("limit", limit);
		// Only null drops teacherId; an empty string is still sent as a parameter.
		if (null != teacherId) {
			params.put("teacherId", teacherId);
		}
		url = httpUtils.formatUrl(url, params);	
		String result = httpUtils.httpGetForString(context, url);
		
		// This local plain Gson hides the filtered field, so every DTO field is filled, not just
		// the ones marked with @Expose.
		Gson gson = new Gson();
		Type type = new TypeToken<ArrayList<HomeWorkDTO>>(){}.getType();
		ArrayList<HomeWorkDTO> homeWorkDatas = null;
		try {
			homeWorkDatas = gson.fromJson(result, type);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		// This is null when the body does not parse as a HomeWorkDTO list.
		return homeWorkDatas;
	}
	
	/**
	 * 加载作业详情
	 */
	@Override
	public HomeWorkContentDTO loadHomeWorkContent(String userId, String hwId,
			Context context) throws HttpException, TweetException {
		init(context);
		// Unlike the list call, this request has no query parameters: the user and homework ids go
		// in the path.
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/homework/" + userId + "/content/" + hwId;
		String result = httpUtils.httpGetForString(context, url);
		Gson gson = new Gson();
		HomeWorkContentDTO homeWorkContent = null;
		try {
			homeWorkContent = gson.fromJson(result, HomeWorkContentDTO.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return homeWorkContent;
	}
	/**
	 * 加载作业老师
	 */
	@Override
	public ArrayList<HWTeacherSiftDTO> loadHomeWorkSift(String userId,Context context) throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/homework/" + userId + "/teacher/list";
		String result = httpUtils.httpGetForString(context, url);	
		Gson gson = new Gson();
		Type type = new TypeToken<ArrayList<HWTeacherSiftDTO>>(){}.getType();
		ArrayList<HWTeacherSiftDTO> teacherDatas = null;
		try {
			teacherDatas = gson.fromJson(result, type);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return teacherDatas;
	}
	
	/**
	 * 加载全部学生作业
	 */
	@Override
	public ArrayList<HWStudentWorksDTO> loadStudentWorks(String userId,
			String hwId, int page, int limit, Context context)
			throws HttpException, TweetException {
		init(context);
		// Student answers are paged through the query, with the homework id in the path, for
		// example .../homework/u1/answers/h9/get followed by the page and limit.
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/homework/" + userId + "/answers/" + hwId + "/get";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("page", page);
		params.put("limit", limit);
		url = httpUtils.formatUrl(url, params);
		String result =httpUtils.httpGetForString(context, url);
		Gson gson = new Gson();
		Type type = new TypeToken<ArrayList<HWStudentWorksDTO>>(){}.getType();
		ArrayList<HWStudentWorksDTO> studentWorks = null;
		try {
			studentWorks = gson.fromJson(result, type);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return studentWorks;
	}
	/**
	 * 加载班级
	 */
	@Override
	public ArrayList<HWClassesDTO> loadHWClasses(String userId,Context context) throws HttpException, TweetException{
		init(context);
		// The class-list path ends with a slash, unlike the other paths here.
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/homework/" + userId
				+ "/clazz/list/";
		String result = httpUtils.httpGetForString(context, url);
		Gson gson = new Gson();
		Type type = new TypeToken<ArrayList<HWClassesDTO>>() {
		}.getType();
		ArrayList<HWClassesDTO> HWClasses = null;
		try {
			HWClasses = gson.fromJson(result, type);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return HWClasses;
	}
	
	/**
	 * 加载班级内学生列表
	 */
	@Override
	public ArrayList<HWClassReceiverDTO> loadHWClassReceivers(String classId,Context context)
			throws HttpException, TweetException{
		init(context);
		// This path is keyed by class id alone, with no user id.
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/homework/clazz/" + classId + "/stds";
		String result = httpUtils.httpGetForString(context, url);
		Gson gson = new Gson();
		Type type = new TypeToken<ArrayList<HWClassReceiverDTO>>() {
		}.getType();
		ArrayList<HWClassReceiverDTO> HWClassReceivers = null;
		try {
			HWClassReceivers = gson.fromJson(result, type);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return HWClassReceivers;
	}
	
	/**
	 * 发送作业
	 */
	@Override
	public String sendHomeWorks(String userId, Tweet homework,String classIds,
			String studentIds,List<String> classroomIds, Context context) throws HttpException, TweetException {
		init(context);
		HashMap<String, Object> parameters = new HashMap<String, Object>();

		// The body text goes out as the content field, always sent even when pictures or voice are
		// present.
		parameters.put("content", homework.getEditorWords());

		// Empty or null ids are not sent. studentIds goes out under the key students and classIds
		// under classes.
		if (!StringUtils.isEmpty(studentIds)) {
			parameters.put("students", studentIds);

		}
		if (!StringUtils.isEmpty(classIds)) {
			parameters.put("classes", classIds);
		}
		// Both collections keep insertion order, pictures first and then the voice, and each file
		// is added alongside its name, so the nth attachment matches the nth name. A URI that
		// appears twice keeps one map entry but adds a second name.
		LinkedHashMap<String, File> attachments = new LinkedHashMap<String, File>();
		LinkedList<String> fileNames = new LinkedList<String>();
		// s stays null if the picture or voice JSON fails to parse, because the post is made
		// inside the try.
		String s =null;
		try {
		  //上传 图片
			List<FoxBitmap> pictures = gson.fromJson(homework.getPicturesJson(), 
					new  TypeToken<List<FoxBitmap>>() {}.getType());
			//图片 列表不为空
			if (!CollectionUtils.isEmpty(pictures)) {
				// Every listed picture must exist on disk; the first one missing throws
				// TweetException before any upload starts.
				for (FoxBitmap picture : pictures) {
					File file = new File(picture.getUri());
					if (file == null || !file.exists()) {
						throw new TweetException(R.string.ex_picture_not_found,
								context);
					}
					attachments.put(picture.getUri(), file);
					//将文件名(临时文件名) 中的空格去掉
					fileNames.add(picture.obj.toString().replaceAll(" ", ""));
				}
			}
			
			// The voice is optional: if this parses to null, no audio file or duration is added.
			FoxAudio voice = gson.fromJson(homework.getVoiceJson(),
					FoxAudio.class);
			if (null != voice) {
				File file = new File(voice.getUri());
				if (file == null || !file.exists()) {
					throw new TweetException(R.string.ex_voice_not_found,
							context);
				}
				attachments.put(voice.getUri(), file);
				// duration is sent only when a voice file is attached.
				parameters.put("duration", voice.getLength());
				//将文件名(临时文件名) 中的空格去掉
				fileNames.add(voice.obj.toString().replaceAll(" ", ""));
			}
			String url = httpUtils.getHost()
					+ "xiaoxun/services/lexin/homework/publish/" + userId;
			// The raw response text is returned without being parsed.
			s = httpUtils.httpPostForString(context, url, parameters, attachments,
					fileNames);
		
		}catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return s;
	}
	/**
	 * 标记为精品作业
	 */
	@Override
	public boolean markStar(String userId, String id,int flag, Context context)
			throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/homework/"+ userId + "/fav/" + id + "/star";
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Unlike loadHomeWorks, flag is always sent here, including 0.
		params.put("flag", flag);
		url = httpUtils.formatUrl(url, params);
		String result = httpUtils.httpGetForString(context, url);
		boolean markState = false;
		try {
			// optBoolean gives false when success is missing or not a boolean; a body that is not
			// JSON throws JSONException, which is caught, so the result is also false.
			markState = new JSONObject(result).optBoolean("success");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return markState;
	}
	
	/**
	 * 根据名字 搜索收件人
	 */
	@Override
	public ArrayList<HWClassReceiverDTO> searchReceiver(String userId,
			String name, Context context) throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/homework/" + userId + "/student/search" ;
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("name", name);
		// The search is capped at 100 results.
		params.put("limit", 100);
		// The only lookup that uses POST; the null argument means no attachments are sent.
		String result = httpUtils.httpPostForString(context, url, params, null);
		Gson gson = new Gson();
		Type type = new TypeToken<ArrayList<HWClassReceiverDTO>>(){}.getType();
		ArrayList<HWClassReceiverDTO> HWClassReceivers = null;
		try {
			HWClassReceivers = gson.fromJson(result, type);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return HWClassReceivers;
	}

}
