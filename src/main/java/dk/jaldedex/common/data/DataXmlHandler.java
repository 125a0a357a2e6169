/*
 * A SAX content handler that builds an EventData from a Data element. Region elements are
 * collected into data.distances, and Record elements become BeaconData entries in data.beacons.
 * startElement opens a fresh object for Data, Record or Region, and endElement fills its fields
 * from the text read by the base handler. Closing Region or Record hands the object over and
 * clears it. When Data closes, each beacon is linked to its region and the list is reordered by
 * priority.
 */
package dk.jaldedex.common.data;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.xml.sax.Attributes;

import dk.jaldedex.common.util.DateUtils;

/**
 * Xml data handler.
 */
public final class DataXmlHandler extends XmlValueHandler {

    private BeaconData beacon = null;
    private Region2 region = null;
    EventData data = null;

    /**
     * Ends an element node.
     * @param uri uri 
     * @param name local name of node
     * @param qName ignore
     */
    @Override
    public final void endElement(String uri, String name, String qName) {
        super.endElement(uri, name, qName);

        // Elements seen before a Data element opens are ignored.
        if (data == null) {
            //NOP
        } else if (region != null) {

            if (name.equalsIgnoreCase("RegionID")) {
                region.id = textBuffer.toString();
            } else if (name.equalsIgnoreCase("RegionTitle")) {
                region.title = textBuffer.toString();
            } else if (name.equalsIgnoreCase("RegionCountryCode")) {
                region.countryCode = textBuffer.toString();
            } else if (name.equalsIgnoreCase("RegionGPSCentre")) {
                //comma separated lat/long
                String[] centre = textBuffer.toString().split(",");
                if (centre.length == 2) {
                    region.latitude = Double.parseDouble(centre[0]);
                    region.longitude = Double.parseDouble(centre[1]);
                }
            } else if (name.equalsIgnoreCase("RegionGPSRadius")) {
                region.radius = parseInt();
            } else if (name.equalsIgnoreCase("RegionLastUpdated")) {
                region.lastUpdated = DateUtils.toUnixSeconds(parseDateDmy(TimeZone.getDefault()));
            } else if (name.equalsIgnoreCase("Region")) {
                // Keeps the newest region timestamp on the data. Example: regions with 100 and 250
                // leave data.lastUpdated at 250, as long as it started lower.
                if (region.lastUpdated > data.lastUpdated) {
                    data.lastUpdated = region.lastUpdated;
                }
                data.distances.add(region);
                region = null;
            }

        } else if (beacon != null) {

            if (name.equalsIgnoreCase("BeaconID")) {
                beacon.id = textBuffer.toString();
            } else if (name.equalsIgnoreCase("BeaconUUID")) {
                // UUID.fromString throws IllegalArgumentException for text that is not in UUID
                // form.
                beacon.uuid = UUID.fromString(textBuffer.toString());
            } else if (name.equalsIgnoreCase("BeaconMajor")) {
                beacon.major = parseInt();
            } else if (name.equalsIgnoreCase("BeaconMinor")) {
                beacon.minor = parseInt();
            } else if (name.equalsIgnoreCase("DateStart")) {
                beacon.startDate = parseDateDmy(TimeZone.getDefault());
            } else if (name.equalsIgnoreCase("DateEnd")) {
                beacon.endDate = parseDateDmy(TimeZone.getDefault());
            } else if (name.equalsIgnoreCase("RegionID")) {
                beacon.regionId = textBuffer.toString();
            } else if (name.equalsIgnoreCase("Priority")) {
                beacon.priority = parseInt();
            } else if (name.equalsIgnoreCase("Recurrence")) {
                // Example: a Recurrence of 5 is stored as 300.
                beacon.total = parseInt() * 60; //minutes
            } else if (name.equalsIgnoreCase("TrackerTimer")) {
                // Example: a TrackerTimer of 3 is stored as 3000.
                beacon.trackerTimer = parseInt() * 1000; //keep ms in memory.
            } else if (name.equalsIgnoreCase("Title")) {
                beacon.label = textBuffer.toString();
            } else if (name.equalsIgnoreCase("Teaser")) {
                beacon.note = textBuffer.toString();
            } else if (name.equalsIgnoreCase("Audio")) {
                beacon.audio = (parseInt() > 0);
            } else if (name.equalsIgnoreCase("ActionType")) {
                // The ActionType value is stored in height, ActionEventID in width,
                // ActionRedirectURL in imageUrl and ActionTrackerURL in code.
                beacon.height = parseInt();
            } else if (name.equalsIgnoreCase("ActionEventID")) {
                beacon.width = parseInt();
            } else if (name.equalsIgnoreCase("ActionRedirectURL")) {
                beacon.imageUrl = textBuffer.toString();
            } else if (name.equalsIgnoreCase("ActionTrackerURL")) {
                beacon.code = textBuffer.toString();
            } else if (name.equalsIgnoreCase("Record")) {
                data.beacons.add(beacon);
                beacon = null;
            }

        } else if (name.equalsIgnoreCase("Data")) {

            //Sort records by priority.
            List<BeaconData> sorted = new ArrayList<>();
            // Example: priorities 2, 5, 3 give [2, 5], then 3 is less than lastRank 5 and is
            // placed before the first larger entry, giving [2, 3, 5]. Equal priorities keep their
            // input order, because an element is inserted only before a strictly larger one.
            int lastRank = 0;
            for (BeaconData r: data.beacons) {
                // Done at the end of Data, so regions listed after a record in the XML are still
                // found by regionId.
                r.status = data.findDistance(r.regionId);

                if (r.priority < lastRank) {
                    for (int i=0; i<sorted.size(); i++) {
                        BeaconData s = sorted.get(i);
                        if (r.priority < s.priority) {
                            sorted.add(i, r);
                            break;
                        }
                    }
                } else {
                    lastRank = r.priority;
                    sorted.add(r);
                }
            }
            data.beacons = sorted;

        }
    }

    /**
     * Start an element node.
     * @param uri ignore
     * @param name name of node
     * @param qName ignore
     * @param attributes ignore
     */
    @Override
    public final void startElement(String uri, String name, String qName, Attributes attributes) {
        super.startElement(uri, name, qName, attributes);

       // A second Data element replaces the EventData built so far with a new one.
       if (name.equalsIgnoreCase("Data")) {
            data = new EventData();
        } else if (name.equalsIgnoreCase("Record")) {
           beacon = new BeaconData();
        } else if (name.equalsIgnoreCase("Region")) {
            region = new Region2();
        }
    }
}
