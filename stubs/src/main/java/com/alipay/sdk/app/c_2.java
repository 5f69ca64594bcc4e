// Stand-in for the Alipay SDK's pay task (com.alipay.sdk.app, called as c_2): Alipay, a billing service,
// cannot be had here. It answers unpaid (resultStatus 6001) unless a test's own call to setPaid(true)
// makes it answer paid (9000).
package com.alipay.sdk.app;

import android.app.Activity;

public class c_2 {
    private static volatile boolean paid = false;

    public c_2(Activity activity) {
    }

    /** For tests only: whether the next payments succeed. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    /**
     * Pays the order and answers resultStatus={..};memo={..};result={..}.
     */
    public String a(String orderInfo) {
        if (!paid) {
            return "resultStatus={6001};memo={Payment was not completed};result={}";
        }
        return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
    }
}
