/*
 * Shows the pictures passed in the intent as a grid and keeps the tapped paths in checked, up to
 * limit. The grid adapter reads checked to draw the check marks. The done button copies checked
 * into Bimp.drr before returning.
 */
package com.elrazo.multiselectalbum;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import cn.teldebex.mjju.R;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.widget.FoxToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of one folder. Tapping a picture checks or unchecks it; done adds the checked
 * pictures to the selection (Bimp.drr) and returns to the screen that opened the picker, which
 * then loads them.
 */
public class ImageGridActivity extends Activity
{
	/**
	 * Pictures one post may hold, those already selected and the count the caller gives under
	 * "key_group_pub_number" included.
	 */
	private static final int MAX_PICTURES = 9;

	private List<ImageItem> dataList;
	private final List<String> checked = new ArrayList<String>();
	private int limit;
	private Button done;
	private PictureAdapter adapter;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_image_grid);
		dataList = (List<ImageItem>) getIntent().getSerializableExtra(AlbumActivity.EXTRA_IMAGE_LIST);
		// Room left for this pick. For example, 9 minus 2 from the caller minus 3 already selected
		// gives 4. At 0 or below, every new tap only shows the warning.
		limit = MAX_PICTURES - getIntent().getIntExtra("key_group_pub_number", 0) - Bimp.drr.size();

		GridView gridView = (GridView) findViewById(R.id.album_image_grid);
		adapter = new PictureAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				String path = dataList.get(position).imagePath;
				// Unchecking is tested first, so a checked picture can always be cleared, even
				// when the limit is reached.
				if (checked.contains(path))
				{
					checked.remove(path);
				}
				else if (checked.size() < limit)
				{
					checked.add(path);
				}
				else
				{
					FoxToast.showWarning(ImageGridActivity.this, R.string.share_picture_count_limit, 1000);
					return;
				}
				// Redraws every cell, since getView takes each check mark from checked.
				adapter.notifyDataSetChanged();
				showCheckedCount();
			}
		});

		done = (Button) findViewById(R.id.album_image_grid_done);
		// Must come after done is assigned, as showCheckedCount writes the count into that button.
		showCheckedCount();
		done.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				for (String path : checked)
				{
					// Paths already selected are not added a second time; the rest keep the order
					// they were tapped in.
					if (!Bimp.drr.contains(path))
					{
						Bimp.drr.add(path);
					}
				}
				UIhelper.goBack(ImageGridActivity.this);
				finish();
			}
		});
	}

	private void showCheckedCount()
	{
		done.setText(getString(R.string.files_checked, checked.size()));
	}

	private class PictureAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return dataList == null ? 0 : dataList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = LayoutInflater.from(ImageGridActivity.this).inflate(
						R.layout.album_image_grid_item, parent, false);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.album_image_grid_image);
			ImageView check = (ImageView) convertView.findViewById(R.id.album_image_grid_check);
			String path = dataList.get(position).imagePath;
			// The placeholder goes first, so a recycled cell does not show the previous picture
			// while this thumbnail loads.
			image.setImageBitmap(AlbumActivity.bimap);
			AlbumHelper.getHelper().displayThumbnail(image, path);
			check.setVisibility(checked.contains(path) ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
