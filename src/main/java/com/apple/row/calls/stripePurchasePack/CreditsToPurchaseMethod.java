/*
 * Fetches the purchasable credit packs and writes the first three into the purchase screen's
 * buttons and labels. AllCreditValues checks connectivity, shows a progress bar, and builds a pack
 * query URL from stored preferences. It Base64-encodes that URL and sends it through
 * APIService.initRequestWithParam. The Retrofit callback parses the JSON array reply into
 * CreditItem objects and appends them to the shared HDSupport.AllCreditsList. It then fills the
 * constructor-supplied views from that list; the views are only written, never read.
 */
package com.apple.row.calls.stripePurchasePack;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Button;
import android.widget.TextView;

import com.apple.row.calls.data.networks.APIService;
import com.apple.row.calls.tinkerSupport.CustomPreferences;
import com.apple.row.calls.tinkerSupport.HDSupport;
import com.apple.row.calls.utils.CustomDisplay;
import com.apple.row.calls.utils.CustomProgressBar;
import com.apple.row.calls.utils.InternetConnection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class CreditsToPurchaseMethod {
    private Context mContext;
    private CustomProgressBar progressBar;
    private Button btnCreditAmount1, btnCreditAmount2, btnCreditAmount3;
    private TextView txtCreditAmount1, txtPriceMain;

    public CreditsToPurchaseMethod(Context mContext, Button btnCreditAmount1, Button btnCreditAmount2, Button btnCreditAmount3, TextView txtCreditAmount1, TextView txtPriceMain) {
        this.mContext = mContext;
        this.btnCreditAmount1 = btnCreditAmount1;
        this.btnCreditAmount2 = btnCreditAmount2;
        this.btnCreditAmount3 = btnCreditAmount3;
        this.txtCreditAmount1 = txtCreditAmount1;
        this.txtPriceMain = txtPriceMain;
    }

    /**
     * Returns before any data arrives. The views are updated later, inside the enqueue callback,
     * after this method has returned.
     */
    public void AllCreditValues() {
        InternetConnection internetConnection = new InternetConnection(mContext);
        CustomPreferences customPreferences = new CustomPreferences(mContext);
        if (internetConnection.isConnectingToInternet()) {
            // Kept in a field so both callbacks can dismiss it. When offline, no progress bar is
            // created.
            progressBar = new CustomProgressBar(mContext);
            progressBar.ProgressBarShow();
            try {
                // No converter factory and no custom client are set, so the call yields a raw
                // ResponseBody and carries no headers added here.
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(HDSupport.https + customPreferences.getAPIDomain())
                        .build();

                // The pack query is not requested directly; it is sent as an encoded parameter to
                // the API domain. It joins the stored domain URL, HDSupport.stripeApi, a fixed
                // credits=all filter and the stored country code.
                String packsUrl = HDSupport.https + customPreferences.getDomainurl() + HDSupport.stripeApi + "credits=all&countryCode=" + customPreferences.getCountryCode();
                byte[] data = new byte[0];
                try {
                    // Java guarantees UTF-8 support, so the catch is not reached in practice. If
                    // it were, the empty array would encode to an empty parameter.
                    data = packsUrl.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The DEFAULT flag wraps long output at 76 characters and ends with a newline.
                // DeleteCardMethod's header uses NO_WRAP instead.
                String strBase64 = Base64.encodeToString(data, Base64.DEFAULT);

                retrofit.create(APIService.class).initRequestWithParam(strBase64).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        String strResponse = "NULL";
                        try {
                            // Success and error bodies are read alike, so an HTTP error reply
                            // still reaches the parser. An IOException leaves the "NULL" marker in
                            // place.
                            strResponse = new String((response.isSuccessful() ? response.body() : response.errorBody()).bytes());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        try {
                            // The "NULL" marker is not empty, so a failed read goes on to JSON
                            // parsing. That parse throws JSONException, which is caught and adds
                            // nothing to the list.
                            if (TextUtils.isEmpty(strResponse)) {
                                progressBar.ProgressBarDismiss();
                                new CustomDisplay(mContext, "Please try again", 1).displayCustomToastColorPrimary();
                            } else {
                                progressBar.ProgressBarDismiss();
                                try {
                                    // The reply must be a JSON array of objects, each with
                                    // "credits" and "price". A missing key throws and ends the
                                    // loop, and items already added stay in the list.
                                    JSONArray jsonArray = new JSONArray(strResponse);
                                    for (int i=0;i<jsonArray.length();i++){
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        String strCredit = jsonObject.getString("credits");
                                        String strPrice = jsonObject.getString("price");
                                        // Only the text before the first space is kept; for
                                        // example "500 Credits" gives "500". A value with no space
                                        // is kept whole, and the price is stored unchanged.
                                        String[] strings = strCredit.split(" ");
                                        CreditItem ciObj = new CreditItem();
                                        ciObj.setCredits(strings[0]);
                                        ciObj.setLocalCurrency(strPrice);
                                        // Appends to the static list shared through HDSupport,
                                        // which is read by index just below.
                                        HDSupport.AllCreditsList.add(ciObj);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Runs after both the empty-reply branch and the parse branch.
                            // Positions 0, 1 and 2 fill the three buttons, and position 0's
                            // credits and price fill the summary views.
                            if (HDSupport.AllCreditsList.size()!=0){
                                btnCreditAmount1.setText(HDSupport.AllCreditsList.get(0).getCredits());
                                btnCreditAmount2.setText(HDSupport.AllCreditsList.get(1).getCredits());
                                btnCreditAmount3.setText(HDSupport.AllCreditsList.get(2).getCredits());
                                txtCreditAmount1.setText(HDSupport.AllCreditsList.get(0).getCredits());
                                txtPriceMain.setText(HDSupport.AllCreditsList.get(0).getLocalCurrency());
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, @NonNull Throwable t) {
                        // A transport failure closes the progress bar and shows the retry toast;
                        // the list and the views are left unchanged.
                        progressBar.ProgressBarDismiss();
                        new CustomDisplay(mContext, "Please try again", 1).displayCustomToastColorPrimary();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Offline: a retry toast only, with no progress bar and no request.
            new CustomDisplay(mContext, "Please try again", 1).displayCustomToastColorPrimary();
        }
    }

}
