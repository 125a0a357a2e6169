package dk.jaldedex.common.data;

import android.content.Context;

import java.io.UnsupportedEncodingException;

/**
 * Logs in with e-mail and password (sent as typed, in the POST body); delivers the account's
 * Profile.
 */
public final class ProfileLoginLoader extends ProfileRequestLoader {

    final String email;
    final String password;

    public ProfileLoginLoader(final Context context, final String email, final String password) {
        super(context);
        this.email = email;
        this.password = password;
    }

    @Override
    final String buildQuery() throws UnsupportedEncodingException {
        return String.format("method=login&email=%s&password=%s", encode(email), encode(password));
    }
}
