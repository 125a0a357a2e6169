/*
 * Shows and runs the sign-up form for a new profile. onCreateView builds a FormViews holder and
 * wires focus listeners that open pickers: a date picker for the birth date, and single-choice
 * dialogs for gender and nation. The dialogs report back through onDialogItemSelected and
 * clearDialogFocus. The create button checks the fields in a fixed order and then restarts loader
 * 0. onCreateLoader packs the fields into a Profile for ProfileCreateLoader, and onLoadFinished
 * either moves to the login page with the credentials filled in or shows an error dialog. The
 * calendar and nationIndex fields carry the picked date and nation between these callbacks.
 */
package dk.jaldedex.common.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dk.jaldedex.common.data.NationEntry;
import dk.jaldedex.common.data.NationsXmlHandler;
import dk.jaldedex.common.data.ProfileCreateLoader;
import dk.jaldedex.common.data.Profile;
import dk.jaldedex.common.objects.BLEditText;
import dk.jaldedex.common.objects.ImeFocusListener;
import dk.jaldedex.common.util.DateUtils;
import dk.jaldedex.common.util.StringUtils;

import dk.jaldedex.resources.R;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class ProfileCreateFragment extends BaseFormFragment implements LoaderManager.LoaderCallbacks<Profile> {

    private static String TAG = "ProfileCreateFragment";

    /**
     * Cached result of parsing the nations resource; null means not loaded yet, and loadNations
     * fills it on first use.
     */
    private List<NationEntry> nations = null;

    /**
     * Set in onCreateView; every listener and loader callback reads the form through it, so none
     * of them may run before the view is created.
     */
    private FormViews views = null;

    /**
     * Holds the chosen birth date. The date dialog writes it, the age check reads it, and
     * onCreateLoader copies it into the Profile, so these three stay in step through this one
     * object.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * Position in the nations list that the nation dialog preselects; kept equal to the last
     * choice so reopening the dialog shows it.
     */
    private int nationIndex = 0;

    /**
     * Parses the nations resource with a SAX handler once and returns the same list afterwards.
     * The try-with-resources closes the stream even when parsing throws. Any failure caches an
     * empty list, so the parse is not retried and the nation dialog then shows no entries.
     */
    private List<NationEntry> loadNations() {
        if (nations == null) {
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                NationsXmlHandler handler = new NationsXmlHandler();
                xr.setContentHandler(handler);
                try (InputStream in = getContext().getResources().openRawResource(R.raw.nations)) {
                    xr.parse(new InputSource(in));
                }
                nations = handler.nations;
            } catch (Exception e) {
                nations = new ArrayList<NationEntry>();
                System.out.println(e);
            }
        }
        return nations;
    }

    /**
     * Splits the remote config value on commas with no trimming, so the names shown in the dialog
     * are exactly the listed items.
     */
    private static String[] loadGenderNames() {
        String genderNamesString = FirebaseRemoteConfig.getInstance().getString("BL_GENDER_NAMES");
        return genderNamesString.split(",");
    }

    /**
     * Gives the fragment an empty arguments Bundle; nothing in this class reads it.
     */
    static ProfileCreateFragment newInstance() {
        final ProfileCreateFragment ret = new ProfileCreateFragment();
        final Bundle bundle = new Bundle();
        ret.setArguments(bundle);
        return ret;
    }

    /**
     * Maps a displayed gender name to the code at the same position in a second comma list,
     * comparing without case. For example, names "A,B,C" with codes "x,y" give "x" for "a" and "y"
     * for "B". They give null for "C" because its index 2 has no code, and null for any text that
     * matches no name. The create button treats that null as an invalid gender.
     */
    private static String toGenderCode(String gender) {
        String[] genderNames = loadGenderNames();
        String[] genderCodes = FirebaseRemoteConfig.getInstance().getString("BL_GENDER_CODES").split(",");

        if (genderNames != null) {
            for (int i = 0; i < genderNames.length; i++) {
                if (genderNames[i].equalsIgnoreCase(gender) && i < genderCodes.length) {
                    return genderCodes[i];
                }
            }
        }
        return null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.profile_create_fragment, container, false);
        views = new FormViews(view);

        // Default date of birth for the picker dialog
        calendar.set(Calendar.YEAR, 1990);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The picker's month is zero-based, the same as Calendar.MONTH, so it is stored
                // unchanged.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // Shows the date as day-month-year with padded digits, for example 1 March 1990
                // becomes "01-03-1990".
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                views.birthDate.setText(sdf.format(calendar.getTime()));
            }
        };

        views.birthDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus is used as the trigger for the picker instead of a click. The keyboard is
                // hidden, and focus is moved to the container, so the field can gain focus again
                // and reopen the dialog on the next tap.
                if (hasFocus) {
                    final DatePickerDialog dlg = new DatePickerDialog((BaseActivity)getActivity(), R.style.DialogTheme, date, calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    BLEditText birthDate = views.birthDate;
                    ((InputMethodManager) birthDate.getContext().getSystemService("input_method"))
                            .hideSoftInputFromWindow(birthDate.getWindowToken(), 0);
                    birthDate.clearFocus();
                    views.container.requestFocus();
                    dlg.show();
                }
            }
        });

        views.gender.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Always preselects item 0. The chosen name comes back through
                // onDialogItemSelected with the tag passed here.
                if (hasFocus) {
                    SingleChoiceDialog.show(((BaseActivity)ProfileCreateFragment.this.getActivity()).getSupportFragmentManager(), "dk.jaldedex.dialog_gender",
                            getString(R.string.profile_select_gender_title), loadGenderNames(), null, 0);

                    views.container.requestFocus();
                }
            }
        });

        // Preselect Denmark, falling back to the first entry
        int index = 0;
        boolean found = false;
        for (NationEntry nationEntry : loadNations()) {
            if (nationEntry.nationCode.equalsIgnoreCase("DEN")) {
                found = true;
                break;
            }
            index += 1;
        }
        if (!found) {
            index = 0;
        }

        nationIndex = index;
        // The field text is set to "DEN" directly and does not depend on whether the search above
        // found it.
        views.nation.setText("DEN");

        views.nation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    List<NationEntry> nations = loadNations();
                    // Builds the display names in list order, so a dialog position is also an
                    // index into loadNations(), which onDialogItemSelected relies on.
                    String[] nationNames = new String[nations.size()];

                    int index = 0;
                    for (NationEntry nationEntry : nations) {
                        nationNames[index] = nationEntry.nationName;
                        index += 1;
                    }

                    SingleChoiceDialog.show(((BaseActivity)ProfileCreateFragment.this.getActivity()).getSupportFragmentManager(), "dk.jaldedex.dialog_nation",
                            getString(R.string.profile_select_nation_title), nationNames, null, nationIndex);

                    views.container.requestFocus();
                }
            }
        });

        views.password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The hint dialog appears only while the password is still empty, so it does not
                // come back once the user has typed something.
                if (hasFocus && StringUtils.isNullOrEmpty(views.password.getText().toString())) {
                    ((BaseActivity)ProfileCreateFragment.this.getActivity()).showDialogFromResources(
                            R.string.profile_enter_password_hint_title,
                            R.string.profile_enter_password_hint_message,
                            "profile_enter_password_hint"
                    );
                }
            }
        });

        String termsLabelText = getString(R.string.profile_terms_accept_label);
        String termsText = getString(R.string.profile_terms_label);
        int termsStart = termsLabelText.indexOf(termsText);
        int termsEnd = termsStart + termsText.length();

        Spannable spannable = new SpannableString(termsLabelText);
        spannable.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.primaryButtonColor)), termsStart, termsEnd, 0);
        spannable.setSpan(new UnderlineSpan(), termsStart, termsEnd, 0);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), termsStart, termsEnd, 0);

        views.termsLabel.setText(spannable);

        views.termsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = getString(R.string.profile_terms_label);
                // The URL template comes from remote config, and each "[lang]" placeholder is
                // replaced with the app's language string before WebViewActivity is opened.
                String url = FirebaseRemoteConfig.getInstance().getString("UL_REG_TERMS_URL").replace("[lang]", getString(R.string.app_language_api));
                final Intent intent = new Intent((BaseActivity)ProfileCreateFragment.this.getActivity(), WebViewActivity.class);
                intent.putExtra("dk.jaldedex.title", title);
                intent.putExtra("dk.jaldedex.url_string", url);
                intent.putExtra("android.intent.extra.TITLE", title);
                intent.putExtra("dk.jaldedex.navigation.drawer", false);
                startActivity(intent);
                ((BaseActivity)ProfileCreateFragment.this.getActivity()).overridePendingTransition(R.anim.fade_in, R.anim.hold);
            }
        });

        views.createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Called with the button text before any check, so it runs on every press whether
                // or not validation passes.
                BaseActivity.stopEvent("profile_create", "profile_create", ((Button)view).getText().toString());

                // Checks run top to bottom and return at the first failure, so only one error is
                // shown per press and focus goes to that field.
                if (views.firstName.length() <= 0) {
                    showValidationError(R.string.profile_validation_error_name, views.firstName, "profile_validation_error_name");
                    return;
                }

                if (views.lastName.length() <= 0) {
                    showValidationError(R.string.profile_validation_error_name, views.lastName, "profile_validation_error_name");
                    return;
                }

                // The gender is valid only if its displayed name maps to a non-empty code.
                if (StringUtils.isNullOrEmpty(toGenderCode(views.gender.getText().toString()))) {
                    showValidationError(R.string.profile_validation_error_gender, views.gender, "profile_validation_error_gender");
                    return;
                }

                if (views.birthDate.length() <= 0) {
                    showValidationError(R.string.profile_validation_error_date, views.birthDate, "profile_validation_error_date");
                    return;
                }

                // Reads the calendar rather than the field text, so the age is computed from the
                // stored date; a computed age below 18 is rejected.
                if (DateUtils.getAge(calendar.getTime()) < 18) {
                    showValidationError(R.string.profile_validation_error_min_date, views.birthDate, "profile_validation_error_min_date");
                    return;
                }

                if (!isValidEmail(views.email.getText().toString())) {
                    showValidationError(R.string.profile_validation_error_email, views.email, "profile_validation_error_email");
                    return;
                }

                // The lookaheads require at least one lowercase letter, one uppercase letter and
                // one digit, and only ASCII letters and digits are allowed, with at least 8
                // characters. "Abcdefg1" passes, "abcdefg1" fails for lack of an uppercase letter,
                // and "Abcdef1!" fails because of the '!'.
                if (!views.password.getText().toString().matches("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[a-zA-Z\\d]{8,}$")) {
                    showValidationError(R.string.profile_validation_error_password_create, views.password, "profile_validation_error_password_create");
                    return;
                }

                if (!views.passwordConfirm.getText().toString().equals(views.password.getText().toString())) {
                    showValidationError(R.string.profile_validation_error_password_confirm, views.passwordConfirm, "profile_validation_error_password_confirm");
                    return;
                }

                if (!views.termsCheckBox.isChecked()) {
                    ((BaseActivity)ProfileCreateFragment.this.getActivity()).showDialog(
                            getString(R.string.profile_validation_error_title),
                            getString(R.string.profile_validation_error_terms),
                            "profile_validation_error_terms"
                    );
                    views.termsCheckBox.requestFocus();
                    return;
                }

                final LoaderManager manager = LoaderManager.getInstance((BaseActivity)ProfileCreateFragment.this.getActivity());
                // restartLoader drops any earlier loader with id 0, so each valid press creates a
                // new loader through onCreateLoader instead of reusing an old result.
                manager.restartLoader(0, null, ProfileCreateFragment.this);
            }
        });

        return view;
    }

    @Override
    public final Loader<Profile> onCreateLoader(int id, Bundle args) {
        ((BaseActivity)getActivity()).showProgress("");
        // The password is not stored in the Profile; it goes to the loader as a separate argument.
        BaseActivity activity = (BaseActivity) getActivity();
        Profile profile = new Profile();
        profile.firstName = views.firstName.getText().toString();
        profile.lastName = views.lastName.getText().toString();
        // The gender code is worked out again from the field text, the same way the button's check
        // did.
        profile.gender = toGenderCode(views.gender.getText().toString());
        profile.birthDate = calendar.getTime();
        profile.nation = views.nation.getText().toString();
        profile.email = views.email.getText().toString();
        return new ProfileCreateLoader(
                activity,
                profile,
                views.password.getText().toString()
        );
    }

    @Override
    public final void onLoadFinished(Loader<Profile> loader, Profile profile) {

        // Success needs a non-null profile that reports itself valid; anything else goes to the
        // error branch.
        if ((profile != null) && (profile.isValid())) {
            BaseActivity.stopEmailEvent();
            // Assumes the host is a ProfileLoginActivity with a view pager whose page 0 is the
            // login fragment.
            ProfileLoginActivity parent = (ProfileLoginActivity) getActivity();
            String email = profile.email;
            // The password is read back from this form because the returned Profile has no
            // password field.
            String password = views.password.getText().toString();

            // Switch to the login page and prefill it with the new credentials
            parent.viewPager.setCurrentItem(0);
            // instantiateItem returns the fragment for page 0, so its fields can be filled
            // directly; this only works once that fragment's views exist.
            ProfileLoginFragment loginFragment = (ProfileLoginFragment) parent.pagerAdapter.instantiateItem(parent.viewPager, 0);
            ProfileLoginFragment.FormViews loginViews = loginFragment.views;
            loginViews.emailField.setText(email);
            loginViews.passwordField.setText(password);
            ((BaseActivity)loginFragment.getActivity()).showDialog(loginFragment.getString(R.string.profile_mail_confirm_title), loginFragment.getString(R.string.profile_mail_confirm_message), "profile_mail_confirm");
        } else {
            // The loader's message chooses the dialog. Text containing "duplicate" in any case
            // shows the fixed duplicate message, other text is shown as it is, and an empty or
            // null message shows a generic create error.
            String error = ((ProfileCreateLoader) loader).message;
            if (!StringUtils.isNullOrEmpty(error)) {
                if (error.toLowerCase().contains("duplicate")) {
                    ((BaseActivity)getActivity()).showDialog(getString(R.string.profile_login_error_title), getString(R.string.profile_create_duplicate_message), "profile_login_error");
                } else {
                    ((BaseActivity)getActivity()).showDialog(getString(R.string.profile_login_error_title), error, "profile_login_error");
                }
            } else {
                ((BaseActivity)getActivity()).showDialog(getString(R.string.profile_login_error_title), getString(R.string.profile_create_error_message), "profile_login_error");
            }
        }
        ((BaseActivity)getActivity()).dismissProgress(250);
    }

    /**
     * Nothing here holds the loader's data, so there is nothing to release on reset.
     */
    @Override
    public final void onLoaderReset(Loader<Profile> loader) {

    }

    // Receive selection from the gender/nation dialog
    public final void onDialogItemSelected(String tag, int selected) {
        // The tag tells which dialog answered; these strings must match the tags passed to
        // SingleChoiceDialog.show above.
        if (tag.equals("dk.jaldedex.dialog_gender")) {
            // The names are read from remote config again here, so the selected index points into
            // a fresh split rather than the array shown in the dialog.
            String gender = loadGenderNames()[selected];
            views.gender.setText(gender);
        }
        else if (tag.equals("dk.jaldedex.dialog_nation")) {
            NationEntry nation = loadNations().get(selected);
            // Kept in step with the displayed code so the next nation dialog opens on this entry.
            nationIndex = selected;
            views.nation.setText(nation.nationCode);
        }
    }

    /**
     * Clears focus from the field that opened the dialog and moves it to the container, so the
     * next tap raises a focus change and opens the dialog again.
     */
    public final void clearDialogFocus(String tag) {
        if (tag.equals("dk.jaldedex.dialog_gender")) {
            views.gender.clearFocus();
        }
        else if (tag.equals("dk.jaldedex.dialog_nation")) {
            views.nation.clearFocus();
        }
        views.container.requestFocus();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Looks up every form view once from the inflated layout so the listeners and callbacks do not
     * repeat the lookups.
     */
    final class FormViews {

        View container;

        BLEditText firstName;
        BLEditText lastName;
        BLEditText gender;
        BLEditText birthDate;
        BLEditText nation;
        BLEditText email;
        BLEditText password;
        BLEditText passwordConfirm;
        TextView termsLabel;
        CheckBox termsCheckBox;

        Button createButton;

        public FormViews(View v) {
            container = v.findViewById(R.id.profile_container);

            firstName = (BLEditText) v.findViewById(R.id.profile_firstname);
            lastName = (BLEditText) v.findViewById(R.id.profile_lastname);
            gender = (BLEditText) v.findViewById(R.id.profile_gender);
            birthDate = (BLEditText) v.findViewById(R.id.profile_dateofbirth);
            nation = (BLEditText) v.findViewById(R.id.profile_nation);
            email = (BLEditText) v.findViewById(R.id.profile_email);
            password = (BLEditText) v.findViewById(R.id.profile_password);
            passwordConfirm = (BLEditText) v.findViewById(R.id.profile_password_confirm);
            termsLabel = (TextView) v.findViewById(R.id.profile_terms_label);
            termsCheckBox = (CheckBox) v.findViewById(R.id.profile_terms_checkBox);

            createButton = (Button) v.findViewById(R.id.profile_create_button);

            firstName.setOnEditTextDismissListener(new ImeFocusListener());
            lastName.setOnEditTextDismissListener(new ImeFocusListener());
            email.setOnEditTextDismissListener(new ImeFocusListener());
            password.setOnEditTextDismissListener(new ImeFocusListener());
            // Only the last field gets a listener built with the container view; the other text
            // fields get the no-argument form. The gender, date and nation fields get none, since
            // they are filled only through dialogs.
            passwordConfirm.setOnEditTextDismissListener(new ImeFocusListener(container));
        }
    }
}
