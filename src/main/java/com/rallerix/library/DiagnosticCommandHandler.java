/*
 * Handles the "postdiagnostic" command, matched case-insensitively, by reading a numeric category
 * from the "cat" argument and passing the envelope, command and arguments to the diagnostics
 * method for that category. Any other command returns false, and so does any step that throws,
 * after the exception is logged.
 */
package com.rallerix.library;

import org.json.JSONObject;

public class DiagnosticCommandHandler implements Actions.CommandHandler {
    private BxManager manager;

    public DiagnosticCommandHandler(BxManager manager) {
        this.manager = manager;
    }

    @Override
    public Boolean handle(ActionStore.Envelope envelope, String cmd, JSONObject args) {
        try {
            if (cmd.equalsIgnoreCase("postdiagnostic")) {
                // optInt yields 0 when "cat" is missing or not numeric, and 0 matches no branch
                // below. Integer.equals compares values, so each of 100 through 109 selects
                // exactly one post method.
                Integer category = args.optInt("cat", 0);

                if (category.equals(100)) {
                    manager.getDiagnostics().postCategory100(envelope, cmd, args);
                } else if (category.equals(101)) {
                    manager.getDiagnostics().postCategory101(envelope, cmd, args);
                } else if (category.equals(102)) {
                    manager.getDiagnostics().postCategory102(envelope, cmd, args);
                } else if (category.equals(103)) {
                    manager.getDiagnostics().postCategory103(envelope, cmd, args);
                } else if (category.equals(104)) {
                    manager.getDiagnostics().postCategory104(envelope, cmd, args);
                } else if (category.equals(105)) {
                    manager.getDiagnostics().postCategory105(envelope, cmd, args);
                } else if (category.equals(106)) {
                    manager.getDiagnostics().postCategory106(envelope, cmd, args);
                } else if (category.equals(107)) {
                    manager.getDiagnostics().postCategory107(envelope, cmd, args);
                } else if (category.equals(108)) {
                    manager.getDiagnostics().postCategory108(envelope, cmd, args);
                } else if (category.equals(109)) {
                    manager.getDiagnostics().postCategory109(envelope, cmd, args);
                }

                // True for any matched command, even when the category is outside 100 to 109 and
                // nothing was posted.
                return true;
            }
        } catch (Exception ex) {
            Log2.error(ex);
        }

        return false;
    }
}
