// Stand-in for the WeChat pay request (com.tencent.mm.sdk.modelpay.PayReq): the fields the app fills from the server's order.
package com.tencent.mm.sdk.modelpay;

public class PayReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
}
