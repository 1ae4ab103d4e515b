/*
 * Builds the contacts tab. It inflates view_contact_and_group, hides the hosting activity's header
 * plus icon, and wires two header buttons. The add button opens a GroupOperations popup offering
 * add friends, create group or join class, and the plus icon shows an up arrow while that popup is
 * open. A ViewPager backed by a child-fragment adapter shows the pages held in listfrag, which
 * holds only a ContactsView. onCreate caches the host activity and the AppContext singleton, and
 * onCreateView then depends on both.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.dorrolor.foxioc.view.FoxIocFragment;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.dialog.GroupOperations;
import cn.teldebex.xiaoxin.utils.PopupWindowHelper;
import cn.teldebex.xiaoxin.widget.FoxToast;

import com.cysano.metroui.widget.RotateImageView;

import java.util.ArrayList;
import java.util.List;

public class ContactGroupView extends FoxIocFragment {
	private Main mainActivity;
	private ViewPager mViewPager;
	private ContactsView contactsView;
	private SectionsPagerAdapter mSectionsPagerAdapter;
	/**
	 * Backing list for SectionsPagerAdapter, whose getItem and getCount read it directly, so it is
	 * filled before the adapter is set.
	 */
	private List<Fragment> listfrag;
	
	private Button btnAdd;
	private LinearLayout curPanel;
	private LinearLayout loOpPanel;
	private LinearLayout loCategoryPanel;
	private Resources resources;
	private RotateImageView btnPlus;//tabbar 上的加号
	private int currIndex;
	private AppContext appCtx;
	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}
	@Override
	public Class<?> getViewClass() {
		return getClass();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The cast throws ClassCastException if this fragment is attached to any activity other
		// than Main.
		mainActivity = (Main)getActivity();
		appCtx = AppContext.getInstance();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.view_contact_and_group, null);
		btnPlus = (RotateImageView)view.findViewById(R.id.view_contacts_header_btn_plus);
		btnAdd = (Button)view.findViewById(R.id.view_contacts_header_btn_add);
		// This looks up a view in the host activity's layout, not in this fragment's, so that
		// layout must contain widget_header_plus or this line throws NullPointerException.
		getActivity().findViewById(R.id.widget_header_plus).setVisibility(View.GONE);

		loOpPanel = (LinearLayout)view.findViewById(R.id.view_contacts_op_panel);
		//弹出操作框
		final View headerBar = view.findViewById(R.id.header_contacts_headerbar);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new popup is built on every click, anchored to the header bar; each action
				// below dismisses it after handling the tap.
				final GroupOperations chooser = new GroupOperations(
						view.getContext()
						,headerBar);

				final View opView = chooser.view;
				final Button btnAddFriends = (Button)opView.findViewById(R.id.btn_add_firends);
				final Button btnCreateGroup = (Button)opView.findViewById(R.id.btn_create_groups);
				final Button btnJoinClass = (Button)opView.findViewById(R.id.btn_join_class);

				//添加朋友
				btnAddFriends.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Users who pass OperAuthorVerify open AddfriendsView; anyone else gets
						// the join-class dialog instead.
						if(appCtx.OperAuthorVerify()){
							Intent intent = new Intent();
							intent.setClass(appCtx, AddfriendsView.class);
							getActivity().startActivity(intent);
						}
						else{
							UIhelper.showJoinClassDialog(getActivity(), null);
						}
						chooser.dismiss();
					}
				});
				//新建组
				btnCreateGroup.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(appCtx.OperAuthorVerify()){
							Intent intent = new Intent();
							Bundle b = new Bundle();
							b.putString("ViewFlag", "group_view");
							intent.putExtras(b);
							intent.setClass(getActivity(), OrgnizationActivity.class);
							getActivity().startActivity(intent);
						}
						else{
							UIhelper.showJoinClassDialog(getActivity(), null);
						}
						chooser.dismiss();
					}
				});
				//加入班级
				btnJoinClass.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only a verified user whose host role is "student" gets the re-join hint
						// toast; everyone else, unverified users included, is sent to
						// JoinClassByCodeActivity.
						if((appCtx.OperAuthorVerify())&&("student".equals(appCtx.getHostRole()))){
							FoxToast.showToast(getActivity(), R.string.re_join_hint, Toast.LENGTH_SHORT);
						}
						else{
							Intent intent = new Intent();
							intent.setClass(getActivity(), JoinClassByCodeActivity.class);
							getActivity().startActivity(intent);
						}
						chooser.dismiss();
					}
				});

				chooser.setOnDismissListener(new PopupWindowHelper.OnDismissListener() {
					
					@Override
					public void onDismiss(View v) {
						btnPlus.setImageResource(R.drawable.plus_white);						
					}
				});
				btnPlus.setImageResource(R.drawable.icon_arrow_up);
				chooser.show();
			}
		});
		// Same as the add-friends action in the popup, but taken straight from the plus icon
		// without opening the popup.
		btnPlus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(appCtx.OperAuthorVerify()){
					Intent intent = new Intent();
					intent.setClass(appCtx, AddfriendsView.class);
					getActivity().startActivity(intent);
				}
				else{
					UIhelper.showJoinClassDialog(getActivity(), null);
				}
			}
		});
		
		listfrag = new ArrayList<Fragment>();
		
		contactsView = new ContactsView();
		listfrag.add(contactsView);
		// The child fragment manager is used because the pages live inside this fragment, not
		// directly in the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
		mViewPager = (ViewPager) view.findViewById(R.id.pager_contacts_groups);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager.setCurrentItem(0);
		
		resources = mainActivity.getResources();
		return view;
	}
	private class SectionsPagerAdapter extends FragmentPagerAdapter {
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// position indexes listfrag directly; with its single entry only position 0 is valid,
			// matching getCount.
			return listfrag.get(position);
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
		}
		@Override
		public int getCount() {
			return listfrag.size();
		}
		
		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

	}

}
