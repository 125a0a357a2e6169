/*
 * Dialog that shows a list of labelled, iconed checkboxes and reports their final check states.
 * show packs the title, items, icons and initial states into arguments, and onCreate reads them
 * back into fields. onCreateView hands that same selected array to ChoiceAdapter, whose checkbox
 * listeners flip its entries in place. The OK button passes the array to the host activity if
 * onAttach found that it implements OnChoiceSelectedListener, then dismisses. items, icons and
 * selected are indexed together, so icons and selected must be at least as long as items.
 */
package dk.jaldedex.common.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dk.jaldedex.resources.R;

/**
 * Dialog that lets the user check several items of a list.
 */

public final class MultipleChoiceDialogFragment extends androidx.fragment.app.DialogFragment {

  public interface OnChoiceSelectedListener {
    /**
     * selected has one entry per item, true where checked, and reflects every toggle made before
     * OK was pressed.
     */
    public void onSelectionConfirmed(boolean[] selected);
  }

  OnChoiceSelectedListener listener;
  CharSequence title;
  String[] items;
  int[] icons;
  boolean[] selected;

  static void show(androidx.fragment.app.FragmentManager manager, String title,
      String[] items, int[] icons, boolean[] selected) {
    MultipleChoiceDialogFragment fragment = new MultipleChoiceDialogFragment();
    Bundle args = new Bundle();
    args.putString("title", title);
    args.putStringArray("items", items);
    args.putIntArray("icons", icons);
    args.putBooleanArray("selected", selected);
    fragment.setArguments(args);
    fragment.show(manager, "MultibleChoiceDialogFragment");
  }

  public static final class ChoiceAdapter extends BaseAdapter implements ListAdapter {

    String[] items;
    int[] icons;
    boolean[] selected;
    private final LayoutInflater inflater;

    public ChoiceAdapter(LayoutInflater inflater, String[] items, int[] icons, boolean[] selected) {
      this.items = items;
      this.icons = icons;
      this.selected = selected;
      this.inflater = inflater;
    }

    @Override
    public int getCount() {
      // The row count comes from items alone; icons and selected are read at the same positions.
      return items.length;
    }

    @Override
    public Object getItem(int i) {
      return items[i];
    }

    @Override
    public long getItemId(int i) {
      return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view;
      if (convertView == null) {
        view = inflater.inflate(R.layout.dialog_multible_choice_item, parent, false);
      } else {
        view = convertView;
      }
      ((TextView) view.findViewById(R.id.dialog_list_title)).setText(items[position]);
      ((ImageView) view.findViewById(R.id.dialog_list_image)).setImageResource(icons[position]);
      ((CheckBox) view.findViewById(R.id.dialog_list_checkBox)).setChecked(selected[position]);
      ((CheckBox) view.findViewById(R.id.dialog_list_checkBox)).setTag(Integer.toString(position));
      ((CheckBox) view.findViewById(R.id.dialog_list_checkBox)).setChecked(selected[position]);
      ((CheckBox) view.findViewById(R.id.dialog_list_checkBox)).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          int i = Integer.parseInt((String) view.getTag());
          // Flips the shared array rather than a copy, which is what lets the OK handler see the
          // change without any other bookkeeping.
          selected[i] = !selected[i];
        }
      });
      return view;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
    View root = inflater.inflate(R.layout.dialog_multible_choice, container);
    ((TextView) root.findViewById(R.id.dialog_title)).setText(title);
    ListView list = (ListView) root.findViewById(R.id.cashItemsList);
    ChoiceAdapter adapter = new ChoiceAdapter(inflater, items, icons, selected);
    list.setAdapter(adapter);
    // Row clicks do nothing; only tapping the checkbox itself changes a selection.
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
      }
    });
    Button ok = (Button) root.findViewById(R.id.ok);
    ok.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // With no listener, the dialog just closes and the choices are dropped.
        if (listener != null) {
          listener.onSelectionConfirmed(selected);
        }
        getDialog().dismiss();
      }
    });
    return root;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // The host activity is the only source of a listener; a host that doesn't implement the
      // interface leaves listener null instead of failing.
      OnChoiceSelectedListener listener = (OnChoiceSelectedListener) activity;
      this.listener = listener;
    } catch (ClassCastException e) {
      this.listener = null;
    }
  }

  @Override
  public void onCreate(Bundle b) {
    super.onCreate(b);
    // The arguments are read here, before onCreateView, which depends on these fields being set.
    setStyle(STYLE_NO_TITLE, R.style.CustomDialog);
    title = getArguments().getString("title");
    items = getArguments().getStringArray("items");
    icons = getArguments().getIntArray("icons");
    selected = getArguments().getBooleanArray("selected");
  }
}
