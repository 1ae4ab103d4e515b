/*
 * Maps an integer action code to a newly built task: getTaskInstance switches on the code,
 * constructs the matching BaseTask subclass with the given Context and returns it. Each call
 * creates a separate instance, so the caller owns the returned task and no state is shared between
 * calls. Codes outside the defined constants, such as 11 or -1, match no case and yield null,
 * which callers must check before using the result.
 */
package cn.teldebex.xiaoxin.album.tools;

import android.content.Context;

import cn.teldebex.xiaoxin.album.task.BaseTask;
import cn.teldebex.xiaoxin.album.task.CheckAccountTask;
import cn.teldebex.xiaoxin.album.task.FindProfileTask;
import cn.teldebex.xiaoxin.album.task.FindUserListTask;
import cn.teldebex.xiaoxin.album.task.FindUserLiveTask;
import cn.teldebex.xiaoxin.album.task.HonourWallTask;
import cn.teldebex.xiaoxin.album.task.LoadAdInfoTask;
import cn.teldebex.xiaoxin.album.task.LoadBitmapTask;
import cn.teldebex.xiaoxin.album.task.RefreshVoteTask;
import cn.teldebex.xiaoxin.album.task.SearchSchoolTask;
import cn.teldebex.xiaoxin.album.task.SelectCourseTask;
import cn.teldebex.xiaoxin.album.task.UpdateSignTask;

/**
 * 任务的工厂类
 * 
 * 负责加载任务类
 */
public class TaskFactory {
	// 加载课程数据
	public static final int ACTION_SELECT_COURSE = 0;
	// 查找用户
	public static final int ACTION_FIND_USER = 1;
	// 加载Bitmap
	public static final int ACTION_LOAD_BITMAP = 2;
	// 查找用户动态
	public static final int ACTION_FIND_USER_LIVE = 3;
	// 查找用户信息
	public static final int ACTION_FIND_FROFILE = 4;
	// 查找荣誉墙
	public static final int ACTION_FIND_HONOUR_WALL = 5;
	// 更新签名
	public static final int ACTION_UPDATE_SIGN = 6;
	// 刷新热门动态的赞
	public static final int ACTION_REFRESH_VOTE = 7;
	// 加载广告信息
	public static final int ACTION_LOAD_AD = 8;
	// 检测账号
	public static final int ACTION_CHECK_ACCOUNT = 9;
	// 搜索学校
	public static final int ACTION_SEARCH_SCHOOL = 10;

	/**
	 * 获取任务类的实例，未知的动作返回null
	 */
	public static BaseTask<?, ?> getTaskInstance(Context cxt, int actionName) {
		// Starts as null and stays null when no case matches, so an unknown code returns null
		// instead of throwing.
		BaseTask<?, ?> task = null;
		// The ACTION_ constants are used as case labels, so two of them with the same value would
		// not compile as duplicate labels.
		switch (actionName) {
		case ACTION_SELECT_COURSE:
			task = new SelectCourseTask(cxt);
			break;
		case ACTION_FIND_USER:
			task = new FindUserListTask(cxt);
			break;
		case ACTION_LOAD_BITMAP:
			task = new LoadBitmapTask(cxt);
			break;
		case ACTION_FIND_USER_LIVE:
			task = new FindUserLiveTask(cxt);
			break;
		case ACTION_FIND_FROFILE:
			task = new FindProfileTask(cxt);
			break;
		case ACTION_FIND_HONOUR_WALL:
			task = new HonourWallTask(cxt);
			break;
		case ACTION_UPDATE_SIGN:
			task = new UpdateSignTask(cxt);
			break;
		case ACTION_REFRESH_VOTE:
			task = new RefreshVoteTask(cxt);
			break;
		case ACTION_LOAD_AD:
			task = new LoadAdInfoTask(cxt);
			break;
		case ACTION_CHECK_ACCOUNT:
			task = new CheckAccountTask(cxt);
			break;
		case ACTION_SEARCH_SCHOOL:
			task = new SearchSchoolTask(cxt);
			break;
		}
		return task;
	}
}
