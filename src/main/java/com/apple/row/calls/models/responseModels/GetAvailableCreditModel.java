/*
 * Holds one available credit pack as plain fields: four ints and six strings, each with a setter
 * and a getter. Nothing is validated or derived; each getter returns the last value set.
 */
package com.apple.row.calls.models.responseModels;

public class GetAvailableCreditModel {

    /**
     * Until a setter runs, these int fields read as 0.
     */
    private int product_id, credit, credit_price, credit_price_cent;
    /**
     * Until set, these string fields read as null. Price total and processing fee are kept as
     * text, so any arithmetic on them needs parsing first.
     */
    private String type, currency, credit_with_currency, description, total, processingfee;

    public void setProduct_id(int product_id) {
        this.product_id = product_id;
    }

    public void setCredit(int credit) {
        this.credit = credit;
    }

    public void setCredit_price(int credit_price) {
        this.credit_price = credit_price;
    }

    public void setCredit_price_cent(int credit_price_cent) {
        this.credit_price_cent = credit_price_cent;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCredit_with_currency(String credit_with_currency) {
        this.credit_with_currency = credit_with_currency;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setProcessingfee(String processingfee) {
        this.processingfee = processingfee;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public int getProduct_id() {
        return product_id;
    }

    public int getCredit() {
        return credit;
    }

    public int getCredit_price() {
        return credit_price;
    }

    public int getCredit_price_cent() {
        return credit_price_cent;
    }

    public String getType() {
        return type;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCredit_with_currency() {
        return credit_with_currency;
    }

    public String getDescription() {
        return description;
    }

    public String getTotal() {
        return total;
    }

    public String getProcessingfee() {
        return processingfee;
    }

}
