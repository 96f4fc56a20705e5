/*
 * Builds a Retrofit client from HDSupport.https plus the stored API domain, and posts the stored
 * user name and password to the stage's token call. When the answer's "status" is "true" (case
 * ignored), the new access token is stored in CustomPreferences. The call is asynchronous: the
 * method returns at once and the token changes later in Retrofit's callback. A caller reading
 * getAccessToken straight afterwards therefore still sees the old value.
 */
package com.apple.row.calls.Service;

import android.content.Context;
import android.support.annotation.NonNull;

import com.apple.row.calls.data.networks.APIService;
import com.apple.row.calls.tinkerSupport.CustomPreferences;
import com.apple.row.calls.tinkerSupport.HDSupport;

import org.json.JSONObject;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/** Asks the service API for a new access token for the stored user and password, and stores it. */
public class RefreshToken {

    private final CustomPreferences mPreferences;

    /**
     * The context is accepted but not kept.
     */
    public RefreshToken(CustomPreferences preferences, Context context) {
        this.mPreferences = preferences;
    }

    public void RefreshToken() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(HDSupport.https + mPreferences.getAPIDomain())
                .build();
        retrofit.create(APIService.class)
                .refreshToken(mPreferences.getAPIStage(), mPreferences.getUserName(), mPreferences.getPassword())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        try {
                            // An error answer has a null body; the exception this causes is caught
                            // below, and the stored token stays as it was.
                            JSONObject jobResponse = new JSONObject(response.body().string());
                            if (jobResponse.getString("status").equalsIgnoreCase("true")) {
                                mPreferences.setAccessToken(jobResponse.getString("access_token"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // A network failure also leaves the stored token unchanged.
                    @Override
                    public void onFailure(Call<ResponseBody> call, @NonNull Throwable t) {
                    }
                });
    }
}
