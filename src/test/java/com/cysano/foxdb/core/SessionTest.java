/*
 * Exercises the foxdb Session on a database file of the Robolectric application, with a new
 * Session opened before each test. The tests cover saving the app's App entity and reading it
 * back, paging with a filter and an order, loading a many-to-one reference on demand, and a
 * committed transaction. Folder and Note are small annotated entities declared here for the
 * reference case.
 */
package com.cysano.foxdb.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import cn.teldebex.chat.core.entity.App;

import com.cysano.foxdb.annotation.Column;
import com.cysano.foxdb.annotation.Id;
import com.cysano.foxdb.annotation.ManyToOne;
import com.cysano.foxdb.annotation.Table;
import com.cysano.foxdb.engine.Pager;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionTest {

	@Table(name = "t_folder")
	public static class Folder {
		@Id
		private String id;
		@Column
		private String title;
	}

	@Table(name = "t_note")
	public static class Note {
		@Id
		private String id;
		/**
		 * Kept as a foreign key column, which the reference test queries as folder_id.
		 */
		@ManyToOne
		private Folder folder;
		@Column
		private int rank;
	}

	private Session session;

	@Before
	public void open() {
		session = new Session(RuntimeEnvironment.getApplication(), "test.db");
	}

	/**
	 * Builds an App with every field the tests read. The pinyin head character is the name's first
	 * letter, and both dates are the given milliseconds.
	 */
	private static App app(String name, long created) {
		App app = new App();
		app.setName(name);
		app.setNameQuanPin(name);
		app.setNamePinYinHeadChar(name.substring(0, 1));
		app.setCreateDate(new Date(created));
		app.setModifyDate(new Date(created));
		app.setIsExistNewMessage(Boolean.TRUE);
		app.setStartClassName("x." + name);
		return app;
	}

	@Test
	public void savesWithUuidAndReadsBackByBoundValues() {
		App saved = app("mail", 1000);
		session.save(saved);
		// save fills in the id of an entity that had none.
		assertNotNull(saved.getId());

		App read = session.get(saved.getId(), App.class);
		assertEquals("mail", read.getName());
		// The date comes back as the same 1000 ms since the epoch.
		assertEquals(1000, read.getCreateDate().getTime());
		assertEquals(Boolean.TRUE, read.getIsExistNewMessage());

		// The apostrophe in the new name is matched through a bound ? parameter, not written into
		// the SQL.
		read.setName("it's");
		session.update(read);
		List<App> found = session.list("name = ?", new Object[] { "it's" }, App.class);
		assertEquals(1, found.size());
		assertEquals(saved.getId(), found.get(0).getId());
		// An unknown id gives null.
		assertNull(session.get("no such id", App.class));
	}

	@Test
	public void pagesInTheGivenOrder() {
		for (int i = 1; i <= 5; i++) {
			session.save(app("n" + i, i * 1000));
		}
		LinkedHashMap<String, String> orderBy = new LinkedHashMap<String, String>();
		orderBy.put("createDate", "desc");
		// Sorted newest first, the five apps run n5, n4, n3, n2, n1, so a page of two that holds
		// n3 and n2 is the second page.
		Pager<App> pager = new Pager<App>(2, 2);
		// true is bound to isExistNewMessage, which every app built by app() has set.
		session.query(pager, "isExistNewMessage = ?", new Object[] { true }, orderBy, App.class);
		assertEquals(2, pager.getContent().size());
		assertEquals("n3", pager.getContent().get(0).getName());
		assertEquals("n2", pager.getContent().get(1).getName());
	}

	@Test
	public void findsTheReferencedEntity() {
		Folder folder = new Folder();
		folder.id = "f1";
		folder.title = "inbox";
		session.save(folder);
		Note note = new Note();
		note.id = "n1";
		note.folder = folder;
		session.save(note);

		Note read = session.list("folder_id = ?", new Object[] { "f1" }, Note.class).get(0);
		// A listed Note leaves its reference null; findObjectFrom then loads the Folder by the
		// stored id.
		assertNull(read.folder);
		Folder ref = session.findObjectFrom(read, "folder", Folder.class);
		assertEquals("inbox", ref.title);
	}

	@Test
	public void writesOfATransactionAreKeptOnceCommitted() {
		// Both saves run between begin and commit. After the commit both rows are listed, with the
		// first save first.
		Transaction tx = session.beginTransaction();
		session.save(app("kept", 1));
		session.save(app("also kept", 2));
		tx.commit();
		List<App> apps = session.list(App.class);
		assertEquals(2, apps.size());
		assertEquals("kept", apps.get(0).getName());
	}
}
