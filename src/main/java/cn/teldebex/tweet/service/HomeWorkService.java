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

/**
 * Every method declares both HttpException and TweetException, so callers must handle both. A
 * SettingException also arrives through a TweetException catch.
 */
public interface HomeWorkService {

	ArrayList<HomeWorkDTO> loadHomeWorks(String usercode, String type,
			int sort, int index, int pageSize, Context context)
			throws HttpException, TweetException;

	HomeWorkContentDTO loadHomeWorkContent(String userCode, String HomeWorkId,
			Context context) throws HttpException, TweetException;

	/**
	 * Takes the homework id as a String but the class id as an int. Keep the argument order when
	 * calling.
	 */
	ArrayList<HWStudentWorksDTO> loadStudentWorks(String userCode,
			String HomeWorkId, int classId, int index, Context context)
			throws HttpException, TweetException;

	boolean markStar(String userCode, String rank, int logId, Context context)
			throws HttpException, TweetException;

	ArrayList<HWClassesDTO> loadHWClasses(String userCode, Context context)
			throws HttpException, TweetException;

	ArrayList<HWClassReceiverDTO> loadHWClassReceivers(String userCode,
			Context context) throws HttpException, TweetException;

	ArrayList<HWClassReceiverDTO> searchReceiver(String userCode, String key,
			Context context) throws HttpException, TweetException;

	ArrayList<HWTeacherSiftDTO> loadHomeWorkSift(String username,
			Context context) throws HttpException, TweetException;

	/**
	 * The receivers go in as a list of strings, and the result comes back as a String rather than
	 * a DTO.
	 */
	String sendHomeWorks(String usercode, Tweet tweet, String title,
			String sender, List<String> data, Context context)
			throws HttpException, TweetException;

}
