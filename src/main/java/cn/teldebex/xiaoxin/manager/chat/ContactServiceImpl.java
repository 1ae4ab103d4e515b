/*
 * Serves contacts from two sources: a local database opened as db_chat.db, and the server over
 * HTTP. The remote methods get an HttpUtils from beans.xml, build URLs from its host plus a
 * "xiaoxun/services/lexin/" path, and parse the JSON reply with gsonNormal into DTOs. Each DTO is
 * turned into a Contact using the host plus "xiaoxun/" as its base. The local methods reopen the
 * database before each save or query. Login sends the credentials encrypted in the URL path and,
 * when it succeeds, stores profile values in shared preferences.
 */
package cn.teldebex.xiaoxin.manager.chat;

import android.content.Context;

import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.chat.core.entity.Contact;
import cn.teldebex.chat.core.entity.Receivers;
import cn.teldebex.chat.core.exception.ContactLoginException;
import cn.teldebex.chat.core.service.ContactService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.dto.ContactDTO;
import cn.teldebex.xiaoxin.manager.dto.ReceiversDTO;
import cn.teldebex.xiaoxin.manager.dto.RelativeContactDto;
import cn.teldebex.xiaoxin.utils.CustomPrivateKeyCipher;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxdb.core.Session;
import com.cysano.foxdb.core.Transaction;
import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.db.DbUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactServiceImpl implements ContactService {
	private Session session;
	private DbUtils db;
	private BeanFactory beanFactory;
	private HttpUtils httpUtils;
	public final static String TAG = "LeChat-ContactServiceImpl";
	// 是否排除未用@Expose注解的字段
	private GsonBuilder builder = new GsonBuilder()
			.excludeFieldsWithoutExposeAnnotation();
	private Gson gsonExtend = builder.create();
	private Gson gsonNormal = new Gson();

	/**
	 * One cipher instance serves every login through getPrivateCipherAuthKey.
	 */
	private final CustomPrivateKeyCipher privateKeyCipher = new CustomPrivateKeyCipher(
			"<CIPHER_KEY_PLACEHOLDER>");

	/**
	 * The beans.xml factory is built only on the first call, and httpUtils is set at the same
	 * time. Later calls reuse both, so any method that reads httpUtils must call this first.
	 */
	private void initBeans(Context context) {
		if (beanFactory == null) {
			beanFactory = new XmlBeanFactory("beans.xml", context);
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
		}
	}

	/**
	 * 添加联系人
	 */
	@Override
	public void addContact(String userId, Contact contact, Context context) {
		// Reopens the database before saving, because session is only set by initDB.
		initDB(context);
		session.save(contact);
	}

	/**
	 * 添加联系人集合
	 */
	@Override
	public void addContacts(String userId, List<Contact> contacts,
			Context context) {
		initDB(context);
		// All contacts are saved inside one transaction, which is committed after the loop. An
		// empty list commits without saving anything.
		Transaction tx = session.beginTransaction();
		try {
			for (Contact contact : contacts) {
				session.save(contact);
			}
			tx.commit();
		} finally {
			tx.rollback();
		}
	}

	/**
	 * 初始化数据库设备
	 * 
	 * @param context
	 */
	private void initDB(Context context) {
		// Each call replaces db and session with new objects for the same file, db_chat.db, at
		// schema version 1.
		db = FoxDB.create(context, "db_chat.db", 1);
		session = new Session(context, "db_chat.db");
	}

	/**
	 * 获得联系人集合
	 */
	@Override
	public Receivers loadContacts(String userId, Context context)
			throws HttpException {
		/**
		 * 请求联系人列表
		 */
		List<Contact> clazz = new ArrayList<Contact>();
		List<Contact> frend = new ArrayList<Contact>();
		Receivers receiver = new Receivers();
		initBeans(context);
		String result;
		try {
			// For user id 42 the URL is host + "xiaoxun/services/lexin/pm/42/receivers/classify".
			result = httpUtils
					.httpGetForString(
							context,
							httpUtils.getHost() + "xiaoxun/services/lexin/pm/"
									+ userId + "/receivers/classify");
		} catch (HttpException e) {
			// The original cause is dropped, and the caller gets the "server not responding"
			// resource message instead.
			throw new HttpException(
					R.string.ex_login_failed_server_not_response, context);
		}

		/**
		 * 解析联系人
		 */
		if (!StringUtils.isEmpty(result)) {
			try {
				ReceiversDTO receivers = gsonNormal.fromJson(result,
						ReceiversDTO.class);
				// A list is set only when the server sends a non-empty group; otherwise that field
				// keeps the default from new Receivers().
				if (!CollectionUtils.isEmpty(receivers.getClazz())) {
					for (ContactDTO dto : receivers.getClazz()) {
						Contact contact = dto.toContact(httpUtils.getHost()
								+ "xiaoxun/");
						clazz.add(contact);
					}
					receiver.setClazz(clazz);
				}
				if (!CollectionUtils.isEmpty(receivers.getFriend())) {
					for (ContactDTO dto : receivers.getFriend()) {
						Contact contact = dto.toContact(httpUtils.getHost()
								+ "xiaoxun/");
						frend.add(contact);
					}
					receiver.setFriend(frend);
				}
			} catch (JsonSyntaxException e) {
				// Malformed JSON is reported with the same message as an unreachable server.
				throw new HttpException(
						R.string.ex_login_failed_server_not_response, context);
			}
		}
		return receiver;
	}

	@Override
	public List<Contact> listContactsBy(String userId, String groupId,
			Context context) {
		initDB(context);
		// Returns the stored contacts whose group_id column equals groupId.
		return session.list("group_id = ?",
				new Object[] { groupId }, Contact.class);
	}

	/*
	 * * (non-Javadoc)
	 * 
	 * @see cn.teldebex.chat.core.service.ContactService#login(java.lang.String,
	 * java.lang.String, boolean, android.content.Context)
	 */
	@Override
	public Contact login(String username, String password, boolean isRememberMe,
			Context context) throws ContactLoginException {
		String result;
		final String GET_LOGIN_API = "xiaoxun/services/lexin/login/";
		initBeans(context);
		try {
			// The path ends with the encrypted credential string, and noSchoolLogin=true is added
			// through formatUrl.
			String url = httpUtils.getHost() + GET_LOGIN_API
					+ this.getPrivateCipherAuthKey(username, password);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("noSchoolLogin", "true");
			url = httpUtils.formatUrl(url, params);
			result = httpUtils.httpGetForString(context, url);
		} catch (HttpException e) {
			throw new ContactLoginException(context,
					R.string.ex_login_failed_server_not_response);
		} catch (Exception e) {
			// Any other failure while building the URL or sending the request, such as an error
			// during encryption, is reported as invalid credentials.
			throw new ContactLoginException(context,
					R.string.ex_login_failed_username_or_password_invalide);
		}
		// If the reply is empty, this null is returned and no exception is thrown.
		Contact contact = null;

		if (!StringUtils.isEmpty(result)) {
			try {
				ContactDTO contactDTO = gsonNormal.fromJson(result,
						ContactDTO.class);

				// On failure the server's own message is preferred, and the generic
				// invalid-credentials resource is used only when that message is empty.
				if (!contactDTO.isSuccess()) {
					if (!StringUtils.isEmpty(contactDTO.getMessage())) {
						throw new ContactLoginException(
								contactDTO.getMessage());
					} else {
						throw new ContactLoginException(context,
								R.string.ex_login_failed_username_or_password_invalide);
					}
				} else {
					// 记住乐信视频vfsUrl
					SharedPreferenceUtils prefer = AppContext
							.getSharedPreferenceUtils();
					// The preferences are written before the userId check below, so they are
					// updated even when the login then fails for a missing userId.
					prefer.put("key_vfsUrl", contactDTO.getVfsUrl());

					//记录用户名称
					prefer.put("key_app_username", contactDTO.getUsername());
					
					// 记住学分信息
					if (contactDTO.getCreditGet() == null) {
						// A missing credit value removes its key, so a value from an earlier login
						// does not remain.
						prefer.remove("key_creditGet");
					} else {
						prefer.put("key_creditGet", contactDTO.getCreditGet());
					}
					if (contactDTO.getCreditLast() == null) {
						prefer.remove("key_creditLast");
					} else {
						prefer.put("key_creditLast", contactDTO.getCreditLast());
					}
					if (contactDTO.getCreditLevel() == null) {
						prefer.remove("key_creditLevel");
					} else {
						prefer.put("key_creditLevel",
								contactDTO.getCreditLevel());
					}

					// A successful reply must also carry a non-empty userId before a Contact is
					// built.
					if (!StringUtils.isEmpty(contactDTO.getUserId())) {
						contact = contactDTO.toContact(httpUtils.getHost()
								+ "xiaoxun/");
					} else {
						throw new ContactLoginException(context,
								R.string.ex_login_failed_username_or_password_invalide);
					}
				}
			} catch (JsonSyntaxException e) {
				// Only JSON syntax errors are caught here. A ContactLoginException thrown inside
				// the try passes straight out to the caller.
				throw new ContactLoginException(context,
						R.string.ex_login_failed_server_not_response);
			}
		}
		return contact;
	}

	/**
	 * 
	 * Desc: 获取收件人列表
	 * 
	 * @param userId
	 * @param context
	 * @throws HttpException
	 */
	@Override
	public List<Contact> loadRelativeContacts(String userId, Context context)
			throws HttpException {
		List<Contact> contacts = new ArrayList<Contact>();
		initBeans(context);
		String result;
		try {
			result = httpUtils.httpGetForString(context, httpUtils.getHost()
					+ "xiaoxun/services/lexin/postMessage/essay/" + userId
					+ "/recipient");
		} catch (HttpException e) {
			throw new HttpException(
					R.string.ex_login_failed_server_not_response, context);
		}

		/**
		 * 解析联系人
		 */
		if (!StringUtils.isEmpty(result)) {
			try {
				// The reply is a JSON array, so a TypeToken keeps the List element type, which is
				// erased at runtime.
				List<RelativeContactDto> relativeContactDTOs = gsonNormal
						.fromJson(
								result,
								new TypeToken<List<RelativeContactDto>>() {
								}.getType());
				if (!CollectionUtils.isEmpty(relativeContactDTOs)) {
					for (RelativeContactDto dto : relativeContactDTOs) {
						Contact contact = dto.toContact(httpUtils.getHost()
								+ "xiaoxun/");
						contacts.add(contact);
					}
				}
			} catch (JsonSyntaxException e) {
				throw new HttpException(
						R.string.ex_login_failed_server_not_response, context);
			}
		}
		return contacts;
	}

	/**
	 * Builds a JSON object with username and password keys from a HashMap, then encrypts that text
	 * to use as a URL path segment.
	 */
	private String getPrivateCipherAuthKey(String username, String password) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("username", username);
		map.put("password", password);
		String authKey = gsonNormal.toJson(map);
		return privateKeyCipher.encrypt(authKey);
	}

}
