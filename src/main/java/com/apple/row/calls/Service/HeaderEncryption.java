package com.apple.row.calls.Service;

import com.apple.row.calls.tinkerSupport.CustomPreferences;

/** Makes the value behind the API-KEY header: the user name and the time, AES-encrypted. */
public class HeaderEncryption {

    private final CustomPreferences mPreferences;

    public HeaderEncryption(CustomPreferences preferences) {
        this.mPreferences = preferences;
    }

    public void setAESValue() {
        mPreferences.setEncryptionHeader(EncryptionAES.encryptString(mPreferences.getUserName() + "|" + System.currentTimeMillis()));
    }
}
