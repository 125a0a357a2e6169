package dk.jaldedex.common.data;

import android.content.Context;

import java.io.UnsupportedEncodingException;

/**
 * Saves the profile's e-mail, its confirmed flag, address and city on the account; delivers the
 * saved Profile.
 */
public final class ProfileUpdateLoader extends ProfileRequestLoader {

    final Profile profile;

    public ProfileUpdateLoader(final Context context, final Profile profile) {
        super(context);
        this.profile = profile;
    }

    @Override
    final String buildQuery() throws UnsupportedEncodingException {
        return String.format("method=update&id=%s&email=%s&emailverified=%d&address=%s&city=%s",
                encode(profile.id), encode(profile.email), profile.emailVerified ? 1 : 0,
                encode(profile.address), encode(profile.city));
    }
}
