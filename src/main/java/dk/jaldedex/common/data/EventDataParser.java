/*
 * Builds an EventList from an event-feed XML document as a SAX handler, using the inherited
 * textBuffer and parse helpers. startElement creates an object when its tag opens, but only if the
 * parent object is already open. endElement copies the element text into whichever object is open
 * and, on a block's own closing tag, attaches the object to its parent and nulls the field. Which
 * fields are non-null therefore stands in for a tag stack and decides where each closing tag goes.
 * A Data element must open before any Record, because each Event is built from dataSet.info. Tags
 * closing outside any Record set list-wide settings on that same info object.
 */
package dk.jaldedex.common.data;

import android.view.Gravity;

import com.google.android.gms.maps.model.LatLng;

import dk.jaldedex.resources.R;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;

import org.xml.sax.Attributes;

/**
 * Every field below carries state from one SAX callback to the next, so an instance follows a
 * single parse in document order, and nulling a field is what closes its block.
 */
public final class EventDataParser extends XmlValueHandler
{

	/**
	 * Created when a Data element opens outside a Configurations block, and replaced if another
	 * such Data element opens. It stays null until then, and endElement ignores every tag while it
	 * and event are both null.
	 */
	public EventList dataSet = null;
	
// parsing state
	private Event event = null;
	/**
	 * Non-null from a Distance start tag until its end tag adds it to event.courses. While it is
	 * set, endElement sends every closing tag to the course handlers, not to the menu, map or
	 * event-level handlers.
	 */
	private Course distance = null;


	// distance details
	private ResultColumn category = null;
	/**
	 * Collected into distance.timeHeaders, while category goes to distance.headers. Its child tags
	 * share names with a Category's, so only the open field decides the target.
	 */
	private ResultColumn ncCategory = null;
	/**
	 * Open Journey. Its end tag appends it to distance.splits, and while it is set a GPSObject
	 * start tag can open an annotation.
	 */
	private Journey segment = null;
	/**
	 * Open Ranking. While it is set, a Segment start tag opens no Journey, so that Segment text
	 * lands in time.segment.
	 */
	private Ranking time = null;
	/**
	 * Open ResultGroup. While it is non-null, a Data start tag does not create a new EventList,
	 * and its end tag stores it in event.resultGroup.
	 */
	private ResultGroup configurations = null;
	/**
	 * Created only after a LeaderBoard, Search or Favourites tag has set fieldGroup, and filed by
	 * that group when the Field closes.
	 */
	private ConfigField field = null;

	// menu items
	private ContentSection menuItems = null;
	/**
	 * Exists only inside an open MenuItems, and is added to menuItems when its own end tag closes.
	 */
	private ContentRow menuItem = null;

	// gps coodrinates for annotation
	private Annotation gpsObject = null;
	
	// map schedule stuff
	private RaceData mapInfo = null;
	/**
	 * Section, marker and overlay can only be created while mapInfo is open. Each one is added to
	 * or stored in mapInfo when its end tag closes.
	 */
	private MapSection mapSection = null;
	private ImageOverlay mapOverlay = null;
	private BitFlag mapMarker = null;

	
	// race record stuff
	private Goal raceRecord = null;

	/**
	 * Tag name of the open field group, exactly as the XML spells it. An end tag with the same
	 * name, compared case-insensitively, clears it; the Field end tag uses it to pick the target
	 * list.
	 */
	private String fieldGroup = null;

	/**
	 * Handle the tag opening and add any missing next object
	 */
    @Override
    public final void startElement(String namespaceURI, String localName,
                            String qName, Attributes atts)
    {
    	// The inherited handling runs before this class looks at the tag.
    	super.startElement(namespaceURI, localName, qName, atts);

        // A Field's <data> inside Configurations is not the list's Data element.
        if(localName.equalsIgnoreCase("Data") && configurations == null)
        {
        	// Any earlier list from a previous Data element is dropped here.
        	dataSet = new EventList();
        }
        else if(localName.equalsIgnoreCase("Record"))
        {
        	// Reads dataSet.info, so a Record before any Data element cannot be handled. The new
        	// event shares that info object with the list.
        	event = new Event(dataSet.info);

        }
        else if(localName.equalsIgnoreCase("MapInfo"))
        {
        	// MapInfo, MenuItems and RaceRecord blocks are only built inside an event record;
        	// outside one their tags are skipped.
        	if (event != null)
        	{
        		mapInfo = new RaceData();
        	}
        }
        else if(localName.equalsIgnoreCase("MenuItems"))
        {
        	// only inside an event record
        	if (event != null)
        	{
        		menuItems = new ContentSection();
        	}
        }
        else if(localName.equalsIgnoreCase("MenuItem"))
        {
        	if (menuItems != null)
        	{
        		// A MenuItem with no open MenuItems creates nothing, so its child tags are then
        		// read as event-level values.
        		menuItem = new ContentRow();
        	}
        }
        else if(localName.equalsIgnoreCase("MapSection"))
        {
        	// MapSection, MapMarker and MapOverlay each need an open MapInfo.
        	if (mapInfo != null)
        	{
        		mapSection = new MapSection();
        	}
        }
        else if(localName.equalsIgnoreCase("MapMarker"))
        {
        	if (mapInfo != null)
        	{
        		mapMarker = new BitFlag();
        	}
        }
        else if(localName.equalsIgnoreCase("MapOverlay"))
        {
        	if (mapInfo != null)
        	{
        		mapOverlay = new ImageOverlay();
        	}
        }
        else if(localName.equalsIgnoreCase("RaceRecord"))
        {
        	if (event != null)
        	{
        		raceRecord = new Goal();
        	}
        }
        else if(localName.equalsIgnoreCase("Distance"))
        {
        	if (event != null)
        	{	
        		// A GPSObject has its own Distance child. Without this guard, that tag would
        		// replace the open Course with a new, empty one.
        		if (gpsObject == null)
        		{
        			distance = new Course(event);
        		}
        	}
        }
        else if(localName.equalsIgnoreCase("Category"))
        {
        	// Category, NCCategory and Time blocks are only opened inside a Course.
        	if (distance != null)
        	{
        		category = new ResultColumn();
        	}
        }
        else if(localName.equalsIgnoreCase("NCCategory"))
        {
        	if (distance != null)
        	{
        		ncCategory = new ResultColumn();
        	}
        }
        else if(localName.equalsIgnoreCase("Time"))
        {
        	if (distance != null)
        	{
        		time = new Ranking();
        	}
        }
        else if(localName.equalsIgnoreCase("Segment"))
        {
        	// A Time block has a Segment child that holds a name. Skipping the Journey here keeps
        	// that tag from opening a split, so its end tag is read into time.segment instead.
        	if (distance != null)
        	{
        		if (time == null)
        		{
        			// not nested
	        		segment = new Journey(distance);
        		}
        	}
        }
        else if(localName.equalsIgnoreCase("GPSObject"))
        {
        	// Annotations exist only inside an open segment; a GPSObject elsewhere is ignored.
        	if (segment != null)
        	{
        		gpsObject = new Annotation();
        	}
        }
        else if(localName.equalsIgnoreCase("Configurations"))
        {
       		// Opens whether or not a record is open. Resetting fieldGroup means Field tags are
       		// ignored until a group tag opens inside this block.
       		configurations = new ResultGroup();
       		fieldGroup = null;
        }
        else if(localName.equalsIgnoreCase("LeaderBoard"))
        {
        	if (configurations != null)
        	{
        		// The tag is stored as spelled so that its own end tag, compared
        		// case-insensitively, clears it again.
        		fieldGroup = localName;
        	}
        	
        }
        else if(localName.equalsIgnoreCase("Search"))
        {
        	if (configurations != null)
        	{
        		fieldGroup = localName;
        	}
        	
        }
        else if(localName.equalsIgnoreCase("Favourites"))
        {
        	if (configurations != null)
        	{
        		fieldGroup = localName;
        	}
        	
        }
        else if(localName.equalsIgnoreCase("Field"))
        {
        	if (configurations != null)
        	{
        		// A Field outside a group is not created, and its child tags then fall through to
        		// the ShareMessage/ShareLogo checks.
        		if (fieldGroup != null)
        		{
        			field = new ConfigField();
        		}
        	}
        	
        }
    }

    /**
     * Handle the tag closing and store any complete object
     */
    @Override
	public final void endElement (String namespaceURI, String localName, String qName)
    {
    	super.endElement(namespaceURI, localName, qName);

        // With a record open, an open Course takes every closing tag first. Next come menus, then
        // map info, race records and configurations, and event-level values only when none of
        // these is open. With no record open, tags set list-wide settings on dataSet.info.
        if (event != null)
        {
        	// we are inside an event record
            if (distance != null)
            {
            	// inside a distance
	            
            	if(category != null)
                {
                	// inside a category section
                	if (localName.equalsIgnoreCase("Id"))
	                {
	                	category.label = textBuffer.toString();
	                }
	                else if (localName.equalsIgnoreCase("WebTitle"))
	                {
	                	category.title = textBuffer.toString();
	                }
	                else if (localName.equalsIgnoreCase("PrintTitle"))
	                {
	                	// PrintTitle fills the title only while it is still empty. A WebTitle that
	                	// closed earlier therefore wins, while one that closes later overwrites
	                	// the PrintTitle text.
	                	if (category.title.length() == 0)
	                	{
	                		category.title = textBuffer.toString();
	                	}
	                }
	                else if (localName.equalsIgnoreCase("Sex"))
	                {
	                	category.gender = textBuffer.toString();	
	                }
	                else if(localName.equalsIgnoreCase("MinAge"))
	                {
	                	String temp = textBuffer.toString();
	                	try
	                	{
		                	// MinAge is stored as columnIndex. Text that is not an integer,
		                	// including empty text, leaves the earlier value in place.
		                	category.columnIndex = Integer.parseInt(temp);
	                	}
	                	catch (NumberFormatException e)
	                	{
	                		// ignore exception
	                	}
	                }
	                else if(localName.equalsIgnoreCase("MaxAge"))
	                {
	                	String temp = textBuffer.toString();
	                	try
	                	{
		                	// MaxAge is stored as sortOrder, with the same handling of text that
		                	// is not a number.
		                	category.sortOrder = Integer.parseInt(temp);
	                	}
	                	catch (NumberFormatException e)
	                	{
	                		// ignore exception
	                	}
	                }
	                else if (localName.equalsIgnoreCase("Category"))
	                {
	                	// end of category data block
	                	distance.headers.add(category);
	                	// Nulling the category ends its routing, so later Id or WebTitle tags
	                	// reach the other handlers.
	                	category = null;
	                }
	
                }
            	if(ncCategory != null)
                {
                	// inside a category section
                	if (localName.equalsIgnoreCase("Id"))
	                {
	                	ncCategory.label = textBuffer.toString();
	                }
	                else if (localName.equalsIgnoreCase("WebTitle"))
	                {
	                	ncCategory.title = textBuffer.toString();
	                }
	                else if (localName.equalsIgnoreCase("PrintTitle"))
	                {
	                	// Same fallback as for a category: PrintTitle counts only while the title
	                	// is empty.
	                	if (ncCategory.title.length() == 0)
	                	{
	                		ncCategory.title = textBuffer.toString();
	                	}
	                }
	                else if (localName.equalsIgnoreCase("NCCategory"))
	                {
	                	// end of category data block
	                	distance.timeHeaders.add(ncCategory);
	                	ncCategory = null;
	                }
	
                }
                else if (segment != null)
                {
                	// inside a segment
                	if (gpsObject != null)
                	{
                		// inside a gps objs
                		if (localName.equalsIgnoreCase("Title"))
                    	{
                    		// Inside an annotation, Title, Distance, Type and GPS belong to the
                    		// annotation. They are checked before the segment-level names, so they
                    		// never reach the segment.
                    		gpsObject.title = textBuffer.toString();
                    	}
                    	else if(localName.equalsIgnoreCase("Distance"))
                    	{
                    		String temp = textBuffer.toString();
                    		try
                    		{                    		
                    			// Rounds the whole number to the nearest hundred. For example,
                    			// 1249 gives (1299/100)*100 = 1200 and 1250 gives 1300. Integer
                    			// division truncates toward zero, so -149 gives 0.
                    			gpsObject.finishTime = ((Integer.parseInt(temp) + 50) /100) * 100;
                    		}
		                	catch (NumberFormatException e)
		                	{
		                		// ignore exception
		                	}
                    	}
                    	else if(localName.equalsIgnoreCase("Type"))
                    	{
                    		String temp = textBuffer.toString();
                    		try
                    		{
	                    		int t = Integer.parseInt(temp);
	                    		// Type 1 maps to category 4 and Type 2 to category 2. Any other
	                    		// number leaves the category unchanged.
	                    		if (t == 1)
	                    		{
	                    			gpsObject.category = 4;
	                    		}
	                    		if (t == 2)
	                    		{
	                    			gpsObject.category = 2;
	                    		}
                    		}
		                	catch (NumberFormatException e)
		                	{
		                		// ignore exception
		                	}
                    	}
                    	else if(localName.equalsIgnoreCase("GPS"))
                    	{
                    		String temp = textBuffer.toString();
                    		try
                    		{
	                    		// Text such as "55.6,12.5" becomes LatLng(55.6, 12.5). Extra comma
	                    		// parts are ignored, and fewer than two leave the position unset.
	                    		// A bad number is caught and also leaves the position unset.
	                    		String[] spl = temp.split(",");
	                    		if (spl.length >= 2)
	                    		{
	                    			gpsObject.position = new LatLng(Double.parseDouble(spl[0]), Double.parseDouble(spl[1]));
	                    		}
		                	}
		                	catch (NumberFormatException e)
		                	{
		                		// ignore exception
		                	}
                    	}
                    	else if (localName.equalsIgnoreCase("GPSObject"))
                    	{
                    		// details is created lazily and shared with GPSTrack, so annotations
                    		// and the track land in the same RaceData whichever closes first.
                    		if (segment.details == null)
                    		{
                    			segment.details = new RaceData();
                    		}
                    		segment.details.annotations.add(gpsObject);
                    		gpsObject = null;
                    	}
	                		
                	}
	                else if (localName.equalsIgnoreCase("Id"))
	                {
	                	// Segment-level tags go to differently named Journey fields: Id to name,
	                	// Title to code, StartPoint and EndPoint to fromStop and toStop,
	                	// MobileAlias to lineName, AvgType to direction.
	                	segment.name = textBuffer.toString();
	                }
	                else if (localName.equalsIgnoreCase("Title"))
	                {
	                	segment.code = textBuffer.toString();
	                }
	                else if (localName.equalsIgnoreCase("StartPoint"))
	                {
	                	segment.fromStop = textBuffer.toString();
	                }
	                else if (localName.equalsIgnoreCase("EndPoint"))
	                {
	                	segment.toStop = textBuffer.toString();
	                }
	                else if (localName.equalsIgnoreCase("MobileAlias"))
	                {
	                	segment.lineName = textBuffer.toString();
	                }
	                else if (localName.equalsIgnoreCase("AvgType"))
	                {
	                	segment.direction = textBuffer.toString();
	                }
					else if(localName.equalsIgnoreCase("GPSTrack"))
                	{
						List<LatLng> points = new ArrayList<LatLng>();
                		String temp = textBuffer.toString();
                		// Points are separated by whitespace and each is "lat,lng". For "
                		// 55.1,12.2 55.2,12.3" the leading space gives an empty first token, which
                		// fails the length check and is skipped, leaving two points.
                		String[] spl = temp.split ("\\s+");
                		for (String pt : spl)
                		{
                			String[] sp2 = pt.split(",");
                			if (sp2.length >= 2)
                			{
                				points.add(new LatLng(Double.parseDouble(sp2[0]), Double.parseDouble(sp2[1])));
                			}
                		}
                		
                		if (segment.details == null)
                		{
                			segment.details = new RaceData();
                		}
                		// Stores the whole list at once, including an empty one when no token had
                		// two parts.
                		segment.details.setPointsAndBounds(points);
                	}
	                else if (localName.equalsIgnoreCase("Segment"))
	                {
	                	// end of segment data block
	                	distance.splits.add(segment);
	                	// The segment joins the course only at its end tag. Nulling it lets a
	                	// later Id or Title tag reach the time or course handlers.
	                	segment = null;
	                }
                }
                else if(time != null)
                {
                	// inside a time section
                	if (localName.equalsIgnoreCase("Id"))
	                {
	                	// Inside a Time block, Id becomes splitName, the nested Segment text
	                	// becomes segment and Title becomes name.
	                	time.splitName = textBuffer.toString();
	                }
	                else if (localName.equalsIgnoreCase("Segment"))
	                {
	                	time.segment = textBuffer.toString();
	                }
	                else if (localName.equalsIgnoreCase("Title"))
	                {
	                	time.name = textBuffer.toString();
	                }
	                else if(localName.equalsIgnoreCase("Length"))
	                {
	                	String temp = textBuffer.toString();
	                	try 
	                	{
		                	// Length is stored in distance as an int; text that is not an integer
		                	// leaves the earlier value.
		                	time.distance = Integer.parseInt(temp);
	                	}
	                	catch (NumberFormatException e)
	                	{
	                		// ignore exception
	                	}
	                }
	                else if (localName.equalsIgnoreCase("Time"))
	                {
	                	// end of time data block
	                	distance.rankings.add(time);
	                	time = null;
	                }
	
                }
                else
                {
                	// distance level values
                	if (localName.equalsIgnoreCase("DistanceID"))
                	{
                		// These tags reach the course only when no category, segment or time block
                		// is open inside it.
                		distance.code = textBuffer.toString();
                	}
                	else if (localName.equalsIgnoreCase("DistanceStartDate"))
                	{
                		// Uses the event's time zone at this moment, so a TimeZoneInternet tag
                		// must close earlier in the record to affect these dates.
                		distance.startTime = parseDateDmy(event.getTimeZone());
                	}
                	else if (localName.equalsIgnoreCase("DistanceEndDate"))
                	{
                		distance.endTime = parseDateDmy(event.getTimeZone());
                	}
                	else if (localName.equalsIgnoreCase("DistanceTitle"))
                	{
                		distance.label = textBuffer.toString();
                	}
	                else if(localName.equalsIgnoreCase("DistanceLength"))
	                {
	                	String temp = textBuffer.toString();
	                	try
	                	{
		                	// DistanceLength is stored as sortIndex, not as a length field.
		                	distance.sortIndex = Integer.parseInt(temp);
	                	}
	                	catch (NumberFormatException e)
	                	{
	                		// ignore exception
	                	}
	                }
                	else if (localName.equalsIgnoreCase("Distance"))
                	{
                		// end of result block
                		event.courses.add(distance);
                		// The course is added to the event only at its end tag. Nulling it hands
                		// later closing tags back to the event-level branches.
                		distance = null;
                	}
                	
                }
            }
            else
            {
                // Menus are checked before map info, race records and configurations. While
                // MenuItems is open, no other block or event-level tag is handled.
                if (menuItems != null)
                {
                	if (menuItem != null)
                	{
                		// inside meu item declaration
                		if (localName.equalsIgnoreCase("Name"))
                    	{
	                    	 // Name, Type and Url go to the open row. Outside a row, only the
	                    	 // closing MenuItems tag is acted on.
	                    	 menuItem.title = textBuffer.toString();
	                    }
                		else if (localName.equalsIgnoreCase("Type"))
                    	{
	                    	 menuItem.type = textBuffer.toString();
	                    }
                		else if (localName.equalsIgnoreCase("Url"))
                    	{
	                    	 menuItem.url = textBuffer.toString();
	                    }
                		else if (localName.equalsIgnoreCase("MenuItem"))
                    	{
                    		menuItems.addRow(menuItem);                    		
                    		menuItem = null;
                    	}
                	}
                	else if (localName.equalsIgnoreCase("MenuItems"))
                	{
                		// The finished section becomes event.meta, so a second MenuItems block in
                		// one record replaces the first.
                		event.meta= menuItems;                    		
                		menuItems = null;
                	}
                }
                else if (mapInfo != null)
                {
                	// inside map info
                	if (localName.equalsIgnoreCase("FilePrefix"))
                	{
                		// FilePrefix goes to folder, MapId to name, MapImageRef to pinFieldName
                		// and EnableMultiSelect to selected. These are checked before section,
                		// marker and overlay tags, so the same names inside those blocks also land
                		// here.
                		mapInfo.folder = textBuffer.toString();
                	}
                	else if (localName.equalsIgnoreCase("MapId"))
                	{
                		mapInfo.name = textBuffer.toString();
                	}
                	else if (localName.equalsIgnoreCase("MapImageRef"))
                	{
                		mapInfo.pinFieldName = textBuffer.toString();
                	}
                	else if (localName.equalsIgnoreCase("EnableMultiSelect"))
                	{
                		mapInfo.selected = parseBoolean();
                	}
                	else if (mapSection != null)
                	{
	                	if(localName.equalsIgnoreCase("StartDistance"))
	                    {
	                		String temp = textBuffer.toString();
	                		try
	                		{
		                        // StartDistance and EndDistance become minOrder and maxOrder, and
		                        // SectionMap becomes flagMask; each keeps its earlier value if the
		                        // text is not an integer.
		                        mapSection.minOrder = Integer.parseInt(temp);
	                    	}
		                	catch (NumberFormatException e)
		                	{
		                		// ignore exception
		                	}
	                    }
	                    else if(localName.equalsIgnoreCase("EndDistance"))
	                    {
	                    	String temp = textBuffer.toString();
	                		try
	                		{
		                        mapSection.maxOrder = Integer.parseInt(temp);
	                    	}
		                	catch (NumberFormatException e)
		                	{
		                		// ignore exception
		                	}
	                    }
	                    else if(localName.equalsIgnoreCase("SectionMap"))
	                    {
	                    	String temp = textBuffer.toString();
	                		try
	                		{
		                        mapSection.flagMask = Integer.parseInt(temp);
	                    	}
		                	catch (NumberFormatException e)
		                	{
		                		// ignore exception
		                	}
	                    }
	                    else if (localName.equalsIgnoreCase("SectionTitle"))
	                    	{
	                    	 mapSection.name = textBuffer.toString();
	                    }
	                    else if(localName.equalsIgnoreCase("SectionTitleDa"))
	                    {
	                    	// The Danish title replaces SectionTitle only when the app language
	                    	// resource is "da". If SectionTitle closes after it, the Danish text
	                    	// is overwritten again.
	                    	if (App.getResourceString(R.string.app_language).equalsIgnoreCase("da"))
	                    	{
	                    	 mapSection.name = textBuffer.toString();
	                    	}
	                    }
	                    else if (localName.equalsIgnoreCase("MapSection"))
	                    {
	                    	// The section is appended to mapInfo.checkpoints, and nulling it lets
	                    	// the next tags reach the marker or overlay branches.
	                    	mapInfo.checkpoints.add(mapSection);
	                    	mapSection = null;
	                    }
                	}
                	else if (mapMarker != null)
                	{
	                	if(localName.equalsIgnoreCase("MarkerID"))
	                    {
	                		// MarkerID is read through the inherited parseInt into bit; MarkerName
	                		// and MarkerTitle fill constantName and label.
	                		mapMarker.bit = parseInt();
	                    }
	                    else if(localName.equalsIgnoreCase("MarkerName"))
	                    {
	                    	mapMarker.constantName = textBuffer.toString();
	                    }
	                    else if(localName.equalsIgnoreCase("MarkerTitle"))
	                    {
	                    	mapMarker.label = textBuffer.toString();
	                    }
	                    else if(localName.equalsIgnoreCase("MarkerTitleDa"))
	                    {
	                    	// Same language rule as SectionTitleDa: the Danish label wins only if
	                    	// MarkerTitle closed before it.
	                    	if (App.getResourceString(R.string.app_language).equalsIgnoreCase("da"))
	                    	{
	                    	 mapMarker.label = textBuffer.toString();
	                    	}
	                    }
	                    else if (localName.equalsIgnoreCase("MapMarker"))
	                    {
	                    	mapInfo.filters.add(mapMarker);
	                    	mapMarker = null;
	                    }
                	}
                	else if (mapOverlay != null)
                	{
	                	if(localName.equalsIgnoreCase("OverlayFile"))
	                    {
	                		mapOverlay.fileName = textBuffer.toString();
	                    }
	                    else if(localName.equalsIgnoreCase("OverlayFileDa"))
	                    {
	                    	if (App.getResourceString(R.string.app_language).equalsIgnoreCase("da"))
	                    	{
	                    		mapOverlay.fileName = textBuffer.toString();
	                    	}
	                    }
	                    else if (localName.equalsIgnoreCase("TopLeft"))
	                    {
	                    	// The corners come from the inherited parseLatLng applied to the
	                    	// element text.
	                    	mapOverlay.topLeft = parseLatLng();
	                    }
	                    else if (localName.equalsIgnoreCase("BottomRight"))
	                    {
	                    	mapOverlay.bottomRight = parseLatLng();
	                    }
	                    else if (localName.equalsIgnoreCase("MapOverlay"))
	                    {
	                    	// Only one overlay is kept per MapInfo; a later MapOverlay replaces
	                    	// the earlier one.
	                    	mapInfo.overlay = mapOverlay;
	                    	mapOverlay = null;
	                    }
                	}
                	else if (localName.equalsIgnoreCase("MapInfo"))
                	{
                		// The finished map info becomes event.schedule, so a second MapInfo block
                		// replaces the first.
                		event.schedule = mapInfo;
                		mapInfo = null;
                	}
                }
	            else if (raceRecord != null)
	            {
		            // RRTitle always sets the title, and RRTitleDa sets it only for the Danish
		            // language resource, so whichever closes last wins. This test stands apart
		            // from the chain below, but the names do not overlap.
		            if(localName.equalsIgnoreCase("RRTitle")
		            		|| (	localName.equalsIgnoreCase("RRTitleDa")
		            				&& App.getResourceString(R.string.app_language).equalsIgnoreCase("da")))
	                {
	            		raceRecord.title = textBuffer.toString();
	                }
		            if (localName.equalsIgnoreCase("RRLongTitle"))
		            {
		            	raceRecord.longTitle = textBuffer.toString();
		            }
		            else if(localName.equalsIgnoreCase("RRLongTitleDa"))
		            {
		            	if (App.getResourceString(R.string.app_language).equalsIgnoreCase("da"))
                    	{
		            		raceRecord.longTitle = textBuffer.toString();
                    	}
		            }
		            else if (localName.equalsIgnoreCase("RRGender"))
		            {
		            	raceRecord.gender = textBuffer.toString();
		            }
		            else if (localName.equalsIgnoreCase("RRNation"))
		            {
		            	raceRecord.nation = textBuffer.toString();
		            }
		            else if (localName.equalsIgnoreCase("RRNationCode"))
		            {
		            	raceRecord.nationCode = textBuffer.toString();
		            }
		            else if(localName.equalsIgnoreCase("RRTime"))
                    {
		            	raceRecord.time = textBuffer.toString();
		            	// Keeps both the raw text and the value from the inherited parseDuration.
		            	raceRecord.recordTime = parseDuration();
                    }
                    else if(localName.equalsIgnoreCase("RRMAxDelay"))
                    {
                    	String temp = textBuffer.toString();
                		try
                		{
                			// Matching ignores case, so both "RRMAxDelay" and "RRMaxDelay" in the
                			// XML reach this branch.
                			raceRecord.maxDelay = Integer.parseInt(temp);
                    	}
	                	catch (NumberFormatException e)
	                	{
	                		// ignore exception
	                	}
                    }
                    else if(localName.equalsIgnoreCase("RRMaxDelayFG"))
                    {
                    	String temp = textBuffer.toString();
                		try
                		{
		                    raceRecord.maxDelayFg = Integer.parseInt(temp);
                    	}
	                	catch (NumberFormatException e)
	                	{
	                		// ignore exception
	                	}
                    }
                    else if (localName.equalsIgnoreCase("RaceRecord"))
                    {
                    	// end of block
                    	event.teams.add(raceRecord);
                    	// The record is appended to event.teams, and nulling it returns later tags
                    	// to the configuration and event-level branches.
                    	raceRecord = null;
                    }
	            }
	            else if (configurations != null)
	            {
		            // The block's own end tag is checked first, so the group is stored on the
		            // event even if a group or field was left open.
		            if(localName.equalsIgnoreCase("Configurations"))
		            {
		            	event.resultGroup = configurations;
		            	configurations = null;
		            }
		            else if(localName.equalsIgnoreCase(fieldGroup))
		            {
		            	// Clearing the group means Field tags are ignored until another group
		            	// opens. A null fieldGroup never matches above, because equalsIgnoreCase
		            	// returns false for null.
		            	fieldGroup = null;
		            }
		            else if(field != null)
		            {
		            	// inside field elements
		            	if(localName.equalsIgnoreCase("id"))
			            {
		            		// Field children are matched in lowercase as written, but
		            		// case-insensitively, so "Id" or "Data" also match.
		            		field.id = parseInt();	            		
			            }
		            	else if(localName.equalsIgnoreCase("data"))
			            {
		            		field.data = textBuffer.toString();
			            }
		            	else if(localName.equalsIgnoreCase("align"))
			            {
		            		String temp = textBuffer.toString();
		            		// "left" and "right" map to the Gravity constants, and "center"
		            		// combines horizontal and vertical centering. Any other text,
		            		// including empty, falls back to LEFT.
		            		if (temp.equalsIgnoreCase("left"))
		            		{
				            	field.align = Gravity.LEFT; 
		            		}
		            		else if (temp.equalsIgnoreCase("right"))
		            		{
				            	field.align = Gravity.RIGHT; 
		            		}
		            		else if (temp.equalsIgnoreCase("center"))
		            		{
				            	field.align = Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL; 
		            		}
		            		else
		            		{
				            	field.align = Gravity.LEFT; 
		            		}
			            		
			            }
		            	else if(localName.equalsIgnoreCase("width"))
			            {
		            		// A width of "auto" in any case becomes 0; anything else goes through
		            		// the inherited parseInt.
		            		if (textBuffer.toString().equalsIgnoreCase("auto"))
		            		{
		            			field.width = 0;
		            			
		            		}
		            		else
		            		{
		            			field.width = parseInt();
		            		}
			            }
		            	else if(localName.equalsIgnoreCase("Field"))
			            {
		            		// check field group and attach to correct section
		            		List<ConfigField> fields;
		            		// LeaderBoard fields go to entries, Search fields to categories and
		            		// Favourites fields to results. The field is cleared in every case, so
		            		// a group name outside these three drops it.
		            		if (fieldGroup.equalsIgnoreCase("Leaderboard"))
		            		{
		            			fields = configurations.entries;
		            			fields.add(field);
		            		}
		            		else if (fieldGroup.equalsIgnoreCase("Search"))
		            		{
		            			fields = configurations.categories;
		            			fields.add(field);
		            		}
		            		else if (fieldGroup.equalsIgnoreCase("Favourites"))
		            		{
		            			fields = configurations.results;
		            			fields.add(field);
		            		}
		            		// clear current temp
		            		field = null;
			            }
		            }
		            else if (localName.equalsIgnoreCase("ShareMessage"))
		            {
		            	// ShareMessage fills title and ShareLogo fills subtitle, but only while no
		            	// Field is open.
		            	configurations.title= textBuffer.toString();
		            }
		            else if (localName.equalsIgnoreCase("ShareLogo"))
		            {
		            	configurations.subtitle = textBuffer.toString();
		            }
	            }
                else
	            {
	                // event level values
	            	if (localName.equalsIgnoreCase("GenderID"))
	            	{
	            	 	// Each GenderID closing adds one entry, and repeated values are kept as
	            	 	// separate entries.
	            	 	event.genders.add(textBuffer.toString());
	                }	            
	            	else if (localName.equalsIgnoreCase("EventId"))
	            	{
	            	 	event.setEventId(textBuffer.toString());
	                }
	            	else if (localName.equalsIgnoreCase("Title"))
	                {
	                	event.title = textBuffer.toString();
	                }
	                else if(localName.equalsIgnoreCase("TitleDa"))
	                {
	                	// The Danish title replaces Title only for the "da" language resource, and
	                	// only if Title closed first.
	                	if (App.getResourceString(R.string.app_language).equalsIgnoreCase("da"))
                    	{
	                		event.title = textBuffer.toString();
                    	}
	                }
	            	else if (localName.equalsIgnoreCase("ShortTitle"))
	                {
	                	event.subtitle = textBuffer.toString();
	                }
	                else if (localName.equalsIgnoreCase("Location"))
                    {
                	 // Location becomes region, Nation becomes organizer, NationName becomes name
                	 // and NationCode becomes venue.
                	 event.region = textBuffer.toString();
                    }
	                else if (localName.equalsIgnoreCase("GPS"))
	                {
	                	String temp = textBuffer.toString();
	                	String[] spl = temp.split(",");
	                	// The event position needs exactly two comma parts. Three parts leave it
	                	// unset, whereas an annotation accepts two or more.
	                	if(spl.length == 2)
	                	{
		                	 event.location = new LatLng( Double.parseDouble(spl[0]), Double.parseDouble(spl[1]));
	                	}
	                }
	                else if (localName.equalsIgnoreCase("Nation"))
                    {
                	 event.organizer = textBuffer.toString();
                    }
	                else if (localName.equalsIgnoreCase("NationName"))
                    {
                	 event.name = textBuffer.toString();
                    }
	                else if (localName.equalsIgnoreCase("NationCode"))
                    {
                	 event.venue = textBuffer.toString();
                    }
	                else if (localName.equalsIgnoreCase("TimeZoneInternet"))
	                {
	                	// offset in minutes
	                	int tz = parseInt();
	                	// The value is in minutes. For -90, the absolute value gives "GMT-01:30"
	                	// with an offset of -5400000 ms. For 330, it gives "GMT+05:30" and
	                	// 19800000 ms. Zero gives plain "GMT".
	                	String s;
	                	if (tz < 0)
	                	{	
	                		s = String.format("GMT-%02d:%02d", Math.abs(tz)/60, Math.abs(tz)%60);
	                	}
	                	else if (tz > 0)
	                	{                		
	                		s= String.format("GMT+%02d:%02d", tz/60, tz%60);	                		
	                	}
	                	else 
	                	{
	                		s= "GMT";
	                	}
	                	event.timeZone = new SimpleTimeZone(tz * 60000, s); 
	                	// dates parsed after this use the event time zone
	                }
	                else if (localName.equalsIgnoreCase("Date"))
                	{
                		// Date and EndDate use the same time-zone ordering rule as the course
                		// dates.
                		event.date = parseDateDmy(event.getTimeZone());
                	}
	                else if (localName.equalsIgnoreCase("EndDate"))
                	{
                		event.endDate = parseDateDmy(event.getTimeZone());
                	}
	                else if (localName.equalsIgnoreCase("Sport"))
                	{
                		// Sport is passed to setGroupId, and Status becomes startMode when it
                		// parses as an integer.
                		event.setGroupId(textBuffer.toString());
                	}
	                else if(localName.equalsIgnoreCase("Status"))
                    {
	                	String temp = textBuffer.toString();
                		try
                		{
	                       	event.startMode = Integer.parseInt(temp);
                    	}
	                	catch (NumberFormatException e)
	                	{
	                		// ignore exception
	                	}
                    }
                    else if (localName.equalsIgnoreCase("AppCertificate"))
                    {
                    	// AppCertificate and BibsVisible both go through the inherited
                    	// parseBoolean, into hidden and visible.
                    	event.hidden = parseBoolean();
                    }
                    else if (localName.equalsIgnoreCase("BibsVisible"))
                    {
                    	event.visible = parseBoolean();
                    }
                    else if (localName.equalsIgnoreCase("VideoConfigUrl"))
                    {
                    	event.deadline  = textBuffer.toString();
                    }
                    else if (localName.equalsIgnoreCase("TrackerID"))
                    {
                    	event.phone = textBuffer.toString();
                    }
                    else if (localName.equalsIgnoreCase("UseAppTracker"))
                    {
                    	String temp = textBuffer.toString();
                		try
                		{
			            	// Any positive number sets published to true, and zero or a negative
			            	// number sets it to false. Text that is not a number leaves it
			            	// unchanged.
			            	event.published = (Integer.parseInt(temp) > 0);
                    	}
	                	catch (NumberFormatException e)
	                	{
	                		// ignore exception
	                	}
                    }	
                    else if (localName.equalsIgnoreCase("EventText"))
                    {
                    	event.email = textBuffer.toString();
                    }	
                    else if (localName.equalsIgnoreCase("EventAndroidUrl"))
                    {
                    	event.contact = textBuffer.toString();
                    }	
                    else if (localName.equalsIgnoreCase("EventEntryUrl"))
                    {
                    	event.info = textBuffer.toString();
                    }	
                    else if (localName.equalsIgnoreCase("EventWebUrl"))
                    {
                    	// EventWebUrl is used only when EventAndroidUrl has left contact empty. If
                    	// EventAndroidUrl closes later, it overwrites the web URL.
                    	if (event.contact.length() == 0)
                    	{
                    		event.contact = textBuffer.toString();
                    	}
                    }
                    else if (localName.equalsIgnoreCase("EventSplashUrl"))
                    {
                    	event.notes = textBuffer.toString();
                    }	   
                    else if (localName.equalsIgnoreCase("EventSplashTime"))
                    {
                    	// EventSplashTime is read through the inherited parseInt into startTime.
                    	event.startTime = parseInt();
                    }	                 
                    else if (localName.equalsIgnoreCase("MenuLogo"))
                    {
                    	event.dateText = textBuffer.toString();
                    }	                    
                    else if (localName.equalsIgnoreCase("Description"))
                    {
                    	event.country = textBuffer.toString();
                    }
                    else if (localName.equalsIgnoreCase("DescriptionEN"))
                    {
                    	event.website = textBuffer.toString();
                    }	
                    else if (localName.equalsIgnoreCase("Record"))
	                {
                    	// end of result block
	                	if (dataSet.events.size() < 450)
	                	{	                		
	                		// The list is capped at 450 events: with 450 already added, the 451st
	                		// record and all later ones are dropped.
	                		dataSet.addEvent(event);
	                	}
	                	// Cleared whether or not it was added, so the next Record starts with
	                	// fresh state.
	                	event = null;
	                }
	                else if(localName.equalsIgnoreCase("SearchRecords"))
                    {
	                	// These record-level search tags write to dataSet.info, which the list
	                	// shares with every event. Each one overwrites the value from earlier
	                	// records or from the list-wide tags of the same kind.
	                	dataSet.info.setMaxResults(textBuffer.toString());
                    }

                    else if(localName.equalsIgnoreCase("SearchLive"))
                    {
                    	dataSet.info.setAutoSearchEnabled(textBuffer.toString());
                    }
	                else if(localName.equalsIgnoreCase("SearchMinChars"))
                    {
	                	dataSet.info.setRetryLimit(textBuffer.toString());
                    }
                }
            }
        }
        else if (dataSet != null)
        {
        	// config section
            if (localName.equalsIgnoreCase("AndroidVersion"))
            {
            	String temp = textBuffer.toString();
        		try
        		{
        			// Reached only between records. Each integer setting keeps its earlier value
        			// when the text is not an integer.
        			dataSet.info.minVersion = Integer.parseInt(temp);
            	}
            	catch (NumberFormatException e)
            	{
            		// ignore exception
            	}
            }
            else if (localName.equalsIgnoreCase("CacheKey"))
            {
            	String temp = textBuffer.toString();
        		try
        		{
        			// CacheKey is stored as retryCount and MainEventId as errorCount, each as a
        			// plain integer.
        			dataSet.info.retryCount = Integer.parseInt(temp);
            	}
            	catch (NumberFormatException e)
            	{
            		// ignore exception
            	}
            }
            else if (localName.equalsIgnoreCase("MainEventId"))
            {
            	String temp = textBuffer.toString();
        		try
        		{
        			dataSet.info.errorCount = Integer.parseInt(temp);
            	}
            	catch (NumberFormatException e)
            	{
            		// ignore exception
            	}
            }
        	else if(localName.equalsIgnoreCase("RefreshInterval"))
            {
            	String temp = textBuffer.toString();
        		try
        		{
        			// Intervals in the XML are in seconds and are stored in milliseconds, so "30"
        			// becomes 30000. The product is an int, so values above 2147483 seconds wrap
        			// around.
        			dataSet.info.normalPollMs = Integer.parseInt(temp) * 1000;
            	}
            	catch (NumberFormatException e)
            	{
            		// ignore exception
            	}
            }
            else if(localName.equalsIgnoreCase("ReloadInterval"))
            {
            	String temp = textBuffer.toString();
        		try
        		{
        			// ReloadInterval, FastReloadInterval and the map intervals below follow the
        			// same seconds-to-milliseconds rule.
        			dataSet.info.normalTimeoutMs = Integer.parseInt(temp)* 1000;
            	}
            	catch (NumberFormatException e)
            	{
            		// ignore exception
            	}
            }
            else if(localName.equalsIgnoreCase("FastReloadInterval"))
            {
            	String temp = textBuffer.toString();
        		try
        		{
        			dataSet.info.altTimeoutMs = Integer.parseInt(temp)* 1000;
            	}
            	catch (NumberFormatException e)
            	{
            		// ignore exception
            	}
            }
        	else if(localName.equalsIgnoreCase("MapRefreshInterval"))
            {
            	String temp = textBuffer.toString();
        		try
        		{
        			dataSet.info.fastPollMs = Integer.parseInt(temp)* 1000;
            	}
            	catch (NumberFormatException e)
            	{
            		// ignore exception
            	}
            }
            else if(localName.equalsIgnoreCase("MapReloadInterval"))
            {
            	String temp = textBuffer.toString();
        		try
        		{
        			dataSet.info.normalRetryMs = Integer.parseInt(temp)* 1000;
            	}
            	catch (NumberFormatException e)
            	{
            		// ignore exception
            	}
            }
            else if(localName.equalsIgnoreCase("MapFastReloadInterval"))
            {
            	String temp = textBuffer.toString();
        		try
        		{
        			dataSet.info.altRetryMs = Integer.parseInt(temp)* 1000;
            	}
            	catch (NumberFormatException e)
            	{
            		// ignore exception
            	}
            }
            else if(localName.equalsIgnoreCase("TopResults"))
            {
            	String temp = textBuffer.toString();
        		try
        		{
        			dataSet.info.maxItems = Integer.parseInt(temp);
            	}
            	catch (NumberFormatException e)
            	{
            		// ignore exception
            	}
            }
            else if(localName.equalsIgnoreCase("MaxTopResults"))
            {
            	String temp = textBuffer.toString();
        		try
        		{
        			// Unlike the intervals above, this value is stored as written, without the
        			// factor of 1000.
        			dataSet.info.updateIntervalMs = Integer.parseInt(temp);
            	}
            	catch (NumberFormatException e)
            	{
            		// ignore exception
            	}
            }
            else if(localName.equalsIgnoreCase("MaxLiveResults"))
            {
            	String temp = textBuffer.toString();
        		try
        		{
        			dataSet.info.pageSize = Integer.parseInt(temp);
            	}
            	catch (NumberFormatException e)
            	{
            		// ignore exception
            	}
            }
            else if(localName.equalsIgnoreCase("MaxSearchResults"))
            {
            	// Uses the same setter as a record's SearchRecords tag, so whichever closes later
            	// decides the value.
            	dataSet.info.setMaxResults(textBuffer.toString());
            }
            else if(localName.equalsIgnoreCase("MinTrackingDelay"))
            {
            	String temp = textBuffer.toString();
        		try
        		{
        			dataSet.info.resultOffset = Integer.parseInt(temp);
            	}
            	catch (NumberFormatException e)
            	{
            		// ignore exception
            	}
            }
            else if(localName.equalsIgnoreCase("MaxTrackingDelay"))
            {
            	String temp = textBuffer.toString();
        		try
        		{
        			dataSet.info.resultCount = Integer.parseInt(temp);
            	}
            	catch (NumberFormatException e)
            	{
            		// ignore exception
            	}
            }
            else if(localName.equalsIgnoreCase("ValidateResults"))
            {
            	// Only "Yes", in any case, turns a flag on. Any other text, including empty or
            	// "true", turns it off.
            	if (textBuffer.toString().equalsIgnoreCase("Yes"))
            	{
            		dataSet.info.validateResults = true;
            	}
            	else
            	{
            		dataSet.info.validateResults = false;
            	}
            }
            else if(localName.equalsIgnoreCase("UpdateTracking"))
            {
            	if (textBuffer.toString().equalsIgnoreCase("Yes"))
            	{
            		dataSet.info.updateTracking = true;
            	}
            	else
            	{
            		dataSet.info.updateTracking = false;
            	}
            }
            else if(localName.equalsIgnoreCase("UpdateRaceTime"))
            {
            	if (textBuffer.toString().equalsIgnoreCase("Yes"))
            	{
            		dataSet.info.updateRaceTime = true;
            	}
            	else
            	{
            		dataSet.info.updateRaceTime = false;
            	}
            }
            else if(localName.equalsIgnoreCase("EnablePreResults"))
            {
            	if (textBuffer.toString().equalsIgnoreCase("Yes"))
            	{
            		dataSet.info.enablePreResults = true;
            	}
            	else
            	{
            		dataSet.info.enablePreResults = false;
            	}
            }
            else if(localName.equalsIgnoreCase("EnableProfileId"))
            {
            	if (textBuffer.toString().equalsIgnoreCase("Yes"))
            	{
            		dataSet.info.enableProfileId = true;
            	}
            	else
            	{
            		dataSet.info.enableProfileId = false;
            	}
            }
            else if(localName.equalsIgnoreCase("EnableWCSearch"))
            {
            	if (textBuffer.toString().equalsIgnoreCase("Yes"))
            	{
            		dataSet.info.enableWCSearch = true;
            	}
            	else
            	{
            		dataSet.info.enableWCSearch = false;
            	}
            }
            else if(localName.equalsIgnoreCase("EnableLiveWCSearch"))
            {
            	if (textBuffer.toString().equalsIgnoreCase("Yes"))
            	{
            		dataSet.info.enableLiveWCSearch = true;
            	}
            	else
            	{
            		dataSet.info.enableLiveWCSearch = false;
            	}

            }	            
            else if(localName.equalsIgnoreCase("EnableAutoSearch"))
            {
            	// Shares its setter with a record's SearchLive tag, so document order decides the
            	// final value.
            	dataSet.info.setAutoSearchEnabled(textBuffer.toString());

            }
            else if(localName.equalsIgnoreCase("EnableLiveAutoSearch"))
            {
            	if (textBuffer.toString().equalsIgnoreCase("Yes"))
            	{
            		dataSet.info.enableLiveAutoSearch = true;
            	}
            	else
            	{
            		dataSet.info.enableLiveAutoSearch = false;
            	}
            }
            else if(localName.equalsIgnoreCase("MinAutoSearchChars"))
            {
            	// Shares its setter with a record's SearchMinChars tag, so the last one to close
            	// wins.
            	dataSet.info.setRetryLimit(textBuffer.toString());
            }
	            
            
        }
    }

}
