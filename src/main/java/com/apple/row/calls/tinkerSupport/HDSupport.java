package com.apple.row.calls.tinkerSupport;

import com.apple.row.calls.stripePurchasePack.CreditItem;

import java.util.ArrayList;

/**
 * Constants and shared state of the app's support code.
 */
public class HDSupport {

    /** Scheme of every service API address; the host and port come from CustomPreferences. */
    public static final String https = "https://";

    /** The app's key, sent in the X-API-Key header of every authenticated API call. */
    public static final String HEADER_X_API_KEY = "row-calls-android";

    /** Path of the credit pack list on the payment domain; its query follows. */
    public static final String stripeApi = "/stripe/packs?";

    /** Prefix of the SIP user name, in front of the app's user name. */
    public static final String HEAD_PASS = "hd";

    /** Type name of the active network ("WIFI", "MOBILE"), set by ConnectionManager. */
    public static String networkConnection = "";

    /** The credit packs loaded by CreditsToPurchaseMethod. */
    public static ArrayList<CreditItem> AllCreditsList = new ArrayList<>();
}
