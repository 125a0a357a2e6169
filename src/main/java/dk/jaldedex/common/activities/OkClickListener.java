/*
 * Positive-button handler for the unconfirmed-mail dialog in ProfileLoginFragment; it only logs
 * the OK choice, using the fragment's localized OK label, and sends nothing.
 */
package dk.jaldedex.common.activities;

import android.content.DialogInterface;

import dk.jaldedex.resources.R;

final class OkClickListener implements DialogInterface.OnClickListener {
	final ProfileLoginFragment fragment;


	OkClickListener(ProfileLoginFragment fragment) {

		this.fragment = fragment;
	}


	@Override
	public void onClick(DialogInterface dialogInterface, int i) {

		BaseActivity.stopEvent("profile_mail_validation_error", "profile_mail_validation_error_ok", fragment.getString(R.string.app_ok));
	}
}
