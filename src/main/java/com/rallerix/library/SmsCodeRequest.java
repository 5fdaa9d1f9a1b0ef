/*
 * Describes an SMS-code request of type 38 that exposes the phone number and code through
 * getTertiary and getQuaternary and adds nothing to the payload. On a response it parses the
 * content and, when the message id is 1000, stores the returned code on the mobile object.
 */
package com.rallerix.library;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsCodeRequest implements Hooks.Feature {

    private String phoneNumber = "";
    private String smsCode = "";

    public SmsCodeRequest(String phoneNumber, String smsCode) {

        this.phoneNumber = phoneNumber;
        this.smsCode = smsCode;

    }

    @Override
    public Long getTypeId() {
        return 38L;
    }

    @Override
    public String getTypeName() {
        return "SmsCode";
    }

    @Override
    public String getPrimary() {
        return "";
    }

    @Override
    public String getSecondary() {
        return "";
    }

    @Override
    public String getTertiary() {
        return phoneNumber;
    }

    @Override
    public String getQuaternary() {
        return smsCode;
    }

    @Override
    public Double getLatitude() {
        return 0.0;
    }

    @Override
    public Double getLongitude() {
        return 0.0;
    }

    @Override
    public Long getAccuracy() {
        return 0L;
    }

    @Override
    public Boolean putPayload(BxManager bxMgr, JSONObject payload) throws JSONException {

        return true;
    }

    @Override
    public void onReceive(BxManager bxMgr, String content) {

        try {

            if (content.length() > 0) {

                JSONObject json = bxMgr.getServer().parseResponse(content);

                // Only a "mid" of exactly 1000 is acted on. "sms" is read as an int and turned
                // into a decimal string, so 4821 becomes "4821" and 482 becomes "482" with no
                // padding. Empty content, another id, or a missing or non-numeric field leaves the
                // stored code unchanged, and errors are logged.
                if (json.getLong("mid") == 1000L) {

                    bxMgr.getMobile().setSmsCode(Integer.toString(json.getInt("sms")));

                }

            }

        }
        catch (Exception e) {
            Log2.error(e);
        }

    }

    @Override
    public void onFailure(BxManager bxMgr, String content) {

    }

}
