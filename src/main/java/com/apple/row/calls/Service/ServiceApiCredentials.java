/*
 * Fetches the signed-in user's SIP and tunnel settings from a remote API and stores them in app
 * preferences. On first setup it also configures the Linphone core and creates a SIP account
 * before opening the home screen. getServiceCredentials builds an OkHttp client that adds auth
 * headers, calls the service-code endpoint through Retrofit and decrypts the response. When no
 * account exists it runs setDefaults and then saveCreatedAccount; otherwise it rewrites account
 * 0's proxy, domain and transport. Responses 400 and 401 trigger a token refresh instead, and the
 * parsed values stay in fields so setDefaults can read the media encryption mode.
 */
package com.apple.row.calls.Service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.apple.row.calls.data.networks.APIService;
import com.apple.row.calls.data.sqlite.CallLogDatabaseHelper;
import com.apple.row.calls.tinkerLibs.hdLibManager;
import com.apple.row.calls.tinkerLibs.hdLibPreferences;
import com.apple.row.calls.tinkerSupport.ConnectionManager;
import com.apple.row.calls.tinkerSupport.CustomPreferences;
import com.apple.row.calls.tinkerSupport.HDSupport;
import com.apple.row.calls.utils.InternetConnection;
import com.apple.row.calls.ui.home.Home;
import com.apple.row.calls.ui.sms.SmsSend;
import com.apple.row.calls.ui.verifysms.VerifyPhoneNumber;
import com.loopj.android.http.Base64;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.PayloadType;
import org.linphone.mediastream.Version;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;

public class ServiceApiCredentials {

    /**
     * Starts as the shared preferences instance; only the two-argument constructor replaces it.
     */
    private hdLibPreferences hdPreferences = hdLibPreferences.instance();
    private Context mContext;
    @NonNull
    private String strDomainUpdate = "",strApiDomainTemp="";
    /**
     * These nullable fields are filled only by a successful credentials response and stay null
     * until then. setDefaults reads strProxyMediaEncryption, so it must run after a response has
     * been parsed.
     */
    @Nullable private String strDomainTemp;
    @Nullable private String strProxyTemp;
    @Nullable private String strTransportTemp;
    @Nullable private String strTunnelPortTemp;
    @Nullable private String strTunnelhostTemp;
    @Nullable private String strTunnelModeTemp;
    @Nullable private String strProxyMediaEncryption;
    @Nullable private String strTunnelDualMode;
    @Nullable private String strTunnelSecHost;
    @Nullable private String strStunServer;
    @NonNull
    String tunnelSip;
    @NonNull private String strServiceCode;
    @NonNull private String strTunnelSIP="false";
    /**
     * Holds the address parsed from the last identity in saveCreatedAccount; if parsing fails it
     * keeps its previous value.
     */
    private LinphoneAddress address;


    /******** ServiceApi Credentials *********/
    public ServiceApiCredentials(Context context) {
        // Each constructor resets the same parsed fields to null. The callback may cast the
        // context to SmsSend or VerifyPhoneNumber, so in those flows the context must be that
        // activity.
        this.strDomainTemp = null;
        this.strProxyTemp = null;
        this.strTransportTemp = null;
        this.strTunnelPortTemp = null;
        this.strTunnelhostTemp = null;
        this.strTunnelModeTemp = null;
        this.strProxyMediaEncryption = null;
        this.strTunnelDualMode = null;
        this.strTunnelSecHost = null;
        this.strStunServer = null;
        this.tunnelSip = null;
        this.strServiceCode = null;
        this.strTunnelSIP="false";
        this.mContext = context;
    }


    /**
     * Use this form when the caller supplies the preferences object that tunnel and account
     * settings should be written to.
     */
    public ServiceApiCredentials(Context context, hdLibPreferences pref) {
        this.strDomainTemp = null;
        this.strProxyTemp = null;
        this.strTransportTemp = null;
        this.strTunnelPortTemp = null;
        this.strTunnelhostTemp = null;
        this.strTunnelModeTemp = null;
        this.strProxyMediaEncryption = null;
        this.strTunnelDualMode = null;
        this.strTunnelSecHost = null;
        this.strStunServer = null;
        this.tunnelSip = null;
        this.strServiceCode = null;
        this.strTunnelSIP="false";
        this.mContext = context;
        this.hdPreferences = pref;
    }


    /**
     * The service code is first cleared with the other fields and then replaced by the given
     * value.
     */
    public ServiceApiCredentials(Context context, String strHDServiceCode) {
        this.strDomainTemp = null;
        this.strProxyTemp = null;
        this.strTransportTemp = null;
        this.strTunnelPortTemp = null;
        this.strTunnelhostTemp = null;
        this.strTunnelModeTemp = null;
        this.strProxyMediaEncryption = null;
        this.strTunnelDualMode = null;
        this.strTunnelSecHost = null;
        this.strStunServer = null;
        this.tunnelSip = null;
        this.strServiceCode=null;
        this.strTunnelSIP="false";
        this.mContext = context;
        this.strServiceCode = strHDServiceCode;
    }


    /**
     * Does nothing when there is no internet connection. Otherwise it returns at once and does its
     * work in the Retrofit callback. Transport failures reach an empty onFailure, so the caller
     * gets no signal that the request failed.
     */
    public void getServiceCredentials() {

        final InternetConnection con = new InternetConnection(mContext);
        final CustomPreferences oPref = new CustomPreferences(mContext);

        if (con.isConnectingToInternet()) {
            try {
                //region Use interceptor for using common used API Credentials
                HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                 logging.setLevel(HttpLoggingInterceptor.Level.BODY);

                // Runs before getEncryptionHeader is read. The header is computed once here and
                // reused for every request this client sends; NO_WRAP keeps the Base64 text on one
                // line, since a header value cannot contain line breaks.
                new HeaderEncryption(oPref).setAESValue();
                final String encryptString = Base64.encodeToString(oPref.getEncryptionHeader().getBytes(), Base64.NO_WRAP);

                OkHttpClient client = new OkHttpClient().newBuilder()
                        .addInterceptor(new Interceptor() {
                            @Override
                            public Response intercept(Chain chain) throws IOException {
                                // The access token is read inside the interceptor on each request,
                                // so a token stored by a later refresh is used by later requests
                                // from this client.
                                Request request = chain.request();

                                // header() replaces any existing value of the same name rather
                                // than adding a second one.
                                Request newRequest = request.newBuilder()
                                        .header("Authorization", "Bearer " + oPref.getAccessToken())
                                        .header("API-KEY", encryptString)
                                        .header("X-API-Key", HDSupport.HEADER_X_API_KEY)
                                        .build();

                                return chain.proceed(newRequest);
                            }
                        }).build();
                //endregion Use interceptor for using common used API Credentials

                //Configure the default Url and connect with OKhttpClient
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(HDSupport.https +oPref.getAPIDomain())
                        .client(client)
                        .build();

                //call interface defined for ServiceApi.
                final APIService serviceCallInterface = retrofit.create(APIService.class);
                // Runs before the call is built, so HDSupport.networkConnection is read after
                // ConnectionManager has updated it.
                new ConnectionManager(mContext).updateNetworkConnection();
                // The arguments are stage, user name, the fixed value "2258", the network type and
                // the country code.
                final Call<ResponseBody> serviceCodeCall = serviceCallInterface.serviceCodeApi(oPref.getAPIStage(), oPref.getUserName(),  "2258", HDSupport.networkConnection,oPref.getCountryCode());
                // On Android, Retrofit delivers enqueue callbacks on the main thread, which is why
                // the handler can show Toasts and start activities directly.
                serviceCodeCall.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(final Call<ResponseBody> call, @NonNull final retrofit2.Response<ResponseBody> response) {
                        // Stays "NULL" unless the outer status is "true", in which case it is
                        // replaced by the decrypted payload.
                        String strDecryptedResponse = "NULL";

                            // Every code except 400 and 401 falls into default, including other
                            // error codes. For a non-2xx reply Retrofit's body() is null, so
                            // reading it throws; strResponse then becomes "NULL", new
                            // JSONObject("NULL") throws JSONException, and nothing is stored.
                            switch (response.code()){
                                default:
                                    String strResponse = "";
                                    try {
                                        // new String(byte[]) decodes with the platform default
                                        // charset, which is UTF-8 on Android.
                                        strResponse = new String(response.body().bytes());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        strResponse = "NULL";
                                    }
                                    try {
                                        // The "NULL" fallback is not empty, so it passes this
                                        // check and is rejected at the JSON parse instead.
                                        if (!TextUtils.isEmpty(strResponse)) {
                                            try {
                                                JSONObject jobResponse = new JSONObject(strResponse);
                                                // getString throws JSONException if "status" is
                                                // missing. Any value other than "true" (compared
                                                // case-insensitively) is skipped without a message.
                                                if (jobResponse.getString("status").equalsIgnoreCase("true")) {
                                                    strDecryptedResponse = jobResponse.getString("data");

                                                    //region Decryption Method AES
                                                    strDecryptedResponse = EncryptionAES.decryptString(strDecryptedResponse);
                                                    //endregion Decryption Method AES
                                                    try {
                                                        // The decrypted text is itself JSON, with its own
                                                        // status, which decides between applying settings
                                                        // and showing an error.
                                                        JSONObject jobResponseDecrypt = new JSONObject(strDecryptedResponse);
                                                        if (jobResponseDecrypt.getString("status").equalsIgnoreCase("true")) {

                                                            // Each getString throws JSONException when its key
                                                            // is missing, so all nine keys are needed. A missing
                                                            // key leaves earlier fields assigned, but nothing
                                                            // has been written to preferences yet.
                                                            strDomainTemp = jobResponseDecrypt.getString("domain");
                                                            strProxyTemp = jobResponseDecrypt.getString("proxy");
                                                            strTransportTemp = jobResponseDecrypt.getString("transport");
                                                            strApiDomainTemp = jobResponseDecrypt.getString("api_domain");
                                                            strTunnelPortTemp = jobResponseDecrypt.getString("tunnelPort");
                                                            strTunnelhostTemp = jobResponseDecrypt.getString("tunnelhost");
                                                            strProxyMediaEncryption = jobResponseDecrypt.getString("mediaEncryption");
                                                            tunnelSip = jobResponseDecrypt.getString("tunnelSip");
                                                            strTunnelModeTemp = jobResponseDecrypt.getString("tunnelMode");

                                                            // Normalizes "Enabled" and "Disabled" in any letter
                                                            // case, so "ENABLED" becomes "enable". Any other
                                                            // value is stored unchanged and matches neither
                                                            // tunnel branch below.
                                                            if(strTunnelModeTemp.equalsIgnoreCase("Enabled")) {
                                                                strTunnelModeTemp= "enable";
                                                            }
                                                            else if(strTunnelModeTemp.equalsIgnoreCase("Disabled")){
                                                                strTunnelModeTemp= "disable";
                                                            }

                                                            if(tunnelSip.equalsIgnoreCase("")) {
                                                                tunnelSip = "false";
                                                            }


                                                            // Values go into CustomPreferences first because the
                                                            // tunnel and account steps below read them back
                                                            // through the oPref getters.
                                                            oPref.setDomain(strDomainTemp);
                                                            oPref.setProxy(strProxyTemp);
                                                            oPref.setTranport(strTransportTemp);
                                                            oPref.setTunnelPort(strTunnelPortTemp);
                                                            oPref.setTunnelHost(strTunnelhostTemp);
                                                            oPref.setTunnelSip(tunnelSip);
                                                            oPref.setAPIDomain(strApiDomainTemp);
                                                            oPref.setTunnelMode(strTunnelModeTemp);
                                                            oPref.setMediaEncryption(strProxyMediaEncryption);

                                                            //TUNNEL CONDITION
                                                            if(strTunnelModeTemp.equalsIgnoreCase("enable")) {
                                                                // When the tunnel is enabled, host, port and mode
                                                                // are copied across. The stored port must be a
                                                                // decimal integer string for parseInt.
                                                                hdPreferences.getTunnelConfig();
                                                                hdPreferences.setTunnelHost(oPref.getTunnelHost());
                                                                hdPreferences.setTunnelPort(Integer.parseInt(oPref.getTunnelPort()));
                                                                hdPreferences.setTunnelMode(oPref.getTunnelMode());
                                                            }
                                                            else if(strTunnelModeTemp.equalsIgnoreCase("disable")) {
                                                                // When the tunnel is disabled, only the mode is
                                                                // copied; host and port keep whatever hdPreferences
                                                                // already holds.
                                                                hdPreferences.getTunnelConfig();
                                                                hdPreferences.setTunnelMode(oPref.getTunnelMode());
                                                            }


                                                            if (strDomainTemp != null) {
                                                                // The account count is read before any account is
                                                                // created here; zero marks first-time setup.
                                                                int accountCount = hdPreferences.getAccountCount();

                                                                // Stored messages are deleted when the current user
                                                                // name, trimmed and compared case-insensitively,
                                                                // differs from the one recorded at logout. Any
                                                                // exception during the delete is swallowed so setup
                                                                // continues.
                                                                if (oPref.getLogoutUsername() != null) {
                                                                    if (!oPref.getUserName().trim().equalsIgnoreCase(oPref.getLogoutUsername())) {
                                                                        try {
                                                                            CallLogDatabaseHelper dbh = new CallLogDatabaseHelper(mContext);
                                                                            int count = dbh.getMessageCount();
                                                                            if (count > 0) {
                                                                                dbh.deleteAllMessage();
                                                                            }
                                                                            dbh.close();

                                                                        } catch (NullPointerException e) {
                                                                        } catch (Exception ex) {

                                                                        }
                                                                    }
                                                                }

                                                                // First-time path: apply core defaults, create the
                                                                // SIP account, open Home, then close the
                                                                // verification screen that started this flow.
                                                                if (accountCount == 0) {
                                                                    try {
                                                                        // setDefaults dereferences the Linphone core, which
                                                                        // may be null. The NullPointerException is caught
                                                                        // here so the account is still saved.
                                                                        setDefaults();
                                                                    } catch (NullPointerException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                    // An IOException declared by saveCreatedAccount
                                                                    // propagates to the IOException handler around this
                                                                    // block.
                                                                    saveCreatedAccount(oPref.getUserName(),oPref.getPassword(),strDomainTemp,strProxyTemp,strTransportTemp);
                                                                    Intent homeIntent = new Intent(mContext, Home.class);
                                                                    mContext.startActivity(homeIntent);

                                                                    // The verify type decides which screen to finish:
                                                                    // "auto" casts the context to SmsSend and "otp" to
                                                                    // VerifyPhoneNumber; any other value leaves it open.
                                                                    if(oPref.getMobileVerifyType().equalsIgnoreCase("auto")) {
                                                                        ((SmsSend) mContext).finish();
                                                                    }
                                                                    else if(oPref.getMobileVerifyType().equalsIgnoreCase("otp")){
                                                                        ((VerifyPhoneNumber) mContext).finish();
                                                                    }
                                                                } else {
                                                                    try{
                                                                        // An existing setup is updated in place at account
                                                                        // index 0. Only proxy, domain and transport change;
                                                                        // user name and password are kept.
                                                                        hdPreferences.setAccountProxy(0,oPref.getProxy());
                                                                        hdPreferences.setAccountDomain(0,oPref.getDomain());
                                                                        hdPreferences.setAccountTransport(0,oPref.getTranport());

                                                                    }
                                                                    catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }

                                                                    if (strDomainUpdate.equalsIgnoreCase("*999#")) {
                                                                        Toast.makeText(mContext, "New Voxline settings received Please exit Voxline and re-open to get the new settings activated.Exit", Toast.LENGTH_LONG).show();
                                                                    } else {
                                                                        Intent homeIntent = new Intent(mContext, Home.class);
                                                                        mContext.startActivity(homeIntent);
                                                                        if(oPref.getMobileVerifyType().equalsIgnoreCase("auto")) {
                                                                            ((SmsSend) mContext).finish();
                                                                        }
                                                                        else if(oPref.getMobileVerifyType().equalsIgnoreCase("otp")){
                                                                            ((VerifyPhoneNumber) mContext).finish();
                                                                        }
                                                                    }
                                                                }
                                                            }

                                                        } else if(jobResponseDecrypt.getString("status").equalsIgnoreCase("false")) {
                                                            try {
                                                                // Shows the server-supplied error text when the
                                                                // decrypted status is "false".
                                                                Toast.makeText(mContext, jobResponseDecrypt.getString("error"), Toast.LENGTH_LONG).show();
                                                            }catch (NullPointerException e){
                                                                Toast.makeText(mContext, "Oops! something went wrong. We couldn't connect to Voxline network. Please check your internet connection and try again.", Toast.LENGTH_LONG).show();
                                                            }
                                                        } else {
                                                            // Any status other than "true" or "false" gets the
                                                            // generic connection message.
                                                            Toast.makeText(mContext, "Oops! something went wrong. We couldn't connect to Voxline network. Please check your internet connection and try again.", Toast.LENGTH_LONG).show();
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                // Both 400 and 401 refresh the access token only; this request is
                                // not retried here.
                                case 400:
                                    //Refresh the access token
                                    new RefreshToken(oPref, mContext).RefreshToken();

                                    break;
                                case 401:
                                    //Refresh the access token
                                    new RefreshToken(oPref, mContext).RefreshToken();
                                    break;
                            }

                    }

                    @Override
                    public void onFailure(final Call<ResponseBody> call, @NonNull final Throwable t) {
                    }

                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Sets call defaults on the Linphone core. G729 is enabled and Speex 8 kHz, Speex 16 kHz, PCMU
     * and PCMA are disabled, while other codecs are left as they are. Each codec toggle is wrapped
     * separately, so one failure does not stop the rest.
     */
    public void setDefaults() {
        hdPreferences.setAutoStart(false);

        // G729
        LinphoneCore lc = hdLibManager.getLcIfManagerNotDestroyedOrNull();
        // The core is null if the manager has been destroyed; the resulting NullPointerException
        // is left to the caller.
        PayloadType hdG729 = lc.findPayloadType("g729");

        try {
            lc.enablePayloadType(hdG729, true);
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }

        // Speex 8000
        PayloadType hdSpeex8 = lc.findPayloadType("speex", 8000);

        try {
            lc.enablePayloadType(hdSpeex8, false);
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }

        // Speex 16000
        PayloadType hdSpeex16 = lc.findPayloadType("speex", 16000);

        try {
            lc.enablePayloadType(hdSpeex16, false);
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }

        // PCMU
        PayloadType hdPCMU = lc.findPayloadType("pcmu");

        try {
            lc.enablePayloadType(hdPCMU, false);
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }

        // PCMA
        PayloadType hdPCMA = lc.findPayloadType("pcma");
        try {
            lc.enablePayloadType(hdPCMA, false);
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }

        // The user agent comes from the manager, with an empty version string.
        lc.setUserAgent(hdLibManager.getInstance().getUserAgent(), "");

        // Performance settings
        if (Version.sdkStrictlyBelow(Build.VERSION_CODES.JELLY_BEAN) || !Version.hasFastCpu()) {
            hdPreferences.setEchoCancellation(true);
        } else {
            hdPreferences.setEchoCancellation(false);
        }
        // Adds annexb=yes to G729's receive fmtp, which advertises support for G.729 Annex B.
        hdG729.setRecvFmtp("annexb=yes");
        hdPreferences.sendDtmfsAsRfc2833(true);
        hdPreferences.useRfc2833Dtmfs();
        hdPreferences.useIpv6(false);
        hdPreferences.setUpnpEnabled(false);
        hdPreferences.setWifiOnlyEnabled(false);
        // With the NoFirewall policy, the core does no STUN or ICE traversal, and the random local
        // port is set next.
        lc.setFirewallPolicy(LinphoneCore.FirewallPolicy.NoFirewall);
        hdPreferences.useRandomPort(true);
        hdPreferences.setBackgroundModeEnabled(true);

        // Maps the stored encryption name case-insensitively, so "srtp" gives SRTP. Any
        // unrecognized name falls back to None.
        if(strProxyMediaEncryption.equalsIgnoreCase("SRTP")) {
            hdPreferences.setMediaEncryption(LinphoneCore.MediaEncryption.SRTP);
        }
        else if(strProxyMediaEncryption.equalsIgnoreCase("ZRTP")) {
            hdPreferences.setMediaEncryption(LinphoneCore.MediaEncryption.ZRTP);
        }
        else if(strProxyMediaEncryption.equalsIgnoreCase("DTLS")) {
            hdPreferences.setMediaEncryption(LinphoneCore.MediaEncryption.DTLS);
        }
        else{
            hdPreferences.setMediaEncryption(LinphoneCore.MediaEncryption.None);
        }
    }

    /**
     * Builds a SIP identity and an account from the given credentials, and saves the account only
     * when a proxy is supplied.
     */
    public void saveCreatedAccount(String username, String password, String domain, String proxy, String transport) throws IOException {


        // The same HDSupport.HEAD_PASS prefix is added to the user name in the builder below, so
        // the identity and the account user name match.
        String identity = "sip:" + HDSupport.HEAD_PASS + username + "@" + domain;

        try {
            // The parsed address is stored in the field but not used later in this method; on a
            // parse failure the field keeps its previous value.
            address = LinphoneCoreFactory.instance().createLinphoneAddress(identity);
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }

        // Transport is matched case-insensitively, so "TLS" gives Tls, and any unknown value falls
        // back to UDP.
        LinphoneAddress.TransportType ltTransport = LinphoneAddress.TransportType.LinphoneTransportUdp;
        if (transport.equalsIgnoreCase("udp")) {
            ltTransport = LinphoneAddress.TransportType.LinphoneTransportUdp;
        } else if (transport.equalsIgnoreCase("tcp")) {
            ltTransport = LinphoneAddress.TransportType.LinphoneTransportTcp;
        } else if (transport.equalsIgnoreCase("tls")) {
            ltTransport = LinphoneAddress.TransportType.LinphoneTransportTls;
        } else {
            ltTransport = LinphoneAddress.TransportType.LinphoneTransportUdp;
        }

        hdLibPreferences.AccountBuilder builder = new hdLibPreferences.AccountBuilder(hdLibManager.getInstance().getLc())
                .setUsername(HDSupport.HEAD_PASS + username)
                .setPassword(password)
                .setDomain(domain);

        // An empty or null proxy skips both configuring and saving, so no account is created.
        if (!TextUtils.isEmpty(proxy)) {
            // Routes traffic through the proxy as the outbound proxy, with registration disabled
            // and AVPF off; the AVPF RR interval is set to 5.
            builder.setProxy(proxy)
                    .setOutboundProxyEnabled(true)
                    .setEnableRegister(false)
                    .setAvpfEnabled(false)
                    .setAvpfRRInterval(5)
                    .setTransport(ltTransport);

            try {
                // Failures while saving are only logged; the caller goes on to start Home either
                // way.
                builder.saveNewAccount();
            } catch (LinphoneCoreException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

}
