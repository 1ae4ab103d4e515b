/*
 * Stores and lists Group entities through a Session on the local database, with initDB called at
 * the start of every method. loadGroups returns all stored groups regardless of userId.
 */
package cn.teldebex.xiaoxin.manager.chat;

import android.content.Context;

import cn.teldebex.chat.core.entity.Group;
import cn.teldebex.chat.core.service.GroupService;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxdb.core.Session;
import com.cysano.foxdb.core.Transaction;

import java.util.List;

public class GroupServiceImpl implements GroupService {
	private Session session;
	private FoxDB db;
	public final static String TAG = "LeChat-GroupServiceImpl";
	
	@Override
	public List<Group> loadGroups(Context context, String userId) {
		initDB(context);
		return session.list(Group.class);
	}

	@Override
	public void addGroup(Group group, Context context) {
		initDB(context);
		session.save(group);
	}

	@Override
	public void addGroups(List<Group> groups, Context context) {
		initDB(context);
		// All groups are saved inside one transaction, which is committed after the loop.
		Transaction tx = session.beginTransaction();
		try {
			for(Group group : groups){
				session.save(group);
			}
			tx.commit();
		} finally {
			tx.rollback();
		}
	}

	private void initDB(Context context){
	}
	
}
