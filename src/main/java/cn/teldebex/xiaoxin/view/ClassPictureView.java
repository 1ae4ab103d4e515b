/*
 * Hosts a two-page swipeable view, recent photos on page 0 and class albums on page 1, with two
 * buttons acting as tabs above the pager. A button tap highlights that button, greys the other and
 * moves the pager. A swipe reaches onPageSelected, which applies the same highlighting, so the
 * buttons match the page either way. The header's back button closes the activity. Its plus button
 * opens the photo operation popup only when appContext.OperAuthorVerify() passes, and otherwise
 * shows the join-class dialog.
 */
package cn.teldebex.xiaoxin.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.PhotoOperPopup;
import cn.teldebex.xiaoxin.widget.ViewType;

import java.util.ArrayList;

@SuppressLint("ResourceAsColor")
public class ClassPictureView extends FoxIocActivity implements
		ViewPager.OnPageChangeListener {

	@ViewInject(id = R.id.view_class_picture_btn_recent)
	Button btnRecent;
	@ViewInject(id = R.id.view_class_picture_btn_album)
	Button btnAlbum;

	@ViewInject(id = R.id.widget_class_pic_viewpager)
	ViewPager viewPager;
	/**
	 * Both fragments are created once in init and kept for the activity's lifetime; the pager
	 * adapter hands out these same instances.
	 */
	ClassTweenPictureFragement classTweenPictureFragement;
	ClassPicturesFragement classPicturesFragement;
	AppContext appContext;

	/**
	 * Page order matters: index 0 must be the recent-photos fragment and index 1 the albums
	 * fragment, because the button handlers and onPageSelected hard-code these indexes.
	 */
	private ArrayList<Fragment> contents = new ArrayList<Fragment>();
	private HeaderView headerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before init because init wires listeners onto the pager and buttons
		// from this layout.
		this.setContentView(R.layout.view_class_picture);
		appContext = (AppContext) getApplicationContext();
		init(savedInstanceState);
	}

	private void init(Bundle savedInstanceState) {
		classTweenPictureFragement = new ClassTweenPictureFragement();
		classPicturesFragement = new ClassPicturesFragement();
		contents.add(classTweenPictureFragement);
		contents.add(classPicturesFragement);
		// The header gets savedInstanceState through its own onCreate before its listeners, plus
		// button and title are set.
		headerView = new HeaderView(this, ViewType.CLASS_ALBUM);
		headerView.onCreate(savedInstanceState);
		headerView.setOnButtonClickListener(buttonClickListener);
		headerView.getRivPlus().setOnClickListener(plusClickListener);
		headerView.setTitle(R.string.view_title_class_picture);
		// The adapter reads the contents list, so both fragments must already be added when it is
		// attached.
		viewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
		viewPager.setOnPageChangeListener(this);
		btnRecent.setOnClickListener(radioClickListener);
		btnAlbum.setOnClickListener(radioClickListener);
	}

	/**
	 * Serves pages straight from contents, so the page count always equals the number of fragments
	 * added in init, two here.
	 */
	class MyPagerAdapter extends FragmentPagerAdapter {

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return contents.get(position);
		}

		@Override
		public int getCount() {
			return contents.size();
		}

	}

	/***
	 * @see FoxIocActivity#getBeanLocation()
	 */
	@Override
	public String getBeanLocation() {
		// Names the bean configuration for this screen; the albums fragment loads the same file to
		// obtain its httpUtils bean.
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}

	/**
	 * Gates photo operations on the application-level permission check, anchoring the popup to the
	 * header's plus view.
	 */
	private View.OnClickListener plusClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View paramView) {
			if (appContext.OperAuthorVerify()) {
				PhotoOperPopup operPopup = new PhotoOperPopup(ClassPictureView.this,headerView.getRivPlus());
				operPopup.show();
			} else {
				UIhelper.showJoinClassDialog(ClassPictureView.this, null);
			}

		}
	};

	/**
	 * Both branches set the same four properties, one button highlighted and the other grey, then
	 * scroll the pager with animation to index 0 or 1.
	 */
	private android.view.View.OnClickListener radioClickListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.view_class_picture_btn_recent:
				btnRecent.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.glyph_photo_hl),
						null, null);
				btnRecent.setTextColor(getResources().getColor(
						R.color.text_highlight));
				btnAlbum.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.glyph_album),
						null, null);
				btnAlbum.setTextColor(getResources().getColor(
						R.color.black_grey));
				viewPager.setCurrentItem(0, true);
				break;
			case R.id.view_class_picture_btn_album:
				btnRecent.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.glyph_photo),
						null, null);
				btnRecent.setTextColor(getResources().getColor(
						R.color.black_grey));
				btnAlbum.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.glyph_album_hl),
						null, null);
				btnAlbum.setTextColor(getResources().getColor(
						R.color.text_highlight));
				viewPager.setCurrentItem(1, true);
				break;
			}
		}
	};

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	/**
	 * Repeats the button styling for swipes; positions other than 0 and 1 change nothing, which
	 * cannot happen with two pages.
	 */
	@Override
	public void onPageSelected(int arg0) {
		switch (arg0) {
		case 0:
			btnRecent.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.glyph_photo_hl),
					null, null);
			btnRecent.setTextColor(getResources().getColor(
					R.color.text_highlight));
			btnAlbum.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
					.getDrawable(R.drawable.glyph_album), null, null);
			btnAlbum.setTextColor(getResources().getColor(R.color.black_grey));
			break;
		case 1:

			btnRecent.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.glyph_photo), null,
					null);
			btnRecent.setTextColor(getResources().getColor(R.color.black_grey));
			btnAlbum.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.glyph_album_hl),
					null, null);
			btnAlbum.setTextColor(getResources().getColor(
					R.color.text_highlight));
		}

	}

	/**
	 * Returning true after finish() reports the header click as handled.
	 */
	private HeaderView.OnButtonClickListener buttonClickListener = new HeaderView.OnButtonClickListener() {
		@Override
		public boolean onClick(View view) {
			finish();
			return true;
		}
	};
}
