// Stand-in for the pay SDK's base response, which PayResponse extends: the error code and text,
// transaction and open id, read from a Bundle under the _wxapi_baseresp_* keys.
package com.soltetia.response;

import android.os.Bundle;

public abstract class BaseResponse {
    public int errCode;
    public String errStr;
    public String transaction;
    public String openId;

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt("_wxapi_baseresp_errcode");
        errStr = bundle.getString("_wxapi_baseresp_errstr");
        transaction = bundle.getString("_wxapi_baseresp_transaction");
        openId = bundle.getString("_wxapi_baseresp_openid");
    }
}
