/*
 * Checks CacheUtils' file cache in the Robolectric application's files. An object saved under a
 * name reads back until it is deleted. A cache counts as failed when its file is missing or older
 * than its cache time.
 */
package com.cysano.foxutils.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CacheUtilsTest {

	@Test
	public void savedObjectReadsBackUntilDeleted() {
		Context context = RuntimeEnvironment.getApplication();
		CacheUtils cache = new CacheUtils();
		cache.setContext(context);
		assertFalse(cache.isExistDataCache("list.data"));
		assertNull(cache.readObject("list.data"));
		// A file that does not exist counts as a failed cache.
		assertTrue(cache.isCacheDataFailure("list.data"));

		assertTrue(cache.saveObject(new ArrayList<String>(Arrays.asList("a", "b")), "list.data"));
		assertTrue(cache.isExistDataCache("list.data"));
		assertEquals(Arrays.asList("a", "b"), cache.readObject("list.data"));

		assertTrue(cache.deleteCache("list.data"));
		assertFalse(cache.isExistDataCache("list.data"));
	}

	@Test
	public void cacheFailsOnlyAfterItsCacheTime() {
		Context context = RuntimeEnvironment.getApplication();
		CacheUtils timed = new CacheUtils(60 * 1000, context);
		CacheUtils untimed = new CacheUtils(0L, context);
		// Saved just now, so it is about 0 ms old against a 60000 ms cache time.
		timed.saveObject("x", "timed.data");
		assertFalse(timed.isCacheDataFailure("timed.data"));

		// Backdating the file by 120000 ms puts it past the timed cache's 60000 ms, while the
		// cache with time 0 still does not count it as failed.
		context.getFileStreamPath("timed.data").setLastModified(
				System.currentTimeMillis() - 2 * 60 * 1000);
		assertTrue(timed.isCacheDataFailure("timed.data"));
		assertFalse(untimed.isCacheDataFailure("timed.data"));
	}
}
