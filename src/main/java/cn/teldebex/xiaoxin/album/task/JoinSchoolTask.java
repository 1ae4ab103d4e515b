/*
 * Sends a join-school request with all params passed to joinSchoolById and parses the reply into a
 * JoinSchoolResult. When that result is approved, the saved login account is cleared within the
 * same call, before the result is returned.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;

import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApi;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;
import cn.teldebex.xiaoxin.album.api.builder.JoinSchoolResultBuilder;
import cn.teldebex.xiaoxin.entity.JoinSchoolResult;
import cn.teldebex.xiaoxin.manager.utils.Constants;

import com.cysano.foxdb.core.FoxDB;
import com.lidroid.xutils.db.DbUtils;

/**
 * 加入学校.
 * 
 */
public class JoinSchoolTask extends BaseTask<String, JoinSchoolResult>
{
	public JoinSchoolTask(Context context)
	{
		super(context);
	}

	@Override
	protected JoinSchoolResult doInBackground(String... params)
	{
		AlbumApi service = new AlbumApiImpl();
		JoinSchoolResult result = null;
		try
		{
			String resultJson = service.joinSchoolById(mContext, params);
			result = new JoinSchoolResultBuilder().build(resultJson);
			// Only a non-null, approved result triggers the account reset.
			if (result != null && result.isApprove())
			{
				resertAccount();
			}
		}
		catch (AlbumConnectException e)
		{
			this.publishProgress(e);
		}
		return result;
	}

	/**
	 * 加入学校已通过审核时，清除已保存的账户
	 */
	private void resertAccount()
	{
		// This flag is set to false first, so it stays false even if the database deletion below
		// fails.
		AppContext.getSharedPreferenceUtils().put("key_is_remember_account", false);
		DbUtils db = FoxDB.create(mContext, Constants.DB_NAME, Constants.DB_VERSION);
		try
		{
			String sql = "DELETE FROM tb_account";
			// Every row of tb_account is deleted. removeDefaultAccount runs only if this succeeds.
			// Any exception is printed and swallowed, so the approved result is still returned.
			db.getDatabase().execSQL(sql);// 清空账户表
			AppContext.getInstance().removeDefaultAccount();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
