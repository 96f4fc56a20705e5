/*
 * Robolectric tests of the CallLogDatabaseHelper store, the CommonMethods day helpers and the
 * ContactTopSet favourites. The recent-call table is expected to keep at most fifty rows and the
 * message table at most twenty, newest first. Rebuilding the recent list fills the static
 * LauncherActivity.mCallLogData, labelling each entry by its day.
 */
package com.apple.row.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;

import com.apple.row.calls.adapters.items.Favourite;
import com.apple.row.calls.adapters.items.RecentCallLogModel;
import com.apple.row.calls.data.prefs.ContactTopSet;
import com.apple.row.calls.data.sqlite.CallLogDatabaseHelper;
import com.apple.row.calls.tinkerSupport.CommonMethods;
import com.apple.row.calls.ui.launcher.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Recent calls, the message-centre store and the favourites. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final CallLogDatabaseHelper db = new CallLogDatabaseHelper(context);

    /**
     * Returns epoch milliseconds as a string, the form insertCallLog takes for its time, moved
     * back from now by whole calendar days.
     */
    private static String daysAgo(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -days);
        return "" + cal.getTimeInMillis();
    }

    private static String column(Cursor cursor, String name) {
        return cursor.getString(cursor.getColumnIndexOrThrow(name));
    }

    @Test
    public void recentCallsKeepTheFiftyNewestNewestFirstWithDayLabels() {
        // Forty-nine calls from three days ago, then Ann from a day ago and Bob from now, make
        // fifty-one inserts; the cap of fifty must drop the oldest, Caller 1.
        for (int i = 1; i <= 49; i++) {
            db.insertCallLog("Caller " + i, "+44" + i, "1:00", "", daysAgo(3));
        }
        db.insertCallLog("Ann", "+4450", "2:00", "", daysAgo(1));
        String now = daysAgo(0);
        db.insertCallLog("Bob", "+4451", "3:00", "img", now);

        assertEquals(50, db.getCallLogCount());
        // getPhonenumberId gives 0 for the dropped number and row id 51 for Bob, the fifty-first
        // insert, which is also the last insert id.
        assertEquals(0, db.getPhonenumberId("+441"));
        assertEquals(51, db.getPhonenumberId("+4451"));
        assertEquals(51, db.getLastInsertID());
        Cursor cursor = db.getCallLog();
        assertEquals(50, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Bob", column(cursor, CallLogDatabaseHelper.CALLLOG_NAME));
        cursor.moveToLast();
        // Caller 1 is gone, so the oldest row kept is Caller 2.
        assertEquals("Caller 2", column(cursor, CallLogDatabaseHelper.CALLLOG_NAME));
        cursor.close();

        // Deleting a row is expected to rebuild LauncherActivity.mCallLogData, which then holds
        // the 49 remaining entries.
        db.deleteCalllogId(db.getPhonenumberId("+442"));
        assertEquals(49, db.getCallLogCount());
        assertEquals(49, LauncherActivity.mCallLogData.size());
        RecentCallLogModel bob = LauncherActivity.mCallLogData.get(0);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Long.parseLong(now));
        // Today's entry shows its time as HH:mm, yesterday's shows "Yesterday" and older ones "N
        // Days Ago"; index 48 is the oldest left, Caller 3.
        assertEquals(String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)), bob.getCallDaylog());
        assertEquals("+4451", bob.getCallPhoneNumber());
        assertEquals(51, bob.getCallId());
        assertEquals("Yesterday", LauncherActivity.mCallLogData.get(1).getCallDaylog());
        assertEquals("3 Days Ago", LauncherActivity.mCallLogData.get(2).getCallDaylog());
        assertEquals("Caller 3", LauncherActivity.mCallLogData.get(48).getCallName());

        // deleteAll must also reset the last insert id to 0.
        db.deleteAll();
        assertEquals(0, db.getCallLogCount());
        assertEquals(0, db.getLastInsertID());
    }

    @Test
    public void rebuildingTheRecentCallListClosesItsCursor() {
        final List<Cursor> opened = new ArrayList<>();
        // A helper on its own database, Tracked, whose cursor factory records every cursor it
        // makes, so the test can see whether setCallLogArray closes its cursor.
        CallLogDatabaseHelper tracked = new CallLogDatabaseHelper(context, "Tracked", (database, driver, table, query) -> {
            Cursor cursor = new SQLiteCursor(driver, table, query);
            opened.add(cursor);
            return cursor;
        }, 1);
        tracked.insertCallLog("Ann", "+4450", "2:00", "", daysAgo(1));
        // Cursors opened by the insert are forgotten, so only those from setCallLogArray are
        // checked.
        opened.clear();

        tracked.setCallLogArray();
        assertEquals(1, LauncherActivity.mCallLogData.size());
        assertTrue(opened.get(0).isClosed());
    }

    @Test
    public void dayDifferenceCountsCalendarDaysNotHours() {
        // Just after midnight, 23:59 yesterday is less than an hour ago, yet DateDiffValue must
        // still give 1, because calendar dates are compared rather than elapsed hours.
        Calendar lateYesterday = Calendar.getInstance();
        lateYesterday.add(Calendar.DAY_OF_MONTH, -1);
        lateYesterday.set(Calendar.HOUR_OF_DAY, 23);
        lateYesterday.set(Calendar.MINUTE, 59);
        assertEquals(1, CommonMethods.DateDiffValue(lateYesterday));
        // customFormat pads with the given pattern, so 7 with "00" becomes "07".
        assertEquals("07", CommonMethods.customFormat("00", 7));
    }

    @Test
    public void messageCentreKeepsTheTwentyNewestAndMarksThemRead() {
        // Twenty-one inserts under a cap of twenty drop Title 1; the newest, Title 21, comes first
        // and is unread with MESSAGE_FIRST 1.
        for (int i = 1; i <= 21; i++) {
            db.insertMessageCenter("" + i, 4, "Title " + i, "Text " + i, 1, "");
        }
        assertEquals(20, db.getMessageCount());
        Cursor cursor = db.getMessageCenter();
        assertEquals(20, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Title 21", column(cursor, CallLogDatabaseHelper.MESSAGE_TITLE));
        assertEquals("Text 21", column(cursor, CallLogDatabaseHelper.MESSAGE_SUBTITLE));
        assertEquals("1", column(cursor, CallLogDatabaseHelper.MESSAGE_FIRST));
        cursor.moveToLast();
        assertEquals("Title 2", column(cursor, CallLogDatabaseHelper.MESSAGE_TITLE));
        cursor.close();

        // getUpdateMessage is expected to mark every stored message read.
        db.getUpdateMessage();
        cursor = db.getMessageCenter();
        while (cursor.moveToNext()) {
            assertEquals("0", column(cursor, CallLogDatabaseHelper.MESSAGE_FIRST));
        }
        cursor.close();

        // Deleting id 21 removes one of the twenty rows, leaving 19.
        db.deleteMessage(21);
        assertEquals(19, db.getMessageCount());
        db.deleteAllMessage();
        assertEquals(0, db.getMessageCount());
    }

    @Test
    public void fourFavouriteSlotsAreSetReadAndRemovedIndependently() {
        ContactTopSet favourites = new ContactTopSet(context);
        // A slot that was never set reads as null.
        assertNull(favourites.getContact1(Favourite.class));
        favourites.setContact1(new Favourite("Ann", "+441"));
        favourites.setContact2(new Favourite("Bob", "+442"));
        favourites.setContact3(new Favourite("Cat", "+443"));
        favourites.setContact4(new Favourite("Dan", "+444"));

        // Removing slot 2 must leave the other three slots untouched.
        favourites.setContactRemove2();

        assertEquals("+441", favourites.getContact1(Favourite.class).getNumber());
        assertNull(favourites.getContact2(Favourite.class));
        assertEquals("Cat", favourites.getContact3(Favourite.class).getName());
        assertEquals("+444", favourites.getContact4(Favourite.class).getNumber());
    }

    @Test
    public void aFavouriteSlotHoldingTextThatIsNotJsonReadsNull() {
        // Raw text written to slot 3's key in the ContactTopSet preferences file must read back as
        // null rather than throw.
        context.getSharedPreferences(ContactTopSet.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString("PREF_KEY_FAVOURITE_3", "not a contact").commit();
        assertNull(new ContactTopSet(context).getContact3(Favourite.class));
    }
}
