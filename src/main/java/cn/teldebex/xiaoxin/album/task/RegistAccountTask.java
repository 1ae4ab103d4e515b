/*
 * Registers an account from the string params and parses the server's JSON into a ContactDTO. When
 * that DTO carries a user id, the task stores its vfs url in shared preferences and makes the
 * contact the app host. It then saves an Account row in the local database, makes it the default
 * account and marks the DTO successful. Any exception is reported as an AlbumConnectException and
 * the result is null.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;

import cn.teldebex.chat.core.entity.Contact;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApi;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;
import cn.teldebex.xiaoxin.entity.Account;
import cn.teldebex.xiaoxin.manager.dto.ContactDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.ContactItem;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.google.gson.Gson;
import com.lidroid.xutils.db.DbUtils;

/**
 * 用户注册相关任务封装
 * 
 * @ClassName: RegistAccountTask
 */
public class RegistAccountTask extends BaseTask<String, ContactDTO> {

	/**
	 * Opened in the constructor with the app's database name and version.
	 */
	private DbUtils db;
	/**
	 * Used here only to get the host address that the contact is built with.
	 */
	private HttpUtils httpUtils = new HttpUtils();

	public RegistAccountTask(Context mContext) {
		super(mContext);
		this.db = FoxDB.create(mContext, Constants.DB_NAME, Constants.DB_VERSION);
	}

	@Override
	protected ContactDTO doInBackground(String... params) {
		AlbumApi service = new AlbumApiImpl();
		try {
			String result = service.registerAccout(mContext, params);
			Gson gson = new Gson();
			ContactDTO register = gson.fromJson(result, ContactDTO.class);
			// 注册成功，处理后续业务
			if (!StringUtils.isEmpty(register.getUserId())) {
				// 域名
				SharedPreferenceUtils prefer = AppContext.getSharedPreferenceUtils();
				prefer.put("key_vfsUrl", register.getVfsUrl());
				// 缓存账号信息
				Contact contact = register.toContact(httpUtils.getHost() + "xiaoxun/");
				ContactItem host = new ContactItem(contact);
				AppContext appContext = AppContext.getInstance();
				appContext.setHost(host);

				// 转换为Account对象
				Account account = new Account();
				account.setUserId(host.getId());
				// 添加密码数据
				account.setPassword(params[2]);
				account.setPhotoJson(host.getPhotoJson());
				if ("student".equals(params[0])) {
					account.setUsername(params[3]);
				} else {
					account.setUsername(params[1]);
				}
				account.setName(host.getName());
				account.setRole(host.getType());
				account.setOwenerId(host.getId());
				account.setDirector(host.isDirector() ? 1 : 0);
				account.setSchoolId(host.getSchoolId());
				account.setStatus(host.getStatus());
				account.setEcampus(host.isEcampus() ? 1 : 0);
				account.setApps(register.getApps());
				// The row is saved before it becomes the default, so the default always refers to
				// a stored account.
				db.save(account);
				// 设置默认用户
				appContext.setDefaultAccount(prefer, account);
				register.setSuccess(true);
			}
			return register;
		} catch (Exception e) {
			publishProgress(new AlbumConnectException(e.getMessage()));
			return null;
		}
	}

}
