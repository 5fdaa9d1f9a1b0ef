package com.rallerix.library;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeJsonAppender implements ServerRequest.PayloadWriter {

    @Override
    public void addTimeInfo(BxManager app, JSONObject payload) throws JSONException {
        JSONObject payloadTime = new JSONObject();
        payloadTime.put("zul", Clock.currentTime() / 1000);
        payloadTime.put("zon", Clock.getTimeZoneOffset() / 1000);
        payload.put("tim", payloadTime);
    }
}
