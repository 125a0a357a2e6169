package dk.jaldedex.common.data;

import android.content.Context;

import java.io.UnsupportedEncodingException;

/**
 * Sets a new password (sent as typed, in the POST body) on the profile's account; delivers the
 * Profile.
 */
public final class PasswordUpdateLoader extends ProfileRequestLoader {

    final Profile profile;
    final String password;

    public PasswordUpdateLoader(final Context context, final Profile profile, final String password) {
        super(context);
        this.profile = profile;
        this.password = password;
    }

    @Override
    final String buildQuery() throws UnsupportedEncodingException {
        return String.format("method=password&id=%s&password=%s", encode(profile.id), encode(password));
    }
}
