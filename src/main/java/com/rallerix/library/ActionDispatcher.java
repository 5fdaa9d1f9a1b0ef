package com.rallerix.library;

import org.json.JSONObject;

/**
 * Implements End User Actions
 */
public class ActionDispatcher implements Actions.CommandHandler {

    private BxManager app = null;

    public ActionDispatcher(BxManager core) {
        this.app = core;
    }

    /**
     * Returns true only when resume, monitor or suspend was handled; any other action name, or any
     * exception thrown while handling (including a null params), yields false.
     */
    @Override
    public Boolean handle(ActionStore.Envelope envelope, String actionName, JSONObject params) {
        try {
            // Action id sent with the command; empty when "com" is absent. It is passed on to the
            // control calls below.
            String actionId  = params.optString("com",     "");

            // resume / monitor: update the acceleration settings and make sure the service is up
            if (actionName.equalsIgnoreCase("resume") || actionName.equalsIgnoreCase("monitor")) {
                // Resume sets both settings to true and monitor sets both to false; nothing else
                // differs between the two.
                if (actionName.equalsIgnoreCase("resume")){
                    app.getSettings().setBoolean(80, true);
                    app.getSettings().setBoolean(146, true);
                } else {
                    app.getSettings().setBoolean(80, false);
                    app.getSettings().setBoolean(146, false);
                }
                // Runs after the settings change, so the control call sees the new values.
                app.getControl().resumeByAction(actionId);
                // Failures while checking or starting the service are only logged; the action
                // still returns true.
                try {
                    // Every resume/monitor we need to check to see if the service is still
                    // running.
                    if (app.isRunning() && ! BxService.isServiceRunning(BxManager.getContext())) {
                        Log2.debug("Start service from Action");
                        BxService.startService(BxManager.getContext());
                    }

                    // Also on resume/monitor it is best to enable the BxReceiver in the
                    // event it is disabled.
                    BxReceiver.enable();
                } catch (Exception ex) {
                    Log2.error(ex, false);
                }
                return true;
            }

            // suspend: dur defaults to an indefinite suspension, which also stops the service
            if (actionName.equalsIgnoreCase("suspend")) {
                // suspend(dur=Minutes, con=conflict_bits)
                Long dur  = params.optLong("dur", Long.MAX_VALUE);
                // Time comes over in minutes; convert to milliseconds unless that would overflow
                if (dur < Long.MAX_VALUE/60000) {
                    // Example: dur=30 becomes 1,800,000 ms. Values at or above the limit,
                    // including the default, are left unchanged.
                    dur = dur * 60000;
                }
                app.getControl().suspendByAction(dur, "", 1, actionId, false);
                // Only a missing "dur", or one sent as exactly Long.MAX_VALUE, stops the service.
                if (dur == Long.MAX_VALUE) {
                    BxService.stopService(BxManager.getContext());
                }

                // Each bit of "con" triggers one control action
                Integer con = params.optInt("con");

                // A missing "con" reads as 0, so no bit action runs. Bits are tested from low to
                // high and several may fire; bits above 4096 are ignored.
                if ((con&1)>0) {
                    app.getControl().addConflict(1);
                }
                if ((con&2)>0) {
                    app.getControl().addConflict(2);
                }
                if ((con&4)>0) {
                    app.getControl().addConflict(4);
                }
                if ((con&8)>0) {
                    app.getControl().addConflict(8);
                }
                if ((con&16)>0) {
                    app.getControl().addConflict(16);
                }
                if ((con&32)>0) {
                    app.getControl().addConflict(32);
                }
                if ((con&64)>0) {
                    app.getControl().addConflict(64);
                }
                if ((con&128)>0) {
                    app.getControl().addConflict(128);
                }
                if ((con&256)>0) {
                    app.getControl().addConflict(256);
                }
                if ((con&512)>0) {
                    app.getControl().addConflict(512);
                }
                if ((con&1024)>0) {
                    app.getControl().addConflict(1024);
                }
                if ((con&2048)>0) {
                    app.getControl().addConflict(2048);
                }
                if ((con&4096)>0) {
                    app.getControl().addConflict(4096);
                }

                return true;
            }
        } catch (Exception e)  {
            Log2.error(e);
        }
        return false;
    }

}
