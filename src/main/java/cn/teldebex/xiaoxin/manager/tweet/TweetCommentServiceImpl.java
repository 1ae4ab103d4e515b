/*
 * Handles comments on tweets. Loading a page of comments, deleting and publishing go over HTTP
 * through httpUtils, while find, list and add go through the session field. Remote methods call
 * init, which sets up httpUtils and an Expose-only Gson once per instance; local methods call
 * initDB. Server replies are checked with StringUtils.isJson and a success flag, and failures are
 * raised as TweetCommentException with a resource id or the server's message.
 */
package cn.teldebex.xiaoxin.manager.tweet;

import android.content.Context;
import android.util.Log;

import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.tweet.entity.TweetComment;
import cn.teldebex.tweet.exception.TweetCommentException;
import cn.teldebex.tweet.service.TweetCommentService;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.dto.ServerResult;
import cn.teldebex.xiaoxin.manager.dto.TweetCommentDTO;
import cn.teldebex.xiaoxin.manager.dto.TweetCommentResultDTO;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxdb.core.Session;
import com.cysano.foxdb.core.Transaction;
import com.cysano.foxdb.engine.Pager;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TweetCommentServiceImpl implements TweetCommentService {
	public static final String TAG = "Xiaoxin-TweetCommentServiceImpl";
	/**
	 * Session used by the find, list and add methods.
	 */
	private Session session;
	private BeanFactory beanFactory;
	private HttpUtils httpUtils;
	private Gson gsonExtend;
	private FoxDB db;
	public TweetCommentServiceImpl() {
	}

	private  void initDB( Context ctx){
	}

	/**
	 * Runs once per instance, guarded by beanFactory being null; later calls are no-ops.
	 */
	private  void init( Context ctx){
		if (beanFactory == null) {
			beanFactory = new XmlBeanFactory(
					"beans.xml", ctx);
			this.httpUtils = (HttpUtils) beanFactory
					.getBean("httpUtils");
			this.gsonExtend = new GsonBuilder()
					.excludeFieldsWithoutExposeAnnotation().create();
		}
	}

	/**
	 * 加载推文评论列表
	 *
	 * @param userId 用户ID
	 * @param tweetId 推文ID
	 * @param pager 分页对象
	 * @param context  上下文对象
	 * @throws HttpException
	 */
	@Override
	public void loadTweetComments(String userId, String tweetId,
								  Pager<TweetComment> pager, Context context)
			throws HttpException, TweetCommentException {
		init(context);
		/**
		 * 封装参数
		 */
		Map<String, Object> map = new HashMap<String, Object>();
        // Page size goes in the query as limit, while the page number becomes the last path
        // segment.
        map.put("limit", pager.getRecordsNumber());
		if(!StringUtils.isEmpty(userId)){
			map.put("uid", userId);
		}

		// For tweetId "t1" on page 2 this targets host +
		// "xiaoxun/services/lexin/feed/t1/comments/2", with limit and, when userId is non-empty,
		// uid added by formatUrl.
		String url = httpUtils.formatUrl(httpUtils.getHost()
						+ "xiaoxun/services/lexin/feed/" + tweetId + "/comments/"
				+ pager.getCurrentPage(), map);
		String result = httpUtils.httpGetForString(context, url);
		// 处理结果
		List<TweetComment> comments = new ArrayList<TweetComment>();
		// Plain Gson, so all DTO fields are read, unlike gsonExtend.
		Gson gsonNormol = new Gson();
		try {
			List<TweetCommentDTO> retList = gsonNormol.fromJson(
					result,
					new TypeToken<List<TweetCommentDTO>>() {
					}.getType());
			// Gson returns null for an empty or "null" body, which would otherwise break the loop.
			if (retList != null)
			for (TweetCommentDTO dto : retList) {
				// Each DTO receives host + "xiaoxun/" as the base passed to toTweetComment.
				comments.add(dto.toTweetComment(httpUtils.getHost()+"xiaoxun/"));
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		// Pager content is replaced even when parsing failed, leaving an empty page.
		pager.setContent(comments);
	}

	@Override
	public TweetComment findTweetCommentBy(String userId,String id, Context context) {
		initDB(context);
		return session.get(id, TweetComment.class);
	}
	
	@Override
	public void listTweetCommentsBy(String userId,String tweetId, Pager<TweetComment> pager,
			Context context) {
		initDB(context);
		LinkedHashMap<String, String> orderBy = new LinkedHashMap<String, String>();
        // LinkedHashMap keeps the sort keys in insertion order; this yields newest comments first.
        orderBy.put("createDate", "desc");
        
        // Fills the pager with rows whose tweet_id matches, one page at a time.
        session.query(pager,"tweet_id = ?", new Object[]{tweetId},orderBy,TweetComment.class);
	}

	@Override
	public void addTweetComments(String userId, Context context,
			TweetComment... tweetComments) {
		initDB(context);
		// All saves share one transaction, and commit happens only after every comment is saved.
		Transaction tx = session.beginTransaction();
		try {
			for (TweetComment comment : tweetComments) {
				session.save(comment);
			}
			tx.commit();
		} finally {
			tx.rollback();
		}
	}

	/**
	 * 删除推文评论
	 */

	@Override
	public void deleteTweetComment(String userId, TweetComment tweetComment,
			Context context) throws HttpException,TweetCommentException {
		init(context);
		init(context);

		String url = httpUtils
				.getHost()
				+ "xiaoxun/services/lexin/user/"
				+ userId
				+ "/comment/"
				+ tweetComment.getId() + "/delete";
		// Deletion is a GET to the comment's delete path; the body carries the outcome.
		String result = httpUtils.httpGetForString(context, url);

		if (!StringUtils.isJson(result)) {
			throw new TweetCommentException(R.string.ex_response_illegal,
					context);
		}
		Gson gson = new Gson();
		// A null result, for example from an empty body, is treated as an illegal response.
		ServerResult serverResult = gson.fromJson(result, ServerResult.class);
		if (serverResult == null) {
			throw new TweetCommentException(R.string.ex_response_illegal,
					context);
		}
		if (!serverResult.getSuccess()) {
			// The server's own message becomes the exception text.
			throw new TweetCommentException(serverResult.getMessage());
		}

	}

	/**
	 * 发布推文评论
	 */
	@Override
	public String publishComment(String userId, TweetComment comment,
			Context context) throws HttpException, TweetCommentException {
		init(context);
		/**
		 * 封装普通参数
		 */
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("msg", comment.getContent());
		if (!StringUtils.isEmpty(comment.getParentId())) {
			// replyId is sent only when the comment has a parent, which marks it as a reply.
			parameters.put("replyId", comment.getParentId());
		}

		/**
		 * 封装文件
		 * 
		 */
		LinkedHashMap<String, File> attachments = new LinkedHashMap<String, File>();
		LinkedList<String> fileNames = new LinkedList<String>();
		String voiceJson = comment.getVoiceJson();
		// A voice clip is attached only when voiceJson is valid JSON; otherwise the comment is
		// sent as text only.
		if (StringUtils.isJson(voiceJson)) {
			FoxAudio voice;
			try {
				voice = gsonExtend.fromJson(voiceJson, FoxAudio.class);
				if (voice != null) {
					parameters.put("duration", voice.getLength());
					// The audio URI serves both as the attachment key and as the file path.
					attachments.put(voice.getUri(), new File(voice.getUri()));
					fileNames.add(voice.obj.toString());
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}

		String url = httpUtils.getHost() + "xiaoxun/services/lexin/user/"
				+ userId + "/" + comment.getTweet().getId() + "/feedcomment";

		Log.d(TAG, "url = " + url);
		// Sends the text parameters together with the attachment map and the file-name list in one
		// request.
		String result = httpUtils.httpPostForString(context, url, parameters,
				attachments, fileNames);
		Gson gson = new Gson();
		if (!StringUtils.isJson(result)) {
			throw new TweetCommentException(R.string.ex_response_illegal,
					context);
		}
		String id = null;
		try {
			TweetCommentResultDTO resultObj = gson.fromJson(result,
					TweetCommentResultDTO.class);
			// A TweetCommentException thrown here is not caught by the JsonSyntaxException handler
			// and reaches the caller.
			if (!resultObj.getSuccess()) {
				throw new TweetCommentException(resultObj.getMessage());
			} else {
				id = resultObj.getComment().getId();
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

		// Returns the new comment's server id, or null when the result could not be parsed.
		return id;

	}

}
