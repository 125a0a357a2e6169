/*
 * Shows a modal dialog with one or two text fields and reports the typed text, or a cancel, to an
 * EditTextListener. show packs the title, description, hints and initial texts into a Bundle and
 * attaches the listener directly to the object. It keeps the newest dialog in a static field so
 * that a previous one still showing can be dismissed. The argument-reading method fills the
 * fields, the view method picks the two-field layout only when initialText2 is non-null, and both
 * buttons dismiss the dialog and clear the static reference.
 */
package dk.jaldedex.common.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import dk.jaldedex.common.util.StringUtils;
import dk.jaldedex.resources.R;

/**
 * Edit text modal dialog
 */
public final class EditTextDialogFragment extends DialogFragment
{
    /**
     * This static reference to the most recently shown dialog is set by show and cleared by either
     * button, which lets a later show find a dialog that is still open.
     */
    private static EditTextDialogFragment instance;
    String dialogTitle;
    String dialogDescription;
    String hint1;
    String hint2;
    String initialText1;
    String initialText2;
    int dialogId;
    EditText editText1;
    EditText editText2;
    /**
     * The listener is set directly by show rather than through the Bundle; when it is null, both
     * buttons only dismiss.
     */
    EditTextListener listener;

    public EditTextDialogFragment()
    {
    }

    public static void show(FragmentManager fm, String title,
                            String description, String hint1, String text1, String hint2, String text2,
                            EditTextListener editTextListener)
    {
        try
        {
            EditTextDialogFragment dialog = new EditTextDialogFragment();
            Bundle args = new Bundle();
            args.putString("dialog_title", title);
            args.putString("dialog_description", description);
            args.putString("dialog_text1", text1);
            args.putString("dialog_text2", text2);
            args.putString("dialog_hint1", hint1);
            args.putString("dialog_hint2", hint2);
            // These Bundle keys must match the ones read back when the dialog is created, or the
            // corresponding fields stay null.
            dialog.setArguments(args);
            dialog.listener = editTextListener;
            dialog.show(fm, "EditTextDialogFragment");

            // Dismiss the previously shown dialog, if any
            if (instance != null && instance.isAdded())
            {
                instance.dismiss();
            }

            instance = dialog;
        }
        catch (IllegalStateException ex)
        {
            // Showing the dialog can fail once the state has been saved; it is then skipped.
        }
    }

    @Override
    public final android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState)
    {
        View view;
        // A null initialText2 selects the single-field layout; passing "" for text2 still gives
        // two fields, while passing null gives one.
        if (initialText2 != null)
        {
            view = inflater.inflate(R.layout.dialog_edit_text_2, container);

            ((TextView) view.findViewById(R.id.dialog_title)).setText(dialogTitle);
            // An empty description hides its view instead of leaving a blank line under the title.
            if (StringUtils.isEmpty(dialogDescription))
            {
                ((TextView) view.findViewById(R.id.dialog_description)).setVisibility(View.GONE);
            }
            else
            {
                ((TextView) view.findViewById(R.id.dialog_description)).setText(dialogDescription);
            }

            editText1 = (EditText) view.findViewById(R.id.dialog_text1);
            editText1.setHint(hint1);
            editText1.setText(initialText1);
            editText1.clearFocus();
            editText2 = (EditText) view.findViewById(R.id.dialog_text2);
            editText2.setHint(hint2);
            editText2.setText(initialText2);
            editText2.clearFocus();
        }
        else
        {
            view = inflater.inflate(R.layout.dialog_edit_text, container);

            ((TextView) view.findViewById(R.id.dialog_title)).setText(dialogTitle);
            if (StringUtils.isEmpty(dialogDescription))
            {
                ((TextView) view.findViewById(R.id.dialog_description)).setVisibility(View.GONE);
            }
            else
            {
                ((TextView) view.findViewById(R.id.dialog_description)).setText(dialogDescription);
            }

            editText1 = (EditText) view.findViewById(R.id.dialog_text1);
            editText1.setHint(hint1);
            editText1.setText(initialText1);
            editText1.clearFocus();
        }

        Button ok = (Button) view.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                if (listener != null)
                {
                    // This is the same null test used for the layout choice, so editText2 is read
                    // only when it was inflated; single-field dialogs report "" as the subtitle.
                    if (initialText2 != null)
                    {
                        listener.setTitleAndSubtitle(editText1.getText().toString(), editText2.getText().toString());
                    }
                    else
                    {
                        listener.setTitleAndSubtitle(editText1.getText().toString(), "");
                    }
                }
                // Dismissal and clearing of instance happen whether or not a listener is set, and
                // always after the listener has been called.
                getDialog().dismiss();
                instance = null;
            }
        });

        Button cancel = (Button) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(android.view.View view)
            {
                if (listener != null)
                {
                    listener.onEditCancelled();
                }
                // Cancel follows the same order as OK: notify, then dismiss, then drop the static
                // reference.
                getDialog().dismiss();
                instance = null;
            }
        });

        return view;
    }

    // Applies the dialog style and reads the dialog arguments
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.CustomDialog);
        dialogId = getArguments().getInt("dialog_id");
        dialogTitle = getArguments().getString("dialog_title");
        dialogDescription = getArguments().getString("dialog_description");
        hint1 = getArguments().getString("dialog_hint1");
        hint2 = getArguments().getString("dialog_hint2");
        initialText1 = getArguments().getString("dialog_text1");
        initialText2 = getArguments().getString("dialog_text2");
    }

    // Stretches the dialog window to the full width
    @Override
    public final void onStart()
    {
        super.onStart();
        // When the dialog is non-null, its window is sized to the full screen width and to the height of
        // its content.
        if (getDialog() != null)
        {
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * setTitleAndSubtitle receives both field texts when OK is pressed, and onEditCancelled runs
     * when Cancel is pressed; both are called before the dialog is dismissed.
     */
    public interface EditTextListener
    {
        void setTitleAndSubtitle(String title, String subtitle);

        void onEditCancelled();
    }
}
