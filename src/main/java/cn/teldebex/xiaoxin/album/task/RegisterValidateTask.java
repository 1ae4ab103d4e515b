/*
 * Checks a registration value in params[1] with the server, using params[0] to choose between a
 * mobile check and a username check. The response is parsed into a Result by ResultBuilder. A
 * connection failure is published as progress and null is returned.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApi;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;
import cn.teldebex.xiaoxin.album.api.builder.ResultBuilder;

/**
 * 用户注册相关任务封装
 * 
 * @ClassName: RegisterValidateTask
 */
public class RegisterValidateTask extends BaseTask<String, cn.teldebex.xiaoxin.entity.Result> {

	/**
	 * These values are passed as params[0] to choose the check.
	 */
	public static final String VALIDATE_MOBILE = "validate_mobile";
	public static final String VALIDATE_USER_NAME = "validate_user_name";

	public RegisterValidateTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected cn.teldebex.xiaoxin.entity.Result doInBackground(String... params) {
		AlbumApi service = new AlbumApiImpl();
		String validateType = params[0];
		if (VALIDATE_MOBILE.equals(validateType)) {
			try {
				String result = service.validateMobile(mContext, params[1]);
				ResultBuilder Builder = new ResultBuilder();
				return Builder.build(result);
			} catch (AlbumConnectException e) {
				publishProgress(e);
				return null;
			}
		} else {
			try {
				String result = service.validateUsername(mContext, params[1]);
				ResultBuilder Builder = new ResultBuilder();
				return Builder.build(result);
			} catch (AlbumConnectException e) {
				publishProgress(e);
				return null;
			}
		}
	}

}
