package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.SchoolAppDBHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The local database's creation and upgrades, deleteOld, and Config.download. */
public class UpkeepTest extends AppTest {
    /**
     * The application context, which owns the database path and deleteDatabase.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    // table name -> its columns
    private static Map<String, TreeSet<String>> tables(SQLiteDatabase db) {
        // Sorted maps and sets make equality ignore table and column order.
        Map<String, TreeSet<String>> tables = new TreeMap<>();
        // Leaves out android_metadata and SQLite's internal tables, which are not part of the
        // app's schema.
        Cursor t = db.rawQuery("select name from sqlite_master where type='table' and name not like 'android%' and name not like 'sqlite%'", null);
        while (t.moveToNext()) {
            TreeSet<String> columns = new TreeSet<>();
            // Column 1 of each table_info row is the column name.
            Cursor c = db.rawQuery("pragma table_info(" + t.getString(0) + ")", null);
            while (c.moveToNext())
                columns.add(c.getString(1));
            c.close();
            tables.put(t.getString(0), columns);
        }
        t.close();
        return tables;
    }

    // the tables after the app opens the database that these statements leave at this version
    private Map<String, TreeSet<String>> upgradedFrom(int version, String... sql) throws Exception {
        // Writes to the same file the helper opens, runs the given statements and sets the stored
        // version.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("schoolapp.db"), null);
        for (String s : sql)
            old.execSQL(s);
        old.setVersion(version);
        old.close();
        set(SchoolAppDBHelper.class, "db", null);
        // The helper's cached database is cleared just before this, so the new helper reopens the
        // file and upgrades it from the stored version.
        return tables(new SchoolAppDBHelper(ctx).getReadableDatabase());
    }

    @Test
    public void upgradesFromVersion1And11EndWithTheTablesOfVersion15() throws Exception {
        // A fresh database has 13 tables; it is then deleted so the version 1 file is built from
        // empty.
        Map<String, TreeSet<String>> v15 = tables(new SchoolAppDBHelper(ctx).getReadableDatabase());
        assertEquals(13, v15.size());
        ctx.deleteDatabase("schoolapp.db");
        assertEquals(v15, upgradedFrom(1,
                "CREATE TABLE user ( id INTEGER PRIMARY KEY, name CHAR, areaCode CHAR, tel CHAR, password CHAR, updated INTEGER )",
                "CREATE TABLE student ( id INTEGER PRIMARY KEY, studentName CHAR, schoolId INTEGER, userId INTEGER, groupName CHAR, classNo CHAR, updated INTEGER, isCurrent INTEGER )",
                "CREATE TABLE school ( id INTEGER PRIMARY KEY, name CHAR, enName CHAR, areaCode CHAR, tel CHAR, link CHAR, address CHAR, attachmentPath CHAR, schoolPic CHAR, calendar CHAR, schoolCalendar CHAR, updated INTEGER, homeworkSignature INTEGER, sjt CHAR )",
                "CREATE TABLE subject ( id INTEGER, studentId INTEGER, name CHAR, code CHAR )",
                "CREATE TABLE message ( id CHAR PRIMARY KEY, studentId INTEGER, content CHAR )",
                "CREATE TABLE notice ( id CHAR PRIMARY KEY, studentId INTEGER, title CHAR )",
                "CREATE TABLE homework ( id CHAR PRIMARY KEY, studentId INTEGER, title CHAR )",
                "CREATE TABLE leave ( id CHAR PRIMARY KEY, studentId INTEGER, content CHAR )",
                "CREATE TABLE schedule ( id INTEGER PRIMARY KEY, schoolId INTEGER, title CHAR, sDate CHAR, eDate CHAR, created CHAR, updated INTEGER )",
                "CREATE TABLE schedule_day ( scheduleId INTEGER, sDate CHAR )",
                "CREATE TABLE homework_reply ( id INTEGER PRIMARY KEY, studentId INTEGER, publishDate CHAR, userId INTEGER, status INTEGER, updated INTEGER )",
                "CREATE TABLE group2student ( id INTEGER PRIMARY KEY, studentId INTEGER, groupName CHAR, groupId INTEGER )"));

        // version 11: without the columns that the steps from 11 on add
        List<String> v11 = new ArrayList<>();
        // The version 11 schema is the fresh one minus the columns that later upgrade steps add.
        without(v11, v15, "message", "foto", "fileName", "catId", "title", "attachments");
        without(v11, v15, "homework", "groupName");
        without(v11, v15, "notice", "attachments");
        // An existing message row shows that the upgrade fills the added title column with an
        // empty string.
        v11.add("INSERT INTO message (id, content) VALUES ('100101', 'Hello')");
        assertEquals(v15, upgradedFrom(11, v11.toArray(new String[0])));
        Cursor c = new SchoolAppDBHelper(ctx).getReadableDatabase().rawQuery("select title from message", null);
        c.moveToFirst();
        assertEquals("", c.getString(0));
        c.close();
    }

    // the statements that take these columns out of a table of version 15
    private static void without(List<String> sql, Map<String, TreeSet<String>> v15, String table, String... columns) {
        // Copies the kept columns into a table named with a "2" suffix, drops the original and
        // renames the copy. Example: notice without attachments gives three statements ending in
        // ALTER TABLE notice2 RENAME TO notice.
        TreeSet<String> kept = new TreeSet<>(v15.get(table));
        kept.removeAll(List.of(columns));
        sql.add("CREATE TABLE " + table + "2 AS SELECT " + String.join(", ", kept) + " FROM " + table);
        sql.add("DROP TABLE " + table);
        sql.add("ALTER TABLE " + table + "2 RENAME TO " + table);
    }

    @Test
    public void deleteOldRemovesOldRowsAndOnlyAttachmentsInsideTheAppFolder() throws Exception {
        // Notice 100101 and homework 9002 get an attachment path of "../", which points outside
        // the app folder.
        server.find("notices", "id", "100101").put("attachmentPath", "../").put("attachment", "outside.pdf");
        server.find("homework", "id", "9002").put("attachmentPath", "../").put("attachment", "outside-hw.pdf");
        signUp("HCW1001");
        // Fetches homework so the altered 9002 row is stored locally.
        cfg().getHwkMgr().getNew();
        // Creates one attachment inside the app folder and one outside it for notices and for
        // homework.
        File[] files = {new File(Config.appDir + "notice/gala.pdf"), new File(Config.appDir + "../outside.pdf"),
                new File(Config.appDir + "homework/hw9001.pdf"), new File(Config.appDir + "../outside-hw.pdf")};
        for (File f : files) {
            f.getParentFile().mkdirs();
            f.createNewFile();
        }
        // Cut-off 1004 removes message 300101 and keeps 400101.
        cfg().getMsgMgr().deleteOld(1004);
        assertNull(cfg().getMsgMgr().getMessage("300101"));
        assertNotNull(cfg().getMsgMgr().getMessage("400101"));

        // Cut-off 1003 removes notices 100101 and 200101 and deletes the in-folder attachment,
        // while the file outside the app folder stays.
        cfg().getNtcMgr().deleteOld(1003);
        assertNull(cfg().getNtcMgr().getNotice("100101"));
        assertNull(cfg().getNtcMgr().getNotice("200101"));
        assertNotNull(cfg().getNtcMgr().getNotice("300101"));
        assertFalse(files[0].exists());
        assertTrue(files[1].exists());

        // The same holds for homework: subject "0" is emptied and only the in-folder file is
        // deleted.
        cfg().getHwkMgr().deleteOld(1003);
        assertEquals(0, cfg().getHwkMgr().getHomeworksBySubject("0").size());
        assertFalse(files[2].exists());
        assertTrue(files[3].exists());
    }

    @Test
    public void downloadStaysInItsFolderAndRetriesAfterAFailedFetch() throws Exception {
        signUp("HCW1001");
        // A URL ending in ".." never reaches the server as "files/..".
        Config.download("http://127.0.0.1:18080/files/..", "dl");
        host.settle(300);
        assertFalse(server.calls.contains("files/.."));

        File file = new File(Config.appDir + "dl/photo.png");
        // A fetch that cannot connect leaves no file, and a later successful fetch of the same
        // name still writes it.
        Config.download("http://127.0.0.1:1/photo.png", "dl");
        host.settle(500);
        assertFalse(file.exists());
        Config.download("http://127.0.0.1:18080/files/photo.png", "dl");
        assertTrue(host.await(() -> file.length() > 0, 5000));
    }
}
