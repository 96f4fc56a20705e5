/*
 * Reads every row of the message-centre query into a list of maps keyed by column name. It then
 * marks the messages read through getUpdateMessage and binds the list to a two-line SimpleAdapter.
 */
package com.apple.row.calls.ui.messagecenter;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.SimpleAdapter;

import com.apple.row.calls.data.sqlite.CallLogDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Lists the stored push messages, newest first, and marks them read. */
public class MessageCenter extends ListActivity {

    /**
     * The same array gives both the map keys and the adapter's from-columns, so text1 shows the
     * title and text2 the subtitle.
     */
    private static final String[] COLUMNS = {CallLogDatabaseHelper.MESSAGE_TITLE, CallLogDatabaseHelper.MESSAGE_SUBTITLE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Map<String, String>> messages = new ArrayList<>();
        CallLogDatabaseHelper db = new CallLogDatabaseHelper(this);
        Cursor cursor = db.getMessageCenter();
        while (cursor.moveToNext()) {
            Map<String, String> message = new HashMap<>();
            for (String column : COLUMNS) {
                message.put(column, cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
            messages.add(message);
        }
        // The rows are already copied into maps, so the cursor can close before the update.
        cursor.close();
        // Runs after the copy, so the list shows the rows as they were before they were marked
        // read.
        db.getUpdateMessage();
        db.close();
        setListAdapter(new SimpleAdapter(this, messages, android.R.layout.simple_list_item_2, COLUMNS,
                new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
