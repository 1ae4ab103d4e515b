/*
 * Logs in with a username and password on a background thread and stores the result as the default
 * account. After login it compares the stored last-update time with the contact's latest loading
 * time. When the contact's time is newer, it saves that time and requests a splash image sized to
 * the window. The Boolean result is false only when the login error message equals the
 * invalid-credentials string. Other errors are published to onFailed, and the method still returns
 * true. The Context must be an Activity, because it is cast to get the window size.
 */
package cn.teldebex.xiaoxin.album.task;

import android.app.Activity;
import android.content.Context;

import cn.teldebex.chat.core.entity.Contact;
import cn.teldebex.chat.core.exception.ContactLoginException;
import cn.teldebex.chat.core.service.ContactService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApi;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;
import cn.teldebex.xiaoxin.entity.Account;
import cn.teldebex.xiaoxin.manager.chat.ContactServiceImpl;

import com.cysano.foxutils.tool.PhoneUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;

public class CheckAccountTask extends BaseTask<String, Boolean> {

    private ContactService contactService;
    private String username;
    private String password;

    public CheckAccountTask(Context mContext) {
        super(mContext);
        contactService = new ContactServiceImpl();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // params needs at least two entries, username then password; both are kept in fields so
        // convertToAccount can read them.
        username = params[0];
        password = params[1];
        SharedPreferenceUtils prefer = AppContext.getSharedPreferenceUtils();
        AppContext app = AppContext.getInstance();
        Contact contact;
        try {
            contact = contactService.login(username, password, true, mContext);
            // A null contact is reported to onFailed like other login errors.
            if (contact == null) {
                publishProgress(new AlbumConnectException("Login returned no contact"));
                return true;
            }
            long lastTime = prefer.getLong("key_last_update_time");
            long latestTime = contact.getLoadingLatestTime();
            // Example: a stored 100 and a contact value of 200 saves 200 and fetches the splash;
            // equal values skip the fetch.
            if (lastTime < latestTime) {
                prefer.put("key_last_update_time", Long.valueOf(latestTime));
                AlbumApi service = new AlbumApiImpl();
                String schoolId = app.getHost().getSchoolId();
                String width = String.valueOf(PhoneUtils.getWindowWidth((Activity) mContext));
                String height = String.valueOf(PhoneUtils.getWindowHeight((Activity) mContext));
                service.getSplashImage(mContext, schoolId, width, height, latestTime + "");
            }
            // Reached only after a successful login; the stored password is the one passed in, not
            // a value from the contact.
            app.setDefaultAccount(prefer, convertToAccount(contact));
        } catch (ContactLoginException e) {
            // A bad-credential message returns false without publishing, so onPostExecute delivers
            // false to onSucess.
            if (mContext.getString(R.string.ex_login_failed_username_or_password_invalide).equals(e.getMessage()))
                return false;
            publishProgress(new AlbumConnectException(e.getMessage()));
        } catch (AlbumConnectException e) {
            publishProgress(e);
        }
        return true;
    }

    /**
     * The director and ecampus booleans become 1 or 0, and the contact id fills both the user id
     * and the owner id.
     */
    private Account convertToAccount(Contact contact) {
        Account account = new Account();
        account.setUserId(contact.getId());
        account.setPassword(password);
        account.setPhotoJson(contact.getPhotoJson());
        account.setUsername(username);
        account.setName(contact.getName());
        account.setRole(contact.getType());
        account.setOwenerId(contact.getId());
        account.setDirector(contact.isDirector() ? 1 : 0);
        account.setSchoolId(contact.getSchoolId());
        account.setStatus(contact.getStatus());
        account.setEcampus(contact.isEcampus() ? 1 : 0);
        account.setClassId(contact.getClassId());
        account.setApps(contact.getApps());
        return account;
    }


}
