package com.apple.row.calls.ui.sms;

import android.app.Activity;
import android.os.Bundle;

import com.apple.row.calls.Service.ServiceApiCredentials;

/** Verification by SMS (verify type "auto"); it fetches the login settings. */
public class SmsSend extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ServiceApiCredentials(this).getServiceCredentials();
    }
}
