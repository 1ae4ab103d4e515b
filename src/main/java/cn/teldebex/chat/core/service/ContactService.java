/*
 * Declares contact operations: loading a user's contacts or related contacts, logging in,
 * searching by a type and key, and adding one or several contacts for a user. Login reports
 * failure through the unchecked ContactLoginException, while every other method declares the
 * checked HttpException.
 */
package cn.teldebex.chat.core.service;

import android.content.Context;

import cn.teldebex.chat.core.entity.Contact;
import cn.teldebex.chat.core.entity.Receivers;
import cn.teldebex.chat.core.exception.ContactLoginException;

import com.cysano.foxutils.exception.HttpException;

import java.util.List;

/**
 * 联系人相关服务
 */
public interface ContactService {

	Receivers loadContacts(String username, Context context) throws HttpException;

	List<Contact> loadRelativeContacts(String username, Context context) throws HttpException;

	Contact login(String username, String password, boolean remember,
			Context context) throws ContactLoginException;

	List<Contact> listContactsBy(String type, String key, Context context)
			throws HttpException;

	void addContact(String username, Contact contact2Add, Context context)
			throws HttpException;

	void addContacts(String username, List<Contact> contacts2Add, Context context)
			throws HttpException;

}
