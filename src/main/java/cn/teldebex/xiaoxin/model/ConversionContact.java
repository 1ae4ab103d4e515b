package cn.teldebex.xiaoxin.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The receiver groups the server lists for a user ("receivers/group/classify"). Its shape depends
 * on the user's role, so each role has its own class; getExGroups turns any of them into the
 * contact groups the app shows, the friends group first.
 */
public class ConversionContact {

	/**
	 * Name of the friends group.
	 */
	public static final String MY_FRIEND = "我的好友";
	private static final String MY_STUDENT = "我的学生";
	private static final String MY_TEACHER = "我的老师";
	private static final String MY_CLASSMATE = "我的同学";
	private static final String ALL_TEACHER = "全体老师";
	private static final String PARENT = "家长";

	/**
	 * The friends group is always there, empty when the server sent no friends.
	 */
	private static List<ContactGroup> friendGroup(List<User> friends) {
		List<ContactGroup> groups = new ArrayList<ContactGroup>();
		groups.add(new ContactGroup(MY_FRIEND, friends == null ? new ArrayList<User>() : friends));
		return groups;
	}

	/**
	 * Any other group is there only when the server sent its list.
	 */
	private static void addGroup(List<ContactGroup> groups, String name, List<User> users) {
		if (users != null) {
			groups.add(new ContactGroup(name, users));
		}
	}

	/**
	 * 老师: friends, own students, their parents and the school's teachers.
	 */
	public static class TeacherContact {
		private List<User> friends;
		private List<User> students;
		private List<User> parents;
		private List<User> teachers;

		public List<ContactGroup> getExGroups() {
			List<ContactGroup> groups = friendGroup(friends);
			addGroup(groups, MY_STUDENT, students);
			addGroup(groups, PARENT, parents);
			addGroup(groups, ALL_TEACHER, teachers);
			return groups;
		}
	}

	/**
	 * 家长: friends, the child's teachers and the other parents of the class.
	 */
	public static class ParentContact {
		private List<User> friends;
		private List<User> teachers;
		private List<User> parents;

		public List<ContactGroup> getExGroups() {
			List<ContactGroup> groups = friendGroup(friends);
			addGroup(groups, MY_TEACHER, teachers);
			addGroup(groups, PARENT, parents);
			return groups;
		}
	}

	/**
	 * 学生: friends, own teachers and classmates.
	 */
	public static class StudentContact {
		private List<User> friends;
		private List<User> teachers;
		private List<User> classmates;

		public List<ContactGroup> getExGroups() {
			List<ContactGroup> groups = friendGroup(friends);
			addGroup(groups, MY_TEACHER, teachers);
			addGroup(groups, MY_CLASSMATE, classmates);
			return groups;
		}
	}
}
