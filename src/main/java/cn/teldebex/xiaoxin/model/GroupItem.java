/*
 * Wraps a chat Group and lazily adds two derived values: its member contacts, parsed once from
 * contactsJson, and a photo bitmap, loaded once from photoPath or a default drawable. Both are
 * cached in fields, so later changes to the JSON or path are not seen after the first load. Groups
 * are identified by id.
 */
package cn.teldebex.xiaoxin.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import cn.teldebex.chat.core.entity.Contact;
import cn.teldebex.chat.core.entity.Group;
import cn.teldebex.chat.core.service.ContactService;
import cn.teldebex.xiaoxin.R;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.BitmapUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.util.List;

public class GroupItem extends Group{
    public static final String TAG = "LeChat-GroupItem";
	
    private Bitmap photo;
    private List<Contact> contacts;
    
    
    public GroupItem(Group group) {
    	setContactsJson(group.getContactsJson());
    	setCreateDate(group.getCreateDate());
    	setGroupType(group.getGroupType());
    	setId(group.getId());
    	setModifyDate(group.getModifyDate());
    	setName(group.getName());
    	setPhotoPath(group.getPhotoPath());
    }


	/**
	 * Parses only for group type 0 and only while no contacts are cached; type 1, other types or
	 * empty JSON return the cached value, which may be null.
	 */
	public List<Contact> getContacts(ContactService contactService,Context context) {
		if (!StringUtils.isEmpty(this.getContactsJson())&&contacts==null) {
			//判断是普通群组还是临时组
			if (getGroupType()==0) {
				//普通群组
				Gson gson = new Gson();  
				Type typeOfT = new TypeToken<List<Contact>>(){}.getType();  // 将Json数据转换成Java对象
				contacts = gson.fromJson(this.getContactsJson(),  
						                 typeOfT);
			}else if (getGroupType()==1) {
				//临时组
			}
		
		}
		return contacts;
	}


	public void setContacts(List<Contact> contacts) {
		this.contacts = contacts;
	}
    
    
	/**
	 * @return the photo
	 */
	public Bitmap photo(Context context) {
		// A missing file falls back to the default drawable, as does an empty path; either way the
		// result is cached for later calls.
		if (!StringUtils.isEmpty(this.getPhotoPath())&&photo==null) {
			Log.d(TAG, "第一次加载照片");
			try {
				photo = BitmapUtils.loadBitmapFromSdCard(context, this.getPhotoPath());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.photo_default);
			}
			
		}else if(photo ==null){
			photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.photo_default);
		}
		return photo;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (getClass() != o.getClass())
			return false;
		GroupItem item = (GroupItem) o;
		if (!this.getId().equals(item.getId())) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Hash uses only the id, matching equals.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((getId() == null) ? 0 : getId().hashCode());
		return result;
	}

}
