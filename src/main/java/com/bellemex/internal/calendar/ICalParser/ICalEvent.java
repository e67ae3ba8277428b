/*
 * Holds one calendar entry: text fields, start and end dates, a recurrence rule, a status flag and
 * alarms. One constructor fills it from a parsed iCalendar property map and reads dates with
 * SimpleDateFormat. The other fills it from a JSON object whose keys come from WSMraid's calendar
 * parameter names, parses dates with DateParser and turns a reminder value into one ICalAlarm.
 * Both routes pass the raw rule through CalendarUtils.createEventRRule, and after construction
 * only the alarms can be replaced.
 */
package com.bellemex.internal.calendar.ICalParser;

import com.bellemex.internal.mraid.WSMraid;
import com.bellemex.internal.util.CalendarUtils;
import com.bellemex.internal.util.DateParser;
import com.bellemex.internal.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class ICalEvent {

    /**
     * Only the first value of each property is used. Text fields default to "", and status is
     * always true. A missing dtend takes the start date. This throws ParseException when dtstart
     * is missing or a date is in neither yyyyMMdd nor yyyyMMdd'T'HHmmss form.
     */
    public ICalEvent(Map<String, List<ICalProperty>> component) throws ParseException {
        description = get(component, "description", "");
        action = get(component, "action", "");
        summary = get(component, "summary", "");
        location = get(component, "location", "");
        recurrenceRule = get(component, "rrule", "");
        // The raw rrule text, or "" when absent, is replaced by whatever
        // CalendarUtils.createEventRRule returns for it.
        recurrenceRule = CalendarUtils.createEventRRule(recurrenceRule);
        status = true;

        startDate = getDate(component, "dtstart");
        // Without dtend the end is the very same Date object as the start, so the event has zero
        // length.
        endDate = component.containsKey("dtend") ? getDate(component, "dtend") : startDate;
    }

    public ICalEvent(JSONObject content) {
        // With null content, or a blank start or end, nothing is set: strings, dates and alarms
        // stay null and status stays false, unlike the map constructor's "" defaults.
        if (content != null) {
            String stime = content.optString(WSMraid.getCalendarEventParametersName(WSMraid.CALENDAR_EVENT_PARAMETERS.START));
            String etime = content.optString(WSMraid.getCalendarEventParametersName(WSMraid.CALENDAR_EVENT_PARAMETERS.END));
            if (!StringUtils.isBlank(stime) && !StringUtils.isBlank(etime)) {
                startDate = DateParser.parse(stime);
                endDate = DateParser.parse(etime);
                location = content.optString(WSMraid.getCalendarEventParametersName(WSMraid.CALENDAR_EVENT_PARAMETERS.LOCATION));
                summary = content.optString(WSMraid.getCalendarEventParametersName(WSMraid.CALENDAR_EVENT_PARAMETERS.SUMMARY));
                description = content.optString(WSMraid.getCalendarEventParametersName(WSMraid.CALENDAR_EVENT_PARAMETERS.DESCRIPTION));
                status = true;
                recurrenceRule = content.optString(WSMraid.getCalendarEventParametersName(WSMraid.CALENDAR_EVENT_PARAMETERS.RECURRENCE));
                recurrenceRule = CalendarUtils.createEventRRule(recurrenceRule);
                // optString returns "" for a missing key, so an absent reminder leaves alarms
                // null.
                String reminderTrigger = content.optString(WSMraid.getCalendarEventParametersName(WSMraid.CALENDAR_EVENT_PARAMETERS.REMINDER));
                if (!StringUtils.isBlank(reminderTrigger)) {
                    alarms = new ArrayList<ICalAlarm>();
                    // An integer reminder is an offset in milliseconds; integer division
                    // truncates, so "900000" gives 15 minutes and "30000" gives 0.
                    if (StringUtils.isInteger(reminderTrigger)) {
                        // milliseconds to minutes
                        int triggerTime = Integer.parseInt(reminderTrigger) / 60000;
                        alarms.add(new ICalAlarm(triggerTime));
                    } else {
                        // Otherwise the reminder is read as an absolute time; if DateParser
                        // returns null, alarms stays an empty list rather than null.
                        if (DateParser.parse(reminderTrigger) != null) {
                            alarms.add(new ICalAlarm(DateParser.parse(reminderTrigger), startDate));
                        }
                    }
                }
            }
        }
    }

    private String get(Map<String, List<ICalProperty>> component, String key, String defaultValue) {
        List<ICalProperty> values = component.get(key);
        // Only the first property with the key is read; a missing key or an empty list yields
        // defaultValue.
        return ((values == null || values.isEmpty()) ? defaultValue : values.get(0).getValue());
    }

    private Date getDate(Map<String, List<ICalProperty>> component, String key) throws ParseException {
        // Because of this sentinel, a property whose literal value is "INVALID" is rejected the
        // same way as a missing one.
        String date = get(component, key, "INVALID");
        if (date.equals("INVALID"))
            throw (new ParseException("Invalid date on the ICS file", 0));
        // A trailing "Z" marks UTC, otherwise the time is read in the default zone. A value
        // without a time part is a date-only value.
        SimpleDateFormat format = new SimpleDateFormat(date.indexOf('T') < 0 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss");
        if (date.endsWith("Z"))
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // DateFormat.parse reads from the start and ignores trailing text, so the "Z" need not
        // appear in the pattern.
        return (format.parse(date));
    }

    public String getAction() {
        return action;
    }

    public List<ICalAlarm> getAlarms() {
        return alarms;
    }

    public String getDescription() {
        return description;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getLocation() {
        return location;
    }

    public String getRecurrnceRule() {
        return recurrenceRule;
    }

    public Date getStartDate() {
        return startDate;
    }

    public boolean getStatus() {
        return status;
    }

    public String getSummary() {
        return summary;
    }

    public void setAlarms(List<ICalAlarm> alarms) {
        this.alarms = alarms;
    }

    private String description;
    private String action;
    private String summary;
    private String location;
    private String recurrenceRule;
    private boolean status;
    private Date startDate;
    private Date endDate;
    /**
     * Package-private, and null until set by setAlarms or by the JSON constructor's reminder
     * branch.
     */
    List<ICalAlarm> alarms;
}
