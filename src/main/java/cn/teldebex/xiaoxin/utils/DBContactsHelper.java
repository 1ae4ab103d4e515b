/*
 * Keeps contact groups in the DbUtils User table as flat rows, scoped by the owner uid: each group
 * becomes one title row plus one row per member, all carrying the group name. findAll rebuilds the
 * groups from those rows, and the delete methods remove rows by member userId or by owner uid.
 * Every method catches DbException, prints it and carries on, so callers see a fallback value
 * rather than an error.
 */
package cn.teldebex.xiaoxin.utils;

import cn.teldebex.xiaoxin.model.ContactGroup;
import cn.teldebex.xiaoxin.model.User;

import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import java.util.ArrayList;
import java.util.List;

public class DBContactsHelper {
	private static DBContactsHelper instance = null;

	private DBContactsHelper() {
	}

	public static DBContactsHelper getInstance() {
		if (instance == null) {
			instance = new DBContactsHelper();
		}
		return instance;
	}

	/**
	 * Writes a title row flagged groupTitle with the group's name, then stamps each member with
	 * that name and uid before saving it. A null member list yields only the title row. The first
	 * DbException ends the loop.
	 */
	public void save(DbUtils db, List<ContactGroup> list, String uid) {
		try {
			for (int i = 0; i < list.size(); i++) {
				List<User> userLists = list.get(i).getList();
				String gName = list.get(i).getName();
				User guser = new User();
				guser.setGname(gName);
				guser.setUid(uid);
				guser.setGroupTitle(true);
				db.save(guser);

				if (userLists != null) {
					int usersSize = userLists.size();
					for (int j = 0; j < usersSize; j++) {
						User user = userLists.get(j);
						user.setGname(gName);
						user.setUid(uid);
						db.save(user);
					}
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void save(DbUtils db, User user) {
		try {
			db.save(user);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public boolean isExist(DbUtils db, String uid, String userId) {
		// Starts true, so a DbException makes the answer true.
		boolean isExist = true;
		try {
			WhereBuilder where = WhereBuilder.b("userId", "=", userId);
			where.and("uid", "=", uid);
			User user = db.findFirst(User.class, where);
			if (user == null)
				isExist = false;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return isExist;
	}

	/**
	 * Matches any row, title rows included, whose owner uid equals the argument.
	 */
	public boolean isContactsExist(DbUtils db, String userId) {
		boolean isExist = true;
		try {
			WhereBuilder where = WhereBuilder.b("uid", "=", userId);
			User user = db.findFirst(User.class, where);
			if (user == null)
				isExist = false;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return isExist;
	}

	/**
	 * Groups rows by gname in the order they are read; the first row seen for a name creates the
	 * group, and title rows only create groups and never join them. Example: rows [title A, u1 in
	 * A, u2 in B] give A:[u1] and B:[u2]. Returns an empty list for no rows and null on a
	 * DbException.
	 */
	public List<ContactGroup> findAll(DbUtils db, String uid) {
		List<ContactGroup> list = null;
		try {
			list = new ArrayList<ContactGroup>();
			Selector selector = Selector.from(User.class);
			WhereBuilder where = WhereBuilder.b("uid", "=", uid);
			where.and("isNewF", "is", null);
			selector.where(where);
			List<User> userList = db.findAll(selector);
			if (userList == null) {
				return null;
			}
			List<User> users = null;
			for (User user : userList) {
				boolean state = false;
				for (ContactGroup cgroup : list) {
					if (cgroup.getName().equals(user.getGname())) {
						if (!user.isGroupTitle()) {
							// Adds to the list of the group with this name.
							cgroup.getList().add(user);
						}
						state = true;
					}
				}
				if (!state) {
					users = new ArrayList<User>();
					ContactGroup cg = new ContactGroup();
					if (!user.isGroupTitle()) {
						users.add(user);
					}
					cg.setName(user.getGname());
					cg.setList(users);
					list.add(cg);
				}
			}
		} catch (DbException e) {
			list = null;
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Matches the argument against the member userId column, not the owner uid.
	 */
	public void delete(DbUtils db, String uid) {
		try {
			WhereBuilder where = WhereBuilder.b("userId", "=", uid);
			db.delete(User.class, where);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes all of this owner's rows, title rows included.
	 */
	public void deleteAll(DbUtils db, String uid) {
		try {
			WhereBuilder where = WhereBuilder.b("uid", "=", uid);
			db.delete(User.class, where);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
}
