/*
 * Searches the event catalog held by App as the user types and opens the chosen event. Each edit,
 * the keyboard search action and the search button all run the same title filter and push the
 * matches into the list adapter. Picking a result replaces App's event document with a one-event
 * list and sets the current event, so the next screen sees only that event. An explicit search
 * hides the keyboard and makes the field non-focusable, and touching the field makes it focusable
 * again.
 */
package dk.jaldedex.common.activities;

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
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.Event;
import dk.jaldedex.common.data.EventList;
import dk.jaldedex.common.util.Assertions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ULSearchEventActivity extends BaseDrawerActivity
		implements AdapterView.OnItemClickListener {
	/**
	 * Read from App once in onCreate, and every search scans all of its events; the activity
	 * finishes before any view setup if it is missing.
	 */
	private EventList eventCatalog = null;
	private StickyListHeadersListView listView;
	private EventAdapter adapter;
	private EditText searchField;

	/**
	 * Builds a new list on every call and replaces the adapter's whole content, so an empty query
	 * empties the list and shows the empty view; doDismiss is true only for explicit searches
	 * (keyboard action or button), not for typing.
	 */
	private void search(String query, boolean doDismiss) {
		List<Event> items = new ArrayList<>();

		if (query.length() > 0) {
			// Hiding the keyboard and dropping focusability stops the field from taking focus
			// back; the touch listener set in onCreate restores focusability when the user taps
			// the field.
			if (doDismiss) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
				// search without focus in
				searchField.setFocusable(false);
			}
			// Titles are lowercased with the same default locale, so matching ignores case.
			String lowerCase = query.toLowerCase(Locale.getDefault());
			// The leading space limits matches to a whole title start or a word start after a
			// space: "run" matches "Running Club" by prefix and "Night Run" through " run", but
			// not "Brunch".
			String phrase = " " + lowerCase;

			for (Event event : eventCatalog.events) {
				String title = event.title.toLowerCase(Locale.getDefault());
				if (title.startsWith(lowerCase) || title.contains(phrase)) {
					items.add(event);
				}
			}
		}

		adapter.setEvents(items);
	}

	public void onCancelButtonClick(View view) {
		onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupToolbar(R.layout.search_list);
		setTitleFromResource(R.string.events_search_title);

		// A NullPointerException here is treated as missing event info; returning right after
		// finish skips the view setup, which needs the catalog.
		try {
			eventCatalog = App.getEventDocument();

			Assertions.requireNonNull("Invalid event info", eventCatalog);
		} catch (NullPointerException ex) {
			finish();
			return;
		}
		listView = findViewById(R.id.list);
		listView.setEmptyView(findViewById(R.id.empty));

		// Autofill exists from Android O; the list and all its rows are excluded from it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			listView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
		}
		// The adapter starts empty and is filled only by search.
		adapter = new EventAdapter(this, new ArrayList<>(), false);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		searchField = findViewById(R.id.searchText);
		searchField.setHint(R.string.events_search_placeholder);

		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search(v.getText().toString(), true);
					return true;
				}
				return false;
			}
		});

		// Each edit reruns the search without hiding the keyboard, so the list follows typing
		// live.
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				search(s.toString(), false);
			}
		});

		// Undoes the focus block set by an explicit search; returning false lets normal touch
		// handling go on, so the field still gets focus and a cursor.
		searchField.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				searchField.setFocusableInTouchMode(true);
				return false;
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A null item shows the generic error dialog instead of navigating.
		Event event = (Event) adapter.getItem(position);

		if (event == null) {
			showDialogFromResources(R.string.app_unknown_error_alert_title, R.string.app_unknown_error_alert_message, "app_unknown_error_alert");
		} else {
			// The global document and current event are set before starting the next screen, which
			// reads them from App.
			EventList eventDocument = new EventList();
			eventDocument.addEvent(event);

			App.setEventDocument(eventDocument);
			App.setCurrentEvent(event);

			// The menu screen opens only when the config flag is on and the event has at least one
			// meta row; otherwise the results screen opens directly.
			if (getResources().getBoolean(R.bool.config_enableEventMenu) && event.meta != null && event.meta.rows.size() > 0) {
				Intent intent = new Intent(this, MenuBarActivity.class);
				intent.putExtra(Intent.EXTRA_TITLE, event.title);
				startActivity(intent);
			} else {
				startActivity(new Intent(this, ResultActivity.class));
			}
			overridePendingTransition(R.anim.fade_in, R.anim.hold);

			// Hides the keyboard and blocks refocus so the field does not grab input when the user
			// comes back.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
			// search without focus in
			searchField.setFocusable(false);
		}
	}

	/**
	 * Same path as the keyboard search action, including hiding the keyboard.
	 */
	public void onSearchButtonClick(View view) {
		search(searchField.getText().toString(), true);
	}
}
