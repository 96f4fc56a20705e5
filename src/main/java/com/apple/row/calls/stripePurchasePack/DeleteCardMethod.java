/*
 * Deletes a saved payment card on the server by card id. When the reply reports success, it blanks
 * the card fields kept in the default SharedPreferences and shows a result dialog.
 * DeleteCardDetails and DeleteCardDetailsOnLogout send the same authenticated request and parse
 * the same JSON reply. The first runs with a FragmentActivity, shows a progress bar and hides the
 * on-screen card layout; the second runs with a plain Activity and does neither. Each constructor
 * sets only the fields its matching method reads, so DeleteCardDetails needs the first constructor
 * and DeleteCardDetailsOnLogout the second.
 */
package com.apple.row.calls.stripePurchasePack;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apple.row.calls.R;
import com.apple.row.calls.Service.HeaderEncryption;
import com.apple.row.calls.data.networks.APIService;
import com.apple.row.calls.tinkerSupport.CustomPreferences;
import com.apple.row.calls.tinkerSupport.HDSupport;
import com.apple.row.calls.utils.CustomDisplay;
import com.apple.row.calls.utils.CustomProgressBar;
import com.apple.row.calls.utils.InternetConnection;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;

public class DeleteCardMethod {

    /**
     * Context for DeleteCardDetails, used for the connectivity check, progress bar, dialogs and
     * preference writes. Only the first and third constructors set it.
     */
    private FragmentActivity mContext;
    /**
     * Context for DeleteCardDetailsOnLogout. Only the second constructor sets it.
     */
    Activity activity;
    /**
     * cardId is the value sent, together with the API stage, to getDeleteCard.
     */
    String cardId, cardRef;
    /**
     * Supplies the API domain, stage, access token and encryption header. It is also handed to
     * HeaderEncryption before each request is built.
     */
    CustomPreferences preferences;
    /**
     * Shown before the DeleteCardDetails request and dismissed at the start of both of its
     * callbacks.
     */
    private CustomProgressBar progressDialog;
    /**
     * Card view that DeleteCardDetails hides once the server reports the deletion.
     */
    private RelativeLayout layoutCard;
    private String baseUrl;
    private String strUrl;

    /**
     * Pairs with DeleteCardDetails, which reads mContext, preferences, cardId and layoutCard.
     */
    public DeleteCardMethod(FragmentActivity mContext, CustomPreferences preferences, String cardId, String cardRef, RelativeLayout layoutCard) {
        this.mContext = mContext;
        this.preferences = preferences;
        this.cardId = cardId;
        this.cardRef = cardRef;
        this.layoutCard = layoutCard;
    }

    /**
     * Pairs with DeleteCardDetailsOnLogout, which touches no card view and shows no progress bar.
     */
    public DeleteCardMethod(Activity activity, CustomPreferences preferences, String cardId, String cardRef) {
        this.activity = activity;
        this.preferences = preferences;
        this.cardId = cardId;
        this.cardRef = cardRef;
    }

    public DeleteCardMethod(FragmentActivity mContext, String baseUrl, String strUrl) {
        this.mContext = mContext;
        this.baseUrl = baseUrl;
        this.strUrl = strUrl;
    }

    /**
     * Logout variant of DeleteCardDetails, bound to activity. It sends the same request and
     * handles the reply the same way, but shows no progress bar, changes no layout and shows
     * nothing on a transport failure.
     */
    public void DeleteCardDetailsOnLogout() {
        // Reads activity, which only the second constructor sets.
        InternetConnection internetConnection = new InternetConnection(activity);
        if (internetConnection.isConnectingToInternet()) {
            try {
                HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
                // BASIC logs only the request and response lines, not headers or bodies. The auth
                // values added below therefore stay out of the log.
                interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

                HeaderEncryption headerEncryption = new HeaderEncryption(preferences);
                // Called first, on the same preferences object, before the encryption header is
                // read from it on the next line.
                headerEncryption.setAESValue();
                String encryptedHeader = preferences.getEncryptionHeader();
                byte[] data = encryptedHeader.getBytes();
                // NO_WRAP keeps the encoded key on one line. OkHttp rejects header values
                // containing the newline that DEFAULT would append.
                final String encodedApiKey = Base64.encodeToString(data, Base64.NO_WRAP);

                // Every request gets three headers: a Bearer token read from preferences at send
                // time, the API key encoded above, and the fixed HDSupport key. header() replaces
                // any earlier value of the same name. The logging interceptor is added second, so
                // it sees the request after these headers are set.
                OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                        .addInterceptor(new Interceptor() {
                            @Override
                            public Response intercept(Interceptor.Chain chain) throws IOException {
                                Request request = chain.request().newBuilder()
                                        .header("Authorization", "Bearer " + preferences.getAccessToken())
                                        .header("API-KEY", encodedApiKey)
                                        .header("X-API-Key", HDSupport.HEADER_X_API_KEY)
                                        .build();
                                return chain.proceed(request);
                            }
                        })
                        .addInterceptor(interceptor)
                        .build();

                // No converter factory is added, so the service returns the raw ResponseBody that
                // the callback reads as text.
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(HDSupport.https + preferences.getAPIDomain())
                        .client(okHttpClient)
                        .build();

                // The call runs in the background. On Android, Retrofit delivers the callbacks on
                // the main thread, which is why they can build dialogs directly.
                retrofit.create(APIService.class).getDeleteCard(preferences.getAPIStage(), cardId).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, @NonNull retrofit2.Response<ResponseBody> response) {
                        String strResponse = "NULL";
                        try {
                            // Success and error bodies are read the same way, so a server error
                            // reply is still parsed for status and error. An IOException leaves
                            // the "NULL" marker in place.
                            strResponse = new String((response.isSuccessful() ? response.body() : response.errorBody()).bytes());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The "NULL" marker is not empty, so a failed read reaches the JSON parse.
                        // That parse throws, the exception is caught below, and no dialog appears.
                        if (!TextUtils.isEmpty(strResponse)) {
                            try {
                                JSONObject jsonObject = new JSONObject(strResponse);
                                String strStatus = jsonObject.getString("status");
                                // Both keys must be present; a missing one throws before any
                                // preference is touched or any dialog is shown.
                                String strError = jsonObject.getString("error");
                                // Android's org.json getString turns a boolean true into "true",
                                // so a status of true or "true" both count as success. Anything
                                // else, such as false or "1", takes the failed branch.
                                if (strStatus.equals("true")) {
                                    // On success only, both saved-card flags become "false" and
                                    // each stored card field becomes an empty string. Each write
                                    // goes through its own apply.
                                    saveInPreference("CardDetailsSaveInApp", "false",activity);
                                    saveInPreference("CardDetailsSaveInStripe", "false",activity);
                                    saveInPreference("CardNumber", "",activity);
                                    saveInPreference("CardYear", "",activity);
                                    saveInPreference("CardMonth", "",activity);
                                    saveInPreference("CardCVC", "",activity);
                                    saveInPreference("CardName", "",activity);
                                    saveInPreference("CardEmail", "",activity);
                                    saveInPreference("CardAddress", "",activity);
                                    saveInPreference("CardCity", "",activity);
                                    saveInPreference("CardZipCode", "",activity);
                                    saveInPreference("CardCountry", "",activity);

                                    // The success dialog differs from the failed one only in its
                                    // heading string. Both use the shared layout and close when OK
                                    // is tapped.
                                    final Dialog dialog = new Dialog(activity);
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.colin_common_dialog);
                                    // setStatusBarColor exists only from API 21, hence the version
                                    // check; on older versions the dialog keeps the default status
                                    // bar.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        Window window = dialog.getWindow();
                                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                        window.setStatusBarColor(ContextCompat.getColor(activity, R.color.colorStatus));
                                    }
                                    dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.dialog_bg));
                                    // Applied after setContentView so the dialog window fills the
                                    // screen.
                                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                                    TextView txtMsg = dialog.findViewById(R.id.txtMessage);
                                    TextView txtHeading = dialog.findViewById(R.id.txtHeading);
                                    txtHeading.setText(activity.getResources().getString(R.string.deleted));
                                    Button btnok = dialog.findViewById(R.id.btnOk);
                                    // The server's error field is shown as the message for both
                                    // outcomes, including success.
                                    txtMsg.setText(strError);
                                    btnok.setText(activity.getResources().getString(R.string.ok));
                                    btnok.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show();
                                } else {
                                    // On a failure reply, the stored card preferences are left as
                                    // they were and only the failed dialog is shown.
                                    final Dialog dialog = new Dialog(activity);
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.colin_common_dialog);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        Window window = dialog.getWindow();
                                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                        window.setStatusBarColor(ContextCompat.getColor(activity, R.color.colorStatus));
                                    }
                                    dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.dialog_bg));
                                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                                    TextView txtMsg = dialog.findViewById(R.id.txtMessage);
                                    TextView txtHeading = dialog.findViewById(R.id.txtHeading);
                                    txtHeading.setText(activity.getResources().getString(R.string.failed));
                                    Button btnok = dialog.findViewById(R.id.btnOk);
                                    txtMsg.setText(strError);
                                    btnok.setText(activity.getResources().getString(R.string.ok));
                                    btnok.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // A transport failure on this path ends without any toast or dialog.
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Offline: a retry toast and no request.
            new CustomDisplay(activity, "Please try again", 1).displayCustomToastColorPrimary();
        }
    }

    /**
     * Screen variant bound to mContext. It shows a progress bar during the request and, on
     * success, also hides layoutCard while clearing the stored card fields.
     */
    public void DeleteCardDetails() {
        InternetConnection internetConnection = new InternetConnection(mContext);
        if (internetConnection.isConnectingToInternet()) {
            // Created only when online; the offline branch below just shows a toast.
            progressDialog = new CustomProgressBar(mContext);
            progressDialog.ProgressBarShow();
            try {
                HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
                interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

                HeaderEncryption headerEncryption = new HeaderEncryption(preferences);
                headerEncryption.setAESValue();
                String encryptedHeader = preferences.getEncryptionHeader();
                byte[] data = encryptedHeader.getBytes();
                final String encodedApiKey = Base64.encodeToString(data, Base64.NO_WRAP);

                OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                        .addInterceptor(new Interceptor() {
                            @Override
                            public Response intercept(Interceptor.Chain chain) throws IOException {
                                Request request = chain.request().newBuilder()
                                        .header("Authorization", "Bearer " + preferences.getAccessToken())
                                        .header("API-KEY", encodedApiKey)
                                        .header("X-API-Key", HDSupport.HEADER_X_API_KEY)
                                        .build();
                                return chain.proceed(request);
                            }
                        })
                        .addInterceptor(interceptor)
                        .build();

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(HDSupport.https + preferences.getAPIDomain())
                        .client(okHttpClient)
                        .build();

                retrofit.create(APIService.class).getDeleteCard(preferences.getAPIStage(), cardId).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, @NonNull retrofit2.Response<ResponseBody> response) {
                        // Dismissed before the body is read, so the progress bar closes whatever
                        // the reply holds.
                        progressDialog.ProgressBarDismiss();
                        String strResponse = "NULL";
                        try {
                            strResponse = new String((response.isSuccessful() ? response.body() : response.errorBody()).bytes());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (!TextUtils.isEmpty(strResponse)) {
                            try {
                                JSONObject jsonObject = new JSONObject(strResponse);
                                String strStatus = jsonObject.getString("status");
                                String strError = jsonObject.getString("error");
                                if (strStatus.equals("true")) {
                                    saveInPreference("CardDetailsSaveInApp", "false",mContext);
                                    saveInPreference("CardDetailsSaveInStripe", "false",mContext);
                                    // Hidden right after the two flags are cleared and before the
                                    // card fields are blanked, all on the main thread.
                                    layoutCard.setVisibility(View.GONE);
                                    saveInPreference("CardNumber", "",mContext);
                                    saveInPreference("CardYear", "",mContext);
                                    saveInPreference("CardMonth", "",mContext);
                                    saveInPreference("CardCVC", "",mContext);
                                    saveInPreference("CardName", "",mContext);
                                    saveInPreference("CardEmail", "",mContext);
                                    saveInPreference("CardAddress", "",mContext);
                                    saveInPreference("CardCity", "",mContext);
                                    saveInPreference("CardZipCode", "",mContext);
                                    saveInPreference("CardCountry", "",mContext);

                                    final Dialog dialog = new Dialog(mContext);
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.colin_common_dialog);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        Window window = dialog.getWindow();
                                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                        window.setStatusBarColor(ContextCompat.getColor(mContext, R.color.colorStatus));
                                    }
                                    dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.dialog_bg));
                                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                                    TextView txtMsg = dialog.findViewById(R.id.txtMessage);
                                    TextView txtHeading = dialog.findViewById(R.id.txtHeading);
                                    txtHeading.setText(mContext.getResources().getString(R.string.deleted));
                                    Button btnok = dialog.findViewById(R.id.btnOk);
                                    txtMsg.setText(strError);
                                    btnok.setText(mContext.getResources().getString(R.string.ok));
                                    btnok.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show();

                                } else {
                                    final Dialog dialog = new Dialog(mContext);
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.colin_common_dialog);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        Window window = dialog.getWindow();
                                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                        window.setStatusBarColor(ContextCompat.getColor(mContext, R.color.colorStatus));
                                    }
                                    dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.dialog_bg));
                                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                                    TextView txtMsg = dialog.findViewById(R.id.txtMessage);
                                    TextView txtHeading = dialog.findViewById(R.id.txtHeading);
                                    // Same failed heading as the logout path; layoutCard stays
                                    // visible and no preference changes.
                                    txtHeading.setText(mContext.getResources().getString(R.string.failed));
                                    Button btnok = dialog.findViewById(R.id.btnOk);
                                    txtMsg.setText(strError);
                                    btnok.setText(mContext.getResources().getString(R.string.ok));
                                    btnok.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // A transport failure only closes the progress bar; no message is shown.
                        progressDialog.ProgressBarDismiss();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Offline: a retry toast only, with no progress bar and no request.
            new CustomDisplay(mContext, "Please try again",1).displayCustomToastColorPrimary();
        }
    }

    /**
     * Writes one string into the default SharedPreferences of the given context, not through
     * CustomPreferences. apply() updates the in-memory values at once and writes to disk in the
     * background, so reads right after see the new value.
     */
    private static void saveInPreference(String strKey, String strValue, Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(strKey, strValue);
        editor.apply();
    }
}
