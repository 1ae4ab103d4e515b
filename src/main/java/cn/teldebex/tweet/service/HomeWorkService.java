/*
 * Declares the homework operations run for a user: listing homework and its content, listing
 * student works, starring, looking up classes and receivers, fetching sift data and sending
 * homework. Every method takes an Android Context as its last argument and declares both
 * HttpException and TweetException, so callers must handle transport failures and app-level
 * failures separately. List results come back as ArrayLists of DTOs; markStar reports a boolean
 * and sendHomeWorks a String.
 */
package cn.teldebex.tweet.service;

import android.content.Context;

import cn.teldebex.tweet.entity.Tweet;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.xiaoxin.manager.homeworkdto.HWClassReceiverDTO;
import cn.teldebex.xiaoxin.manager.homeworkdto.HWClassesDTO;
import cn.teldebex.xiaoxin.manager.homeworkdto.HWStudentWorksDTO;
import cn.teldebex.xiaoxin.manager.homeworkdto.HWTeacherSiftDTO;
import cn.teldebex.xiaoxin.manager.homeworkdto.HomeWorkContentDTO;
import cn.teldebex.xiaoxin.manager.homeworkdto.HomeWorkDTO;

import com.cysano.foxutils.exception.HttpException;

import java.util.ArrayList;
import java.util.List;

public interface HomeWorkService {

	/**
	 * page and limit select one slice of the list; flag is a plain int passed alongside them.
	 */
	ArrayList<HomeWorkDTO> loadHomeWorks(String userId, String teacherId,
			int flag, int page, int limit, Context context)
			throws HttpException, TweetException;

	HomeWorkContentDTO loadHomeWorkContent(String userId, String hwId,
			Context context) throws HttpException, TweetException;

	/**
	 * Takes the homework id as a String but the page as an int. Keep the argument order when
	 * calling.
	 */
	ArrayList<HWStudentWorksDTO> loadStudentWorks(String userId,
			String hwId, int page, int limit, Context context)
			throws HttpException, TweetException;

	/**
	 * Returns a boolean outcome rather than the updated item.
	 */
	boolean markStar(String userId, String id, int flag, Context context)
			throws HttpException, TweetException;

	ArrayList<HWClassesDTO> loadHWClasses(String userId, Context context)
			throws HttpException, TweetException;

	/**
	 * The only lookup here keyed by a class id rather than a user id.
	 */
	ArrayList<HWClassReceiverDTO> loadHWClassReceivers(String classId,
			Context context) throws HttpException, TweetException;

	/**
	 * Matches receivers by a name string for the given user.
	 */
	ArrayList<HWClassReceiverDTO> searchReceiver(String userId, String name,
			Context context) throws HttpException, TweetException;

	ArrayList<HWTeacherSiftDTO> loadHomeWorkSift(String userId,
			Context context) throws HttpException, TweetException;

	/**
	 * Targets are passed in three forms: classIds and studentIds each as a single String,
	 * classroomIds as a List.
	 */
	String sendHomeWorks(String userId, Tweet homework, String classIds,
			String studentIds, List<String> classroomIds, Context context)
			throws HttpException, TweetException;

}
