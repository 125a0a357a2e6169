package dk.jaldedex.common.data;

import android.content.Context;

import java.io.UnsupportedEncodingException;

/**
 * Loads the account with the given id; delivers its current Profile.
 */
public final class ProfileViewLoader extends ProfileRequestLoader {

    final String id;

    public ProfileViewLoader(final Context context, final String id) {
        super(context);
        this.id = id;
    }

    @Override
    final String buildQuery() throws UnsupportedEncodingException {
        return "method=view&id=" + encode(id);
    }
}
