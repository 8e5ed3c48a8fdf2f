// Stand-in for the WeChat API factory (com.tencent.mm.sdk.openapi.WXAPIFactory): the handle keeps the last pay request and never reports a payment (unpaid).
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
    // the last request handed to sendReq (for tests)
    public static PayReq lastReq;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean sendReq(PayReq req) {
                lastReq = req;
                return true;
            }
        };
    }
}
