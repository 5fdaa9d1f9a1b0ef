package com.rallerix.library;

import org.json.JSONObject;

public class ExceptionDiagnosticsCommandHandler implements Actions.CommandHandler {
    private BxManager appContext;

    public ExceptionDiagnosticsCommandHandler(BxManager appContext) {
        this.appContext = appContext;
    }

    @Override
    public Boolean handle(ActionStore.Envelope envelope, String cmd, JSONObject args) {
        try {
            if (cmd.equalsIgnoreCase("stopexceptions")) {
                // Disabling is recorded as the current app version. "startexceptions" overwrites
                // it with "resume".
                appContext.getPersists().putString("ExceptionDiagnosticsDisabled", AppInfo.getVersion());
                appContext.getPersists().beginBatch();
                return true;
            }

            // Both commands persist immediately. Any other command returns false.
            if (cmd.equalsIgnoreCase("startexceptions")) {
                appContext.getPersists().putString("ExceptionDiagnosticsDisabled", "resume");
                appContext.getPersists().beginBatch();
                return true;
            }
        } catch (Exception ex) {
            Log2.error(ex);
        }

        return false;
    }
}
