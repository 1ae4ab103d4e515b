/*
 * Serializable wrapper so a contact list can be cached as one object; the constructor stores the
 * given list reference and the getter returns that same reference.
 */
package cn.teldebex.chat.core.model;

import cn.teldebex.chat.core.entity.Contact;

import java.io.Serializable;
import java.util.List;

/**
 * A list of contacts, cached as one object.
 */
public class ContactListModel implements Serializable {

	private static final long serialVersionUID = -3529117840385390412L;

	private List<Contact> contacts;

	public ContactListModel(List<Contact> contacts) {
		this.contacts = contacts;
	}

	public List<Contact> getContacts() {
		return contacts;
	}
}
