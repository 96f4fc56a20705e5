/*
 * Robolectric tests that start the app through LauncherActivity and follow it into
 * VerifyPhoneNumber, which fetches login settings from a local ApiServer stub. They check what is
 * stored in CustomPreferences and hdLibPreferences and how the Linphone core's codecs and single
 * account are set. They also check whether the message centre is kept or emptied when the user
 * changes, and how an unknown user, a stale token and no network are handled. Before each test the
 * SIP manager singleton is reset, user 1001 is registered with settings built by settings(), and
 * the app is pointed at the stub.
 */
package com.apple.row.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Base64;

import com.apple.row.calls.Service.EncryptionAES;
import com.apple.row.calls.data.sqlite.CallLogDatabaseHelper;
import com.apple.row.calls.stubs.ApiServer;
import com.apple.row.calls.tinkerLibs.hdLibManager;
import com.apple.row.calls.tinkerLibs.hdLibPreferences;
import com.apple.row.calls.tinkerSupport.CustomPreferences;
import com.apple.row.calls.tinkerSupport.HDSupport;
import com.apple.row.calls.ui.home.Home;
import com.apple.row.calls.ui.launcher.LauncherActivity;
import com.apple.row.calls.ui.verifysms.VerifyPhoneNumber;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

/** Login settings from the service API, fetched from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LoginSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final CustomPreferences prefs = new CustomPreferences(context);
    private final ApiServer server = new ApiServer("v1");
    /**
     * Kept because the settings payload sends the stub's own address back as api_domain, and first
     * login expects the stored API domain to equal it.
     */
    private String apiDomain;

    /**
     * Builds the settings the stub returns for a user. Only domain, proxy, transport,
     * mediaEncryption and tunnelMode change between tests; the tunnel host and port are fixed and
     * tunnelSip is empty.
     */
    private JSONObject settings(String domain, String proxy, String transport, String encryption, String tunnelMode) throws Exception {
        return new JSONObject().put("domain", domain).put("proxy", proxy).put("transport", transport)
                .put("api_domain", apiDomain).put("tunnelPort", "443").put("tunnelhost", "tunnel.example.com")
                .put("mediaEncryption", encryption).put("tunnelSip", "").put("tunnelMode", tunnelMode);
    }

    @Before
    public void registeredUser() throws Exception {
        // A new process: no SIP core yet.
        Field instance = hdLibManager.class.getDeclaredField("instance");
        // Clearing the static instance field through reflection gives each test a fresh SIP core,
        // so accounts and codecs from an earlier test cannot carry over.
        instance.setAccessible(true);
        instance.set(null, null);

        apiDomain = server.start();
        // The user is registered after start() so that api_domain in the settings can hold the
        // address start() returned.
        server.addUser("1001", "secret", "token-1", settings("sip.example.com", "proxy.example.com", "tcp", "SRTP", "Enabled"));
        prefs.setAPIDomain(apiDomain);
        prefs.setAPIStage("v1");
        prefs.setUserName("1001");
        prefs.setPassword("secret");
        prefs.setAccessToken("token-1");
        prefs.setMobileVerifyType("otp");
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Starts the app; gives the verification screen that it opens. */
    private Activity start() {
        // setup() runs the launcher through onResume. It must finish and leave a started intent,
        // which then builds VerifyPhoneNumber so that the intent's extras reach it.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        return Robolectric.buildActivity(VerifyPhoneNumber.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    private void assertLoggedIn(final Activity screen) throws InterruptedException {
        // Login counts as done when the verification screen finishes, and the next activity it
        // started must be Home.
        Await.until(screen::isFinishing);
        assertEquals(Home.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private List<LinphoneCore.Account> accounts() {
        return hdLibManager.getInstance().getLc().getAccounts();
    }

    @Test
    public void firstLoginStoresTheSettingsCreatesTheAccountAndOpensHome() throws Exception {
        assertLoggedIn(start());

        // The first recorded request is the settings fetch. It carries the bearer token, the fixed
        // X-API-Key and an API-KEY header which, once Base64-decoded and decrypted with
        // EncryptionAES, starts with the user name followed by a bar.
        RecordedRequest request = server.takeRequest();
        assertEquals("Bearer token-1", request.getHeader("Authorization"));
        assertEquals(HDSupport.HEADER_X_API_KEY, request.getHeader("X-API-Key"));
        String apiKey = new String(Base64.decode(request.getHeader("API-KEY"), Base64.NO_WRAP));
        assertTrue(EncryptionAES.decryptString(apiKey).startsWith("1001|"));

        assertEquals("sip.example.com", prefs.getDomain());
        assertEquals("proxy.example.com", prefs.getProxy());
        assertEquals("tcp", prefs.getTranport());
        assertEquals(apiDomain, prefs.getAPIDomain());
        assertEquals("443", prefs.getTunnelPort());
        // The stub sends an empty tunnelSip, expected to be stored as "false", and tunnelMode
        // "Enabled", expected as "enable" both here and in hdLibPreferences.
        assertEquals("false", prefs.getTunnelSip());
        assertEquals("enable", prefs.getTunnelMode());
        hdLibPreferences sip = hdLibPreferences.instance();
        // The tunnel config joins tunnelhost and tunnelPort as host:port.
        assertEquals("tunnel.example.com:443", sip.getTunnelConfig());
        assertEquals("enable", sip.getTunnelMode());
        assertEquals(LinphoneCore.MediaEncryption.SRTP, sip.getMediaEncryption());
        assertTrue(sip.useRfc2833Dtmfs());

        LinphoneCore lc = hdLibManager.getInstance().getLc();
        // After login g729 must be enabled, while speex at 8000 and 16000 Hz, pcmu and pcma must
        // be disabled.
        assertTrue(lc.findPayloadType("g729").isEnabled());
        assertFalse(lc.findPayloadType("speex", 8000).isEnabled());
        assertFalse(lc.findPayloadType("speex", 16000).isEnabled());
        assertFalse(lc.findPayloadType("pcmu").isEnabled());
        assertFalse(lc.findPayloadType("pcma").isEnabled());

        assertEquals(1, accounts().size());
        LinphoneCore.Account account = accounts().get(0);
        // The identity's user part is HDSupport.HEAD_PASS followed by the user name, at the
        // settings domain; proxy and transport come from the settings, and the password comes from
        // the stored one.
        assertEquals("sip:" + HDSupport.HEAD_PASS + "1001@sip.example.com", account.identity.asStringUriOnly());
        assertEquals("proxy.example.com", account.proxy);
        assertEquals("secret", account.password);
        assertEquals(LinphoneAddress.TransportType.LinphoneTransportTcp, account.identity.getTransport());
    }

    @Test
    public void laterLoginUpdatesAccountZeroAndKeepsTheSameUsersMessages() throws Exception {
        assertLoggedIn(start());
        // Registering 1001 again replaces the settings the stub returns, so the second start must
        // update account zero rather than add a second account.
        server.addUser("1001", "secret", "token-1", settings("sip2.example.com", "proxy2.example.com", "udp", "SRTP", "Enabled"));
        // A logout user name equal to the user now logging in means the stored message must
        // survive the second login.
        prefs.setLogoutUsername("1001");
        new CallLogDatabaseHelper(context).insertMessageCenter("1", 4, "Kept", "For the same user", 1, "");

        assertLoggedIn(start());

        assertEquals(1, accounts().size());
        LinphoneCore.Account account = accounts().get(0);
        assertEquals("sip2.example.com", account.identity.getDomain());
        assertEquals("proxy2.example.com", account.proxy);
        assertEquals(LinphoneAddress.TransportType.LinphoneTransportUdp, account.identity.getTransport());
        assertEquals(1, new CallLogDatabaseHelper(context).getMessageCount());
    }

    @Test
    public void anotherUserEmptiesTheMessageCentreAndOtherValuesDisableTunnelAndEncryption() throws Exception {
        // Values other than SRTP and Enabled, here none and Disabled, are expected to turn media
        // encryption off and set tunnel mode to disable, while tls must map to the TLS transport.
        server.addUser("1001", "secret", "token-1", settings("sip.example.com", "proxy.example.com", "tls", "none", "Disabled"));
        // A different previous user, 2002, means the message centre must be emptied at login.
        prefs.setLogoutUsername("2002");
        new CallLogDatabaseHelper(context).insertMessageCenter("1", 4, "Gone", "For the last user", 1, "");

        assertLoggedIn(start());

        assertEquals(0, new CallLogDatabaseHelper(context).getMessageCount());
        assertEquals("disable", prefs.getTunnelMode());
        assertEquals("disable", hdLibPreferences.instance().getTunnelMode());
        assertEquals(LinphoneCore.MediaEncryption.None, hdLibPreferences.instance().getMediaEncryption());
        assertEquals(LinphoneAddress.TransportType.LinphoneTransportTls, accounts().get(0).identity.getTransport());
    }

    @Test
    public void anUnknownUserGetsTheServersErrorAndNothingIsStored() throws Exception {
        // 9999 is not registered with the stub, so its error text must reach a toast, the screen
        // must stay open, and no domain or account may be stored.
        prefs.setUserName("9999");
        final Activity screen = start();

        Await.until(() -> "Unknown user 9999".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        assertEquals("", prefs.getDomain());
        assertEquals(0, accounts().size());
    }

    @Test
    public void aWrongTokenIsRefreshed() throws Exception {
        // A token the stub does not accept should make the app fetch a new one. That token must
        // equal the stub's current token for 1001 and differ from token-1, and no settings are
        // stored yet.
        prefs.setAccessToken("stale");
        start();

        Await.until(() -> !prefs.getAccessToken().equals("stale"));
        assertEquals(server.tokenOf("1001"), prefs.getAccessToken());
        assertNotEquals("token-1", prefs.getAccessToken());
        assertEquals("", prefs.getDomain());
    }

    @Test
    public void offlineNothingIsSent() throws Exception {
        // With no active network the settings fetch must not be sent, and the verification screen
        // stays open.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity screen = start();

        assertNull(server.takeRequest());
        assertFalse(screen.isFinishing());
    }
}
