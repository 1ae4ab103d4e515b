/*
 * Implements the settings calls over HTTP using the same lazy bean setup, where initBeans builds
 * the factory from beans.xml once and keeps its HttpUtils. Both privacy calls turn an unusable
 * reply into SettingException: text that is not JSON, a null parse, or a success flag of false. So
 * a normal return means the server accepted the request. The avatar upload discards its response.
 */
package cn.teldebex.xiaoxin.manager.tweet;

import android.content.Context;
import android.util.Log;

import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.chat.core.entity.Contact;
import cn.teldebex.tweet.entity.PrivacySetting;
import cn.teldebex.tweet.exception.SettingException;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.dto.PrivacySettingDTO;
import cn.teldebex.xiaoxin.manager.dto.ServerResult;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class SettingServiceImpl implements SettingService {
	
	public static final String TAG       = "Xiaoxin-SettingServiceImpl";
	
	private BeanFactory        beanFactory;
	
	private HttpUtils          httpUtils;
	
	private GsonBuilder builder = new GsonBuilder()
			.excludeFieldsWithoutExposeAnnotation();
	private Gson        gson          = builder.create();
	private Gson        gsonNormal    = new Gson();
	

	private void initBeans(Context context) {
		if(null == beanFactory) {
			beanFactory = new XmlBeanFactory("beans.xml", context);
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
		}
	}

	@Override
	public PrivacySetting loadPrivacySetting(String userId, Context ctx)
			throws HttpException, SettingException {
		initBeans(ctx);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/user/" + userId + "/privacy";
		String result = httpUtils.httpGetForString(ctx, url);
		Log.d(TAG, "result = " + result);
		PrivacySetting setting = null;
		try {
			// Checking for JSON first turns a plain-text reply into ex_response_illegal before
			// Gson ever sees it.
			if (!StringUtils.isJson(result)) {
				throw new SettingException(R.string.ex_response_illegal, ctx);
			}
			Gson gson = new Gson();
			PrivacySettingDTO dto = gson.fromJson(result, PrivacySettingDTO.class);
			if (dto == null) {
				throw new SettingException(R.string.ex_response_illegal, ctx);
			}
			if (!dto.getSuccess()) {
				// The server's own message becomes the exception text, rather than a localized
				// string resource.
				throw new SettingException(dto.getMessage());
			}
			setting = dto.toPrivacySetting();
		} catch (JsonSyntaxException e) {
			throw new SettingException(R.string.ex_response_illegal, ctx);
		}
		return setting;
	}

	@Override
	public void changePrivacySetting(String userId, String role,
			HashMap<String, Object> settings, Context ctx) throws HttpException,
			SettingException {
		initBeans(ctx);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/user/" + userId + "/privacy/update";
		// The settings map is posted as the form fields exactly as the caller built it.
		String result = httpUtils.httpPostForString(ctx, url, settings, null);
		try {
			if (!StringUtils.isJson(result)) {
				throw new SettingException(R.string.ex_response_illegal, ctx);
			}
			Gson gson = new Gson();
			ServerResult serverResult = gson.fromJson(result, ServerResult.class);
			if (serverResult == null) {
				throw new SettingException(R.string.ex_response_illegal, ctx);
			}
			if (!serverResult.getSuccess()) {
				throw new SettingException(serverResult.getMessage());
			}
		} catch (JsonSyntaxException e) {
			throw new SettingException(R.string.ex_response_illegal, ctx);
		}
	}

	@Override
	public void changeHeadPicture(String userId, Contact contact, Context ctx)
			throws HttpException, SettingException {
		initBeans(ctx);
		LinkedHashMap<String, File> attachments = new LinkedHashMap<String, File>();
		LinkedList<String> fileNames = new LinkedList<String>();
		try {
			// A photo is attached only when photoJson is non-empty and is JSON; otherwise the
			// upload is still sent, with no file.
			if (!StringUtils.isEmpty(contact.getPhotoJson())) {
				if (StringUtils.isJson(contact.getPhotoJson())) {
					FoxBitmap picture = gson.fromJson(contact.getPhotoJson(), FoxBitmap.class);
					attachments.put(picture.getUri(), new File(picture.getUri()));
					// The upload name is always avatar.png, whatever the local file is called.
					fileNames.add("avatar.png");
				}
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/user/" + userId + "/avatar/upload";
		// No form fields are sent and the reply is not checked, so a rejection from the server
		// goes unnoticed.
		httpUtils.httpPostForString(ctx, url, null, attachments, fileNames);
	}
}
