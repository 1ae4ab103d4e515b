/*
 * Extends the chat Contact with a parsed avatar and a group name, built from a stored Contact,
 * from a User or from a ClassNoticeReceiver. The User and receiver constructors derive the pinyin
 * name fields from the name and write an avatar description to photoJson, then parse that JSON
 * back into photo so the field and the stored JSON agree. Role checks read the numeric type,
 * toContact copies back to a plain Contact and toConversation builds a chat Conversation. Equality
 * adds the name to Contact's own equality.
 */
package cn.teldebex.xiaoxin.model;

import cn.teldebex.chat.core.entity.Contact;
import cn.teldebex.chat.core.entity.Conversation;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.PinYinUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class ContactItem extends Contact{
	private static final long serialVersionUID = 1L;
	/**
	 * Avatar parsed from photoJson by a Gson that skips fields lacking the Expose annotation.
	 */
	private FoxBitmap photo;
	private String groupName;
    
    
    /**
     * Copies each listed Contact field one by one; any Contact field not set here keeps its
     * default.
     */
    public ContactItem(Contact contact){
    	setClustersJson(contact.getClustersJson());
    	setId(contact.getId());
    	setUid(contact.getUid());
    	setName(contact.getName());
    	setNameFirstPinYin(contact.getNameFirstPinYin());
    	setNamePinYinHeadChar(contact.getNamePinYinHeadChar());
    	setNameQuanPin(contact.getNameQuanPin());
    	setNamePinyin(contact.getNamePinyin());
    	setPhotoJson(contact.getPhotoJson());
    	setTeachCourse(contact.getTeachCourse());
    	setType(contact.getType());
    	setGroup(contact.getGroup());
    	setDirector(contact.isDirector());
    	setSchoolId(contact.getSchoolId());
    	setClassId(contact.getClassId());
    	setStatus(contact.getStatus());
    	setEcampus(contact.isEcampus());
    	GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
		Gson myGson = gsonBuilder.create();
		photo = myGson.fromJson(contact.getPhotoJson(), FoxBitmap.class);
    }
    
    public ContactItem(User user,String accountUrl,String groupName){
		GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
		Gson myGson = gsonBuilder.create();
		// When the user has a type, the id comes from getId and the status is that type; otherwise
		// the id is the user id and the status is null.
		if (user.getType()!=null) {
			setId(String.valueOf(user.getId()));
		}else {
			setId(String.valueOf(user.getUserId()));
		}
    	setAttachmentType(user.getAttachmentType());
    	setUid(String.valueOf(user.getUserId()));
    	setFieldId(String.valueOf(user.getFieldId()));
    	setForumId(String.valueOf(user.getForumId()));
    	setName(user.getName());
    	setNamePinYinHeadChar(PinYinUtils.getPinYinHeadChar(getName()));
    	// Takes the first character of the pinyin initials, so the initials string must not be
    	// empty.
    	setNameFirstPinYin(getNamePinYinHeadChar().substring(0, 1));
    	setNameQuanPin(PinYinUtils.getPingYin(getName()));
    	setNamePinyin(PinYinUtils.getPinYinHeadChar(getName()));
    	setMsg(user.getMsg());
    	FoxBitmap photo = new FoxBitmap();
		photo.setId(String.valueOf(user.getUserId()));
		photo.setDownloadState(0);
		// For user id 42 the avatar URL is accountUrl followed by
		// "account/42/avatar?default=false".
		String url = accountUrl + "account/" + user.getUserId() + "/avatar?default=false";
		photo.setUrl(url);
		setPhotoJson(myGson.toJson(photo));
		if (user.getType()!=null) {
			setStatus(user.getType());
		}else {
			setStatus(null);
		}
		// Maps role to type: teacher 4, parent 5, student 6, and admin, system or district 7; an
		// empty role counts as teacher, and any other role leaves the type unchanged.
		if(!StringUtils.isEmpty(user.getRole())){
			if(user.getRole().equals("teacher")){
				setType(4);
			}else if(user.getRole().equals("student")){
				setType(6);
			}else if(user.getRole().equals("parent")){
				setType(5);
			}else if(user.getRole().equals("admin")||user.getRole().equals("system"
					)||user.getRole().equals("district")){
				setType(7);
			}
		}else{
			setType(4);
		}
		setGroupName(groupName);
		this.photo = myGson.fromJson(getPhotoJson(), FoxBitmap.class);
	}

	/**
	 * Builds a contact from only the receiver's id and name plus the derived pinyin and avatar;
	 * uid, status, type and message keep their defaults.
	 */
	public ContactItem(ClassNoticeReceiver user,String accountUrl,String groupName) {
		GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
		Gson myGson = gsonBuilder.create();
		setId(String.valueOf(user.getId()));
		setName(user.getName());
		setNamePinYinHeadChar(PinYinUtils.getPinYinHeadChar(getName()));
		setNameFirstPinYin(getNamePinYinHeadChar().substring(0, 1));
		setNameQuanPin(PinYinUtils.getPingYin(getName()));
		setNamePinyin(PinYinUtils.getPinYinHeadChar(getName()));
		FoxBitmap photo = new FoxBitmap();
		photo.setId(user.getId());
		photo.setDownloadState(0);
		String url = accountUrl + "account/" + user.getId() + "/avatar?default=false";
		photo.setUrl(url);
		setPhotoJson(myGson.toJson(photo));
		setGroupName(groupName);
		this.photo = myGson.fromJson(getPhotoJson(), FoxBitmap.class);
	}

	public FoxBitmap getPhoto() {
    	return photo;
    }

    public String getGroupName() {
    	return groupName;
    }

    public void setGroupName(String groupName) {
    	this.groupName = groupName;
    }

    public void setPhoto(FoxBitmap photo) {
    	this.photo = photo;
    }

    /**
     * Admins, type 7, count as teachers too.
     */
    public boolean isTeacher(){
    	return getType()==4||isAdmin();
    }
    
    public boolean isParent(){
    	return getType()==5;
    }
    
    public boolean isStudent(){
    	return getType()==6;
    }
    
    public boolean isAdmin(){
    	return getType()==7;
    }
    
    /**
     * Copies back to a plain Contact; uid, director flag, school id and class id are not carried
     * over.
     */
    public Contact toContact(){
		Contact contact = new Contact();
		contact.setClustersJson(getClustersJson());
		contact.setGroup(getGroup());
		contact.setId(getId());
		contact.setName(getName());
		contact.setNameFirstPinYin(getNameFirstPinYin());
		contact.setNamePinYinHeadChar(getNamePinYinHeadChar());
		contact.setNameQuanPin(getNameQuanPin());
		contact.setNamePinyin(getNamePinyin());
		contact.setPhotoJson(getPhotoJson());
		contact.setStatus(getStatus());
		contact.setTeachCourse(getTeachCourse());
		contact.setType(getType());
		contact.setRole(getRole());
		contact.setEcampus(isEcampus());
		return contact;
    }
    
	/**
	 * For a "forum" status the contact id is the forum id, the conversation id is the field id and
	 * the type is 1; otherwise the uid and id are used. The avatar URL is built from getId in both
	 * cases, messages are null and the content is this item's msg.
	 */
	public Conversation toConversation(String accountUrl){
		GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
		Gson myGson = gsonBuilder.create();
		Conversation conversation = new Conversation();
		conversation.setChatMessages(null);
		Contact contact = new Contact();
		if("forum".equals(getStatus())){
			contact.setId(String.valueOf(getForumId()));
			conversation.setId(String.valueOf(getFieldId()));
			conversation.setType(1);
		}else{
			contact.setId(getUid());
			conversation.setId(String.valueOf(getId()));
		}
		FoxBitmap photo = new FoxBitmap();
		photo.setId(getId());
		photo.setDownloadState(0);
		String url = accountUrl + "account/" + getId() + "/avatar?default=false";
		photo.setUrl(url);
		contact.setName(getName());
		contact.setPhotoJson(myGson.toJson(photo));
		conversation.setContact(contact);
		conversation.setContent(getMsg());
		conversation.setTitle(getName());
		return conversation;
	}

	/**
	 * Mixes the name into Contact's hash so that items equal under equals, which also compares
	 * names, hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result
				+ ((getName() == null) ? 0 : getName().hashCode());
		return result;
	}

	/**
	 * Equal only when Contact's equality holds, the classes match exactly and the names are both
	 * null or equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		ContactItem other = (ContactItem) obj;
		if (getName() == null) {
			if (other.getName() != null)
				return false;
		} else if (!getName().equals(other.getName()))
			return false;
		return true;
	}
	
}
