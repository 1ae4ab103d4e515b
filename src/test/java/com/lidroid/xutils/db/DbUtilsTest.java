/*
 * Exercises DbUtils against database files created through the Robolectric application. The first
 * test saves an annotated entity, queries with WhereBuilder and Selector, updates chosen columns
 * and deletes, checking that quotes, nulls, dates, booleans and arrays compare as expected. The
 * second lays down tables by raw SQL at version 12, reopens at version 13 with
 * CommonUpgradeListener, and checks that old rows survive and a newly added column can be written;
 * it also checks that create hands back the same instance for the same name and version.
 */
package com.lidroid.xutils.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import cn.teldebex.xiaoxin.entity.Account;
import cn.teldebex.xiaoxin.entity.Advertisement;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DbUtilsTest {

	/**
	 * Maps to table t_msg with id as the key; note is marked transient, so it is neither stored
	 * nor read back.
	 */
	@Table(name = "t_msg")
	public static class Msg {
		@Id
		private long id;
		private String userid;
		private String groupid;
		private Date transtime;
		private boolean isread;
		@Transient
		private String note;

		public Msg() {
		}

		Msg(String userid, String groupid, long time, boolean isread) {
			this.userid = userid;
			this.groupid = groupid;
			this.transtime = new Date(time);
			this.isread = isread;
		}
	}

	@Test
	public void savesQueriesUpdatesAndDeletesThroughBoundValues() throws Exception {
		DbUtils db = DbUtils.create(RuntimeEnvironment.getApplication(), "t.db", 1, null);
		assertEquals(0, db.findAll(Msg.class).size());
		assertEquals(0, db.count(Msg.class, WhereBuilder.b("userid", "=", "a")));

		Msg first = new Msg("a", null, 1000, true);
		first.note = "not stored";
		db.save(first);
		// The id is filled in by the save; the first row of an empty table gets 1.
		assertEquals(1, first.id);
		db.saveAll(Arrays.asList(new Msg("a", null, 3000, false), new Msg("a", "g1", 2000, true),
				new Msg("O'Brien", null, 4000, true)));

		WhereBuilder where = WhereBuilder.b("userid", "=", "a").and("groupid", "=", null);
		where.and("transtime", "<", new Date(5000));
		// Rows for user a with no group before 5000 are those at 1000 and 3000; sorting with true
		// puts 3000 first, and limit 1 keeps only it.
		List<Msg> list = db.findAll(Selector.from(Msg.class).where(where).orderBy("transtime", true).limit(1));
		assertEquals(1, list.size());
		assertEquals(3000, list.get(0).transtime.getTime());
		assertEquals(false, list.get(0).isread);
		// note was never stored, so it comes back null even though the saved object had a value.
		assertNull(db.findFirst(Msg.class, WhereBuilder.b("userid", "=", "a")).note);
		assertEquals(1, db.count(Msg.class, WhereBuilder.b("userid", "=", "O'Brien")));
		// isread true with user a or the apostrophe name matches the rows at 1000, 2000 and 4000,
		// giving 3; the array is used as an in list.
		assertEquals(3, db.count(Msg.class, WhereBuilder.b("isread", "=", true)
				.and("userid", "in", new String[] { "a", "O'Brien" })));
		// isread 1 matches the same rows as true; the raw expression then keeps those with no
		// group, 1000 and 4000.
		assertEquals(2, db.count(Msg.class, WhereBuilder.b("isread", "=", 1).expr("and (groupid is null)")));

		Msg stored = db.findFirst(Msg.class, WhereBuilder.b("groupid", "=", "g1"));
		stored.isread = false;
		stored.userid = "changed only in memory";
		// Only the named column is written, so the in-memory userid change is not stored.
		db.update(stored, "isread");
		Msg reread = db.findFirst(Msg.class, WhereBuilder.b("id", "=", stored.id));
		assertEquals(false, reread.isread);
		assertEquals("a", reread.userid);

		List<Msg> all = db.findAll(Msg.class);
		for (Msg m : all) {
			m.isread = true;
		}
		db.updateAll(all, "isread");
		assertEquals(4, db.count(Msg.class, WhereBuilder.b("isread", "=", true)));
		Msg template = new Msg("b", null, 0, false);
		// Writes the template's userid into the rows matching the condition.
		db.update(template, WhereBuilder.b("userid", "=", "O'Brien"), "userid");
		assertEquals(1, db.count(Msg.class, WhereBuilder.b("userid", "=", "b")));

		stored.transtime = new Date(9000);
		// stored already has an id, so its row is updated instead of a new one added: the count
		// stays 4.
		db.saveOrUpdate(stored);
		assertEquals(4, db.findAll(Msg.class).size());
		assertEquals(9000, db.findFirst(Msg.class, WhereBuilder.b("id", "=", stored.id)).transtime.getTime());

		db.delete(stored);
		db.delete(Msg.class, WhereBuilder.b("userid", "=", "b"));
		// The stored row and the row renamed to b are gone, leaving 2; an empty WhereBuilder
		// matches every row.
		assertEquals(2, db.findAll(Msg.class, WhereBuilder.b()).size());
		db.deleteAll(Msg.class);
		// A null condition counts every row.
		assertEquals(0, db.count(Msg.class, null));
	}

	@Test
	public void versionChangeRebuildsTheAppTablesThroughCommonUpgradeListener() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Opened without a listener only to lay down the old schema at version 12.
		DbUtils v12 = DbUtils.create(app, "u.db", 12, null);
		// Tables as an older build stored them: tb_account without the apps column.
		v12.getDatabase().execSQL("CREATE TABLE tb_account (id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, password TEXT)");
		v12.getDatabase().execSQL("INSERT INTO tb_account (id, userId, password) VALUES (7, ?, ?)", new Object[] { "u1", "pw" });
		v12.getDatabase().execSQL("CREATE TABLE tb_ad (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT)");
		v12.getDatabase().execSQL("INSERT INTO tb_ad (id, title) VALUES (3, ?)", new Object[] { "ad" });
		// Closed before the same file is reopened at version 13.
		v12.getDatabase().close();

		DbUtils v13 = DbUtils.create(app, "u.db", 13, new CommonUpgradeListener());
		assertEquals(13, v13.getDatabase().getVersion());
		Account kept = v13.findFirst(Account.class, WhereBuilder.b("id", "=", 7));
		assertEquals("pw", kept.getPassword());
		kept.setApps("a,b");
		// Writing apps only works if the upgrade gave tb_account that column.
		v13.update(kept, "apps");
		assertEquals("a,b", v13.findFirst(Account.class, WhereBuilder.b("userId", "=", "u1")).getApps());
		// tb_ad comes last in the listener's order, so every table before it went through.
		assertEquals("ad", v13.findFirst(Advertisement.class, WhereBuilder.b("id", "=", 3)).getTitle());
		// Same name and version give back the same instance, even with a null listener.
		assertTrue(v13 == DbUtils.create(app, "u.db", 13, null));
	}
}
