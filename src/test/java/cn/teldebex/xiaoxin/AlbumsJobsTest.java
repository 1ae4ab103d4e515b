/*
 * Drives the app's class and group album screens end to end under Robolectric, against a stub
 * server. Helpers put album and picture records straight into the server's JSON store, open
 * screens through AppDriver, tap views as a user would, and read the laid-out rows after idling
 * the main looper. Server calls finish later, so each step that depends on them polls with
 * StubServerRule.waitUntil before asserting. The store starts empty for every test, while Bimp's
 * static picture lists live for the whole JVM.
 */
package cn.teldebex.xiaoxin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.elrazo.multiselectalbum.AlbumActivity;
import com.elrazo.multiselectalbum.AlbumHelperTest;
import com.elrazo.multiselectalbum.Bimp;
import com.elrazo.multiselectalbum.ImageGridActivity;
import com.google.gson.JsonObject;

import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.view.ClassPictureCreate;
import cn.teldebex.xiaoxin.view.ClassPictureView;
import cn.teldebex.xiaoxin.view.GroupAlbumActivity;
import cn.teldebex.xiaoxin.view.GroupAlbumCreateAcitivity;
import cn.teldebex.xiaoxin.view.GroupInfoActivity;
import cn.teldebex.xiaoxin.view.PictureAlbumView;
import cn.teldebex.xiaoxin.view.PublishPicture;

/**
 * Class albums (list, create, edit, upload a picture, delete a picture) and group albums, from the start.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumsJobsTest {

	/**
	 * JUnit makes a new test instance for each test method, so each test gets its own server and
	 * an empty store.
	 */
	@Rule
	public StubServerRule stub = new StubServerRule();

	/** An album of the class as an earlier creation leaves it on the server. */
	private JsonObject storeClassAlbum(String classId, String uid, String name) {
		JsonObject album = new JsonObject();
		album.addProperty("classId", classId);
		album.addProperty("uid", uid);
		album.addProperty("name", name);
		album.addProperty("description", "");
		album.addProperty("power", "3");
		// All seeded albums share this dateline, so the newest-first order the tests expect
		// follows the order the albums were stored in.
		album.addProperty("dateline", 1500000000L);
		// add returns the stored record with an id under "id", which storeClassPicture reads as
		// albumId.
		return stub.server.store.add("albums.classAlbums", "id", album);
	}

	/** A picture of the album as an earlier upload leaves it on the server. */
	private JsonObject storeClassPicture(JsonObject album) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 20×20 PNG is enough; the record keeps it as Base64 text under "data".
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		JsonObject picture = new JsonObject();
		// resourceId takes the store's next id, while the record itself is keyed by
		// resourceModuleId.
		picture.addProperty("resourceId", stub.server.store.nextId());
		picture.addProperty("albumId", album.get("id").getAsString());
		picture.addProperty("uid", "101");
		picture.addProperty("data", Base64.getEncoder().encodeToString(png.toByteArray()));
		return stub.server.store.add("albums.classPictures", "resourceModuleId", picture);
	}

	/** Logs in, taps the class album on the applications tab and shows the album list. */
	private ClassPictureView openClassAlbums(String username, String password) {
		ClassPictureView albums = AppDriver.open(ClassPictureView.class,
				AppDriver.openApp(username, password, Constants.APP_ID_CLASS_PIC));
		albums.findViewById(R.id.view_class_picture_btn_album).performClick();
		return albums;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The texts of the id in the rows of the grid or list, in order. */
	private static List<String> texts(Activity screen, int listId, int id) {
		// Idling first lets pending posts lay out rows from finished loads. Only laid-out children
		// are read, so rows out of view are missing.
		ShadowLooper.idleMainLooper();
		ViewGroup list = (ViewGroup) screen.findViewById(listId);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(text(list.getChildAt(i), id));
		}
		return texts;
	}

	private static List<String> albumNames(Activity screen) {
		return texts(screen, R.id.widget_class_pics_fragement_gridview, R.id.widget_class_pics_fragement_tv_name);
	}

	/** The shown view of the id in the newest window that has one (a popup or dialog). */
	private static View shown(int id) {
		ShadowLooper.idleMainLooper();
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		String[] names = windows.getViewRootNames();
		// Windows are searched newest first, so a popup or dialog wins over the activity beneath
		// it. The result is null while nothing shows the id, which waitUntil uses as a condition.
		for (int i = names.length - 1; i >= 0; i--) {
			View view = windows.getRootView(names[i]).findViewById(id);
			if (view != null && view.isShown()) {
				return view;
			}
		}
		return null;
	}

	/** Taps the row of the list (in a popup or dialog) that shows the text. */
	private static void tapRow(int listId, String rowText) {
		AdapterView<?> list = (AdapterView<?>) shown(listId);
		assertNotNull(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (rowText.equals(text(list.getChildAt(i), R.id.widget_album_dialog_item_tv))) {
				// The child index serves as both position and id, which matches while the list
				// shows from its first row.
				list.performItemClick(list.getChildAt(i), i, i);
				return;
			}
		}
		throw new AssertionError("no row " + rowText);
	}

	/** Taps the item of the grid at the position, as the user does. */
	private static void tapItem(Activity screen, int gridId, int position) {
		ShadowLooper.idleMainLooper();
		AdapterView<?> grid = (AdapterView<?>) screen.findViewById(gridId);
		grid.performItemClick(grid.getChildAt(position), position, position);
	}

	/** Opens the only album of the teacher's album list. */
	private PictureAlbumView openTheAlbum() {
		ClassPictureView albums = openClassAlbums("wanglaoshi", "secret1");
		// Exactly one album is expected: the one the test stored.
		StubServerRule.waitUntil("the album", () -> albumNames(albums).size() == 1);
		tapItem(albums, R.id.widget_class_pics_fragement_gridview, 0);
		return AppDriver.open(PictureAlbumView.class, AppDriver.waitForNext(albums));
	}

	private static int pictureCount(Activity album) {
		ShadowLooper.idleMainLooper();
		// Counts laid-out cells, not adapter items; the paging test reads the adapter count
		// instead.
		return ((GridView) album.findViewById(R.id.widget_class_pics_album_gridview)).getChildCount();
	}

	@Test
	public void classAlbumListShowsTheAlbumsOfTheUsersClassesNewestFirst() {
		storeClassAlbum("11", "101", "春游");
		storeClassAlbum("12", "101", "二班运动会");
		// This user sees only the albums of class 11, the later stored first: 六一 then 春游. 二班运动会,
		// of class 12, is left out.
		storeClassAlbum("11", "101", "六一");
		ClassPictureView albums = openClassAlbums("lixiaoming", "secret2");
		StubServerRule.waitUntil("the albums", () -> albumNames(albums).size() == 2);
		assertEquals(Arrays.asList("六一", "春游"), albumNames(albums));
		// Each album's description row shows the name of its class, here class 11 for both.
		assertEquals(Arrays.asList("三年级一班", "三年级一班"), texts(albums,
				R.id.widget_class_pics_fragement_gridview, R.id.widget_class_pics_fragement_tv_desc));
	}

	@Test
	public void createdAlbumIsStoredAndListed() {
		ClassPictureView albums = openClassAlbums("wanglaoshi", "secret1");
		albums.findViewById(R.id.widget_header_plus).performClick();
		// The plus button opens a popup, and its create item starts ClassPictureCreate.
		shown(R.id.photo_oper_create).performClick();
		ClassPictureCreate create = AppDriver.open(ClassPictureCreate.class, AppDriver.waitForNext(albums));
		create.findViewById(R.id.widget_class_pics_create_class_ll).performClick();
		StubServerRule.waitUntil("the classes", () -> shown(R.id.dialog_listview) != null);
		// This row stands for class 11, as the stored classId checked below shows.
		tapRow(R.id.dialog_listview, "3三年级一班");
		((EditText) create.findViewById(R.id.widget_class_pics_create_name)).setText("秋游");
		((EditText) create.findViewById(R.id.widget_class_pics_create_desc)).setText("十月");
		create.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		StubServerRule.waitUntil("the stored album", () -> stub.server.store.list("albums.classAlbums").size() == 1);
		JsonObject album = stub.server.store.list("albums.classAlbums").get(0).getAsJsonObject();
		assertEquals("11", album.get("classId").getAsString());
		// The album gets the logged-in teacher's uid, 101, the same uid the seeding helpers use.
		assertEquals("101", album.get("uid").getAsString());
		assertEquals("十月", album.get("description").getAsString());
		StubServerRule.waitUntil("the listed album", () -> albumNames(albums).equals(Arrays.asList("秋游")));
	}

	/**
	 * Picks a picture of the media store with the app's own picker (its gallery path: the camera
	 * path cannot run here), publishes it to the empty album and sees it in the album.
	 */
	@Test
	public void pictureUploadedToAnAlbumShowsInIt() throws Exception {
		// A fresh process has no picked pictures; earlier tests in this JVM may have left some.
		Bimp.bmp.clear();
		Bimp.drr.clear();
		Bimp.pubPicPaths.clear();
		Bimp.max = 0;
		// The photo file and the media row below point into external storage, so it must read as
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/sports.png");
		photo.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
		// Registers the test provider under the media authority, so the picker's folder query
		// finds the row inserted next.
		Robolectric.setupContentProvider(AlbumHelperTest.MediaProvider.class, MediaStore.AUTHORITY);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.BUCKET_ID, "1");
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
		values.put(MediaStore.Images.Media.DATA, photo.getPath());
		// One picture in bucket "Camera" makes that the only folder the picker lists and this the
		// picture at index 0 of its grid.
		values.put(MediaStore.Images.Media.DATE_ADDED, 1);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		storeClassAlbum("11", "101", "运动会");

		PictureAlbumView album = openTheAlbum();
		// An album with no pictures shows the load-fail view.
		StubServerRule.waitUntil("the empty album", () -> album.findViewById(R.id.view_load_fail).isShown());
		album.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		// Index 0 of the edit menu is the upload entry, which opens PublishPicture.
		tapRow(R.id.item_bottom_pup_list, album.getResources().getStringArray(R.array.album_pictures_edit)[0]);
		// The screen is built through a controller rather than AppDriver.open, so the picker's
		// returning intent can later be delivered with newIntent.
		ActivityController<PublishPicture> publishing = Robolectric.buildActivity(PublishPicture.class, AppDriver.waitForNext(album)).setup();
		PublishPicture publish = publishing.get();
		// The first cell of the publish grid opens PopWind, whose album item is tapped next.
		tapItem(publish, R.id.noScrollgridview, 0);
		shown(R.id.item_popupwindows_Photo).performClick();
		AlbumActivity buckets = AppDriver.open(AlbumActivity.class, AppDriver.waitForNext(publish));
		tapItem(buckets, R.id.gridview, 0);
		ImageGridActivity pictures = AppDriver.open(ImageGridActivity.class, AppDriver.waitForNext(buckets));
		// Checks the only picture; done then adds it to Bimp.drr, and goBack aims an intent at
		// PublishPicture.
		tapItem(pictures, R.id.album_image_grid, 0);
		pictures.findViewById(R.id.album_image_grid_done).performClick();
		Intent back = AppDriver.waitForNext(pictures);
		assertEquals(PublishPicture.class.getName(), back.getComponent().getClassName());
		// Delivers that intent to the existing publish screen, which then loads the picked
		// picture.
		publishing.newIntent(back);
		// The picker's loading window covers the screen until the picture is ready to send.
		StubServerRule.waitUntil("the picked picture", () -> shown(R.id.loading) == null
				&& ((ViewGroup) publish.findViewById(R.id.noScrollgridview)).getChildAt(0)
						.findViewById(R.id.item_grida_image).isShown());
		publish.findViewById(R.id.view_publish_picture_btn_publish).performClick();

		StubServerRule.waitUntil("the uploaded picture", () -> stub.server.store.list("albums.classPictures").size() == 1);
		JsonObject picture = stub.server.store.list("albums.classPictures").get(0).getAsJsonObject();
		byte[] data = Base64.getDecoder().decode(picture.get("data").getAsString());
		// A width of 40 shows that the picked picture's own width reached the server.
		assertEquals(40, ImageIO.read(new ByteArrayInputStream(data)).getWidth());
		StubServerRule.waitUntil("the picture in the album", () -> pictureCount(album) == 1
				&& !album.findViewById(R.id.view_load_fail).isShown());
	}

	/** The upload's album picker leaves out system albums (uid "-1"); the tapped album is the target. */
	@Test
	public void uploadPickerTakesTheTappedAlbumPastASystemAlbum() {
		storeClassAlbum("11", "101", "运动会");
		// The system album, uid "-1", must not appear among the picker's rows.
		storeClassAlbum("11", "-1", "班级风采");
		ClassPictureView albums = openClassAlbums("wanglaoshi", "secret1");
		albums.findViewById(R.id.widget_header_plus).performClick();
		shown(R.id.photo_oper_upload).performClick();
		PublishPicture publish = AppDriver.open(PublishPicture.class, AppDriver.waitForNext(albums));
		publish.findViewById(R.id.view_note_publish_voice).performClick();
		StubServerRule.waitUntil("the albums", () -> shown(R.id.dialog_listview) != null);
		// Each row reads the class name, ">>", then the album name.
		tapRow(R.id.dialog_listview, "三年级一班>>运动会");
		assertEquals("三年级一班>>运动会", text(publish.getWindow().getDecorView(), R.id.view_note_publish_voice_tag));
	}

	@Test
	public void deletedPictureLeavesTheServerAndTheAlbum() throws Exception {
		JsonObject stored = storeClassAlbum("11", "101", "运动会");
		JsonObject kept = storeClassPicture(stored);
		storeClassPicture(stored);
		PictureAlbumView album = openTheAlbum();
		StubServerRule.waitUntil("the pictures", () -> pictureCount(album) == 2);
		album.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		// Index 2 of the edit menu starts choosing pictures to delete.
		tapRow(R.id.item_bottom_pup_list, album.getResources().getStringArray(R.array.album_pictures_edit)[2]);
		// The newest picture comes first.
		((ViewGroup) album.findViewById(R.id.widget_class_pics_album_gridview)).getChildAt(0)
				.findViewById(R.id.image).performClick();
		album.findViewById(R.id.widget_album_bottom_delete).performClick();
		StubServerRule.waitUntil("the deleted picture gone", () -> pictureCount(album) == 1);
		assertEquals(1, stub.server.store.list("albums.classPictures").size());
		// The picture stored first remains, since the one stored later was shown first and
		// deleted.
		assertEquals(kept, stub.server.store.list("albums.classPictures").get(0));
	}

	/** Pictures of the next page, loaded while the ones to delete are chosen, can be deleted too. */
	@Test
	public void aPictureIsDeletedAfterTheNextPageLoadsWhileChoosing() throws Exception {
		JsonObject stored = storeClassAlbum("11", "101", "运动会");
		for (int i = 0; i < 25; i++) {
			storeClassPicture(stored);
		}
		PictureAlbumView album = openTheAlbum();
		GridView grid = (GridView) album.findViewById(R.id.widget_class_pics_album_gridview);
		// The first page holds 24 of the 25 pictures. The adapter count is used because the grid
		// does not lay out every cell.
		StubServerRule.waitUntil("the first page", () -> grid.getAdapter().getCount() == 24);
		album.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		tapRow(R.id.item_bottom_pup_list, album.getResources().getStringArray(R.array.album_pictures_edit)[2]);
		// The footer loads the next page while the grid is still in delete-choosing mode.
		album.findViewById(R.id.widget_class_pics_footerviewer).performClick();
		StubServerRule.waitUntil("the next page", () -> pictureCount(album) > 0 && grid.getAdapter().getCount() == 25);
		grid.getChildAt(0).findViewById(R.id.image).performClick();
		album.findViewById(R.id.widget_album_bottom_delete).performClick();
		// The server and the grid both drop to 24, so the deletion worked on the list enlarged by
		// the second page.
		StubServerRule.waitUntil("the deleted picture gone", () -> stub.server.store.list("albums.classPictures").size() == 24
				&& grid.getAdapter().getCount() == 24);
	}

	/** An album of the group as an earlier creation leaves it on the server. */
	private JsonObject storeGroupAlbum(String forumId, String name) {
		JsonObject album = new JsonObject();
		album.addProperty("forumId", forumId);
		// Seeded group albums carry uid 102, while the album created in the test gets the
		// logged-in teacher's 101.
		album.addProperty("fieldId", "1");
		album.addProperty("uid", "102");
		album.addProperty("name", name);
		album.addProperty("dateline", 1500000000L);
		return stub.server.store.add("albums.groupAlbums", "id", album);
	}

	/** Logs in, opens the group's info from its chat (see AppDriver.groupInfo) and there its albums. */
	private GroupAlbumActivity openGroupAlbums(String username, String password, String group) {
		GroupInfoActivity info = AppDriver.groupInfo(username, password, group);
		info.findViewById(R.id.btn_group_photos).performClick();
		return AppDriver.open(GroupAlbumActivity.class, AppDriver.waitForNext(info));
	}

	@Test
	public void groupAlbumListShowsTheGroupsAlbumsAndACreatedOne() {
		storeGroupAlbum("31", "开学典礼");
		storeGroupAlbum("32", "别的群");
		GroupAlbumActivity albums = openGroupAlbums("wanglaoshi", "secret1", "三年级一班家校群");
		// The opened group is forum 31: its album shows, while forum 32's does not.
		StubServerRule.waitUntil("the albums", () -> albumNames(albums).equals(Arrays.asList("开学典礼")));

		albums.findViewById(R.id.widget_header_plus).performClick();
		GroupAlbumCreateAcitivity create = AppDriver.open(GroupAlbumCreateAcitivity.class,
				AppDriver.waitForNext(albums));
		((EditText) create.findViewById(R.id.widget_class_pics_create_name)).setText("家长会");
		create.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		StubServerRule.waitUntil("the stored album", () -> stub.server.store.list("albums.groupAlbums").size() == 3);
		// The created album is the third record, after the two seeded ones.
		JsonObject album = stub.server.store.list("albums.groupAlbums").get(2).getAsJsonObject();
		assertEquals(Arrays.asList("31", "1", "101", "家长会"), Arrays.asList(album.get("forumId").getAsString(),
				album.get("fieldId").getAsString(), album.get("uid").getAsString(), album.get("name").getAsString()));
		// The new album is listed before the seeded one.
		StubServerRule.waitUntil("the listed album", () -> albumNames(albums).equals(Arrays.asList("家长会", "开学典礼")));
	}

	/** A long press on a group's album and the confirmation delete it, for a teacher of the group. */
	@Test
	public void aDeletedGroupAlbumLeavesTheGridAndTheServer() {
		JsonObject kept = storeGroupAlbum("31", "开学典礼");
		storeGroupAlbum("31", "家长会");
		GroupAlbumActivity albums = openGroupAlbums("wanglaoshi", "secret1", "三年级一班家校群");
		StubServerRule.waitUntil("the albums", () -> albumNames(albums).equals(Arrays.asList("家长会", "开学典礼")));
		((ViewGroup) albums.findViewById(R.id.widget_class_pics_fragement_gridview)).getChildAt(0).performLongClick();
		// The long press on the first album, 家长会, opens a confirmation dialog, and its positive
		// button deletes the album.
		shown(R.id.dialog_button_positive).performClick();
		StubServerRule.waitUntil("the deleted album gone", () -> albumNames(albums).equals(Arrays.asList("开学典礼")));
		assertEquals(1, stub.server.store.list("albums.groupAlbums").size());
		assertEquals(kept, stub.server.store.list("albums.groupAlbums").get(0));
	}

	@Test
	public void editedAlbumIsStoredAndTheListShowsItsNewName() {
		storeClassAlbum("11", "101", "运动会");
		ClassPictureView albums = openClassAlbums("wanglaoshi", "secret1");
		StubServerRule.waitUntil("the album", () -> albumNames(albums).size() == 1);
		tapItem(albums, R.id.widget_class_pics_fragement_gridview, 0);
		PictureAlbumView album = AppDriver.open(PictureAlbumView.class, AppDriver.waitForNext(albums));
		album.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		// Index 1 of the edit menu opens ClassPictureCreate in its edit form for this album.
		tapRow(R.id.item_bottom_pup_list, album.getResources().getStringArray(R.array.album_pictures_edit)[1]);
		ClassPictureCreate edit = AppDriver.open(ClassPictureCreate.class, AppDriver.waitForNext(album));
		((EditText) edit.findViewById(R.id.widget_class_pics_create_name)).setText("秋季运动会");
		edit.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		// The store is read only once the edit screen has finished. The album list refreshes
		// later, hence the second wait.
		StubServerRule.waitUntil("the edit", edit::isFinishing);
		assertEquals("秋季运动会", stub.server.store.list("albums.classAlbums").get(0).getAsJsonObject().get("name").getAsString());
		StubServerRule.waitUntil("the new name listed", () -> albumNames(albums).equals(Arrays.asList("秋季运动会")));
	}

}
