package dk.jaldedex.common.data;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Creates an account from the profile's fields and a password (sent as typed, in the POST body);
 * delivers the new Profile, or null with the service's reason (e.g. a duplicate e-mail) in message.
 */
public final class ProfileCreateLoader extends ProfileRequestLoader {

    final Profile profile;
    final String password;

    public ProfileCreateLoader(final Context context, final Profile profile, final String password) {
        super(context);
        this.profile = profile;
        this.password = password;
    }

    @Override
    final String buildQuery() throws UnsupportedEncodingException {
        return String.format("method=create&email=%s&password=%s&firstname=%s&lastname=%s&gender=%s&birthdate=%s&nation=%s",
                encode(profile.email), encode(password), encode(profile.firstName), encode(profile.lastName),
                encode(profile.gender), new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(profile.birthDate),
                encode(profile.nation));
    }
}
