/*
 * Handles the "disconnect" command, matched case-insensitively, by calling the approval
 * component's disconnect with fixed arguments; returns true on a match, false otherwise or after a
 * logged exception.
 */
package com.rallerix.library;

import org.json.JSONObject;

public class DisconnectCommandHandler implements Actions.CommandHandler {
    private BxManager manager;

    public DisconnectCommandHandler(BxManager manager) {
        this.manager = manager;
    }

    @Override
    public Boolean handle(ActionStore.Envelope envelope, String cmd, JSONObject args) {
        try {
            if (cmd.equalsIgnoreCase("disconnect")) {
                manager.getApproval().disconnect(18010, 7L);

                return true;
            }
        } catch (Exception ex) {
            Log2.error(ex);
        }

        return false;
    }
}
