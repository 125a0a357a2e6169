package dk.jaldedex.common.data;

import android.content.Context;

import dk.jaldedex.common.util.DisplayUtils;

import java.io.UnsupportedEncodingException;

/**
 * Logs in with e-mail and password (sent as its md5 hex); delivers the account's Profile.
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
        return String.format("method=login&email=%s&password=%s", encode(email), DisplayUtils.md5(password));
    }
}
