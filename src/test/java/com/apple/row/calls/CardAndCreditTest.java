/*
 * Robolectric tests that run the credit-pack screen and the card deletion flows against a local
 * ApiServer stub, then check button texts, toasts, dialogs and the stored card preferences. Each
 * test starts from user 1001 with token-1, card_1 held by the server, three GB packs and card
 * fields saved in default SharedPreferences, while CustomPreferences points the API domain at the
 * stub. Replies arrive asynchronously, so tests wait on the main looper through Await before
 * asserting. The stub is stopped after every test.
 */
package com.apple.row.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apple.row.calls.stripePurchasePack.CreditsToPurchaseMethod;
import com.apple.row.calls.stripePurchasePack.DeleteCardMethod;
import com.apple.row.calls.stubs.ApiServer;
import com.apple.row.calls.tinkerSupport.CustomPreferences;
import com.apple.row.calls.tinkerSupport.HDSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Credit packs and deleting the saved card from the card screen and at logout. */
@RunWith(RobolectricTestRunner.class)
public class CardAndCreditTest {

    /**
     * Keys of the saved card in default SharedPreferences: the two CardDetails flags hold "true"
     * or "false", and once the card is cleared assertCardCleared expects every other key to hold
     * "".
     */
    private static final String[] CARD_KEYS = {"CardDetailsSaveInApp", "CardDetailsSaveInStripe", "CardNumber",
            "CardYear", "CardMonth", "CardCVC", "CardName", "CardEmail", "CardAddress", "CardCity", "CardZipCode", "CardCountry"};

    /**
     * A set-up activity gives dialogs a window to show in, and prefs, saved and layoutCard all use
     * it as their context.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    private final CustomPreferences prefs = new CustomPreferences(activity);
    private final SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(activity);
    /**
     * Stub server for stage v1; setUp registers the user, card and packs on it before start()
     * hands back its base address.
     */
    private final ApiServer server = new ApiServer("v1");
    private final RelativeLayout layoutCard = new RelativeLayout(activity);

    @Before
    public void userWithASavedCard() throws Exception {
        server.addUser("1001", "secret", "token-1", new JSONObject());
        server.addCard("1001", "card_1");
        // Three GB packs in this order; the first pack's credits and price are what the fourth and
        // fifth buttons are expected to show.
        server.setPacks("GB", new JSONArray()
                .put(new JSONObject().put("credits", "500 Credits").put("price", "£5.00"))
                .put(new JSONObject().put("credits", "1000 Credits").put("price", "£9.00"))
                .put(new JSONObject().put("credits", "2500 Credits").put("price", "£20.00")));
        // start() returns the address the app must call, so it becomes the API domain before any
        // request is made.
        prefs.setAPIDomain(server.start());
        prefs.setAPIStage("v1");
        prefs.setUserName("1001");
        prefs.setAccessToken("token-1");
        prefs.setDomainurl("pay.example.com");
        prefs.setCountryCode("GB");
        SharedPreferences.Editor editor = saved.edit();
        for (String key : CARD_KEYS) {
            // Keys starting with CardDetails are flags and get "true", and every other key gets
            // "saved", which is exactly what assertCardCleared(false) looks for.
            editor.putString(key, key.startsWith("CardDetails") ? "true" : "saved");
        }
        editor.commit();
        // AllCreditsList is static, so it is emptied to keep packs loaded by an earlier test out
        // of this one.
        HDSupport.AllCreditsList.clear();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private void goOffline() {
        // With the active network set to null, getActiveNetworkInfo returns null, the state every
        // offline case here relies on.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private Dialog awaitDialog() throws InterruptedException {
        // The wait only ends on a dialog that has a txtHeading view; a latest dialog without that
        // view does not count as the result.
        Await.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.txtHeading) != null);
        return ShadowDialog.getLatestDialog();
    }

    private void assertDialog(String heading, String message) throws InterruptedException {
        Dialog dialog = awaitDialog();
        assertTrue(dialog.isShowing());
        assertEquals(heading, ((TextView) dialog.findViewById(R.id.txtHeading)).getText().toString());
        assertEquals(message, ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());
        // Pressing btnOk closes each result dialog before a later step in the same test shows
        // another.
        dialog.findViewById(R.id.btnOk).performClick();
        assertFalse(dialog.isShowing());
    }

    private void assertCardCleared(boolean cleared) {
        for (String key : CARD_KEYS) {
            // With cleared=true, CardDetailsSaveInApp must read "false" and CardNumber ""; with
            // cleared=false they keep "true" and "saved" from setUp. The key is passed as the
            // message so that a failure names the field.
            String expected = key.startsWith("CardDetails") ? (cleared ? "false" : "true") : (cleared ? "" : "saved");
            assertEquals(key, expected, saved.getString(key, null));
        }
    }

    private CreditsToPurchaseMethod creditsScreen(Button... buttons) {
        // The five buttons go in order: the first three take the three packs' credits, the fourth
        // the selected pack's credits and the fifth its price.
        return new CreditsToPurchaseMethod(activity, buttons[0], buttons[1], buttons[2], buttons[3], buttons[4]);
    }

    @Test
    public void creditPacksFillTheButtonsAndTheFirstPrice() throws Exception {
        final Button[] views = {new Button(activity), new Button(activity), new Button(activity), new Button(activity), new Button(activity)};
        creditsScreen(views).AllCreditValues();

        // The price button is filled from the reply, so waiting until it has text makes sure the
        // callback ran before the checks.
        Await.until(() -> views[4].getText().length() > 0);
        // "500 Credits" is expected on a button as "500" alone; the fourth and fifth buttons take
        // the first pack, 500 and £5.00.
        assertEquals("500", views[0].getText().toString());
        assertEquals("1000", views[1].getText().toString());
        assertEquals("2500", views[2].getText().toString());
        assertEquals("500", views[3].getText().toString());
        assertEquals("£5.00", views[4].getText().toString());
    }

    @Test
    public void noPacksForTheCountryAnErrorStatusOrOfflineAskToTryAgain() throws Exception {
        Button[] views = {new Button(activity), new Button(activity), new Button(activity), new Button(activity), new Button(activity)};
        // No packs were set for FR, so the reply has nothing for this country and the screen must
        // ask the user to try again.
        prefs.setCountryCode("FR");
        creditsScreen(views).AllCreditValues();
        Await.until(() -> "Please try again".equals(ShadowToast.getTextOfLatestToast()));
        // takeRequest consumes the recorded request, so the next part of the test takes its own
        // request rather than this one.
        assertTrue(server.takeRequest().getRequestUrl().queryParameter("url").length() > 0);

        ShadowToast.reset();
        // Appending retired/ sends the next call to a path the stub is expected to answer with an
        // error status, which is the second failure case.
        prefs.setAPIDomain(prefs.getAPIDomain() + "retired/");
        creditsScreen(views).AllCreditValues();
        Await.until(() -> "Please try again".equals(ShadowToast.getTextOfLatestToast()));
        // The path shows that the changed domain was used and that the call is initRequest under
        // it.
        assertTrue(server.takeRequest().getPath().startsWith("/retired/initRequest"));

        ShadowToast.reset();
        goOffline();
        creditsScreen(views).AllCreditValues();
        // Offline, the toast is checked at once with no Await, so it must appear synchronously; no
        // request may reach the stub, and the first button keeps its empty text.
        assertEquals("Please try again", ShadowToast.getTextOfLatestToast());
        assertNull(server.takeRequest());
        assertEquals("", views[0].getText().toString());
    }

    @Test
    public void deletingTheSavedCardClearsItHidesItsLayoutAndSaysDeleted() throws Exception {
        // This constructor also takes the layout holding the card, so that a successful delete can
        // hide it.
        new DeleteCardMethod(activity, prefs, "card_1", "ref_1", layoutCard).DeleteCardDetails();

        // Success is expected to remove card_1 on the server, reset every saved card key and set
        // the layout to GONE.
        assertDialog("Deleted", "Card card_1 deleted");
        assertFalse(server.hasCard("1001", "card_1"));
        assertCardCleared(true);
        assertEquals(View.GONE, layoutCard.getVisibility());
    }

    @Test
    public void deletingAnUnknownCardSaysFailedAndKeepsTheSavedCard() throws Exception {
        // card_9 was never added to the stub, so the server's failure text is shown and the local
        // card and layout stay as they were.
        new DeleteCardMethod(activity, prefs, "card_9", "ref_9", layoutCard).DeleteCardDetails();

        assertDialog("Failed", "No saved card card_9");
        assertCardCleared(false);
        assertEquals(View.VISIBLE, layoutCard.getVisibility());
    }

    @Test
    public void deletingTheCardAtLogoutClearsIt() throws Exception {
        // The logout path runs on a plain Activity, and its four-argument constructor has no
        // layout to hide.
        Activity logout = Robolectric.buildActivity(Activity.class).setup().get();
        new DeleteCardMethod(logout, prefs, "card_1", "ref_1").DeleteCardDetailsOnLogout();

        assertDialog("Deleted", "Card card_1 deleted");
        assertFalse(server.hasCard("1001", "card_1"));
        assertCardCleared(true);
    }

    @Test
    public void anExpiredSessionSaysFailedAndKeepsTheSavedCard() throws Exception {
        // token-expired does not match the token-1 registered for user 1001, so both the
        // card-screen path and the logout path are expected to report a session failure.
        prefs.setAccessToken("token-expired");
        new DeleteCardMethod(activity, prefs, "card_1", "ref_1", layoutCard).DeleteCardDetails();
        assertDialog("Failed", "Session expired");
        // Resetting ShadowDialog drops the dialog just closed, so awaitDialog waits for the logout
        // dialog instead of returning the old one.
        ShadowDialog.reset();
        new DeleteCardMethod(Robolectric.buildActivity(Activity.class).setup().get(), prefs, "card_1", "ref_1").DeleteCardDetailsOnLogout();
        assertDialog("Failed", "Session expired");

        // After both failures the card must still exist on the server and locally, and the layout
        // must still be visible.
        assertTrue(server.hasCard("1001", "card_1"));
        assertCardCleared(false);
        assertEquals(View.VISIBLE, layoutCard.getVisibility());
    }

    @Test
    public void offlineTheCardIsKeptAndTheUserAskedToTryAgain() throws Exception {
        goOffline();
        new DeleteCardMethod(activity, prefs, "card_1", "ref_1", layoutCard).DeleteCardDetails();
        assertEquals("Please try again", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // The logout path, offline too, must also toast at once without waiting.
        new DeleteCardMethod(activity, prefs, "card_1", "ref_1").DeleteCardDetailsOnLogout();
        assertEquals("Please try again", ShadowToast.getTextOfLatestToast());

        // Neither offline call may reach the stub.
        assertNull(server.takeRequest());
        assertCardCleared(false);
    }
}
