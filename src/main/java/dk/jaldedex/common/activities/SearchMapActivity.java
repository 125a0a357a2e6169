/*
 * Searches the annotations of map data passed in through the intent and returns the chosen label
 * to the caller. Items come in two lists: the annotations for the requested map selection and the
 * relays. The two are filtered separately and shown together by MapListAdapter, with the primary
 * items first. A title or subtitle matches when it starts with the query or contains it right
 * after a space. An empty query restores both lists. A tap sets
 * RESULT_OK with search_selection and leaves through onCancelButtonClick, which also handles the
 * search logging.
 */
package dk.jaldedex.common.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import dk.jaldedex.app.R;
import dk.jaldedex.common.adapters.MapListAdapter;
import dk.jaldedex.common.data.Annotation;
import dk.jaldedex.common.data.RaceData;
import dk.jaldedex.common.util.AnalyticsLogger;
import dk.jaldedex.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchMapActivity extends BaseDrawerActivity implements AdapterView.OnItemClickListener {

    private RaceData mapData;

    /**
     * The full lists filled in onCreate. The filtered lists start as these same objects and are
     * replaced by new lists on every filter.
     */
    private List<Annotation> mapItems = new ArrayList<>();
    private List<Annotation> secondaryMapItems = new ArrayList<>();

    private List<Annotation> filteredMapItems = new ArrayList<>();
    private List<Annotation> filteredSecondaryMapItems = new ArrayList<>();

    private StickyListHeadersListView listView;
    private MapListAdapter adapter;
    private EditText searchText;

    /**
     * Follows the same log-once rule as in the event search, but here only filterMaps sets it to a
     * query.
     */
    private String lastQuery;

    // <editor-fold desc="Lifecycle">

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setupToolbar(R.layout.search_list);
        this.setTitleFromResource(R.string.map_search_title);

        try {

            Intent intent = this.getIntent();

            this.mapData = intent.getParcelableExtra("extra_map_data");

            // Defaults to -1 when the extra is missing, and is passed as is to getAnnotations
            // together with 0.
            int mapSelection = intent.getIntExtra("extra_map_selection", -1);

            this.mapItems = this.mapData.getAnnotations(mapSelection, 0);
            this.filteredMapItems = this.mapItems;

            this.secondaryMapItems = this.mapData.getRelays();
            this.filteredSecondaryMapItems = this.secondaryMapItems;

        } catch (Exception e) {

            e.printStackTrace();

            this.finish();
        }

        this.listView = (StickyListHeadersListView)this.findViewById(R.id.list);
        this.listView.setEmptyView(this.findViewById(R.id.empty));

        if (Build.VERSION.SDK_INT >= 26) {
            this.listView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        // The adapter first gets the full lists, so before any typing both primary and secondary
        // items are listed.
        this.adapter = new MapListAdapter(this, this.mapItems, this.secondaryMapItems, this.mapData);

        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);

        this.searchText = (EditText)this.findViewById(R.id.searchText);
        this.searchText.setHint(R.string.map_search_placeholder);
        this.searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    String text = v.getText().toString();

                    SearchMapActivity.this.filterMaps(text, true);

                    return true;
                }

                return false;
            }
        });
        this.searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                SearchMapActivity.this.filterMaps(s.toString(), false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        this.searchText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                SearchMapActivity.this.searchText.setFocusableInTouchMode(true);

                return false;
            }
        });
    }

    // </editor-fold>

    // <editor-fold desc="Actions">

    public void onSearchButtonClick(View sender) {

        // Unlike the event search, the search button here neither logs anything nor sets
        // lastQuery.
        String text = this.searchText.getText().toString();

        this.filterMaps(text, true);
    }

    public void onCancelButtonClick(View sender) {

        String text = this.searchText.getText().toString();

        // Logs the typed text on leaving unless filterMaps already recorded a query, then clears
        // lastQuery.
        if(!StringUtils.isEmpty(text) && StringUtils.isEmpty(SearchMapActivity.this.lastQuery))
        {
            AnalyticsLogger.logSearch("map_search", text);
        }

        SearchMapActivity.this.lastQuery = null;

        this.onBackPressed();
    }

    // </editor-fold>

    // <editor-fold desc="AdapterView.OnItemClickListener">

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        String selectedItem;
        List<Annotation> fetchList;

        // Positions run through the primary list first and then the secondary list. With 3 primary
        // matches, position 4 is secondary item 4 - 3 = 1.
        if (position < this.filteredMapItems.size()) {

            selectedItem = this.filteredMapItems.get((int)position).label;
            fetchList = this.filteredMapItems;

        } else {
            selectedItem = this.filteredSecondaryMapItems.get((int)position - this.filteredMapItems.size()).label;
            fetchList = this.filteredSecondaryMapItems;
            // The position is rebased so the fetch below reads the same item whose label was
            // taken.
            position -= this.filteredMapItems.size();
        }

        Annotation item = fetchList.get((int)position);

        Intent result = new Intent();
        result.putExtra("search_selection", selectedItem);

        // The result is set before onCancelButtonClick, which logs the query if needed, clears
        // lastQuery and goes back.
        this.setResult(Activity.RESULT_OK, result);

        this.onCancelButtonClick(null);

        // item is the same annotation whose label was returned, and its title is logged with that
        // label.
        AnalyticsLogger.logSelectContent("map_search_result", String.format("map_search_result_%s", selectedItem), item.title);
    }

    // </editor-fold>

    // <editor-fold desc="Internal">

    private void filterMaps(String filterString, boolean hideKeyboard) {

        // Fresh lists on every call mean the full lists, which the filtered fields may alias, are
        // never added to.
        this.filteredMapItems = new ArrayList<Annotation>();
        this.filteredSecondaryMapItems = new ArrayList<Annotation>();

        if (filterString.length() > 0) {

            // Hide keyboard
            if (hideKeyboard) {

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                searchText.setFocusable(false);
            }

            String query = filterString.toLowerCase(Locale.getDefault());
            String q2 = " " + query;

            // Primary and secondary items use the same rule against the title and subtitle, both
            // lowercased in the default locale.
            for (Annotation item : this.mapItems) {

                String s1 = item.title.toLowerCase(Locale.getDefault());
                String s2 = item.subtitle.toLowerCase(Locale.getDefault());

                if (s1.startsWith(query) || s1.contains(q2) || s2.startsWith(query) || s2.contains(q2)) {

                    this.filteredMapItems.add(item);
                }
            }

            for (Annotation item : this.secondaryMapItems) {

                String s1 = item.title.toLowerCase(Locale.getDefault());
                String s2 = item.subtitle.toLowerCase(Locale.getDefault());

                if (s1.startsWith(query) || s1.contains(q2) || s2.startsWith(query) || s2.contains(q2)) {

                    this.filteredSecondaryMapItems.add(item);
                }
            }

            // A search counts as empty only when both lists have no matches. With the prefix rule,
            // after "gat" is logged, "gate" is not logged again.
            if (this.filteredMapItems.size() + this.filteredSecondaryMapItems.size() == 0) {

                if(StringUtils.isEmpty(this.lastQuery) || !query.startsWith(this.lastQuery))
                {
                    this.lastQuery = query;

                    AnalyticsLogger.logSearch("empty_map_search", query);
                }
            }
            else
            {
                this.lastQuery = null;
            }
        }
        else
        {
            this.lastQuery = null;

            // An empty query shows all items again.
            this.filteredMapItems = this.mapItems;
            this.filteredSecondaryMapItems = this.secondaryMapItems;
        }

        // onItemClick indexes into these same filtered lists, so both must be assigned before
        // reload.
        this.adapter.reload(this.filteredMapItems, this.filteredSecondaryMapItems);
    }

    // </editor-fold>
}
