/*
 * Lists the card and billing values a payment form must supply. Every string getter except
 * getCountry is marked @NonNull, while expiry month and year are boxed Integers without that mark.
 */
package com.apple.row.calls.stripePurchasePack;

import android.support.annotation.NonNull;

public interface PaymentForm {

    @NonNull
    String getCardNumber();

    @NonNull
    String getName();

    @NonNull
    String getCvc();

    Integer getExpMonth();

    Integer getExpYear();

    @NonNull
    String getEmail();

    @NonNull
    String getAddress();

    @NonNull
    String getCity();

    @NonNull
    String getZipCode();

    String getCountry();

}
