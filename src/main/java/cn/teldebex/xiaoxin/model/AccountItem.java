/*
 * Wraps an Account for list display. It copies the account's fields, adds a selection flag and a
 * decoded photo, and converts back to an Account or to a ContactItem. Identity rests on the user
 * id alone.
 */
package cn.teldebex.xiaoxin.model;

import cn.teldebex.chat.core.entity.Contact;
import cn.teldebex.xiaoxin.entity.Account;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.model.FoxBitmap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class AccountItem extends Account {

	private boolean isSelected;
	private FoxBitmap photo;

	public AccountItem(Account account, boolean isSelected) {
		setId(account.getId());
		setPassword(account.getPassword());
		setPhotoJson(account.getPhotoJson());
		setUsername(account.getUsername());
		setName(account.getName());
		setOwenerId(account.getOwenerId());
		setRole(account.getRole());
		setUserId(account.getUserId());
		setDirector(account.getDirector());
		setSchoolId(account.getSchoolId());
		setClassId(account.getClassId());
		setStatus(account.getStatus());
		setEcampus(account.getEcampus());
		setApps(account.getApps());
		this.isSelected = isSelected;
		// Gson reads only fields marked @Expose, and it runs only when photoJson passes
		// StringUtils.isJson; otherwise photo stays null.
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
				.create();

		if (StringUtils.isJson(getPhotoJson())) {
			photo = gson.fromJson(getPhotoJson(), FoxBitmap.class);
		}
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean selected) {
		this.isSelected = selected;
	}

	public FoxBitmap getPhoto() {
		return photo;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AccountItem other = (AccountItem) obj;
		// Only the user id decides equality, so the same user with a different selection compares
		// equal. hashCode hashes the same id, with 0 for null.
		if (!getUserId().equals(other.getUserId()))
			return false;
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((getUserId() == null) ? 0 : getUserId().hashCode());
		return result;
	}

	public ContactItem toContactItem() {
		Contact contact = new Contact();
		contact.setId(getUserId());
		contact.setName(getName());
		contact.setType(getRole());
		contact.setPhotoJson(getPhotoJson());
		// Account holds director and ecampus as ints while Contact takes booleans: 0 maps to
		// false, and any other value, such as 2, maps to true.
		contact.setDirector(getDirector() == 0 ? false : true);
		contact.setSchoolId(getSchoolId());
		contact.setClassId(getClassId());
		contact.setStatus(getStatus());
		contact.setEcampus(getEcampus() == 0 ? false : true);
		contact.setApps(getApps());
		return new ContactItem(contact);
	}
	
	public Account toAccount() {
		// The selection flag and the decoded photo are not carried into the Account.
		Account account = new Account();
		account.setId(getId());
		account.setName(getName());
		account.setOwenerId(getOwenerId());
		account.setPassword(getPassword());
		account.setPhotoJson(getPhotoJson());
		account.setRole(getRole());
		account.setUserId(getUserId());
		account.setUsername(getUsername());
		account.setDirector(getDirector());
		account.setClassId(getClassId());
		account.setSchoolId(getSchoolId());
		account.setStatus(getStatus());
		account.setEcampus(getEcampus());
		account.setApps(getApps());
		return account;
	}
}
