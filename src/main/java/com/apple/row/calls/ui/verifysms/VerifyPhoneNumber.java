package com.apple.row.calls.ui.verifysms;

import android.app.Activity;
import android.os.Bundle;

import com.apple.row.calls.Service.ServiceApiCredentials;

/** Verification by one-time password (verify type "otp"); it fetches the login settings. */
public class VerifyPhoneNumber extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ServiceApiCredentials(this).getServiceCredentials();
    }
}
