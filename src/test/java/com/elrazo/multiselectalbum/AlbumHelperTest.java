/*
 * Registers an in-memory SQLite provider under the media store authority, so AlbumHelper reads
 * images the test inserts, then checks how it groups them into buckets. Rows are added through the
 * content resolver with bucket id, bucket name, path and date added. The helper is expected to
 * return folders holding the newest image first, newest image first within each, and to reread the
 * store only when asked to refresh.
 */
package com.elrazo.multiselectalbum;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlbumHelperTest {

	/**
	 * The images table of the media store, as far as the picker reads it.
	 */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Created with a null path, so the table lives only in memory for this provider instance.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, bucket_id TEXT,"
					+ " bucket_display_name TEXT, _data TEXT, date_added INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection,
				String[] selectionArgs, String sortOrder) {
			// Projection, selection and sort order go straight to SQLite, so the helper's own
			// query decides what comes back; no grouping is applied.
			return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The new row id is appended to the given URI; every URI writes the same table.
			return ContentUris.withAppendedId(uri, db.insert("images", null, values));
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			// Nothing is deleted or updated here; the test only inserts.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private static void insert(ContentResolver cr, String bucketId, String bucket, String path,
			long added) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.BUCKET_ID, bucketId);
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
		values.put(MediaStore.Images.Media.DATA, path);
		values.put(MediaStore.Images.Media.DATE_ADDED, added);
		cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	@Test
	public void groupsTheStoredImagesByFolderNewestFirst() {
		// Must run before the helper is initialised so its queries reach this provider.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		Application app = RuntimeEnvironment.getApplication();
		ContentResolver cr = app.getContentResolver();
		insert(cr, "1", "Camera", "/sdcard/DCIM/a.jpg", 10);
		insert(cr, "2", "Download", "/sdcard/Download/b.png", 20);
		// Camera now holds dates 10 and 30 and Download holds 20, so Camera has the newest image.
		insert(cr, "1", "Camera", "/sdcard/DCIM/c.jpg", 30);

		AlbumHelper helper = AlbumHelper.getHelper();
		helper.init(app);
		// true makes the helper read the store; the later false call returns what it already
		// built.
		List<ImageBucket> buckets = helper.getImagesBucketList(true);

		assertEquals(2, buckets.size());
		ImageBucket camera = buckets.get(0);
		assertEquals("Camera", camera.bucketName);
		assertEquals(2, camera.count);
		// Within a bucket images are sorted newest first by date added: 30 before 10.
		assertEquals("/sdcard/DCIM/c.jpg", camera.imageList.get(0).imagePath);
		assertEquals("/sdcard/DCIM/a.jpg", camera.imageList.get(1).imagePath);
		assertEquals("Download", buckets.get(1).bucketName);
		assertEquals(1, buckets.get(1).count);

		insert(cr, "2", "Download", "/sdcard/Download/d.png", 40);
		assertEquals(1, helper.getImagesBucketList(false).get(1).count);
		// After a refresh, Download's new image at 40 is the newest, so Download moves ahead of
		// Camera.
		assertEquals("Download", helper.getImagesBucketList(true).get(0).bucketName);
	}
}
