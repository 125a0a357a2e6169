/*
 * Builds Participant records from a results XML document as a SAX content handler. startElement
 * opens sections by setting the in* flags and creates the object for each repeated element.
 * endElement reads the text gathered by the base XmlValueHandler and writes it into that object.
 * It picks the target from whichever section flag is set, so one tag name such as Time, Segment or
 * DistanceCompleted fills different fields in different sections. Nothing is recorded until a Data
 * element starts. Each closing Record adds the finished participant, and getSortedRecords returns
 * the list after parsing, optionally reordered by distance and time.
 */
package dk.jaldedex.common.data;

import com.google.android.gms.maps.model.LatLng;

import dk.jaldedex.common.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public final class ResultsXmlHandler2
    extends XmlValueHandler {

    /**
     * Event supplying the time zone and fallback date for clock times and the visibility flag
     * copied into each new participant.
     */
    private Event               source;
    /**
     * Objects under construction: each is created by its start tag and, when its closing tag ends,
     * is added to currentRecord and then set back to null.
     */
    private Participant         currentRecord  = null;
    private Split               currentTime = null;
    private NamedCount          currentPreTime  = null;
    private ItemInfo            currentLapTime  = null;
    private MapPoint            currentGpsPoint = null;
    /**
     * Event name taken from the Info block; copied into every Record started afterwards, so Info
     * must come before the records to take effect.
     */
    private String              text           = "";

    /**
     * Section flags set by a start tag and cleared by the matching end tag; endElement tests them
     * in a fixed order, so a tag inside TimesEstimated, GPSEstimated or Tracking never reaches the
     * plain record fields.
     */
    private Boolean             inInfo         = false;
    private Boolean             inTimes        = false;
    private Boolean             inPreTimes     = false;
    private Boolean             inLapTimes     = false;
    private Boolean             inTracking     = false;
    private Boolean             inTimesEstimated = false;
    private Boolean             inGpsEstimated = false;

    /**
     * Stays null until a Data element starts; while null, endElement ignores every tag.
     */
    private List<Participant>        records         = null;
    /**
     * Non-null only between the Pictures start and end tags; it also acts as the section flag for
     * picture URLs.
     */
    private List<String>        pictures       = null;

    /**
     * Returns an empty list when no Data element was seen, so callers never get null.
     */
    public List<Participant> getSortedRecords(boolean reverseTime) {
        if (records == null) {
            return new ArrayList<>();
        } else {
            // Insertion sort: each record is placed before the first sorted entry it beats, giving
            // greater recorded distance first and, at equal distance, shorter moving time first.
            if (reverseTime) {
                List<Participant> sortedRecords = new ArrayList<>();
                for (Participant record : records) {
                    boolean inserted = false;
    
                    for (int i = 0; i < sortedRecords.size(); i++) {
                        Participant sortedRecord = sortedRecords.get(i);
                        // Example: A (distance 10, time 50), then B (10, 40), then C (12, 60) give
                        // [A], then [B, A] because 40 < 50, then [C, B, A] because 12 > 10; a full
                        // tie never inserts before, so tied records keep document order.
                        if (record.result.getRecordedDistance() > sortedRecord.result
                            .getRecordedDistance()
                            || ((record.result.getRecordedDistance() == sortedRecord.result
                                .getRecordedDistance()) && (record.result
                                .getMovingTime() < sortedRecord.result.getMovingTime()))) {
                            // insert before
                            sortedRecords.add(i, record);
                            inserted = true;
                            break;
                        }
                    }
    
                    // A record that beats no entry goes last, as does the first record into the
                    // empty list.
                    if (!inserted) {
                        // append last
                        sortedRecords.add(record);
                    }
                }
                return sortedRecords;
            } else {
                // Returns the handler's own list rather than a copy, so changes by the caller
                // affect it.
                return records;
            }
        }
    }

    public ResultsXmlHandler2(Event source) {
        super();
        this.source = source;
    }

    @Override
    public void endElement(String uri, String localName, final String qName) {
        // Calls the base handler first so textBuffer holds this element's text before any branch
        // below reads it.
        super.endElement(uri, localName, qName);
        if (records == null) {
            // nothing yet - Data not found
            return;
        }

        // Before the first Record, only the Info block is read; every other tag outside a record
        // is ignored.
        if (currentRecord == null) {
            // Info block
            if (inInfo) {
                if (localName.equalsIgnoreCase("Event")) {
                    text = textBuffer.toString();
                } else if (localName.equalsIgnoreCase("Info")) {
                    inInfo = false;
                }
            }

        } else if (inTimesEstimated) {
            // Closing the section also drops any unfinished split so it cannot reach the Times
            // section.
            if (localName.equalsIgnoreCase("TimesEstimated")) {
                inTimesEstimated = false;
                currentTime = null;
            } else if (currentTime == null) {
                // skip tags outside an estimated time
                return;
            } else if (localName.equalsIgnoreCase("DistanceLength")) {
                currentTime.distance = parseInt();
            } else if (localName.equalsIgnoreCase("DistanceTitle")) {
                currentTime.distanceTitle = textBuffer.toString();
            } else if (localName.equalsIgnoreCase("Segment")) {
                currentTime.name = textBuffer.toString();
            } else if (localName.equalsIgnoreCase("TimeRace")) {
                currentTime.elapsedSeconds = parseDuration();
            } else if (localName.equalsIgnoreCase("TimeSplit")) {
                currentTime.duration = parseDuration();
            } else if (localName.equalsIgnoreCase("TimeTrans")) {
                currentTime.timeTrans = parseDuration();
            } else if (localName.equalsIgnoreCase("TimeSegment")) {
                currentTime.timeSegment = parseDuration();
            } else if (localName.equalsIgnoreCase("TimeOfDay")) {
                currentTime.timeOfDay = parseDuration();
            } else if (localName.equalsIgnoreCase("AvgSplit")) {
                // A dot in the text marks a decimal value stored with precision 2; otherwise the
                // text is read as a duration with precision 1. AvgSegment uses the same rule.
                if (textBuffer.toString().contains(".")) {
                    currentTime.speed = parseDouble();
                    currentTime.avgPrecision = 2;
                } else {
                    currentTime.speed = parseDuration();
                    currentTime.avgPrecision = 1;
                }
            } else if (localName.equalsIgnoreCase("AvgSegment")) {
                if (textBuffer.toString().contains(".")) {
                    currentTime.avgSegment = parseDouble();
                    currentTime.avgPrecision = 2;
                } else {
                    currentTime.avgSegment = parseDuration();
                    currentTime.avgPrecision = 1;
                }
            } else if (localName.equalsIgnoreCase("EstimatedTime")) {
                // Estimated splits go into the plan, not into the lap list used by Times.
                currentRecord.result.plan.addMember(currentTime);
                currentTime = null;
            }

        } else if (inGpsEstimated) {
            if (localName.equalsIgnoreCase("GPSDistance")) {
                try {
                    // A non-numeric distance leaves the point's order as it was.
                    currentGpsPoint.order = Integer.parseInt(textBuffer.toString());
                } catch (NumberFormatException e) {
                    // not a number: leave the order unset
                }
            } else if (localName.equalsIgnoreCase("GPSEstimate")) {
                // Expects exactly two comma-separated numbers as latitude,longitude; any other
                // count leaves the position unset.
                String[] parts = textBuffer.toString().split(",");
                if (parts.length == 2) {
                    double lat = Double.parseDouble(parts[0]);
                    double lng = Double.parseDouble(parts[1]);
                    currentGpsPoint.position = new LatLng(lat, lng);
                }
            } else if (localName.equalsIgnoreCase("GPSSequence")) {
                // save previous
                if (currentGpsPoint != null) {
                    // Each closing GPSSequence stores the point in progress and opens a new one,
                    // so tags after it fill the next point.
                    currentRecord.result.plan.addGpsPoint(currentGpsPoint);
                }

                // prepare next
                currentGpsPoint = new MapPoint();
            } else if (localName.equalsIgnoreCase("GPSEstimated")) {
                // Stores the last open point, since no further GPSSequence will flush it.
                if (currentGpsPoint != null) {
                    currentRecord.result.plan.addGpsPoint(currentGpsPoint);
                    currentGpsPoint = null;
                }
                inGpsEstimated = false;
            }

        } else if (inTracking) {
            // Tracking tags write into the plan of the current record rather than its own fields.
            if (localName.equalsIgnoreCase("Segment")) {
                currentRecord.result.plan.name = textBuffer.toString();

            } else if (localName.equalsIgnoreCase("DistanceCompleted")) {
                currentRecord.result.plan.position = Integer
                        .parseInt(textBuffer.toString());

            } else if (localName.equalsIgnoreCase("AvgHHMMSS")) {
                currentRecord.result.plan.rating = parseDuration();

            } else if (localName.equalsIgnoreCase("AvgMilliSecs")) {
                // Integer division drops the remainder, so 90500 becomes 90.
                currentRecord.result.plan.rating = Integer
                        .parseInt(textBuffer.toString()) / 1000;

            } else if (localName.equalsIgnoreCase("RaceTimerHHMMSS")) {
                // Both start and end come from the same text.
                currentRecord.result.plan.startMillis = parseDuration();
                currentRecord.result.plan.endMillis = parseDuration();
                if (currentRecord.result.startTime != null) {
                    // The offset is computed only when ClockStart has already set startTime; if
                    // Tracking comes first, the Record-end fallback may compute it instead.
                    currentRecord.result.plan.updatedMillis = -DateUtils.unixSecondsOf(currentRecord.result.startTime)
                            - currentRecord.result.plan.startMillis;
                    String.format("Clock skew: %d",
                            currentRecord.result.plan.updatedMillis);
                }

            } else if (localName.equalsIgnoreCase("RaceTimerMilliSecs")) {
                // Same as RaceTimerHHMMSS but from a millisecond count, truncated to whole
                // seconds.
                currentRecord.result.plan.startMillis = Integer
                        .parseInt(textBuffer.toString()) / 1000;
                currentRecord.result.plan.endMillis = Integer
                        .parseInt(textBuffer.toString()) / 1000;
                if (currentRecord.result.startTime != null) {
                    currentRecord.result.plan.updatedMillis = -DateUtils.unixSecondsOf(currentRecord.result.startTime)
                            - currentRecord.result.plan.startMillis;
                    String.format("Tracking Clock Skew: %d",
                            currentRecord.result.plan.updatedMillis);
                }

            } else if (localName.equalsIgnoreCase("SlowDownWarning")) {
                currentRecord.result.plan.enabled =
                        textBuffer.toString().equalsIgnoreCase("Yes");

            } else if (localName.equalsIgnoreCase("GPSUpdatedMillisecs")) {
                currentRecord.result.plan.sortKey = Integer
                        .parseInt(textBuffer.toString()) / 1000;

            } else if (localName.equalsIgnoreCase("GPSPosition")) {
                // The point takes the plan position already read from DistanceCompleted, so that
                // tag must come before GPSPosition in the block.
                String[] parts = textBuffer.toString().split(",");
                if (parts.length == 2) {
                    double lat = Double.parseDouble(parts[0]);
                    double lng = Double.parseDouble(parts[1]);
                    MapPoint gp = new MapPoint();
                    gp.position = new LatLng(lat, lng);
                    gp.order = currentRecord.result.plan.position;
                    currentRecord.result.plan.addGpsPoint(gp);
                }

            } else if (localName.equalsIgnoreCase("Tracking")) {
                // mark end of segment
                inTracking = false;
            }

        } else if (inTimes) {
            // Closing Times drops any unfinished split so the record-level Time tag below is not
            // read as a split field.
            if (localName.equalsIgnoreCase("Times")) {
                inTimes = false;
                currentTime = null;
            } else if (currentTime == null) {
                // skip tags before first split
                return;
            } else if (localName.equalsIgnoreCase("DistanceLength")) {
                currentTime.distance = parseInt();
            } else if (localName.equalsIgnoreCase("DistanceTitle")) {
                currentTime.distanceTitle = textBuffer.toString();
            } else if (localName.equalsIgnoreCase("Id")) {
                currentTime.splitName = textBuffer.toString();
            } else if (localName.equalsIgnoreCase("Segment")) {
                currentTime.name = textBuffer.toString();
            } else if (localName.equalsIgnoreCase("TimeRaceRankDistance")) {
                currentTime.rank = parseInt();
            } else if (localName.equalsIgnoreCase("TimeRaceRankDistanceSex")) {
                currentTime.rankGroup = parseInt();
            } else if (localName.equalsIgnoreCase("TimeRaceRankDistanceCategory")) {
                currentTime.rankCategory = parseInt();
            } else if (localName.equalsIgnoreCase("TimeRaceRankDistanceStartGroup")) {
                currentTime.rankClass = parseInt();
            } else if (localName.equalsIgnoreCase("TimeRace")) {
                currentTime.elapsedSeconds = parseDuration();
            } else if (localName.equalsIgnoreCase("TimeSplit")) {
                currentTime.duration = parseDuration();
            } else if (localName.equalsIgnoreCase("TimeTrans")) {
                currentTime.timeTrans = parseDuration();
            } else if (localName.equalsIgnoreCase("TimeSegment")) {
                currentTime.timeSegment = parseDuration();
            } else if (localName.equalsIgnoreCase("TimeOfDay")) {
                currentTime.timeOfDay = parseDuration();
            } else if (localName.equalsIgnoreCase("AvgSplit")) {
                if (textBuffer.toString().contains(".")) {
                    currentTime.speed = parseDouble();
                    currentTime.avgPrecision = 2;
                } else {
                    currentTime.speed = parseDuration();
                    currentTime.avgPrecision = 1;
                }
            } else if (localName.equalsIgnoreCase("AvgSegment")) {
                if (textBuffer.toString().contains(".")) {
                    currentTime.avgSegment = parseDouble();
                    currentTime.avgPrecision = 2;
                } else {
                    currentTime.avgSegment = parseDuration();
                    currentTime.avgPrecision = 1;
                }
            } else if (localName.equalsIgnoreCase("Time")) {
                // Each split is added to the record's laps in document order.
                if (currentTime != null) {
                    currentRecord.result.laps.add(currentTime);
                }
                currentTime = null;
            }

        } else if (inPreTimes) {
            if (localName.equalsIgnoreCase("PreTimes")) {
                inPreTimes = false;
            } else if (currentPreTime == null) {
                // skip tags outside a pre-time
                return;
            } else if (localName.equalsIgnoreCase("Id")) {
                currentPreTime.text = textBuffer.toString();
            } else if (localName.equalsIgnoreCase("TimeOfDay")) {
                // The pre-time's time of day is stored in its count field.
                currentPreTime.count = parseDuration();
            } else if (localName.equalsIgnoreCase("PreTime")) {
                if (currentPreTime != null) {
                    currentRecord.result.markers.add(currentPreTime);
                }
                currentPreTime = null;
            }

        } else if (inLapTimes) {
            if (localName.equalsIgnoreCase("LapTimes")) {
                inLapTimes = false;
                currentLapTime = null;
            } else if (currentLapTime == null) {
                // skip tags outside a lap time
                return;
            } else if (localName.equalsIgnoreCase("LapFullName")) {
                currentLapTime.label = textBuffer.toString();
            } else if (localName.equalsIgnoreCase("LapTimeRace")) {
                currentLapTime.kind = parseDuration();
            } else if (localName.equalsIgnoreCase("LapTimeLap")) {
                currentLapTime.sizeB = parseDuration();
            } else if (localName.equalsIgnoreCase("LapTimeTrans")) {
                currentLapTime.sizeA = parseDuration();
            } else if (localName.equalsIgnoreCase("LapTimeDay")) {
                currentLapTime.sizeC = parseDuration();
            } else if (localName.equalsIgnoreCase("LapTime")) {
                // Finished lap entries go into the record's notes list in document order.
                if (currentLapTime != null) {
                    currentRecord.result.notes.add(currentLapTime);
                }
                currentLapTime = null;
            }

        } else if (pictures != null) {
            if (localName.equalsIgnoreCase("PictureUrl")) {
                pictures.add(textBuffer.toString());
            } else if (localName.equalsIgnoreCase("Pictures")) {
                // Hands the collected URL list to the record and clears the field, which ends the
                // picture section.
                currentRecord.attachments = pictures;
                pictures = null;
            }

        } else if (localName.equalsIgnoreCase("EntryID")) {
            // From here on, tags outside every section map directly onto the participant or its
            // result.
            currentRecord.id = parseInt();
        } else if (localName.equalsIgnoreCase("OnRegId")) {
            currentRecord.setPlace(textBuffer.toString());
        } else if (localName.equalsIgnoreCase("AllowPublic")) {
            String visible = textBuffer.toString();
            // Visible for "1" or any case of "yes"; every other value, including empty, hides the
            // entry.
            currentRecord.visible = visible.equals("1")
                    || visible.toLowerCase().equals("yes");
        } else if (localName.equalsIgnoreCase("FirstName")) {
            currentRecord.firstName = textBuffer.toString();
        } else if (localName.equalsIgnoreCase("LastName")) {
            currentRecord.lastName = textBuffer.toString();
        } else if (localName.equalsIgnoreCase("Bib")) {
            currentRecord.bib = textBuffer.toString();
        } else if (localName.equalsIgnoreCase("Gender")) {
            currentRecord.ageGroup = textBuffer.toString();
        } else if (localName.equalsIgnoreCase("BirthYear")) {
            try {
                // A non-numeric birth year leaves the field unchanged, as do the two heart-rate
                // tags below.
                currentRecord.type = Integer.parseInt(textBuffer.toString());
            } catch (NumberFormatException e) {
                // not a number: leave the birth year unset
            }
        } else if (localName.equalsIgnoreCase("Team")) {
            currentRecord.team = textBuffer.toString();
        } else if (localName.equalsIgnoreCase("Club")) {
            currentRecord.club = textBuffer.toString();
        } else if (localName.equalsIgnoreCase("City")) {
            currentRecord.city = textBuffer.toString();
        }

        else if (localName.equalsIgnoreCase("Nation")) {
            currentRecord.nation = textBuffer.toString();
        } else if (localName.equalsIgnoreCase("NationCode")) {
            currentRecord.nationCode = textBuffer.toString();
        } else if (localName.equalsIgnoreCase("Distance")) {
            currentRecord.note = textBuffer.toString();
        } else if (localName.equalsIgnoreCase("Category")) {
            currentRecord.category = textBuffer.toString();
        } else if (localName.equalsIgnoreCase("StartGroup")) {
            currentRecord.comment = textBuffer.toString();
        } else if (localName.equalsIgnoreCase("DistanceTitle")) {
            currentRecord.distanceTitle = textBuffer.toString();
        } else if (localName.equalsIgnoreCase("CategoryTitle")) {
            currentRecord.categoryTitle = textBuffer.toString();
        } else if (localName.equalsIgnoreCase("StartGroupTitle")) {
            currentRecord.extra = textBuffer.toString();
        } else if (localName.equalsIgnoreCase("TimingPoint")) {
            currentRecord.timingPoint = textBuffer.toString();
        } else if (localName.equalsIgnoreCase("PhotoUrl")) {
            currentRecord.photoUrl = textBuffer.toString();
        } else if (localName.equalsIgnoreCase("GPSLastHeartRate")) {
            try {
                currentRecord.startGroup = Integer.parseInt(textBuffer.toString());
            } catch (NumberFormatException e) {
                // not a number: leave the heart rate unset
            }
        } else if (localName.equalsIgnoreCase("AVGHeartRate")) {
            try {
                currentRecord.year = Integer.parseInt(textBuffer.toString());
            } catch (NumberFormatException e) {
                // not a number: leave the heart rate unset
            }
        }

        else if (localName.equalsIgnoreCase("Status")) {
            currentRecord.result.label = textBuffer.toString();
        } else if (localName.equalsIgnoreCase("Rank")) {
            currentRecord.result.gapSeconds = parseInt();
        } else if (localName.equalsIgnoreCase("RankAll")) {
            currentRecord.result.rank = parseInt();
        } else if (localName.equalsIgnoreCase("RankSex")) {
            currentRecord.result.rankGroup = parseInt();
        } else if (localName.equalsIgnoreCase("RankCat")) {
            currentRecord.result.rankCategory = parseInt();
        } else if (localName.equalsIgnoreCase("RankStgr")) {
            currentRecord.result.rankClass = parseInt();
        } else if (localName.equalsIgnoreCase("StartersAll")) {
            currentRecord.result.participantCount = parseInt();
        } else if (localName.equalsIgnoreCase("StartersSex")) {
            currentRecord.result.participantCountGroup = parseInt();
        } else if (localName.equalsIgnoreCase("StartersCat")) {
            currentRecord.result.participantCountCategory = parseInt();
        } else if (localName.equalsIgnoreCase("StartersStgr")) {
            currentRecord.result.extraCount = parseInt();
        } else if (localName.equalsIgnoreCase("Time")) {
            // Reached only outside Times, where Time is the record's own moving time.
            currentRecord.result.movingTime = parseDuration();
        } else if (localName.equalsIgnoreCase("DistanceCompleted")) {
            currentRecord.result.distance = parseInt();
        } else if (localName.equalsIgnoreCase("Laps")) {
            currentRecord.result.rankAgeGroup = parseInt();
        } else if (localName.equalsIgnoreCase("LapsKm")) {
            // Converted to an int scaled by 1000, e.g. "2.5" becomes 2500.
            currentRecord.result.pauseTime = (int) (parseDouble() * 1000);

        } else if (localName.equalsIgnoreCase("DistanceStartDate")) {
            // Parsed in the event's time zone; ClockStart uses this date when it comes first.
            currentRecord.result.startDate = parseDateDmy(source.getTimeZone());
        } else if (localName.equalsIgnoreCase("DistanceEndDate")) {
            currentRecord.result.endDate = parseDateDmy(source.getTimeZone());

        } else if (localName.equalsIgnoreCase("LastTime")) {
            int lastTime = parseDuration();
            // Zero or negative is ignored, and TimeFinish below fills the field only while it is
            // still zero, so a positive LastTime wins in either order: LastTime 3500 then
            // TimeFinish 3600 keeps 3500, and TimeFinish 3600 then LastTime 3500 ends at 3500.
            if (lastTime > 0) {
                currentRecord.result.durationSeconds = lastTime;
            }
        } else if (localName.equalsIgnoreCase("LastTimeNet")) {
            int lastTimeNet = parseDuration();
            if (lastTimeNet > 0) {
                currentRecord.result.finishTime = lastTimeNet;
            }
        } else if (localName.equalsIgnoreCase("LastTimeGross")) {
            int lastTimeGross = parseDuration();
            if (lastTimeGross > 0) {
                currentRecord.result.sortOrder = lastTimeGross;
            }

        } else if (localName.equalsIgnoreCase("TimeFinish")) {
            if (currentRecord.result.durationSeconds == 0) {
                currentRecord.result.durationSeconds = parseDuration();
            }
        } else if (localName.equalsIgnoreCase("TimeFinishNet")) {
            if (currentRecord.result.finishTime == 0) {
                currentRecord.result.finishTime = parseDuration();
            }
        } else if (localName.equalsIgnoreCase("TimeFinishGross")) {
            if (currentRecord.result.sortOrder == 0) {
                currentRecord.result.sortOrder = parseDuration();
            }

        } else if (localName.equalsIgnoreCase("ClockGun")) {
            // Gun time is kept so the Record end can use it when no ClockStart time was set.
            currentRecord.result.planTotal = parseDuration();
        } else if (localName.equalsIgnoreCase("ClockStart")) {
            currentRecord.result.elapsedSeconds = parseDuration();
            // Combines the seconds of day with the record's start date, or the event date when
            // none was read, in the event's time zone.
            currentRecord.result.startTime = DateUtils.withSecondsOfDay(
                    currentRecord.result.startDate != null ? currentRecord.result.startDate
                            : source.date,
                    currentRecord.result.elapsedSeconds,
                    source.getTimeZone());

        } else if (localName.equalsIgnoreCase("Record")) {
            // start clock has yet to be set: fall back to the gun time
            if ((currentRecord.result.elapsedSeconds == 0)
                    && ((currentRecord.result.plan.startMillis > 0)
                    || (currentRecord.result.getLapCount() > 0))
                    && ((currentRecord.result.planTotal > 0))) {
                // Used only when no start clock was read, the record has tracking or laps, and a
                // gun time is present; the gun time then becomes the start time.
                currentRecord.result.elapsedSeconds =
                        currentRecord.result.planTotal;
                currentRecord.result.startTime = DateUtils.withSecondsOfDay(
                        currentRecord.result.startDate != null ? currentRecord.result.startDate
                                : source.date,
                        currentRecord.result.elapsedSeconds,
                        source.getTimeZone());
                // Recomputes the tracking offset from the new start time, as in the Tracking
                // branch.
                if (currentRecord.result.plan.startMillis > 0) {
                    currentRecord.result.plan.updatedMillis = -DateUtils.unixSecondsOf(currentRecord.result.startTime)
                            - currentRecord.result.plan.startMillis;
                    String.format("Clock skew (from gun time): %d",
                            currentRecord.result.plan.updatedMillis);
                }
            }
            // The finished participant is added in document order, which is the order returned
            // when no sorting is asked for.
            records.add(currentRecord);
            currentRecord = null;

        }
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) {
        super.startElement(uri, localName, qName, attributes);

        if (localName.equalsIgnoreCase("Data")) {
            // Each Data element starts a fresh list, which discards records from any earlier Data
            // element.
            records = new ArrayList<>();
        } else if (localName.equalsIgnoreCase("Info")) {
            inInfo = true;

        } else if (localName.equalsIgnoreCase("Record")) {
            // New participants take the event name and visibility flag at the time their Record
            // tag opens.
            currentRecord = new Participant();
            currentRecord.eventName = text;
            currentRecord.showBib = source.visible;
        } else if (localName.equalsIgnoreCase("Times")) {
            inTimes = true;
        } else if (localName.equalsIgnoreCase("Time")) {
            // A split is created for every Time tag; only those inside Times are stored as laps.
            currentTime = new Split();
        } else if (localName.equalsIgnoreCase("PreTimes")) {
            inPreTimes = true;
        } else if (localName.equalsIgnoreCase("PreTime")) {
            currentPreTime = new NamedCount();
        } else if (localName.equalsIgnoreCase("LapTimes")) {
            inLapTimes = true;
        } else if (localName.equalsIgnoreCase("LapTime")) {
            currentLapTime = new ItemInfo();

        } else if (localName.equalsIgnoreCase("Tracking")) {
            // Tracking
            inTracking = true;

        } else if (localName.equalsIgnoreCase("TimesEstimated")) {
            // estimated times section
            inTimesEstimated = true;
        } else if (localName.equalsIgnoreCase("EstimatedTime")) {
            // Estimated splits reuse Split with the estimated flag set, and TimesEstimated stores
            // them in the plan.
            currentTime = new Split();
            currentTime.estimated = true;

        } else if (localName.equalsIgnoreCase("GPSEstimated")) {
            // estimated GPS positions section
            inGpsEstimated = true;

        } else if (localName.equalsIgnoreCase("Pictures")) {
            // A new list per Pictures element, so each record gets only its own URLs.
            pictures = new ArrayList<>();
        }

    }
}
