/*
 * Declares the app's operations around tweets: loading feeds into a Pager or as lists, fetching
 * details, praising, voting, relaying and deleting, plus notifications, homework, comments and
 * sift data for Weike videos, exams, class files, channels and forums. Every method takes an
 * Android Context as its last argument. Most declare HttpException and TweetException; some
 * declare only HttpException, loadChannelItem and loadRelateMeItem declare Exception, and addTweet
 * and loadTweetFromCache declare nothing.
 */
package cn.teldebex.tweet.service;

import android.content.Context;

import cn.teldebex.tweet.entity.Tweet;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.model.TweetItemDetial;
import cn.teldebex.tweet.model.Vote;
import cn.teldebex.xiaoxin.manager.dto.CategoryExamDTO;
import cn.teldebex.xiaoxin.manager.dto.CategoryMembersDTO;
import cn.teldebex.xiaoxin.manager.dto.ChannelDTO;
import cn.teldebex.xiaoxin.manager.dto.ClassFileDTO;
import cn.teldebex.xiaoxin.manager.dto.ExamCourseDTO;
import cn.teldebex.xiaoxin.manager.dto.ExamMessageDTO;
import cn.teldebex.xiaoxin.manager.dto.ExamStds;
import cn.teldebex.xiaoxin.manager.dto.ForumDTO;
import cn.teldebex.xiaoxin.manager.dto.ForumMemberDTO;
import cn.teldebex.xiaoxin.manager.dto.PmClassifyDTO;
import cn.teldebex.xiaoxin.manager.dto.QuestionAnswerBean;
import cn.teldebex.xiaoxin.manager.dto.RelateMeDTO;
import cn.teldebex.xiaoxin.manager.dto.TweetNoticeDTO;
import cn.teldebex.xiaoxin.manager.dto.TweetWeiKeDTO;
import cn.teldebex.xiaoxin.manager.dto.WeiKeCommentDTO;

import com.cysano.foxdb.engine.Pager;
import com.cysano.foxutils.exception.HttpException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface TweetService {

	void loadInfoOfWeikeVideo(String userCode, String json, Context context)
			throws HttpException, TweetException;

	/**
	 * Returns void; results reach the caller only through pager. The overload below instead
	 * returns the list for an explicit position and page size.
	 */
	void loadTweets(String userCode, Pager<Tweet> pager, Tweet.TweetType type,
			Context context) throws HttpException, TweetException;

	/**
	 * Declares no checked exception, unlike the loading calls around it.
	 */
	List<Tweet> loadTweetFromCache(String userCode, Context context);

	/**
	 * position is a long while pageSize is an int; keep the order when calling.
	 */
	List<Tweet> loadTweets(String userCode, String channelId,
			String description, long position, int pageSize, Tweet.TweetType type,
			Context context) throws HttpException, TweetException;

	/**
	 * Needs a classId in addition to the tweet id.
	 */
	Tweet findTweetBy(String userCode, String tweetId, String classId,
			Context context) throws HttpException, TweetException;

	/**
	 * Takes userName rather than userCode and declares no checked exception.
	 */
	void addTweet(String userName, List<Tweet> tweetItems, Context context);

	TweetItemDetial loadTweetItemDetials(String userCode, String tweetId,
			Context context) throws HttpException, TweetException;

	/**
	 * Returns an int and takes the target type as a String.
	 */
	int praise(String userCode, String id, String type, Context context)
			throws HttpException, TweetException;

	/**
	 * The choices are passed as one String, choiceIds, before tweetId.
	 */
	Vote vote(String userCode, String choiceIds, String tweetId,
			Context context) throws HttpException, TweetException;

	boolean deleteTweet(String userCode, Tweet tweets, Context context)
			throws HttpException, TweetException;

	/**
	 * Takes an int id alongside the Tweet being relayed.
	 */
	String relay(String userCode, Tweet tweet, int id, Context context)
			throws HttpException, TweetException;

	/**
	 * This and the next two declare only HttpException, so they cannot throw TweetException as a
	 * checked exception.
	 */
	void loadTweetsOfPraise(String userCode, Pager<Tweet> pager, Context context)
			throws HttpException;

	void loadTweetsOfComment(String userCode, Pager<Tweet> pager,
			Context context) throws HttpException;

	void loadTweetsOfAtMe(String userCode, Pager<Tweet> pager, Context context)
			throws HttpException;

	void loadNotifications(String userCode, String channelId,
			Pager<Tweet> pager, Context context) throws HttpException,
			TweetException;

	void loadHomeworks(String userCode, Pager<Tweet> pager, String channelId,
			Context context) throws HttpException, TweetException;

	/**
	 * Takes the same parameters as loadNotifications.
	 */
	void adminLoadNotifications(String userCode, String channelId,
			Pager<Tweet> pager, Context context) throws HttpException,
			TweetException;

	String publishNote(String userCode, Tweet tweet, Context context)
			throws HttpException, TweetException;

	/**
	 * rank is passed as a String together with the Tweet.
	 */
	void deleteHomework(String userCode, Tweet tweet, String rank,
			Context context) throws HttpException, TweetException;

	String publishHomework(String userCode, Tweet tweet, String title,
			String sender, List<String> data, Context context)
			throws HttpException, TweetException;

	/**
	 * Takes the homework as a json String instead of a Tweet and returns a boolean.
	 */
	boolean rePublishHomework(String userCode, String rank, String json,
			String title, String sender, Context context)
			throws HttpException, TweetException;

	WeiKeCommentDTO sendCommentOfWeike(String userCode, String json,
			String content, String replyid, String touser, Context context)
			throws HttpException, TweetException;

	/**
	 * Pages by rowIndex rather than by page number.
	 */
	ArrayList<WeiKeCommentDTO> loadCommentOfWeikeVideo(String userCode,
			int rowIndex, Context context) throws HttpException,
			TweetException;

	boolean deleteCommentOfWeike(String userCode, String commentId,
			Context context) throws HttpException, TweetException;

	/**
	 * Returns an untyped HashMap<String, Object>, so callers must cast each value.
	 */
	HashMap<String, Object> loadSiftOfExam(String userCode, Context context)
			throws HttpException, TweetException;

	/**
	 * Filters are passed as four Strings after catogaryId and rowIndex.
	 */
	ArrayList<CategoryExamDTO> loadExamList(String userCode, int catogaryId,
			int rowIndex, String rank, String subject, String year, String type,
			Context context) throws HttpException, TweetException;

	ArrayList<ExamMessageDTO> loadExamMessages(String userCode, int page,
			int rows, Context context) throws HttpException, TweetException;

	/**
	 * Takes no userCode, only the exam id.
	 */
	ArrayList<ExamStds> loadExamStds(long examId, Context context)
			throws HttpException, TweetException;

	ArrayList<ExamCourseDTO> loadExam(String userCode, long examId,
			Context context) throws HttpException, TweetException;

	String submitAnswerDatas(String userCode,
			ArrayList<QuestionAnswerBean> answers, long examId, Context context)
			throws HttpException, TweetException;

	TweetNoticeDTO loadTweetNotice(String userCode, Context context)
			throws HttpException, TweetException;

	/**
	 * This and the two publish methods below declare only HttpException.
	 */
	boolean receiptNotification(String userCode, String logId, Context context)
			throws HttpException;

	String publishNotification(String userCode, String channelId,
			Tweet tweet, List<String> data, Context context)
			throws HttpException;

	String adminPublishNotification(String userCode,
			Tweet tweet, List<String> data, String title, String sender,
			Context context) throws HttpException;

	ArrayList<ClassFileDTO> loadClassFiles(String userCode, String apiClassId,
			int rowIndex, String tagName, String keyWord, Context context)
			throws HttpException, TweetException;

	HashMap<String, Object> loadSiftOfWeike(String userCode, Context context)
			throws HttpException, TweetException;

	ArrayList<TweetWeiKeDTO> loadTweetOfWeiKe(String userCode,
			int firstResult, int maxResult, String subject, String phase,
			String tags, String sort, String keywords, Context context)
			throws HttpException, TweetException;

	String sendUnNotice(String userCode, String value, String noticeSenderKeys,
			Context context) throws HttpException, TweetException;
	
	/**
	 * Declares plain Exception, so callers must catch Exception rather than the specific types.
	 */
	ArrayList<ChannelDTO> loadChannelItem(String userCode, String id,
			int currentPage, int pageSize, Context context)
			 throws Exception;

    /**
     * Declares Exception and TweetException; TweetException is already an Exception, so one catch
     * of Exception covers both.
     */
    ArrayList<RelateMeDTO> loadRelateMeItem(String userCode, String lastId,
                                  int currentPage, int pageSize, Context context)
            throws Exception, TweetException;
	
	 String loadExamMessageWeike(String userCode, String value,
			Context context) throws HttpException, TweetException;

	
	String deleteExamMessage(String userCode, String rank, Context context)
			throws HttpException, TweetException;

	ArrayList<PmClassifyDTO> loadPmClassify(String userCode, int classify,
			long studentId, long categoryType, Context context)
			throws HttpException, TweetException;
    /**
     * uesrKeys is passed as a single String.
     */
    ForumDTO createGroupChat(String userCode, String uesrKeys, Context context) throws HttpException, TweetException;
	
	ArrayList<ForumDTO> loadForumList(String userCode,Context context) throws HttpException, TweetException;
	
	
	ForumMemberDTO loadForumInfo(String userCode,long forumId, long categoryId,Context context) throws HttpException, TweetException;
	
	/**
	 * Takes no userCode, only the forum and category ids.
	 */
	CategoryMembersDTO loadForumMembers(long forumId, long categoryId,Context context) throws HttpException, TweetException;
	
	/**
	 * Returns a Map<String, String> rather than a single value.
	 */
	Map<String, String> sendForumSetting(String userCode, long forumId, long categoryId, int status,Context context) throws HttpException , TweetException;
	
	String leaveForum(String usercode,long forumId, Context context) throws HttpException, TweetException;
	
	boolean renameForumName(String usercode,long forumId, String rank, Context context) throws HttpException, TweetException;
	
	/**
	 * isMarkAdmin and isAdmin are adjacent booleans, so their order must be kept when calling.
	 */
	boolean forumMemberOperate(String usercode, long forumId, String rank,boolean isMarkAdmin, boolean isAdmin, Context context) throws HttpException, TweetException;

}
