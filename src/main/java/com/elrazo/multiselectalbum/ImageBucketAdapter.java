/*
 * Fills a grid of picture folders: getView puts each ImageBucket's name and picture count into a
 * recycled row, sets AlbumActivity's placeholder bitmap on the cover and then has AlbumHelper load
 * the thumbnail of the folder's first listed picture. The list is kept by reference, not copied,
 * so the caller changes it and calls notifyDataSetChanged.
 */
package com.elrazo.multiselectalbum;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.teldebex.mjju.R;

import java.util.List;

/**
 * The picture folders: the newest picture of each as its cover, its name and how many pictures
 * it holds.
 */
public class ImageBucketAdapter extends BaseAdapter
{
	private final Activity act;
	private final List<ImageBucket> dataList;

	public ImageBucketAdapter(Activity act, List<ImageBucket> list)
	{
		this.act = act;
		this.dataList = list;
	}

	@Override
	public int getCount()
	{
		// A null list gives an empty grid, so getItem and getView are never asked for a position.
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
		Holder holder;
		if (convertView == null)
		{
			convertView = LayoutInflater.from(act).inflate(R.layout.album_bucket_item, parent, false);
			holder = new Holder();
			holder.cover = (ImageView) convertView.findViewById(R.id.album_bucket_cover);
			holder.name = (TextView) convertView.findViewById(R.id.album_bucket_name);
			holder.count = (TextView) convertView.findViewById(R.id.album_bucket_count);
			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder) convertView.getTag();
		}
		ImageBucket bucket = dataList.get(position);
		holder.name.setText(bucket.bucketName);
		holder.count.setText(act.getString(R.string.from_album_number, bucket.count));
		// The placeholder goes first, so a recycled row does not keep the previous folder's cover
		// while this thumbnail loads.
		holder.cover.setImageBitmap(AlbumActivity.bimap);
		// A bucket shown here must hold at least one picture, as index 0 is read without a check.
		AlbumHelper.getHelper().displayThumbnail(holder.cover, bucket.imageList.get(0).imagePath);
		return convertView;
	}

	private static class Holder
	{
		ImageView cover;
		TextView name;
		TextView count;
	}
}
