/*
 * Receives the reply to a request to send a verification code for activity.userName. codeSent
 * opens the code-entry page. An existing but unverified user returns to page 1 with errorText, and
 * an error returns to page 1 with alternateErrorText. The request itself runs through this
 * callback's own TurfHttpHandler.
 */
package com.daldezo.turf;

class RegisterSendCodeCallback implements TurfShared.scCallback {
    final RegisterSendCodeClickListener listener;
    TurfHttpHandler client;

    RegisterSendCodeCallback(RegisterSendCodeClickListener listener) {
        this.listener = listener;
        this.client = new TurfHttpHandler(listener.view.getContext());
    }

    @Override
    public void codeSent() {
        listener.activity.runOnUiThread(new RegisterCodeSentRunnable(this));
    }

    @Override
    public void userExistsButNotVerified() {
        listener.activity.runOnUiThread(new RegisterUserExistsRunnable(this));
    }

    @Override
    public void error() {
        listener.activity.runOnUiThread(new RegisterSendCodeErrorRunnable(this));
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
