/*
 * Wraps one private SharedPreferences file with a getter and setter for each key, storing every
 * value as a string. All instances built over the same app share that file, so a value set through
 * one is read back through another, as the launch flow does. Writes go through apply, which
 * updates the in-memory values at once and saves to disk in the background.
 */
package com.apple.row.calls.tinkerSupport;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings: the service API's address, the signed-in user and the SIP and tunnel
 * settings that the API hands out at login. Every value is text and reads "" until it is set, but
 * for the logout user name, which reads null.
 */
public class CustomPreferences {

    /**
     * Changing this file name would leave every previously saved value unreachable.
     */
    public static final String PREF_NAME = "CustomPreferences";

    private final SharedPreferences mPrefs;

    public CustomPreferences(Context context) {
        mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private String get(String key) {
        // Empty text, not null, is what an unset key reads as for every getter routed here.
        return mPrefs.getString(key, "");
    }

    private void set(String key, String value) {
        // apply does not report write failures and does not block the caller.
        mPrefs.edit().putString(key, value).apply();
    }

    /**
     * Each key string is also the stored name, so renaming one, such as "Tranport" below, makes
     * values saved under the old name read as "".
     */
    public String getAPIDomain() { return get("APIDomain"); }
    public void setAPIDomain(String value) { set("APIDomain", value); }

    public String getAPIStage() { return get("APIStage"); }
    public void setAPIStage(String value) { set("APIStage", value); }

    public String getDomainurl() { return get("Domainurl"); }
    public void setDomainurl(String value) { set("Domainurl", value); }

    public String getCountryCode() { return get("CountryCode"); }
    public void setCountryCode(String value) { set("CountryCode", value); }

    public String getEncryptionHeader() { return get("EncryptionHeader"); }
    public void setEncryptionHeader(String value) { set("EncryptionHeader", value); }

    public String getAccessToken() { return get("AccessToken"); }
    public void setAccessToken(String value) { set("AccessToken", value); }

    public String getUserName() { return get("UserName"); }
    public void setUserName(String value) { set("UserName", value); }

    public String getPassword() { return get("Password"); }
    public void setPassword(String value) { set("Password", value); }

    public String getDomain() { return get("Domain"); }
    public void setDomain(String value) { set("Domain", value); }

    public String getProxy() { return get("Proxy"); }
    public void setProxy(String value) { set("Proxy", value); }

    public String getTranport() { return get("Tranport"); }
    public void setTranport(String value) { set("Tranport", value); }

    /**
     * Held as text, for example "443", whereas hdLibPreferences takes the tunnel port as an int.
     */
    public String getTunnelPort() { return get("TunnelPort"); }
    public void setTunnelPort(String value) { set("TunnelPort", value); }

    public String getTunnelHost() { return get("TunnelHost"); }
    public void setTunnelHost(String value) { set("TunnelHost", value); }

    public String getTunnelSip() { return get("TunnelSip"); }
    public void setTunnelSip(String value) { set("TunnelSip", value); }

    public String getTunnelMode() { return get("TunnelMode"); }
    public void setTunnelMode(String value) { set("TunnelMode", value); }

    public String getMediaEncryption() { return get("MediaEncryption"); }
    public void setMediaEncryption(String value) { set("MediaEncryption", value); }

    /**
     * The null default lets callers tell a never-set value apart from one set to "".
     */
    public String getLogoutUsername() { return mPrefs.getString("LogoutUsername", null); }
    /**
     * putString with null removes the key, so passing null makes this read null again.
     */
    public void setLogoutUsername(String value) { set("LogoutUsername", value); }

    /**
     * LauncherActivity compares this with "auto", ignoring case; "" and every other value lead to
     * VerifyPhoneNumber.
     */
    public String getMobileVerifyType() { return get("MobileVerifyType"); }
    public void setMobileVerifyType(String value) { set("MobileVerifyType", value); }
}
