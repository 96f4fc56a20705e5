package com.apple.row.calls.data.networks;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The service API. Its base URL is HDSupport.https + the API domain ("host:port/"); the stage
 * (CustomPreferences' API stage) is the first path segment of the calls that take it.
 */
public interface APIService {

    /** The user's SIP and tunnel settings, AES-encrypted in "data". */
    @GET("{stage}/service/{username}")
    Call<ResponseBody> serviceCodeApi(@Path("stage") String stage, @Path("username") String username,
                                      @Query("serviceCode") String serviceCode, @Query("network") String network,
                                      @Query("countryCode") String countryCode);

    /** The credit packs; base64Url is the Base64 of the pack list's address. */
    @GET("initRequest")
    Call<ResponseBody> initRequestWithParam(@Query("url") String base64Url);

    @DELETE("{stage}/card/{cardId}")
    Call<ResponseBody> getDeleteCard(@Path("stage") String stage, @Path("cardId") String cardId);

    /** A new access token for the user, in "access_token". */
    @FormUrlEncoded
    @POST("{stage}/token")
    Call<ResponseBody> refreshToken(@Path("stage") String stage, @Field("username") String username,
                                    @Field("password") String password);
}
