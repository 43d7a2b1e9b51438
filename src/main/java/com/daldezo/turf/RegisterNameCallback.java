/*
 * Handles the reply to the final name registration started by RegisterNameCheckClickListener. A
 * non-empty trimmed token is saved and the activity finishes with RESULT_OK. An empty token, a
 * name that is too short or too long, and an error all go to error(), which reopens page 1 with
 * the alternate error text. A taken name reopens page 1 with errorText.
 */
package com.daldezo.turf;

class RegisterNameCallback implements TurfShared.rnuCallback {
    final RegisterNameCheckClickListener listener;
    TurfHttpHandler client;

    RegisterNameCallback(RegisterNameCheckClickListener listener) {
        this.listener = listener;
        this.client = new TurfHttpHandler(listener.view.getContext());
    }

    @Override
    public void error() {
        listener.activity.runOnUiThread(new RegisterNameErrorRunnable(this));
    }

    @Override
    public void nameAvailable() {

    }

    @Override
    public void nameTaken() {
        listener.activity.runOnUiThread(new RegisterNameTakenRunnable(this));
    }

    @Override
    public void nameTooShort() {
        error();
    }

    @Override
    public void nameTooLong() {
        error();
    }

    @Override
    public void success(String newToken) {
        // Trimming first means a token made only of whitespace counts as empty and falls through
        // to error().
        String token = newToken.trim();

        if (!"".equals(token)) {
            Turf.saveToken(listener.view.getContext(), token);
            listener.activity.runOnUiThread(new RegisterNameSuccessRunnable(this));
        } else {
            error();
        }
    }

    @Override
    public String did() {
        return client.did();
    }

    @Override
    public String userLocale() {
        return client.userLocale();
    }

    @Override
    public byte[] byteArrayFromUrlWithPost(String s, byte[] p) {
        return client.byteArrayFromUrlWithPost(s, p);
    }
}
