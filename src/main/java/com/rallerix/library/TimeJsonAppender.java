package com.rallerix.library;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeJsonAppender implements ServerRequest.PayloadWriter {

    @Override
    public void addTimeInfo(BxManager app, JSONObject payload) throws JSONException {
        JSONObject payloadTime = new JSONObject();
        payloadTime.put("zul", ServerTimeManager.currentTime() / 1000);
        payloadTime.put("zon", ServerTimeManager.getTimeZoneOffset() / 1000);
        payload.put("tim", payloadTime);
    }
}
