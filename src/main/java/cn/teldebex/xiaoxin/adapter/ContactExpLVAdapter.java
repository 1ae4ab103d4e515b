/*
 * Feeds an expandable contact list in which each group row shows a name and member count, and each
 * child row shows one user's avatar, name and role-coloured banner, plus a selection checkbox in
 * some view modes. The constructor and update both replace the whole group list and turn null into
 * an empty list, so the count and lookup methods never see null. Child and group rows reuse
 * inflated views through holder objects stored in the view tags. The adapter never changes a
 * user's checked flag itself: it shows User.isChecked at bind time and reports each checkbox tap
 * to the registered OnRefreshCheckedListener with the row's positions. Avatar taps open a chat for
 * forum-type entries and a profile screen for every other type.
 */
package cn.teldebex.xiaoxin.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.dto.ForumDTO;
import cn.teldebex.xiaoxin.model.ContactGroup;
import cn.teldebex.xiaoxin.model.User;
import cn.teldebex.xiaoxin.utils.UIUtils;
import cn.teldebex.xiaoxin.view.SignatureActivity;

import com.cysano.foxutils.media.BitmapManager;

import java.util.ArrayList;
import java.util.List;

public class ContactExpLVAdapter extends BaseExpandableListAdapter {
	private List<ContactGroup> groupList;
	private LayoutInflater inflater;
	private BitmapManager bitmapManager;
	private Context ctx;
	private String baseUrl;
	private String viewFlag;
	/**
	 * Holds the state asked for by the most recent checkbox tap; one field is shared by all rows
	 * and overwritten on every tap, so it carries no per-user meaning between taps.
	 */
	private boolean isChecked;
	private OnRefreshCheckedListener mRefreshCheckedListener;

	public OnRefreshCheckedListener getmRefreshCheckedListener() {
		return mRefreshCheckedListener;
	}

	public void setmRefreshCheckedListener(
			OnRefreshCheckedListener mRefreshCheckedListener) {
		this.mRefreshCheckedListener = mRefreshCheckedListener;
	}

	/**
	 * viewFlag decides whether child rows show checkboxes, and baseUrl is the prefix for avatar
	 * addresses built for users without one; the default photo is decoded once here and handed to
	 * the BitmapManager.
	 */
	public ContactExpLVAdapter(List<ContactGroup> groupList, Context ctx,
			String baseUrl, String viewFlag) {
		if (groupList != null) {
			this.groupList = groupList;
		} else {
			this.groupList = new ArrayList<ContactGroup>();
		}
		this.viewFlag = viewFlag;
		this.baseUrl = baseUrl;
		this.ctx = ctx;
		inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(
				ctx.getResources(), R.drawable.photo_default));
	}

	/**
	 * Swaps in a new data set and redraws the list; a null list empties the view instead of
	 * throwing.
	 */
	public void update(List<ContactGroup> groupList) {
		if (groupList != null) {
			this.groupList = groupList;
		} else {
			this.groupList = new ArrayList<ContactGroup>();
		}
		this.notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groupList.get(groupPosition).getList().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * A group whose user list is null reports no children.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return groupList.get(groupPosition).getList() != null ? groupList
				.get(groupPosition).getList().size() : 0;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewChildHolder holder;
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.item_conversation_contact_child,
					null);
			holder = new ViewChildHolder();
			holder.tvName = (TextView) view
					.findViewById(R.id.view_item_contact_child_tv);
			holder.ivIcon = (ImageView) view
					.findViewById(R.id.view_item_contact_child_icon);
			holder.cbSelected = (CheckBox) view
					.findViewById(R.id.cb_user_selected);
			holder.background = (LinearLayout) view
					.findViewById(R.id.layout_content_child);
			holder.identityBanner = view
					.findViewById(R.id.item_contact_owner);
			view.setTag(holder);
		} else {
			holder = (ViewChildHolder) view.getTag();
		}

		// The user is looked up on every bind because convertView may have last shown a different
		// row.
		final User u = groupList.get(groupPosition).getList()
				.get(childPosition);
		
		// res must be set before initFrom, which reads the banner colours through it.
		holder.res = ctx.getResources();
		holder.initFrom(u);
		// The id is kept as a string; for forum entries it is parsed back to a Long for the chat
		// DTO, so a non-numeric id would throw on that tap.
		final String id = u.getUserId() + "";
		final String role = u.getRole();
		final String type = u.getType();
		holder.ivIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forum entries open a chat with a DTO built from the id and name and a field id
				// fixed at 1; every other type opens the profile screen as a friend.
				if ("forum".equals(type)) {
					ForumDTO dto = new ForumDTO();
					dto.setId(Long.valueOf(id));
					dto.setFieldId(Long.valueOf(1));
					dto.setName(u.getName());
					UIUtils.toChatView(ctx, id, dto);
				} else
					seeProfile(id, role, SignatureActivity.TYPE_FRIEND);
			}
		});
		// With no avatar on the user, the address is built from baseUrl: for id 42 it is baseUrl
		// followed by account/42/avatar.
		String photo = u.getAvatar();
		if (photo == null) {
			photo = baseUrl + "account/" + id + "/avatar";
		}
		bitmapManager.loadAvatarBitmap(ctx, photo, id, role, holder.ivIcon);
		holder.tvName.setText(u.getName());
		// Checkboxes appear only in the three group-related view modes and never for users whose
		// role is "system"; otherwise they are set to GONE, so a recycled view does not keep a
		// visible box.
		if (viewFlag != null
				&& ("group_view".equals(viewFlag)
						|| "group_info_view".equals(viewFlag) || "group_members_view"
							.equals(viewFlag)) && !"system".equals(role)) {
		
			holder.cbSelected.setVisibility(View.VISIBLE);
			// The checked state is set on every bind because a recycled view may come from a
			// checked row.
			if (u.isChecked()) {
				holder.cbSelected.setChecked(true);
			} else {
				holder.cbSelected.setChecked(false);
			}
			// A tap reports the opposite of the user's current flag, with the group and child
			// positions, to the listener; the User is not modified here, and nothing is reported
			// when no listener is set.
			holder.cbSelected.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (u.isChecked()) {
						isChecked = false;
					} else {
						isChecked = true;
					}
					if (mRefreshCheckedListener != null) {
						mRefreshCheckedListener.refreshChecked(isChecked,
								groupPosition, childPosition);
					}
				}
			});
			// Users flagged by isHas get a disabled box with the enabled-checker background, so
			// they cannot be toggled; both branches are needed so a recycled view gets the right
			// look and state.
			if(u.isHas()){
				holder.cbSelected.setBackgroundResource(R.drawable.forum_members_checker_enable);
				holder.cbSelected.setEnabled(false);
			}else{
				holder.cbSelected.setBackgroundResource(R.drawable.forum_members_selected);
				holder.cbSelected.setEnabled(true);
			}
			
		} else {
			holder.cbSelected.setVisibility(View.GONE);
		}
		// Backgrounds alternate by child index, with a separate shape for a group's last child;
		// index 0 takes the "odd" drawables, so a last child at index 2 gets
		// shape_bg_contact_child_odd_last.
		if (childPosition % 2 == 0) { 
			if (isLastChild) {
				holder.background
						.setBackgroundResource(R.drawable.shape_bg_contact_child_odd_last);
			} else {
				holder.background
						.setBackgroundResource(R.drawable.shape_bg_contact_child_odd);
			}
		} else {
			if (isLastChild) {
				holder.background
						.setBackgroundResource(R.drawable.shape_bg_contact_child_even_last);
			} else {
				holder.background
						.setBackgroundResource(R.drawable.shape_bg_contact_child_even);
			}
		}
		return view;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ViewGroupHolder holder;
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.item_conversation_contact_group,
					parent, false);
			holder = new ViewGroupHolder();
			holder.ivTag = (ImageView) view
					.findViewById(R.id.view_item_contact_group_iv);
			holder.background = (LinearLayout) view
					.findViewById(R.id.layout_content_group);
			holder.tvName = (TextView) view
					.findViewById(R.id.view_item_contact_group_tv);
			holder.tvNum = (TextView) view
					.findViewById(R.id.view_item_contact_group_nums);
			view.setTag(holder);
		} else {
			holder = (ViewGroupHolder) view.getTag();
		}

		// The shown count is the larger of the loaded list size and the group's declared count: 3
		// loaded users with a count of 10 show 10, and 12 loaded with a count of 10 show 12; a
		// null list falls back to the declared count.
		int count = 0;
		List<User> userList = groupList.get(groupPosition).getList();
		if (userList != null
				&& userList.size() >= groupList.get(groupPosition).getCount()) {
			count = userList.size();
		} else {
			count = groupList.get(groupPosition).getCount();
		}
		String groupName = groupList.get(groupPosition).getName();
		String
				.format(ctx.getString(R.string.name_and_count), groupName, count);
		
		holder.tvName.setText(groupName);
		holder.tvNum.setText(String.valueOf(count));
		// The arrow shows whether the group is open; an expanded group gets the highlighted
		// background only when its count is non-zero.
		if (isExpanded) {
			holder.ivTag
					.setBackgroundResource(R.drawable.icon_conversion_contacts_bottem);
			if (count != 0) {
				holder.background.setBackgroundResource(R.drawable.shape_bg_contact_group_select);
			} else {
				holder.background
						.setBackgroundResource(R.drawable.shape_bg_contact_group);
			}
		} else {
			holder.ivTag
					.setBackgroundResource(R.drawable.icon_conversion_contacts_right);
			holder.background
					.setBackgroundResource(R.drawable.shape_bg_contact_group);
		}
		return view;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Opens SignatureActivity with the user id, role and type passed as intent extras.
	 */
	private void seeProfile(String uid, String role, String type) {
		Intent intent = new Intent();
		intent.putExtra("key_user_center_id", uid);
		intent.putExtra(SignatureActivity.TYPE, type);
		intent.putExtra(SignatureActivity.ROLE, role);
		intent.setClass(ctx, SignatureActivity.class);
		ctx.startActivity(intent);
	}

	static class ViewGroupHolder {
		public ImageView ivTag;
		public LinearLayout background;
		public TextView tvName;
		public TextView tvNum;
	}

	/**
	 * Caches the views of one child row together with the Resources that initFrom needs;
	 * identityBanner may be absent from the layout, and then initFrom does nothing.
	 */
	static class ViewChildHolder {
		public TextView tvName;
		public CheckBox cbSelected;
		public ImageView ivIcon;
		public LinearLayout background;
		public Resources res;
		public View identityBanner;
		
		/**
		 * Student, teacher and parent each get their own banner colour; any other role, null
		 * included, gets the group colour.
		 */
		public void initFrom(User item) {
			if (identityBanner != null) {
				if ("student".equals(item.getRole())) {
					identityBanner.setBackgroundColor(res.getColor(R.color.student_banner_color));
				} else if ("teacher".equals(item.getRole())) {
					identityBanner.setBackgroundColor(res.getColor(R.color.teacher_banner_color));
				}  else if ("parent".equals(item.getRole())) {
					identityBanner.setBackgroundColor(res.getColor(R.color.parent_banner_color));
				} else {
					identityBanner.setBackgroundColor(res.getColor(R.color.group_banner_color));
				}
			}
		}
	}

	/**
	 * Receives the checked state that a tap asks for, with the row's group and child positions, so
	 * the owner can update the model.
	 */
	public interface OnRefreshCheckedListener {
		public void refreshChecked(boolean isChecked, int groupPosition,
				int childPosition);
	}
}
