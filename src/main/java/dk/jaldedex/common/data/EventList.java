package dk.jaldedex.common.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import dk.jaldedex.common.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Parcelable list of events sharing one AppSettings; the past/future split is cached lazily and
 * rebuilt on demand.
 */
public final class EventList implements Parcelable {
	public AppSettings info = new AppSettings();	
	public List<Event> events = new ArrayList<Event>();
	
	private List<Event> pastEvents = null;
	private List<Event> futureEvents = null;

	public EventList() {
		super();
	}
	
	public EventList(Parcel src) {
		super();
	
		readFromParcel(src);
	}
	
	/**
	 * Must read in the same order writeToParcel writes: settings first, then the event list.
	 */
	private void readFromParcel(Parcel src) {
		info = src.readParcelable(AppSettings.class.getClassLoader());
		src.readList(events, Event.class.getClassLoader());
				
		// Parcelled events lose their settings link, so every event is pointed back at the shared
		// info.
		for (Event event : events)
			event.settings = info; 
		
		// Cached splits would describe the old list, so they are dropped and rebuilt on next
		// access.
		pastEvents = null;
		futureEvents = null;	
	}
	
	@Override
	public int describeContents() { 
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeParcelable(info, 0);
		dest.writeList(events);
	}
	
	public static final Creator<EventList> CREATOR = new Creator<EventList>() {

		@Override
		public EventList createFromParcel(Parcel in) {
			return new EventList(in);
		}

		@Override
		public EventList[] newArray(int size) {
			return new EventList[size];
		}
				
	};	
	
	public static String eventListUrl() {
		return String.format("%s&method=eventlist&eventlist=true&company=%s", AppSettings.getMapApiUrl(), AppSettings.getCompanyId());
	}
	
	public static String allEventsUrl() {
		return String.format("%s&method=eventlist_all&eventlist=true&company=%s", AppSettings.getMapApiUrl(), AppSettings.getCompanyId());
	}
	
	private List<Event> takeFirst(int max) {
		List<Event> result = new ArrayList<Event>();
		
		// Copies at most max events in list order; a max of zero or less gives an empty list.
		for (int i = 0, n = Math.min(events.size(), max); i < n; i++)
			result.add(events.get(i));
			
		return result;
	}
	
	/**
	 * Returns an empty list when pos is null; otherwise widens the radius until enough events are
	 * found.
	 */
	public List<Event> nearbyEvents(Location pos) {	
		List<Event> nearbyEvents = new ArrayList<Event>();
		
		if (null == pos) return nearbyEvents;
				
        // Radii are 25 km, 50 km, then 250 km; the last pass result is returned even if it stays
        // short.
        for (int pass = 0; pass < 3; pass++) {

            int count = 0;
            int radius = (0 == pass) ? 25*1000 : (1 == pass) ? 50*1000 : 250*1000;

            // Each pass starts from scratch, so events from a narrower pass are not counted twice.
            nearbyEvents = new ArrayList<Event>();
            
            for (Event evt: events) {                    
                int dist = (int) evt.distanceTo(pos);

                if (dist >= radius)
                    continue;

            	nearbyEvents.add(evt);
            	
                // Caps the result at 20 events; the count check below is skipped for the 20th
                // event.
                if (nearbyEvents.size() >= 20)
                    break;

                if (DateUtils.toRoundedSeconds(evt.date) >= 0)
                	count ++;
            }

            // Stops widening once at least five of the collected events pass the date test.
            if (count >= 5)
            	return nearbyEvents;
        }		
		
        return nearbyEvents;
	}	
	
	public List<Event> filterByCategory(String categoryName, int max) {
		// An empty category means no filter; a null categoryName throws here.
		if (categoryName.length() == 0) {
			return takeFirst(max);
		} else {
			List<Event> result = new ArrayList<Event>();
			
			for (Event event : events) {
				if (categoryName.equals(event.getFullName())) {
					result.add(event);
				
					// Uses == so a max of zero or less never stops the loop and all matches are
					// returned.
					if (result.size() == max)
						break;
				}
			}
			
			return result;
		}
	}
	
	public List<Event> getPastEvents(boolean forceUpdate) {
		if (forceUpdate) {
			futureEvents = null;
			pastEvents = null;
		}
		
		// Both lists are always built together, so one cache check covers both getters.
		if (pastEvents == null) {
			pastEvents = new ArrayList<Event>();
			futureEvents = new ArrayList<Event>();

			for (Event event : events) {
				// A negative rounded value goes to past in list order; all others go to future in
				// reverse order, since each is inserted at index 0.
				if (DateUtils.toRoundedSeconds(event.date) < 0)
					pastEvents.add(event);
				else
					futureEvents.add(0, event);
			}
		}
		
		return pastEvents;
	}
	
	public List<Event> getFutureEvents(boolean forceUpdate) {
		if (forceUpdate) {
			futureEvents = null;
			pastEvents = null;
		}
		
		if (futureEvents == null) {
			pastEvents = new ArrayList<Event>();
			futureEvents = new ArrayList<Event>();

			for (Event event : events) {
				if (DateUtils.toRoundedSeconds(event.date) < 0)
					pastEvents.add(event);
				else
					futureEvents.add(0, event);
			}
		}
		
		return futureEvents;
	}
	
	public Event getSelected() {
		for (int i = 0; i < events.size(); i++) {
			Event evt = events.get(i);
			// Matches info.errorCount against event ids; with no match it falls back to the first
			// event, or null when the list is empty.
			if (info.errorCount == evt.eventId)
				return evt;
		}
		
		if (events.size() > 0)
			return events.get(0);
		else
			return null;
	}
	
	/**
	 * Returns 0 when the id is absent, which cannot be told apart from a match at index 0.
	 */
	public int indexOfId(int eventId) {
		for (int i = 0; i < events.size(); i++) {
			Event evt = events.get(i);
			if (evt.eventId == eventId)
				return i;
		}	
		
		return 0;
	}

	public Event findByCode(String eventCode) {
		for (Event event : events)
			if (event.phone.equalsIgnoreCase(eventCode))
				return event;
			
		return null;
	}
	
	public Event findById(int eventId) {
		for (Event event : events)
			if (event.eventId == eventId)
				return event;
			
		return null;
	}
	
	public List<Event> findAllById(int eventId) {
		List<Event> allEvents = new ArrayList<Event>();
		
		for (Event event : events)
			if (event.eventId == eventId)
				allEvents.add(event);
			
		return allEvents;
	}	
	
	/**
	 * Picks the event whose date is closest to now, before or after; an empty list gives null.
	 */
	public Event nearestEvent() {
		if (events.size() == 1) {
			return events.get(0);
		}
		
		long offset = Long.MAX_VALUE;
		Event nearest = null;		
		
		Calendar now = new GregorianCalendar();
		Calendar eventDate = new GregorianCalendar();
		 
		for (Event event : events) {
			eventDate.setTime(event.date);
				
			// The delta is truncated to whole seconds but kept in milliseconds, e.g. 1999 ms
			// becomes 1000.
			long deltaInSeconds = ((eventDate.getTimeInMillis() - now.getTimeInMillis()) / 1000) * 1000;

			if (deltaInSeconds < 0)
				deltaInSeconds = -deltaInSeconds;
			
			if (deltaInSeconds < offset) {                     
				offset   = deltaInSeconds;
				nearest = event;
			}
		}
		
		if (null != nearest)
			return nearest;

		return null;
	}		
	
	/**
	 * Links the event to this list's settings, as readFromParcel does.
	 */
	public void addEvent(Event event) {
		event.settings = this.info;
		events.add(event);
	}	
}
