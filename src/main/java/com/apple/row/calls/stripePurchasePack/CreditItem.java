/*
 * Pairs a credit count with its price label, both as text. CreditsToPurchaseMethod builds one for
 * each pack in the server reply.
 */
package com.apple.row.calls.stripePurchasePack;

public class CreditItem {
    private String strCredits;
    private String strLocalCurrency;

    public String getCredits() {
        return strCredits;
    }

    public void setCredits(String strCredits) {
        this.strCredits = strCredits;
    }

    public String getLocalCurrency() {
        return strLocalCurrency;
    }

    public void setLocalCurrency(String strLocalCurrency) {
        this.strLocalCurrency = strLocalCurrency;
    }
}
