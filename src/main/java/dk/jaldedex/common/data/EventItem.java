package dk.jaldedex.common.data;

import java.util.Date;

/**
 * One entry of a profile's results or registrations history (a Record of the history XML). Times
 * are in seconds.
 */
public class EventItem {

	public int eventId = 0;
	public int entryId = 0;
	public int onRegId = 0;
	public String eventName = "";
	public Date date = null;			// EventDate
	public String distance = "";
	public String category = "";
	public int duration = 0;			// TimeRace
	public int positionAll = 0;
	public int positionSex = 0;
	public int positionCategory = 0;
	/** The history XML carries no child entries, so this stays 0. */
	public int childCount = 0;

	public EventItem() {}
}
