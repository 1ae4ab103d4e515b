/*
 * Turns each TweetService operation into an HTTP call against one server host and maps the JSON
 * reply into tweets, DTOs or plain values. Each network method builds a URL from
 * httpUtils.getHost() plus path segments made of ids, may append query parameters through
 * httpUtils.formatUrl, and then sends a GET or a form/multipart POST. The reply is parsed with
 * Gson or org.json. The bean factory is created lazily and supplies the HTTP helper, the tweet
 * cache and the error logger, so init must run before any of them is used. Most parse errors are
 * printed and swallowed, so callers get null, zero, false, or a pager left as it was, while
 * server-reported failures become TweetException in several methods.
 */
package cn.teldebex.xiaoxin.manager.tweet;

import android.content.Context;
import android.util.Log;

import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.tweet.entity.Tweet;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.model.TweetItemDetial;
import cn.teldebex.tweet.model.TweetListModel;
import cn.teldebex.tweet.model.Vote;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.dto.CategoryExamDTO;
import cn.teldebex.xiaoxin.manager.dto.CategoryMembersDTO;
import cn.teldebex.xiaoxin.manager.dto.ChannelDTO;
import cn.teldebex.xiaoxin.manager.dto.ClassFileDTO;
import cn.teldebex.xiaoxin.manager.dto.ExamCourseDTO;
import cn.teldebex.xiaoxin.manager.dto.ExamMessageDTO;
import cn.teldebex.xiaoxin.manager.dto.ExamStds;
import cn.teldebex.xiaoxin.manager.dto.ForumDTO;
import cn.teldebex.xiaoxin.manager.dto.ForumMemberDTO;
import cn.teldebex.xiaoxin.manager.dto.HomeworkDTO;
import cn.teldebex.xiaoxin.manager.dto.PmClassifyDTO;
import cn.teldebex.xiaoxin.manager.dto.PraiseResultDTO;
import cn.teldebex.xiaoxin.manager.dto.QuestionAnswerBean;
import cn.teldebex.xiaoxin.manager.dto.RelateMeDTO;
import cn.teldebex.xiaoxin.manager.dto.RelayResultDto;
import cn.teldebex.xiaoxin.manager.dto.ServerResult;
import cn.teldebex.xiaoxin.manager.dto.TweetDTO;
import cn.teldebex.xiaoxin.manager.dto.TweetNoticeDTO;
import cn.teldebex.xiaoxin.manager.dto.TweetSiftDTO;
import cn.teldebex.xiaoxin.manager.dto.TweetWeiKeDTO;
import cn.teldebex.xiaoxin.manager.dto.UpdateData;
import cn.teldebex.xiaoxin.manager.dto.VoteResultDTO;
import cn.teldebex.xiaoxin.manager.dto.WeiKeCommentDTO;
import cn.teldebex.xiaoxin.manager.dto.WeiKeRespondCommDTO;

import com.cysano.foxdb.core.Session;
import com.cysano.foxdb.core.Transaction;
import com.cysano.foxdb.engine.Pager;
import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.CacheUtils;
import com.cysano.foxutils.tool.ExceptionUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP-backed TweetService. Every public method except addTweet calls
 * init(context) first, because httpUtils and the other beans exist only after init has run.
 * Methods that take a Pager fill its content and return nothing.
 */
public class TweetServiceImpl implements TweetService {
	/**
	 * Null until the first init call; its being non-null is the only sign that httpUtils and
	 * cacheUtilsForTweet have been fetched.
	 */
	private BeanFactory beanFactory;
	/**
	 * Read only by loadTweetFromCache; it is given a Context once, in init.
	 */
	private CacheUtils cacheUtilsForTweet;
	/**
	 * Used only by addTweet to group local saves into one transaction.
	 */
	private Session session;
	private HttpUtils httpUtils;
	public static final String TAG = "Xiaoxin-TweetServiceImpl";
	private GsonBuilder builder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
	private Gson gson = builder.create();
	private Gson gsonNormal = new Gson();

	private void initDB(Context ctx) {
	}
	
	/**
	 * Builds the bean factory from beans.xml on the first call only and caches the helpers it
	 * hands out. Later calls return at once, so the Context passed on the first call is the one
	 * the tweet cache keeps.
	 */
	private void init(Context ctx) {
		if (beanFactory == null) {
			beanFactory = new XmlBeanFactory("beans.xml", ctx);
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
			cacheUtilsForTweet = (CacheUtils) beanFactory.getBean("cacheUtilsForTweet");
			cacheUtilsForTweet.setContext(ctx);
		}
	}

	/**
	 * Loads one feed page for userId into the pager: the page number is a path segment and the
	 * page size is sent as "limit". An optional anchor tweet in the pager's tag sets the id bound,
	 * and an optional filter narrows the feed. On success the parsed tweets replace the pager
	 * content.
	 */
	@Override
	public void loadTweets(String userId, Pager<Tweet> pager,Tweet.TweetType type,
			Context context) throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/feed/"
				+ userId + "/list/" + pager.getCurrentPage();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("limit", pager.getRecordsNumber());
		Tweet tweet = null;
		if (pager.getTag() != null) {
			tweet = (Tweet) pager.getTag();
		}
		// The anchor's own tag must be a non-null Boolean, because the cast unboxes it. Example:
		// an anchor with id "500" and tag true sends minIdNotIncludeSelf=500, and tag false sends
		// maxIdNotIncludeSelf=500. With no anchor, neither bound is sent.
		if (tweet != null && (Boolean)tweet.getTag()) {
			params.put("minIdNotIncludeSelf", tweet.getId());
		}  else if(tweet != null) {
			params.put("maxIdNotIncludeSelf", tweet.getId());
		}
		
		if(type != null) {
			params.put("filter", type.getTypeParam());
		}
		
		// formatUrl appends the collected params to the URL, so every params.put must happen
		// before this line.
		url = httpUtils.formatUrl(url, params);
		String result = httpUtils.httpGetForString(context, url);
		// The error logger is looked up in the bean factory on every call rather than cached in a
		// field.
		ExceptionUtils exceptionUtils = (ExceptionUtils) beanFactory.getBean("exceptionUtils");
		// A body that is not JSON is logged as a TweetException carrying the raw body, and then a
		// localized "illegal response" TweetException is thrown to the caller.
		if (!StringUtils.isJson(result)) {
			String err = context.getString(R.string.ex_response_illegal) + ":" + result;
			if(err == null) {
				result = "";
			}
			exceptionUtils.saveErrorLog(new TweetException(result));
			throw new TweetException(R.string.ex_response_illegal, context);
		}
		ArrayList<Tweet> tweets = new ArrayList<Tweet>();
		try {
			List<TweetDTO> retList = gsonNormal.fromJson(result,
					new TypeToken<List<TweetDTO>>() {
					}.getType());
			for (TweetDTO dto : retList) {
				// Each DTO is converted with the host plus "xiaoxun/" passed as a base prefix.
				tweets.add(dto.toTweet(httpUtils.getHost() + "xiaoxun/"));
			}
			// Runs only when the whole body parses. On JsonSyntaxException the error is logged and
			// the pager keeps whatever content it already had.
			pager.setContent(tweets);
		} catch (JsonSyntaxException e) {
			exceptionUtils.saveErrorLog(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the feed as a list, always asking for page 1 and paging by id instead. preId and
	 * nextId are each sent only when non-empty, and both may be sent together. A dateline of -1
	 * means "omit". The method also records the server's refresh time and replaces the app-wide
	 * update map, so UI code that reads those values depends on this call.
	 */
	@Override
	public List<Tweet> loadTweets(String userId,
			String preId, String nextId,long dateline, int limit,Tweet.TweetType type, Context context) throws HttpException,
			TweetException {
		init(context);
		ArrayList<Tweet> tweets = new ArrayList<Tweet>();
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/feed/"
				+ userId + "/list/" + 1;
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("limit", limit);
		if (!StringUtils.isEmpty(preId)) {
			params.put("minIdNotIncludeSelf", preId);
		}  
		if (!StringUtils.isEmpty(nextId)) {
			params.put("maxIdNotIncludeSelf", nextId);
		}
		
		if(type != null) {
			params.put("filter", type.getTypeParam());
		}
		
		// -1 is the only value treated as absent; 0 or any other number is sent as is.
		if(dateline != -1) {
			params.put("dateline", dateline);
		}
		
		url = httpUtils.formatUrl(url, params);
		String result = httpUtils.httpGetForString(context, url);
		ExceptionUtils exceptionUtils = (ExceptionUtils) beanFactory.getBean("exceptionUtils");
		if (!StringUtils.isJson(result)) {
			String err = context.getString(R.string.ex_response_illegal) + ":" + result;
			if(err == null) {
				result = "";
			}
			exceptionUtils.saveErrorLog(new TweetException(result));
			throw new TweetException(R.string.ex_response_illegal, context);
		}
		try {
			List<TweetDTO> retList = gsonNormal.fromJson(result,
					new TypeToken<List<TweetDTO>>() {
					}.getType());
			
			for (TweetDTO dto : retList) {
				// DTOs with an empty id are left out of the result, but the first DTO is still
				// read below for update data even if its id is empty.
				if(!StringUtils.isEmpty(dto.getId())) {
					tweets.add(dto.toTweet(httpUtils.getHost() + "xiaoxun/"));
				}
					
			}
			
			// -1 means the server supplied no time. It stays -1 when the list is empty or when the
			// first item itself reports -1.
			long updateTime = -1;
			List<UpdateData> updateDatas = null;
			if(retList.size() > 0) {
				updateTime = retList.get(0).getUpdateTime();
				updateDatas = retList.get(0).getUpdateData();
			}
			
			if(updateTime == -1) {
				// Falls back to the current time from DateUtils.getBJtime() divided by 1000.
				// Example: 123456789 becomes 123456.
				updateTime = DateUtils.getBJtime() / 1000;
			} 
			// The stored refresh date comes from the first returned item, or from the fallback
			// above.
			getSharedPreferences().put("key_refresh_date", updateTime);
				
			// The shared map lives on AppContext and is cleared on every successful parse, even
			// when no update data arrives, so entries from an earlier load never survive. Entries
			// are keyed by UpdateData id, and a repeated id keeps the last entry.
			Map<String, UpdateData> updateDataMaps = AppContext.getInstance().getUpdataMaps();
			updateDataMaps.clear();
			if(!CollectionUtils.isEmpty(updateDatas)) {
				for(UpdateData updateData : updateDatas) {
					updateDataMaps.put(updateData.getId(), updateData);
				}
					
			}
		} catch (JsonSyntaxException e) {
			exceptionUtils.saveErrorLog(e);
			e.printStackTrace();
		}
		return tweets;
	}
	
	/**
	 * Loads tweets that mention the user, for the pager's current page. There is no JSON pre-check
	 * here, and every tweet's title is blanked.
	 */
	@Override
	public void loadTweetsOfAtMe(String userId, Pager<Tweet> pager, Context context) throws HttpException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/relative/" + userId
				+ "/message/" + pager.getCurrentPage();
		String result = httpUtils.httpGetForString(context, url);
		ArrayList<Tweet> tweets = new ArrayList<Tweet>();
		try {
			List<TweetDTO> retList = gsonNormal.fromJson(result,
					new TypeToken<List<TweetDTO>>() {
					}.getType());
			for (TweetDTO dto : retList) {
				Tweet tweet = dto.toTweet(httpUtils.getHost() + "xiaoxun/");
				tweet.setTitle("");
				tweets.add(tweet);
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		// Sits outside the try, so a body that fails to parse still replaces the pager content
		// with an empty list. loadTweetsOfComment instead leaves the old content in place.
		pager.setContent(tweets);
		
	}
	
	/**
	 * Loads comment messages for the user into the pager, with titles blanked like the mention
	 * list. The content is replaced only when parsing succeeds.
	 */
	@Override
	public void loadTweetsOfComment(String userId, Pager<Tweet> pager, Context context) throws HttpException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/comment/" + userId
				+ "/message/" + pager.getCurrentPage();
		String result = httpUtils.httpGetForString(context, url);
		ArrayList<Tweet> tweets = new ArrayList<Tweet>();
		try {
			List<TweetDTO> retList = gsonNormal.fromJson(result,
					new TypeToken<List<TweetDTO>>() {
					}.getType());
			for (TweetDTO dto : retList) {
				Tweet tweet = dto.toTweet(httpUtils.getHost() + "xiaoxun/");
				tweet.setTitle("");
				tweets.add(tweet);
			}
			pager.setContent(tweets);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads a classroom's notices for the user, with the page number in the path and the page size
	 * as "limit". The pager content is replaced even when parsing fails, leaving it empty.
	 */
	@Override
	public void loadNotifications(String userId,String classroomId, Pager<Tweet> pager,
			Context context) throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/user/" + userId
				+ "/class/" + classroomId + "/notice/" + pager.getCurrentPage();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("limit", pager.getRecordsNumber());
		url = httpUtils.formatUrl(url, params);
		String result = httpUtils.httpGetForString(context, url);
		ArrayList<Tweet> tweets = new ArrayList<Tweet>();
		try {
			List<TweetDTO> retList = gsonNormal.fromJson(result,
					new TypeToken<List<TweetDTO>>() {
					}.getType());
			for (TweetDTO dto : retList) {
				Tweet tweet =  dto.toTweet(httpUtils.getHost() + "xiaoxun/");
				// Appends the DTO's limit title to the owner name after a space. Example: "Owner"
				// and "Grade 1" become "Owner Grade 1". A null title appends the text "null".
				tweet.setOwenerName(tweet.getOwenerName() + " " + dto.getLimitTitle());
				tweets.add(tweet);
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		pager.setContent(tweets);
	}
	
	
	/**
	 * Same as loadNotifications, but it uses the admin endpoint, where the classroomId argument
	 * fills the "grade" path segment.
	 */
	@Override
	public void adminLoadNotifications(String userId,String classroomId, Pager<Tweet> pager,
			Context context) throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/admin/" + userId
				+ "/grade/" + classroomId + "/notice/" + pager.getCurrentPage();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("limit", pager.getRecordsNumber());
		url = httpUtils.formatUrl(url, params);
		String result = httpUtils.httpGetForString(context, url);
		ArrayList<Tweet> tweets = new ArrayList<Tweet>();
		try {
			List<TweetDTO> retList = gsonNormal.fromJson(result,
					new TypeToken<List<TweetDTO>>() {
					}.getType());
			for (TweetDTO dto : retList) {
				Tweet tweet =  dto.toTweet(httpUtils.getHost() + "xiaoxun/");
				tweet.setOwenerName(tweet.getOwenerName() + " " + dto.getLimitTitle());
				tweets.add(tweet);
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		pager.setContent(tweets);
	}
	
	/**
	 * Loads a course's homework for the user. Unlike the feed calls, the page number goes in the
	 * "pageNum" query parameter, not the path. The TweetException thrown for a non-JSON body is
	 * not caught by the JsonSyntaxException handler, so it reaches the caller.
	 */
	@Override
	public void loadHomeworks(String userId, Pager<Tweet> pager, 
			String courseId, Context context) throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/course/" +
				courseId + "/homework/" + userId + "/list";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("pageNum", pager.getCurrentPage());
		params.put("limit", pager.getRecordsNumber());
		url = httpUtils.formatUrl(url, params);
		String result = httpUtils.httpGetForString(context, url);
		try {
			if (!StringUtils.isJson(result)) {
				throw new TweetException(R.string.ex_response_illegal, context);
			}
			ArrayList<Tweet> tweets = new ArrayList<Tweet>();
			List<HomeworkDTO> retList = gsonNormal.fromJson(result,
					new TypeToken<List<HomeworkDTO>>() {}.getType());
			for (HomeworkDTO dto : retList) {
				tweets.add(dto.toTweet(httpUtils.getHost() + "xiaoxun/"));
			}
			pager.setContent(tweets);
			
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads tweets the user praised for the pager's page. A non-JSON body raises HttpException
	 * here, not TweetException.
	 */
	@Override
	public void loadTweetsOfPraise(String userId, Pager<Tweet> pager, 
			Context context) throws HttpException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/praise/" + userId + 
				"/user/" + pager.getCurrentPage();
		String result = httpUtils.httpGetForString(context, url);
		if (!StringUtils.isJson(result)) {
			throw new HttpException(R.string.ex_response_illegal, context);
		}
		ArrayList<Tweet> tweets = new ArrayList<Tweet>();
		try {
			List<TweetDTO> retList = gsonNormal.fromJson(result,
					new TypeToken<List<TweetDTO>>() {}.getType());
			for (TweetDTO dto : retList) {
				tweets.add(dto.toTweet(httpUtils.getHost() + "xiaoxun/"));
			}
			pager.setContent(tweets);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void addTweet(String userId,List<Tweet> tweets,Context context) {
		initDB(context);
		Transaction tx = session.beginTransaction();
		try {
			for (Tweet tweet : tweets) {
				session.save(tweet);
			}
			tx.commit();
		} finally {
			tx.rollback();
		}
	}
	
	
	

	/**
	 * Publishes a class notice as a multipart POST. The form carries title, content, receipt,
	 * optional "permissions" and an optional voice "duration", and the files come from the
	 * notice's picture and voice JSON. The raw response body is returned as the notice id. It
	 * stays "" if the stored media JSON fails to parse, because the POST then never happens.
	 */
	@Override
	public String publishNotification(String userId, String receipt, Tweet notification, List<String> receiverIds,
			Context context) throws HttpException {
		init(context);
		LinkedList<String> fileNames = new LinkedList<String>();
		Map<String,Object> parameters = new HashMap<String, Object>();
		parameters.put("title", notification.getTitle());
		parameters.put("content", notification.getEditorWords());
		parameters.put("receipt", receipt);
		StringBuilder receivers = new StringBuilder();
		// Receiver ids are joined with commas and the trailing comma is removed. Example:
		// ["a","b","c"] becomes "a,b,c". A null or empty list omits "permissions" entirely.
		if(!CollectionUtils.isEmpty(receiverIds)) {
			
			for(String receiverId : receiverIds) {
				receivers.append(receiverId).append(",");
			}
			receivers.deleteCharAt(receivers.length() - 1);
			parameters.put("permissions", receivers);
		}
		
		String notificationId = "";
		try {
			// Gson returns null for null JSON text, and isEmpty then skips the picture loop. A
			// notice without pictures or voice still posts.
			List<FoxBitmap> pictures = gson.fromJson(notification.getPicturesJson(), 
					new TypeToken<List<FoxBitmap>>(){}.getType());
			// A LinkedHashMap keeps files in insertion order (pictures first, then voice)
			// alongside the fileNames list. A repeated URI keeps only its first entry, while
			// fileNames still gets a name each time.
			LinkedHashMap<String,File> attachments = new LinkedHashMap<String,File>();
			if (!CollectionUtils.isEmpty(pictures)) {
				for (FoxBitmap pic : pictures) {
					attachments.put(pic.getUri(), new File(pic.getUri()));
					// The upload name is the media object's text with all spaces removed. Example:
					// "class photo.jpg" becomes "classphoto.jpg".
					fileNames.add(pic.obj.toString().replaceAll(" ", ""));
				}
			}
			
			FoxAudio voice = gson.fromJson(notification.getVoiceJson(), FoxAudio.class);
			if (voice != null) {
				attachments.put(voice.getUri(), new File(voice.getUri()));
				parameters.put("duration", voice.getLength());
				fileNames.add(voice.obj.toString().replaceAll(" ", ""));
			}
			
			String url = httpUtils.getHost() + "xiaoxun/services/lexin/class/notice/"
					+ userId + "/publish";
			
			notificationId = httpUtils.httpPostForString(context, url, parameters, attachments,fileNames);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return notificationId;
	}
	
	/**
	 * Admin version of publishNotification. It sends "roles", adds "name" only when non-empty,
	 * puts the joined receiver ids under "receivers", and posts to the admin notice endpoint.
	 * Attachments are built the same way, with pictures first and voice after. The raw body is
	 * returned, or "" if the media JSON fails to parse.
	 */
	@Override
	public String adminPublishNotification(String userId, Tweet notification, List<String> receiverIds,
			String name,String roles,Context context) throws HttpException {
		init(context);
		LinkedList<String> fileNames = new LinkedList<String>();
		Map<String,Object> parameters = new HashMap<String, Object>();
		parameters.put("title", notification.getTitle());
		parameters.put("content", notification.getEditorWords());
		parameters.put("roles", roles);
		if(!StringUtils.isEmpty(name)) {
			parameters.put("name", name);
		}
		
		StringBuilder receivers = new StringBuilder();
		if(!CollectionUtils.isEmpty(receiverIds)) {
			
			for(String receiverId : receiverIds) {
				receivers.append(receiverId).append(",");
			}
			receivers.deleteCharAt(receivers.length() - 1);
			parameters.put("receivers", receivers);
		}
		
		String notificationId = "";
		try {
			List<FoxBitmap> pictures = gson.fromJson(notification.getPicturesJson(), 
					new TypeToken<List<FoxBitmap>>(){}.getType());
			LinkedHashMap<String,File> attachments = new LinkedHashMap<String,File>();
			if (!CollectionUtils.isEmpty(pictures)) {
				for (FoxBitmap pic : pictures) {
					attachments.put(pic.getUri(), new File(pic.getUri()));
					fileNames.add(pic.obj.toString().replaceAll(" ", ""));
				}
			}
			
			FoxAudio voice = gson.fromJson(notification.getVoiceJson(), FoxAudio.class);
			if (voice != null) {
				attachments.put(voice.getUri(), new File(voice.getUri()));
				parameters.put("duration", voice.getLength());
				fileNames.add(voice.obj.toString().replaceAll(" ", ""));
			}
			
			String url = httpUtils.getHost() + "xiaoxun/services/lexin/admin/"
					+ userId + "/notice/publish";
			
			notificationId = httpUtils.httpPostForString(context, url, parameters, attachments,fileNames);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return notificationId;
	}
	
	/**
	 * Publishes a note with content and a visibility permission, adds a "mood" only for emotion
	 * ids above 0 and a "relative" only when one is set. It returns the server's raw reply, or
	 * null when the voice or picture JSON fails to parse. Here the voice file is attached before
	 * the pictures, the reverse of the notice methods.
	 */
	@Override
	public String publishNote(String userId, Tweet note, Context context) throws HttpException, TweetException {
		init(context);
		Map<String,Object> parameters = new HashMap<String, Object>();
		parameters.put("content", note.getEditorWords());
		parameters.put("permission", note.getVisual());
		if(note.getEmotionId() > 0) {
			parameters.put("mood", note.getEmotionId());
		}
		if(!StringUtils.isEmpty(note.getRelative())) {
			parameters.put("relative", note.getRelative());
		}
		String noteId = null;
		LinkedHashMap<String,File> attachments = new LinkedHashMap<String,File>();
		LinkedList<String> fileNames = new LinkedList<String>();
		
		try {
			FoxAudio voice = gson.fromJson(note.getVoiceJson(), FoxAudio.class);
			if (voice != null) {
				parameters.put("duration", voice.getLength());
				attachments.put(voice.getUri(), new File(voice.getUri()));
				fileNames.add(voice.obj.toString().replaceAll(" ", ""));
			}
			// Picture JSON is parsed only when it looks like JSON, so malformed picture text is
			// skipped instead of aborting the publish.
			if(StringUtils.isJson(note.getPicturesJson())) {
				List<FoxBitmap> pictures = gson.fromJson(note.getPicturesJson(), 
						new TypeToken<List<FoxBitmap>>(){}.getType());
				if (!CollectionUtils.isEmpty(pictures)) {
					for (FoxBitmap pic : pictures) {
						attachments.put(pic.getUri(), new File(pic.getUri()));
						fileNames.add(pic.obj.toString().replaceAll(" ", ""));
					}
				}
			}
			
			String url = httpUtils.getHost() + "xiaoxun/services/lexin/postMessage/essay/" + userId
					+ "/publish";
			noteId = httpUtils.httpPostForString(context, url, parameters, attachments,fileNames);
			Log.d(TAG,"noteId = " + noteId);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		
		
		
		return noteId;
	}

	/**
	 * Publishes homework to one or more classrooms of a course. It fails fast with TweetException
	 * before any I/O when no classroom is given, and again when a picture or voice file is missing
	 * on disk. These exceptions are not caught by the JsonSyntaxException handler. Returns the raw
	 * reply, or null if the media JSON is malformed.
	 */
	@Override
	public String publishHomework(String userId, Tweet homework,
			String subjectId, String courseId, List<String> classroomIds,
			Context context) throws HttpException, TweetException {
		init(context);
		HashMap<String,Object> parameters = new HashMap<String, Object>();
		parameters.put("title", homework.getTitle());
		parameters.put("content", homework.getEditorWords());
		if(CollectionUtils.isEmpty(classroomIds)) {
			throw new TweetException(R.string.ex_classroom_not_found, context);
		}
		StringBuilder classIds = new StringBuilder();
		for(String classroomId : classroomIds) {
			classIds.append(classroomId).append(",");
		}
		// The joined ids are sent as a plain string. Example: ["c1","c2"] becomes "c1,c2". The
		// empty-list check above guarantees at least one id, so deleteCharAt always has a comma to
		// remove.
		parameters.put("classes", classIds.deleteCharAt(classIds.length() - 1).toString());
		String s = null;
		LinkedHashMap<String,File> attachments = new LinkedHashMap<String,File>();
		LinkedList<String> fileNames = new LinkedList<String>();
		try {			
			List<FoxBitmap> pictures = gson.fromJson(homework.getPicturesJson(), 
					new TypeToken<List<FoxBitmap>>(){}.getType());
			if (!CollectionUtils.isEmpty(pictures)) {
				for (FoxBitmap picture : pictures) {
					File file = new File(picture.getUri());
					if(file == null || !file.exists()) {
						throw new TweetException(R.string.ex_picture_not_found, context);
					} else {
						attachments.put(picture.getUri(), file);
						fileNames.add(picture.obj.toString().replaceAll(" ", ""));
					}
				}
			}
			
			FoxAudio voice = gson.fromJson(homework.getVoiceJson(), FoxAudio.class);
			if (voice != null) {
				File file = new File(voice.getUri());
				if(file == null || !file.exists()) {
					throw new TweetException(R.string.ex_voice_not_found, context);
				} else {
					attachments.put(voice.getUri(), file);
					parameters.put("duration", voice.getLength());
					fileNames.add(voice.obj.toString().replaceAll(" ", ""));
				}
			}
			
			String url = httpUtils.getHost() + "xiaoxun/services/lexin/course/homework/" + 
					courseId  + "/publish";
			s = httpUtils.httpPostForString(context, url, parameters, attachments,fileNames);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * Deletes a feed item through a GET. It returns true only when the server reports success. A
	 * server failure is thrown as TweetException with the server's message, and a body that will
	 * not map to ServerResult returns false.
	 */
	@Override
	public boolean deleteTweet(String userId, Tweet tweet, Context context)
			throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/user/"
				+ userId + "/feed/" + tweet.getId() + "/message/delete";
		// /xiaoxun/services/lexin/user/{uid}/feed/{id}/message/delete
		String result = httpUtils.httpGetForString(context, url);
		boolean deleted = false;
		try {	
			if (!StringUtils.isJson(result)) {
				throw new TweetException(R.string.ex_response_illegal, context);
			}
			
			Gson gson = new Gson();
			ServerResult serverResult = gson.fromJson(result,
					ServerResult.class);
			if(serverResult == null) {
				throw new TweetException(R.string.ex_response_illegal, context);
			}
			if(!serverResult.getSuccess()) {
				throw new TweetException(serverResult.getMessage());
			} else {
				deleted = true;
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return deleted;
	}
	
	/**
	 * Deletes a homework item. The courseId query parameter is taken from the tweet itself, not
	 * from the courseId argument. A non-JSON body, an unmappable result, or success=false raises
	 * TweetException, and nothing is returned on success.
	 */
	@Override
	public void deleteHomework(String userId, Tweet tweet,
			String courseId, Context context) throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/course/homework/"
				+ tweet.getId() + "/delete";
		// /xiaoxun/services/lexin/course/homework/{id}/delete?courseId=
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("courseId", tweet.getCourseId());
		url = httpUtils.formatUrl(url, params);		
		String result = httpUtils.httpGetForString(context, url);
		try {	
			if (!StringUtils.isJson(result)) {
				throw new TweetException(R.string.ex_response_illegal, context);
			}
			
			Gson gson = new Gson();
			ServerResult serverResult = gson.fromJson(result,
					ServerResult.class);
			if(serverResult == null) {
				throw new TweetException(R.string.ex_response_illegal, context);
			}
			if(!serverResult.getSuccess()) {
				throw new TweetException(serverResult.getMessage());
			} 
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Fetches a single item by module and id. A successful DTO is converted to a Tweet, and an
	 * unsuccessful one raises TweetException with its message. An empty body or a parse error
	 * yields null.
	 */
	@Override
	public Tweet findTweetBy(String userId, String id, String tweetModule,
			Context context) throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/user/"
				+ userId + "/" + tweetModule + "/" + id + "/message";
		// /xiaoxun/services/lexin/user/{uid}/{module}/{id}/message
		String result = httpUtils.httpGetForString(context, url);
		if (!StringUtils.isEmpty(result)) {
			try {
				TweetDTO tweetDTO = gsonNormal.fromJson(result, TweetDTO.class);
				if (tweetDTO != null && tweetDTO.isSuccess()) {
					return tweetDTO.toTweet(httpUtils.getHost() + "xiaoxun/");
				} else if (tweetDTO != null) {
					throw new TweetException(tweetDTO.getMessage());
				}

			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}

		}
		return null;
	}

	/**
	 * Praises an item and returns the count the server reports. A non-JSON body or success=false
	 * raises TweetException. A body that fails to map returns 0.
	 */
	@Override
	public int praise(String userId, String module, String moduleId,
			Context context) throws HttpException, TweetException {
		initDB(context);
		int count = 0;
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/user/"
				+ userId + "/" + module + "/" + moduleId + "/praise";
		// /xiaoxun/services/lexin/user/{uid}/{type}/{id}/praise
		String result = httpUtils.httpGetForString(context, url);
		if (!StringUtils.isJson(result)) {
			throw new TweetException(R.string.ex_response_illegal, context);
		}
		try {
			Gson gson = new Gson();
			PraiseResultDTO resultObj = gson.fromJson(result,
					PraiseResultDTO.class);
			if (resultObj.getSuccess()) {
				count = resultObj.getCount();
			} else {
				throw new TweetException(resultObj.getMessage());
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Reads a previously cached TweetListModel by cache name, with no network access. It returns
	 * null when nothing is cached under that name or the cached model has no tweet list.
	 */
	@Override
	public List<Tweet> loadTweetFromCache(String cacheName, Context context) {
		init(context);
		if (cacheUtilsForTweet.isExistDataCache(cacheName)) {
			TweetListModel tweetListModel = (TweetListModel) cacheUtilsForTweet
					.readObject(cacheName);
			if (tweetListModel != null && tweetListModel.getTweets() != null) {
				return tweetListModel.getTweets();
			}
		}
		return null;
	}

	/**
	 * Saves vote answers and returns the updated Vote from the reply. The same params map is both
	 * appended to the URL and sent as the POST body, so answerIds, when non-empty, travels in
	 * both. A non-JSON or unsuccessful reply raises TweetException, and a parse error returns
	 * null.
	 */
	@Override
	public Vote vote(String userId, String voteId, String answerIds,
			Context context) throws HttpException, TweetException {
		Vote vote = null;
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/user/"
				+ userId + "/save/vote/" + voteId + "/answer";
		// xiaoxun/services/lexin/user/{uid}/save/vote/{voteId}/answer
		Map<String, Object> params = new HashMap<String, Object>();
		if (!StringUtils.isEmpty(answerIds)) {
			params.put("answerIds", answerIds);
		}
		url = httpUtils.formatUrl(url, params);
		String result = httpUtils.httpPostForString(context, url, params, null);
		if (!StringUtils.isJson(result)) {
			throw new TweetException(R.string.ex_response_illegal, context);
		}
		try {

			Gson gson = new Gson();
			VoteResultDTO dto = gson.fromJson(result, VoteResultDTO.class);
			if(dto == null) {
				throw new TweetException(R.string.ex_response_illegal, context);
			}
			if (dto.getSuccess()) {
				vote = dto.getVote();
			} else {
				throw new TweetException(dto.getMessage());
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return vote;
	}

	/**
	 * Fetches per-item state counts and maps the body straight onto TweetItemDetial without
	 * checking a success flag. A non-JSON body throws, and a parse error returns null.
	 */
	@Override
	public TweetItemDetial loadTweetItemDetials(String userId, String tweetId, Context context)
			throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/user/"
				+ userId + "/feed/" + tweetId + "/stateCount";
		// /xiaoxun/services/lexin/user/{uid}/feed/{id}/stateCount
		String result = httpUtils.httpGetForString(context, url);
		if (!StringUtils.isJson(result)) {
			throw new TweetException(R.string.ex_response_illegal, context);
		}
		TweetItemDetial detial = null;
		try {

			Gson gson = new Gson();
			detial = gson.fromJson(result, TweetItemDetial.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return detial;
	}

	/**
	 * Shares another tweet. The id of the shared tweet comes from parsing the note's refer-tweet
	 * JSON. Permission is always sent and the message only when non-empty. Returns the new feed id
	 * on success, or null when the server reports failure or the reply cannot be parsed. Only a
	 * non-JSON reply throws.
	 */
	@Override
	public String relay(String userId, Tweet note, int permission,
			Context context) throws HttpException, TweetException {
		String s = null;
		init(context);
		Map<String,Object> parameters = new HashMap<String, Object>();
		parameters.put("permission", permission);
		if(!StringUtils.isEmpty(note.getEditorWords())) {
			parameters.put("message", note.getEditorWords());
		}
		Tweet tweet = gsonNormal.fromJson(note.getReferTweetJson(), Tweet.class);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/user/" + userId
				+ "/share/" + tweet.getId();
		String result = httpUtils.httpPostForString(context, url, parameters, null);
		try {
			if (!StringUtils.isJson(result)) {
				throw new TweetException(R.string.ex_response_illegal, context);
			}
			RelayResultDto resultObj = gsonNormal.fromJson(result,
					RelayResultDto.class);
			if (resultObj.getSuccess()) {
				s = resultObj.getFeedId();
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

		return s;
	}

	/**
	 * Changes which classes a homework is published to. uid and a fixed type of "course_homework"
	 * are always sent, and publishIds or abolishIds only when non-empty. Only an empty or null
	 * reply is treated as failure; any other reply returns true without being parsed.
	 */
	@Override
	public boolean rePublishHomework(String userId, String homeworkId,
			String courseId, String abolishIds, String publishIds,
			Context context) throws HttpException, TweetException {
		init(context);
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("uid", userId);
		parameters.put("type", "course_homework");
		if(!StringUtils.isEmpty(publishIds)) {
			parameters.put("publishIds", publishIds);
		}
		if(!StringUtils.isEmpty(abolishIds)) {
			parameters.put("abolishIds", abolishIds);
		}
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/course/" + courseId
				+ "/publish/" + homeworkId;
		String result = httpUtils.httpPostForString(context, url, parameters, null);
		if(result == null || "".equals(result)) {
			throw new TweetException(R.string.ex_response_illegal, context);
		}
		
		return true;
	}
	/**
	 * Loads a page of micro-course items. It is the only synchronized method here, so concurrent
	 * calls to it run one at a time. Each filter is sent only when non-null, so an empty string is
	 * still sent. Parsing is delegated to TweetWeiKeDTO.getData.
	 */
	@Override
	public synchronized ArrayList<TweetWeiKeDTO> loadTweetOfWeiKe(String userId,
			int page, int limit, String subjectId, String grade, String levelId,
			String teacherId, String searchParam, Context context)
			throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/courseMicro/"
				+ userId + "/list/";
		// xiaoxun/services/lexin/courseMicro/{uid}/list

		HashMap<String,Object> params = new HashMap<String, Object>();
		
		if (null != subjectId) {
			params.put("subjectId", subjectId);
		}
		if (null != grade) {
			params.put("grade", grade);
		}
		if (null != levelId) {
			params.put("levelId", levelId);
		}
		if (null != teacherId) {
			params.put("teacherId", teacherId);
		}
		if (null != searchParam) {
			// The search text is URL-encoded by StringUtils.encodeURL before it goes into params.
			params.put("searchParam", StringUtils.encodeURL(searchParam));
		}
		params.put("page", page);
		params.put("limit", limit);
		
		url = httpUtils.formatUrl(url, params);
		
		String result = httpUtils.httpGetForString(context, url);
		return new TweetWeiKeDTO().getData(
				result.toString());
	}

	/**
	 * Fetches the subject filter options for micro courses and returns the map that
	 * TweetSiftDTO.getData builds from the body.
	 */
	@Override
	public HashMap<String, Object> loadSiftOfWeike(String userId,
			Context context) throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost()
				+ "xiaoxun/services/lexin/course/micro/" + userId + "/subject/";
		String result = httpUtils.httpGetForString(context, url);
		return new TweetSiftDTO().getData(result.toString());
	}
	/**
	 * Fetches the course subject list for exams and parses it with the same TweetSiftDTO parser as
	 * the micro-course filters.
	 */
	@Override
	public HashMap<String, Object> loadSiftOfExam(String userId,
			Context context)throws HttpException, TweetException{
		init(context);
		String url = httpUtils.getHost()
				+ "xiaoxun/services/lexin/courseSubject/" + userId +"/list";
		String result = httpUtils.httpGetForString(context, url);
		return new TweetSiftDTO().getData(
				result.toString());
	}
	/**
	 * Calls the micro-course info endpoint and ignores the reply, so the request itself is the
	 * only effect.
	 */
	@Override
	public void loadInfoOfWeikeVideo(String userId, String resouseId,
			Context context) throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/coursemicro/info/" + userId
				+ "/" + resouseId;
		httpUtils.httpGetForString(context, url);
	}
	/**
	 * Loads comments for a micro course. A flag of 1 adds moduleType=global_micro, and any other
	 * value sends no query. The body is read as an org.json array, and each element is
	 * re-serialized and mapped with Gson. Example: "[]" returns null rather than an empty list,
	 * two objects return two DTOs, and a non-array body returns the empty list created above.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ArrayList<WeiKeCommentDTO> loadCommentOfWeikeVideo(String Id,
			int weiKeFlag, Context context) throws HttpException,
			TweetException {
		init(context);
		ArrayList<WeiKeCommentDTO> weiKeCommentDTODatas = new ArrayList<WeiKeCommentDTO>();
		String url = httpUtils.getHost()
				+ "xiaoxun/services/lexin/courseMicroComment/" + Id + "/list/";
		
		if(1 == weiKeFlag){
			HashMap<String,Object> params = new HashMap<String, Object>();
			params.put("moduleType", "global_micro");
			url = httpUtils.formatUrl(url, params);
		}

		String result = httpUtils.httpGetForString(context, url);
		try {
			JSONArray joa = new JSONArray(result);
			int joaSize = joa.length();
			if (joaSize <= 0) {
				weiKeCommentDTODatas = null;
			} else {
				for (int i = 0; i < joaSize; i++) {

					WeiKeCommentDTO weiKeCommentDTO = new WeiKeCommentDTO();
					JSONObject jo = joa.optJSONObject(i);
					String weiKeCommentStr = jo.toString();
					Gson gson = new Gson();
					weiKeCommentDTO = gson.fromJson(weiKeCommentStr,
							WeiKeCommentDTO.class);
					weiKeCommentDTODatas.add(weiKeCommentDTO);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return weiKeCommentDTODatas;
	}

	/**
	 * Loads a page of exams, adding each filter only when non-null plus page and limit. It returns
	 * null when the body cannot be parsed.
	 */
	@Override
	public ArrayList<CategoryExamDTO> loadExamList(String userId, int page,
			int limit, String subjectId, String grade, String levelId,
			String teacherId, Context context) throws HttpException,
			TweetException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/courseExam/"
				+ userId + "/list"  ;
		
		HashMap<String,Object> params = new HashMap<String, Object>();
		
		if (null != subjectId) {
			params.put("subjectId", subjectId);
		}
		if (null != grade) {
			params.put("grade", grade);
		}
		if (null != levelId) {
			params.put("levelId", levelId);
		}
		if (null != teacherId) {
			params.put("teacherId", teacherId);
		}
		params.put("page", page);
		params.put("limit", limit);
		
		url = httpUtils.formatUrl(url, params);
		

		String result = httpUtils.httpGetForString(context, url);

		Type type = new TypeToken<ArrayList<CategoryExamDTO>>() {
		}.getType();
		Gson gson = new Gson();
		ArrayList<CategoryExamDTO> categoryExamDatas = null;
		try {
			categoryExamDatas = gson.fromJson(
					result, type);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return categoryExamDatas;
	}
	/**
	 * Loads an exam's course content for the user. The whole raw body is written to the debug log
	 * before the parsed list, or null on a parse error, is returned.
	 */
	@Override
	public ArrayList<ExamCourseDTO> loadExam(String userId, long examId,
			Context context) throws HttpException,
			TweetException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/course/exam/"
				+ userId + "/" + examId +"/new"  ;
		
		String result = httpUtils.httpGetForString(context, url);

		Type type = new TypeToken<ArrayList<ExamCourseDTO>>() {
		}.getType();
		Gson gson = new Gson();
		ArrayList<ExamCourseDTO> examCourseList = null;
		try {
			examCourseList = gson.fromJson(
					result, type);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		Log.d(TAG, result);
		return examCourseList;
	}
	/**
	 * Submits exam answers. The whole answer list is serialized to one JSON string and sent as the
	 * "answers" form field together with examId. The raw reply is returned unparsed.
	 */
	@Override
	public String submitAnswerDatas(String userId,
			ArrayList<QuestionAnswerBean> datas, long examID, Context context)
			throws HttpException, TweetException {
		init(context);
		Gson gson = new Gson();
		String jsonString = gson.toJson(datas);

		String url = httpUtils.getHost() + "xiaoxun/services/lexin/courseExam/" + userId
				+ "/anwser";
		Log.d("DTO", "url:" + url);
		Map<String ,Object> params = new HashMap<String, Object>();
		params.put("answers", jsonString);
		params.put("examId", examID);
		return httpUtils.httpPostForString(context, url, params, null);
	}
	/**
	 * Loads the read-status user list for a class notice. Parse errors are swallowed without
	 * logging and give null.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public TweetNoticeDTO loadTweetNotice(String noticeId, Context context)
			throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost()
				+ "xiaoxun/services/lexin/class/notice/" + noticeId
				+ "/read/user/list";
		String result = httpUtils.httpGetForString(context, url);
		Gson gson = new Gson();
		TweetNoticeDTO tweetNotice = null;
		try {
			tweetNotice = gson.fromJson(result, TweetNoticeDTO.class);
		} catch (JsonSyntaxException e) {
		}
		return tweetNotice;
	}

	/**
	 * Asks the server to send an SMS for a notice. The SMS type is a path segment and the user ids
	 * go in the "uids" form field. Returns the raw reply.
	 */
	@Override
	public String sendUnNotice(String noticeId, String smsType,
			String uids, Context context) throws HttpException,
			TweetException {
		init(context);
		String url = httpUtils.getHost()
		+ "xiaoxun/services/lexin/class/notice/" + noticeId + "/" + smsType
		+ "/sms";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uids", uids);
		return httpUtils.httpPostForString(context, url, params, null);
		
	}

	/**
	 * Loads the user's class library files. The name filter is encoded and sent only when
	 * non-empty, while each id cursor is sent whenever it is non-null, including an empty string.
	 * Returns null on a parse error.
	 */
	@Override
	public ArrayList<ClassFileDTO> loadClassFiles(String uid,
			String searchName, int limit, String minIdNotIncludeSelf,
			String maxIdNotIncludeSelf, Context context) throws HttpException,
			TweetException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/user/" + uid
				+ "/class/lib/list";
		String result = "";
		HashMap<String,Object> params = new HashMap<String, Object>();
		if (!StringUtils.isEmpty(searchName)) {
			params.put("name", StringUtils.encodeURL(searchName));
		}
		if (minIdNotIncludeSelf != null) {
			params.put("minIdNotIncludeSelf", minIdNotIncludeSelf);
		}
		if (maxIdNotIncludeSelf != null) {
			params.put("maxIdNotIncludeSelf", maxIdNotIncludeSelf);
		}
		params.put("limit", limit);
		
		url = httpUtils.formatUrl(url, params);
		
		
		result = httpUtils.httpGetForString(context, url);

		Type type = new TypeToken<ArrayList<ClassFileDTO>>() {
		}.getType();
		Gson gson = new Gson();
		ArrayList<ClassFileDTO> classFileDTODatas = null;
		try {
			classFileDTODatas = gson.fromJson(result,
					type);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return classFileDTODatas;
	}

	/**
	 * Loads the student list for an exam, or null when the body cannot be parsed.
	 */
	@Override
	public ArrayList<ExamStds> loadExamStds(long examId, Context context)
			throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost()
				+ "xiaoxun/services/lexin/course/examStds/" + examId;

		String result = httpUtils.httpGetForString(context, url);
		Type type = new TypeToken<ArrayList<ExamStds>>() {
		}.getType();
		Gson gson = new Gson();
		ArrayList<ExamStds> examStdsList = null;
		try {
			examStdsList = gson.fromJson(result, type);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

		return examStdsList;
	}

	/**
	 * Loads the user's forum list, or null when the body cannot be parsed.
	 */
	@Override
	public ArrayList<ForumDTO> loadForumList(String uid, Context context)
			throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/forum/" + uid
				+ "/list";

		String result = httpUtils.httpGetForString(context, url);
		Type type = new TypeToken<ArrayList<ForumDTO>>() {
		}.getType();
		Gson gson = new Gson();
		ArrayList<ForumDTO> forumList = null;
		try {
			forumList = gson.fromJson(result, type);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

		return forumList;
	}

	/**
	 * Loads one forum's data for the user, addressed by forum id and field id. Returns null on a
	 * parse error.
	 */
	@Override
	public ForumMemberDTO loadForumInfo(String uid, long id, long fieldId,
			Context context) throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/" + uid
				+ "/forum/" + id + "/" + fieldId + "/data";

		String result = httpUtils.httpGetForString(context, url);
		Gson gson = new Gson();
		ForumMemberDTO forumMember = null;
		try {
			forumMember = gson.fromJson(result, ForumMemberDTO.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return forumMember;
	}

	/**
	 * Loads the members of a forum field, or null on a parse error.
	 */
	@Override
	public CategoryMembersDTO loadForumMembers(long id, long fieldId,
			Context context) throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/forum/" + id
				+ "/" + fieldId + "/member";

		String result = httpUtils.httpGetForString(context, url);
		Gson gson = new Gson();
		CategoryMembersDTO categoryMembersDTO = null;
		try {
			categoryMembersDTO = gson.fromJson(result,
					CategoryMembersDTO.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return categoryMembersDTO;
	}

	/**
	 * Loads private-message categories. For both id cursors, 0 means "not set" and the parameter
	 * is left out. Example: min=0 and max=42 sends only maxIdNotIncludeSelf=42.
	 */
	@Override
	public ArrayList<PmClassifyDTO> loadPmClassify(String uid, int limit,
			long minIdNotIncludeSelf, long maxIdNotIncludeSelf, Context context)
			throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/pm/" + uid
				+ "/classify/list" + "/";

		HashMap<String, Object> params = new HashMap<String, Object>();

		if (minIdNotIncludeSelf != 0) {
			params.put("minIdNotIncludeSelf", minIdNotIncludeSelf);
		}
		if (maxIdNotIncludeSelf != 0) {
			params.put("maxIdNotIncludeSelf", maxIdNotIncludeSelf);
		}
		params.put("limit", limit);

		url = httpUtils.formatUrl(url, params);

		String result = httpUtils.httpGetForString(context, url);

		Type type = new TypeToken<ArrayList<PmClassifyDTO>>() {
		}.getType();
		Gson gson = new Gson();
		ArrayList<PmClassifyDTO> pmClassifyList = null;
		try {
			pmClassifyList = gson.fromJson(result,
					type);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

		return pmClassifyList;
	}

	/**
	 * Updates a forum setting value by POST. Any exception from the request is printed and
	 * swallowed, including HttpException, which leaves the result null. The reply is read as a map
	 * of string keys to string values, and null is returned when there is no reply or it does not
	 * parse.
	 */
	@Override
	public Map<String, String> sendForumSetting(String uid, long forumId,
			long fieldId, int set, Context context) throws HttpException,
			TweetException {
		init(context);

		String url = httpUtils.getHost() + "xiaoxun/services/lexin/" + uid
				+ "/forum/" + forumId + "/" + fieldId + "/set/update";

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("set", set);

		String result = null;
		try {
			result = httpUtils.httpPostForString(context, url, params, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Map<String, String> map = null;
		Gson gson = new Gson();
		Type type = new TypeToken<HashMap<String, String>>() {
		}.getType();
		if (result != null) {
			try {
				map = gson.fromJson(result, type);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Posts a comment on a micro course. msg is always sent, while replyId and moduleType are sent
	 * only when non-null. The reply is parsed as WeiKeRespondCommDTO and converted to a comment,
	 * or null when it is missing or malformed.
	 */
	@Override
	public WeiKeCommentDTO sendCommentOfWeike(String uid, String Id,
			String replyId, String moduleType, String msg, Context context)
			throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/courseMicro/"
				+ uid + "/" + Id + "/comment";
		Map<String, Object> params = new HashMap<String, Object>();

		if (replyId != null) {
			params.put("replyId", replyId);
		}
		if (moduleType != null) {
			params.put("moduleType", moduleType);
		}
		params.put("msg", msg);

		String result = httpUtils.httpPostForString(context, url, params, null);
		Gson gson = new Gson();
		WeiKeCommentDTO weiKeComment = null;
		try {
			WeiKeRespondCommDTO weiKeRespondCommDTO = gson.fromJson(result,
					WeiKeRespondCommDTO.class);
			if (weiKeRespondCommDTO != null) {
				weiKeComment = weiKeRespondCommDTO.toWeiKeComment();
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return weiKeComment;
	}

	/**
	 * Removes a micro-course comment. org.json's optBoolean reads "success", so a missing key or a
	 * non-JSON body gives false.
	 */
	@Override
	public boolean deleteCommentOfWeike(String uid, String replyId,
			Context context) throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost()
				+ "xiaoxun/services/lexin/courseMicroComment/" + uid + "/"
				+ replyId + "/remove/";

		String result = httpUtils.httpGetForString(context, url);
		boolean delResult = false;
		try {
			delResult = new JSONObject(result).optBoolean("success");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return delResult;
	}
	/**
	 * Loads a page of forum threads of the given type. uid appears in both the path and the query.
	 * Parse errors are not caught here and reach the caller through the declared Exception.
	 */
	@Override
	public ArrayList<ChannelDTO> loadChannelItem(String type, String uid, int pageNum, int limit, Context context)
			throws Exception {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/" + uid + "/bbs/thread/list";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("type", type);
		params.put("page", pageNum);
		params.put("limit", limit);
		params.put("uid", uid);
		
		url = httpUtils.formatUrl(url, params);
		String result = httpUtils.httpGetForString(context, url);
		Gson gson = new Gson();
		return gson.fromJson(result, new TypeToken<ArrayList<ChannelDTO>>() {}.getType());
	}
	/**
	 * Shared preferences come from AppContext's static accessor, not from the Context passed in.
	 */
	private SharedPreferenceUtils getSharedPreferences() {
		return AppContext.getSharedPreferenceUtils();
	}

	/**
	 * Loads a page of course notifications for the user, or null on a parse error.
	 */
	@Override
	public ArrayList<ExamMessageDTO> loadExamMessages(String uid, int page,
			int limit, Context context) throws HttpException, TweetException {
		init(context);

		String url = httpUtils.getHost() + "xiaoxun/services/lexin/" + uid
				+ "/course/notification/list";
		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("page", page);
		params.put("limit", limit);

		url = httpUtils.formatUrl(url, params);

		String result = httpUtils.httpGetForString(context, url);
		
		Gson gson = new Gson();
		Type type = new TypeToken<ArrayList<ExamMessageDTO>>() {
		}.getType();
		ArrayList<ExamMessageDTO> datas = null;
		try {
			datas = gson.fromJson(result, type);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return datas;
	}

	/**
	 * Deletes course notifications by passing id as the "ids" query parameter. Returns the raw
	 * reply unparsed.
	 */
	@Override
	public String deleteExamMessage(String uid, String id, Context context)
			throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/" + uid
				+ "/remove/notification";
		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("ids", id);

		url = httpUtils.formatUrl(url, params);

		return httpUtils.httpGetForString(context, url);
	}

	/**
	 * Calls the micro-course info endpoint for a notification. The reply is discarded and null is
	 * returned in every case.
	 */
	@Override
	public String loadExamMessageWeike(String uid, String microId,
			Context context) throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/coursemicro/info/" + uid +
				"/" + microId;
		httpUtils.httpGetForString(context, url);
		
		return null;
	}

	/**
	 * Creates a group chat through a GET with the creator uid and the member list fuids.
	 */
	@Override
	public ForumDTO createGroupChat(String uid, String fuids,
			Context context) throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/forum/user/" + uid
				+ "/create";
		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("uid", uid);
		params.put("fuids", fuids);

		url = httpUtils.formatUrl(url, params);

		String result = httpUtils.httpGetForString(context, url);
		
		Gson gson = new Gson();
		ForumDTO forum = null;
		try {
			forum = gson.fromJson(result, ForumDTO.class);
			// The reply's forumId is copied into id, so callers that read getId() see the new
			// forum.
			forum.setId(forum.getForumId());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return forum;
	}

	/**
	 * Leaves a forum and returns the server's raw reply.
	 */
	@Override
	public String leaveForum(String uid, long forumId, Context context)
			throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/forum/" + forumId
				+ "/user/" + uid  + "/cancel";
		return httpUtils.httpGetForString(context, url);
	}

	/**
	 * Renames a forum by POST. Only a boolean true under "success" counts; a string "true" or a
	 * non-JSON reply gives false.
	 */
	@Override
	public boolean renameForumName(String uid, long forumId, String newName,
			Context context) throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/forum/" + forumId
				+ "/user/" + uid  + "/name/update";
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", newName);
		String resultStr = httpUtils.httpPostForString(context, url, params, null);
		JSONObject json = null ;
		try {
			json = new JSONObject(resultStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json == null ? false : Boolean.TRUE.equals(json.opt("success"));
	}

	/**
	 * Applies one member operation to a forum. The admin and cancel flags are query parameters on
	 * a single endpoint, so their combination selects the action.
	 */
	@Override
	public boolean forumMemberOperate(String uid, long forumId, String uids,
			boolean admin, boolean cancel, Context context)
			throws HttpException, TweetException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/forum/" + forumId
				+ "/user/" + uid+ "/member/operate";
		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("uids", uids);
		params.put("admin", admin);
		params.put("cancel", cancel);

		url = httpUtils.formatUrl(url, params);

		String result = httpUtils.httpGetForString(context, url);
		JSONObject json = null ;
		try {
			json = new JSONObject(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json == null ? false : Boolean.TRUE.equals(json.opt("success"));
	}
	/**
	 * Loads a page of items related to the user. The page number is in both the path and the
	 * query, and type is sent only when non-null. Parse errors reach the caller.
	 */
	@Override
	public ArrayList<RelateMeDTO> loadRelateMeItem(String type, String uid, int pageNum, 
			int limit, Context context)
			throws Exception {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/" + uid + "/relative/" + pageNum +"/list";
		HashMap<String, Object> params = new HashMap<String, Object>();
		if(type != null){
			params.put("type", type);
		}
		params.put("page", pageNum);
		params.put("uid", uid);
		
		url = httpUtils.formatUrl(url, params);
		String result = httpUtils.httpGetForString(context, url);
		Gson gson = new Gson();
		
		return gson.fromJson(result, new TypeToken<ArrayList<RelateMeDTO>>(){}.getType());
	}

	/**
	 * Marks a class notice as received through a GET. A non-JSON reply is printed and gives false.
	 */
	@Override
	public boolean receiptNotification(String uid, String id, Context context) throws HttpException {
		init(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/user/" + uid +
				"/receipt/class/notice/" + id;
		String result = httpUtils.httpGetForString(context, url);
		boolean rt = false ;
		try {
			// Only a boolean true in "success" counts as a receipt.
			rt = Boolean.TRUE.equals(new JSONObject(result).opt("success"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rt;
	}

}
