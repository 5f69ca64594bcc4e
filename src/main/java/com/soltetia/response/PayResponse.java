/*
 * Holds a pay response whose prepay id, return key and extra data are read from a Bundle, on top
 * of the fields BaseResponse reads.
 */
package com.soltetia.response;

import android.os.Bundle;

/**
 * The response of a pay request.
 */
public class PayResponse extends BaseResponse {
    /**
     * Prepay id.
     */
    public String prepayId;

    /**
     * Return key.
     */
    public String returnKey;

    /**
     * Extra data.
     */
    public String extData;

    /**
     * Constructor.
     */
    public PayResponse() {
    }

    /**
     * Constructor.
     */
    public PayResponse(Bundle bundle) {
        super();
        fromBundle(bundle);
    }

    /**
     * @see BaseResponse#fromBundle(Bundle)
     */
    @Override
    public void fromBundle(Bundle bundle) {
        super.fromBundle(bundle);
        // Bundle.getString yields null for a missing key, so absent entries leave these fields
        // null.
        prepayId = bundle.getString("_wxapi_payresp_prepayid");
        returnKey = bundle.getString("_wxapi_payresp_returnkey");
        extData = bundle.getString("_wxapi_payresp_extdata");
    }
}
