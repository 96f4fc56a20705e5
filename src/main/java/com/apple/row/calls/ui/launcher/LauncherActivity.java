package com.apple.row.calls.ui.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.apple.row.calls.adapters.items.RecentCallLogModel;
import com.apple.row.calls.data.sqlite.CallLogDatabaseHelper;
import com.apple.row.calls.tinkerLibs.hdLibManager;
import com.apple.row.calls.tinkerSupport.CustomPreferences;
import com.apple.row.calls.ui.sms.SmsSend;
import com.apple.row.calls.ui.verifysms.VerifyPhoneNumber;

import java.util.ArrayList;

/**
 * The app's start: creates the SIP core, loads the recent calls and opens the verification screen
 * that the user's verify type names ("auto": SmsSend, else VerifyPhoneNumber).
 */
public class LauncherActivity extends Activity {

    /** The recent calls, newest first, as CallLogDatabaseHelper.setCallLogArray fills it. */
    public static ArrayList<RecentCallLogModel> mCallLogData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hdLibManager.createAndStart(this);

        CallLogDatabaseHelper db = new CallLogDatabaseHelper(this);
        db.setCallLogArray();
        db.close();

        if (new CustomPreferences(this).getMobileVerifyType().equalsIgnoreCase("auto")) {
            startActivity(new Intent(this, SmsSend.class));
        } else {
            startActivity(new Intent(this, VerifyPhoneNumber.class));
        }
        finish();
    }
}
