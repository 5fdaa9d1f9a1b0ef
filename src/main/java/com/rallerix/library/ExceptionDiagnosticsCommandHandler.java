/*
 * Handles "stopexceptions" and "startexceptions", matched case-insensitively, by writing the
 * "ExceptionDiagnosticsDisabled" key and then calling beginBatch; returns true for either command,
 * false otherwise or after a logged exception.
 */
package com.rallerix.library;

import org.json.JSONObject;

public class ExceptionDiagnosticsCommandHandler implements Actions.CommandHandler {
    private BxManager manager;

    public ExceptionDiagnosticsCommandHandler(BxManager manager) {
        this.manager = manager;
    }

    @Override
    public Boolean handle(ActionStore.Envelope envelope, String cmd, JSONObject args) {
        try {
            if (cmd.equalsIgnoreCase("stopexceptions")) {
                // Stop stores the running app version as the value; start overwrites it with
                // "resume".
                manager.getPersists().putString("ExceptionDiagnosticsDisabled", AppInfo.getVersion());
                manager.getPersists().beginBatch();
                return true;
            }

            if (cmd.equalsIgnoreCase("startexceptions")) {
                manager.getPersists().putString("ExceptionDiagnosticsDisabled", "resume");
                manager.getPersists().beginBatch();
                return true;
            }
        } catch (Exception ex) {
            Log2.error(ex);
        }

        return false;
    }
}
