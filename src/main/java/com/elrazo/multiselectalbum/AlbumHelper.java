package com.elrazo.multiselectalbum;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads the device's pictures from the media store, grouped by folder, and shows their
 * thumbnails.
 */
public class AlbumHelper
{
	/**
	 * Longest side a thumbnail is decoded to, at most twice over.
	 */
	private static final int THUMB_SIZE = 200;

	private static AlbumHelper instance;

	private ContentResolver cr;

	/**
	 * Folders by bucket id, in the order of their newest picture.
	 */
	private final LinkedHashMap<String, ImageBucket> bucketsById = new LinkedHashMap<String, ImageBucket>();

	private boolean hasBuilt = false;

	private final LruCache<String, Bitmap> thumbnails = new LruCache<String, Bitmap>(4 * 1024 * 1024)
	{
		@Override
		protected int sizeOf(String key, Bitmap value)
		{
			return value.getByteCount();
		}
	};

	private AlbumHelper()
	{
	}

	public static AlbumHelper getHelper()
	{
		if (instance == null)
		{
			instance = new AlbumHelper();
		}
		return instance;
	}

	public void init(Context context)
	{
		cr = context.getContentResolver();
	}

	/**
	 * The folders that hold pictures. With refresh false the list read last time is reused.
	 */
	public List<ImageBucket> getImagesBucketList(boolean refresh)
	{
		if (refresh || !hasBuilt)
		{
			buildImagesBucketList();
		}
		return new ArrayList<ImageBucket>(bucketsById.values());
	}

	private void buildImagesBucketList()
	{
		bucketsById.clear();
		String[] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA };
		Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		// No media store to read: no folders.
		if (cur == null)
		{
			return;
		}
		try
		{
			int idIndex = cur.getColumnIndex(MediaStore.Images.Media._ID);
			int bucketIdIndex = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
			int bucketNameIndex = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			int pathIndex = cur.getColumnIndex(MediaStore.Images.Media.DATA);
			while (cur.moveToNext())
			{
				String path = cur.getString(pathIndex);
				if (path == null)
				{
					continue;
				}
				String bucketId = cur.getString(bucketIdIndex);
				ImageBucket bucket = bucketsById.get(bucketId);
				if (bucket == null)
				{
					bucket = new ImageBucket();
					bucket.bucketName = cur.getString(bucketNameIndex);
					bucketsById.put(bucketId, bucket);
				}
				ImageItem item = new ImageItem();
				item.imageId = cur.getString(idIndex);
				item.imagePath = path;
				bucket.imageList.add(item);
				bucket.count++;
			}
		}
		finally
		{
			cur.close();
		}
		hasBuilt = true;
	}

	/**
	 * Shows the thumbnail of the picture at path in view: at once when it was decoded before,
	 * otherwise once it is decoded off the main thread, the view keeping what it shows until then.
	 * A view reused for another picture meanwhile keeps the later one.
	 */
	public void displayThumbnail(final ImageView view, final String path)
	{
		view.setTag(path);
		Bitmap cached = thumbnails.get(path);
		if (cached != null)
		{
			view.setImageBitmap(cached);
			return;
		}
		new AsyncTask<Void, Void, Bitmap>()
		{
			@Override
			protected Bitmap doInBackground(Void... params)
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				int sample = 1;
				while (options.outWidth / (sample * 2) >= THUMB_SIZE
						&& options.outHeight / (sample * 2) >= THUMB_SIZE)
				{
					sample *= 2;
				}
				options.inJustDecodeBounds = false;
				options.inSampleSize = sample;
				return BitmapFactory.decodeFile(path, options);
			}

			@Override
			protected void onPostExecute(Bitmap result)
			{
				if (result == null)
				{
					return;
				}
				thumbnails.put(path, result);
				if (path.equals(view.getTag()))
				{
					view.setImageBitmap(result);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
