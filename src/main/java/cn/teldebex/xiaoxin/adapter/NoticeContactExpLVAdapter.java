/*
 * Shows notice receivers in expandable groups. Each group header has a name, a checked/total
 * count, an expand arrow and a select-all check box, and each child row has an avatar, a name and
 * a check box. Check state is read from ClassNoticeGroup and ClassNoticeReceiver. A child click
 * leaves the model untouched and only reports the wanted new state through
 * OnRefreshCheckedListener. A group click sets the group's flag itself, clears its count on
 * uncheck, then calls the listener and redraws. The listener owner therefore has to update
 * receiver flags and counts for child changes to reach the model.
 */
package cn.teldebex.xiaoxin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.ClassNoticeGroup;
import cn.teldebex.xiaoxin.model.ClassNoticeReceiver;

import com.cysano.foxutils.media.BitmapManager;

import java.util.ArrayList;
import java.util.List;

public class NoticeContactExpLVAdapter extends BaseExpandableListAdapter {

    private List<ClassNoticeGroup> groupList;
    private LayoutInflater inflater;
    private Context ctx;
    private BitmapManager bitmapManager;
    /**
     * A format string with two placeholders, filled with the group's checked count and its member
     * count.
     */
    private String countStr;
    /**
     * The prefix passed to Constants.buildLoadAvatarUrl for every child avatar.
     */
    private String baseUrl;
	private String viewFlag;
	private OnRefreshCheckedListener mRefreshCheckedListener;
	/**
	 * Holds the last toggled state computed in a child click; it is only read to pass that state
	 * to the listener.
	 */
	private boolean isChecked;
    
    public OnRefreshCheckedListener getmRefreshCheckedListener() {
		return mRefreshCheckedListener;
	}
	public void setmRefreshCheckedListener(
			OnRefreshCheckedListener mRefreshCheckedListener) {
		this.mRefreshCheckedListener = mRefreshCheckedListener;
	}
	/**
	 * A null list is swapped for an empty one, so getGroupCount returns 0 instead of failing.
	 */
	public NoticeContactExpLVAdapter(List<ClassNoticeGroup> conList, Context context,String baseUrl,String viewFlag) {
        if(conList!=null){
            groupList = conList;
        }else{
            groupList = new ArrayList<ClassNoticeGroup>();
        }
        this.viewFlag = viewFlag;
        this.baseUrl = baseUrl;
        ctx = context;
        countStr = ctx.getResources().getString(R.string.notice_constants_count);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bitmapManager = AppContext.getInstance().getBitmapManager();
    }
    /**
     * Applies the same null rule as the constructor, then redraws both groups and children.
     */
    public void update(List<ClassNoticeGroup> conList){
        if(conList!=null){
            groupList = conList;
        }else{
            groupList = new ArrayList<ClassNoticeGroup>();
        }
        notifyDataSetChanged();
    }
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groupList.get(groupPosition).getList().get(childPosition);
    }
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }
    @Override
    public int getChildrenCount(int groupPosition) {
        // A group whose receiver list is null reports zero children.
        return groupList.get(groupPosition).getList()!=null?groupList.get(groupPosition).getList().size():0;
    }
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        final ViewChildHolder holder;
        if(view==null){
            view = inflater.inflate(R.layout.item_notice_conversation_contact_child, null);
            holder = new ViewChildHolder();
            holder.tvName   = (TextView)view.findViewById(R.id.view_item_contact_child_tv);
            holder.ivIcon   = (ImageView)view.findViewById(R.id.view_item_contact_child_icon);
            holder.cbSelected = (CheckBox)view.findViewById(R.id.cb_user_selected);
            view.setTag(holder);
        }else{
            holder = (ViewChildHolder)view.getTag();
        }
        // The id is turned into text and cut after its last colon; "abc:123" becomes "123", and an
        // id with no colon stays whole because lastIndexOf gives -1 and substring(0) keeps
        // everything.
        String id = ""+groupList.get(groupPosition).getList().get(childPosition).getId();
        id = id.substring(id.lastIndexOf(":")+1);
        // The role argument is always an empty string here.
        bitmapManager.loadAvatarBitmap(ctx, Constants.buildLoadAvatarUrl(baseUrl, id), id,"" ,holder.ivIcon);
        holder.tvName.setText(groupList.get(groupPosition).getList().get(childPosition).getName());
        //判断该用户是否在已选列表中
		if (groupList.get(groupPosition).getList().get(childPosition).isChecked()) {
			holder.cbSelected.setChecked(true);
		} else {
			holder.cbSelected.setChecked(false);
		}
        // A new listener is attached on every bind, capturing this row's group and child
        // positions.
        holder.cbSelected.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//如果用户是已勾选的，则取消勾选状态，否则勾选
				if (groupList.get(groupPosition).getList().get(childPosition).isChecked()) {
					isChecked = false;
				} else {
					isChecked = true;
				}
				//刷新该用户状态
				if (mRefreshCheckedListener != null) {
					mRefreshCheckedListener.refreshChecked(isChecked,groupPosition,childPosition);
				}
			}
		});
        return view;
    }
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewGroupHolder holder;
        View view=convertView;
        if(view==null){
            view = inflater.inflate(R.layout.item_notice_conversation_contact_group, null);
            holder = new ViewGroupHolder();
            holder.ivTag   = (ImageView)view.findViewById(R.id.view_item_contact_group_iv);
            holder.tvName  = (TextView)view.findViewById(R.id.view_item_contact_group_tv);
            holder.tvNum   = (TextView)view.findViewById(R.id.view_item_contact_group_nums);
            holder.chechAll = (CheckBox) view.findViewById(R.id.view_item_contact_check_all);
            view.setTag(holder);
        }else{
            holder = (ViewGroupHolder)view.getTag();
        }

        holder.tvName.setText(groupList.get(groupPosition).getName());

        List<ClassNoticeReceiver> userList = groupList.get(groupPosition).getList();
        if(userList!=null){
        	    //根据已选数量和该组内人数刷新ui
            holder.tvNum.setText(String.format(countStr,""+groupList.get(groupPosition).getCheckedCount(),String.valueOf(userList.size())));
            // An empty group disables select-all, and a null list below also disables it and shows
            // 0 of 0.
            if (userList.size() == 0) {
            	holder.chechAll.setEnabled(false);
            } else {
            	holder.chechAll.setEnabled(true);
			}
        }
        else{
        	    holder.chechAll.setEnabled(false);
            holder.tvNum.setText(String.format(countStr, "0","0"));
        }
        // The arrow drawable follows the expanded state on every bind.
        if(isExpanded){
            holder.ivTag.setBackgroundResource(R.drawable.icon_conversion_contacts_bottem);
        }else {
            holder.ivTag.setBackgroundResource(R.drawable.icon_conversion_contacts_right);
        }
        
        //判断该组是否是勾选状态
        
        if (groupList.get(groupPosition).isChecked()) {
			holder.chechAll.setChecked(true);
		} else {
			holder.chechAll.setChecked(false);
		}
        holder.chechAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//判断当前组状态，若为勾选则取消勾选，若为未勾选则勾选
				if (groupList.get(groupPosition).isChecked()) {
					((CheckBox)v).setChecked(false);
					groupList.get(groupPosition).setChecked(false);
					groupList.get(groupPosition).setCheckedCount(0);
					if (mRefreshCheckedListener != null) {
						//当前组和当前组内的人的状态都需要刷新一遍
						mRefreshCheckedListener.refreshAllChecked(false,groupPosition);
					}
				} else {
					((CheckBox)v).setChecked(true);
					groupList.get(groupPosition).setChecked(true);
					if (mRefreshCheckedListener != null) {
						// 当前组和当前组内的人的状态都需要刷新一遍
						mRefreshCheckedListener.refreshAllChecked(true,groupPosition);
					}
				}
				//每次点击全选择之后都要刷新一遍ui
				notifyDataSetChanged();
			}
		});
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
    
    /** 刷新状态或刷新组内全部状态的接口
	 */
	public interface OnRefreshCheckedListener{
		void refreshChecked(boolean isChecked, int groupPosition, int childPosition);
		void refreshAllChecked(boolean isChecked,int groupPosition);
	}

    static class ViewGroupHolder{
        public ImageView ivTag;
        public TextView tvName;
        public TextView tvNum;
        public CheckBox chechAll;
    }

    static class ViewChildHolder{
        public TextView tvName;
        public ImageView ivIcon;
        public CheckBox cbSelected;
    }
}
