/*
 * Negative-button handler of the unconfirmed-mail dialog: it logs the choice and starts the
 * fragment's ResendMailTask with the profile's record id, which posts the opt-in request.
 */
package dk.jaldedex.common.activities;

import android.content.DialogInterface;

import dk.jaldedex.common.data.Profile;
import dk.jaldedex.resources.R;

final class ResendClickListener implements DialogInterface.OnClickListener {
	final ProfileLoginFragment fragment;
	final Profile profile;


	ResendClickListener(ProfileLoginFragment fragment, Profile profile) {

		this.fragment = fragment;
		this.profile = profile;
	}


	@Override
	public void onClick(DialogInterface dialogInterface, int i) {

		BaseActivity.stopEvent("profile_mail_validation_error", "profile_mail_validation_error_send", fragment.getString(R.string.profile_mail_resend_action));

		/* Send an OptIn request */
		fragment.new ResendMailTask().execute(new String[]{profile.getRecordIdText()});
	}
}
