package com.elrazo.multiselectalbum;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.teldebex.mjju.R;
import cn.teldebex.xiaoxin.album.tools.UIhelper;

import java.util.Collections;

/**
 * Pages through the picked pictures (Bimp.bmp), starting at the index given under "ID". Delete
 * drops the shown picture from the selection together with its compressed copy. On leaving after
 * a deletion, the screen that opened the picker is brought back so that it shows the new
 * selection.
 */
public class PhotoActivity extends Activity
{
	private ViewPager pager;
	private PhotoAdapter adapter;
	private boolean changed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_photo_preview);
		pager = (ViewPager) findViewById(R.id.album_photo_pager);
		adapter = new PhotoAdapter();
		pager.setAdapter(adapter);
		pager.setCurrentItem(getIntent().getIntExtra("ID", 0));

		findViewById(R.id.album_photo_delete).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				delete(pager.getCurrentItem());
			}
		});
		findViewById(R.id.album_photo_done).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				leave();
			}
		});
	}

	/**
	 * bmp, drr and pubPicPaths hold the same picture at the same index.
	 */
	private void delete(int index)
	{
		Bimp.bmp.remove(index);
		Bimp.drr.remove(index);
		Bimp.destory(Collections.singletonList(Bimp.pubPicPaths.remove(index)));
		Bimp.max--;
		changed = true;
		if (Bimp.bmp.isEmpty())
		{
			leave();
		}
		else
		{
			adapter.notifyDataSetChanged();
		}
	}

	private void leave()
	{
		if (changed)
		{
			UIhelper.goBack(this);
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			leave();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class PhotoAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			return Bimp.bmp.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			ImageView image = new ImageView(PhotoActivity.this);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.setImageBitmap(Bimp.bmp.get(position));
			container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}

		/**
		 * Pages are rebuilt after a deletion, as every later picture moves up one place.
		 */
		@Override
		public int getItemPosition(Object object)
		{
			return POSITION_NONE;
		}
	}
}
