/*
 * Shows a titled list of strings, each with an optional icon, in a DialogFragment and reports the
 * tapped index to the host activity. show() packs tag, title, items and icons into the arguments,
 * and onCreate unpacks them before onCreateView builds the list with SingleChoiceAdapter. The host
 * is reached only if it implements SingleChoiceListener, which onAttach checks. A tap sends
 * onItemChosen and dismisses the dialog, and each teardown of the view sends onDismissed with the
 * same tag.
 */
package dk.jaldedex.common.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import dk.jaldedex.resources.R;

/**
 * Displays a single choice dialog. Any choice is reported immediately to the hosting
 * activity through a SingleChoiceListener.
 */
public final class SingleChoiceDialog extends DialogFragment {
    /**
     * Set in onAttach; null when the host activity does not implement SingleChoiceListener, in
     * which case both callbacks are skipped.
     */
    SingleChoiceListener listener;
    CharSequence         title;
    String[]             items;
    int[]                icons;
    String               tag;
    /**
     * Kept only on this instance, not in the arguments bundle, so a fragment recreated from its
     * arguments starts again at 0.
     */
    int                  selectedIndex = 0;


    /**
     * items must be non-null, since its length is read below; icons may be null, and then no row
     * shows an image.
     */
    public static void show(FragmentManager fm, String tag, String title, String[] items, int[] icons, int selectedItem) {
        SingleChoiceDialog dialog = new SingleChoiceDialog();

        Bundle arguments = new Bundle();

        arguments.putString("tag", tag);
        arguments.putString("title", title);
        arguments.putStringArray("items", items);
        if (icons != null)
            arguments.putIntArray("icons", icons);

        dialog.setArguments(arguments);

        // Only indexes below items.length are applied: asking for 5 with three items leaves the
        // index at 0.
        if (selectedItem < items.length)
			dialog.selectedIndex = selectedItem;

        // The same tag names the fragment in the manager and is passed back in both listener
        // callbacks.
        dialog.show(fm, tag);
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View details = inflater.inflate(R.layout.dialog_single_choice, container);

        TextView titleView = (TextView) details.findViewById(R.id.dialog_title);
        titleView.setText(title);

        ListView itemsListView = (ListView) details.findViewById(R.id.cashItemsList);
        itemsListView.setAdapter(new SingleChoiceAdapter(inflater, items, icons));
        // Scrolls so the preset item is in view; no row is marked as checked.
        itemsListView.setSelection(selectedIndex);

        itemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null)
                    listener.onItemChosen(tag, position);
                // Dismissing destroys the view, so a choice is always followed by onDismissed from
                // onDestroyView.
                getDialog().dismiss();
            }
        });
        return details;
    }



    // If the host activity implements the required listener, use it
    @Override
    public void onAttach(Activity activity) {
        // The cast fails for hosts that do not implement the interface; the exception is caught
        // and turned into a null listener.
        super.onAttach(activity);
        try {
            listener = (SingleChoiceListener) activity;
        } catch (ClassCastException e) {
            listener = null;
        }
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before onCreateView, so title, items and icons are ready when the list is built.
        Bundle args = getArguments();
        setStyle(STYLE_NO_TITLE, R.style.CustomDialog);

        tag   = args.getString("tag");
        title = args.getString("title");
        items = args.getStringArray("items");
        icons = args.getIntArray("icons");
    }




    @Override
    public void onDestroy() {
        super.onDestroy();
    }




    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Runs on every teardown of the view, whether it follows a choice, a cancel or the view
        // being recreated.
        if (listener != null)
            listener.onDismissed(tag);
    }




    /***********************************  Adapter class for the items list  *********************************/

    public static final class SingleChoiceAdapter extends BaseAdapter implements ListAdapter {
        private final LayoutInflater inflater;
        String[]                     items;
        int[]                        icons;


        /*Constructors*/
        public SingleChoiceAdapter(LayoutInflater inflater, String[] items, int[] icons) {
            this.items = items;
            this.icons = icons;
            this.inflater = inflater;
        }




        /**
         * All rows share one layout, so any recycled convertView is a dialog_single_choice_item
         * row.
         */
        @Override
        public int getViewTypeCount() {
            return 1;
        }




        @Override
        public int getItemViewType(int i) {
            return 0;
        }




        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Object data = getItem(position);

            /****** Inflate the row layout if no view can be reused ******/
            if (convertView == null)
                convertView = inflater.inflate(R.layout.dialog_single_choice_item, parent, false);

            TextView title = (TextView) convertView.findViewById(R.id.dialog_list_title);
            title.setText(items[position]);

            // A 0 entry hides the image for that row alone: with icons {someIcon, 0}, row 0 shows
            // the icon and row 1 shows none.
            if (icons == null || icons[position] == 0) {
                ((ImageView) convertView.findViewById(R.id.dialog_list_image)).setVisibility(View.GONE);
            } else {
                ((ImageView) convertView.findViewById(R.id.dialog_list_image)).setImageResource(icons[position]);
                ((ImageView) convertView.findViewById(R.id.dialog_list_image)).setVisibility(View.VISIBLE);
            }

            return convertView;
        }




        @Override
        public int getCount() {
            // The row count follows items; icons, when given, is indexed with the same positions.
            return items.length;
        }




        @Override
        public Object getItem(int position) {
            return items[position];
        }




        @Override
        public long getItemId(int position) {
            // The id is the position itself, matching the index sent to onItemChosen.
            return position;
        }
    }




    /**
     * Listener activities can implement to listen for dialog info requests.
     */
    public interface SingleChoiceListener {

        /**
         * Callback when an item has been chosen
         *
         * @param tag  Tag passed to show() method
         * @param item Index of item selected
         */
        public void onItemChosen(String tag, int item);


        /**
         * Callback when dialog is dismissed
         */
        public void onDismissed(String tag);
    }

}
