/*
 * Turns iCalendar text into an ICal with regular expressions. parseICal finds each VCALENDAR block
 * and records its VERSION and PRODID. It then finds every nested BEGIN:V…/END block, names it with
 * parseName, builds a property map with parseComponent, gathers VALARM blocks with getAlarms and
 * passes all three to ICal.add. Names are picked out by per-type alternations that the constructor
 * stores in propertiesList, and getValue is the shared step that reads one property line.
 */
package com.bellemex.internal.calendar.ICalParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

public class ICalParser {

	private HashMap<String, String> propertiesList;
	private String xprops = "x-[^:;]+";
	/**
	 * Appended to every list, this alternative accepts any line starting with a word character
	 * that reaches a ':' or ';' after at least one more character, so unlisted names pass too.
	 */
	private String ianaprops = "[\\w]+[^:;]+";

	public ICalParser() {
		createPropertiesList();
	}

	private void createPropertiesList() {
		propertiesList = new HashMap<String, String>();
		propertiesList
				.put("event",
						"dtstamp|uid|dtstart|class|created|description|geo|last-mod|location|organizer|priority|seq|status|summary|transp|url|recurid|rrule|dtend|duration|attach|attendee|categories|comment|contact|exdate|rstatus|related|resources|rdate|"
								+ xprops + "|" + ianaprops);

		propertiesList
				.put("freebusy",
						"dtstamp|uid|contact|dtstart|dtend|organizer|url|attendee|comment|freebusy|rstatus|"
								+ xprops + "|" + ianaprops);

		propertiesList
				.put("journal",
						"dtstamp|uid|class|created|dtstart|last-mod|organizer|recurid|seq|status|summary|url|rrule|attach|attendee|categories|comment|contact|description|exdate|related|rdate|rstatus|"
								+ xprops + "|" + ianaprops);

		propertiesList
				.put("todo",
						"dtstamp|uid|class|completed|created|description|dtstart|geo|last-mod|location|organizer|percent|priority|recurid|seq|status|summary|url|rrule|due|duration|attach|attendee|categories|comment|contact|exdate|rstatus|related|resources|rdate|"
								+ xprops + "|" + ianaprops);

		propertiesList.put("alarm", "trigger|action|description|" + xprops
				+ "|" + ianaprops);
	}

	private List<ICalAlarm> getAlarms(String data) {
		// The lazy (.*\r?\n)+? stops at the first END:VALARM, so each alarm block is matched
		// separately; every line in it must end in a newline.
		ArrayList<String> alarmBlocks = match(data,
				"BEGIN:VALARM\\r?\\n(.*\\r?\\n)+?END:VALARM", 0);
		List<ICalAlarm> alarms = new ArrayList<ICalAlarm>();

		ICalAlarm alarm;
		for (String value : alarmBlocks) {
			alarm = new ICalAlarm();
			// Group 1 excludes the ':' or ';', so each entry is the bare property name as written.
			ArrayList<String> properties = match(value,
					"^(" + propertiesList.get("alarm") + ")[:;]", 1);
			for (String prop : properties) {
				String name = prop.replaceAll("(:;).*$/", "");
				alarm.add(name.toLowerCase(), getValue(name, value));
			}
			alarms.add(alarm);
		}

		return alarms;
	}

	private Map<String, List<ICalProperty>> parseComponent(String name,
			String data) {
		// handle folding

		data = data.replaceAll("\\r?\\n[\\s]+", "");
		// remove BEGIN and END lines
		data = data.replaceAll("(^BEGIN|^END):.*", "");
		// The replace above drops only the first BEGIN line, since ^ without MULTILINE matches
		// only at the string's start. Here MULTILINE anchors ^ at each line, and CASE_INSENSITIVE
		// lets upper-case names match the lower-case list.
		ArrayList<String> propertyNames = match(
				data,
				"^(" + propertiesList.get(name.toLowerCase()) + ")[:;]", 1);

		// A null result makes parseICal skip the component.
		if (propertyNames == null || propertyNames.isEmpty())
			return null;

		Map<String, List<ICalProperty>> component = new HashMap<String, List<ICalProperty>>();
		List<ICalProperty> values;
		for (String value : propertyNames) {
			String key = value.replaceAll("(:;).*$/", "");
			values = component.get(key.toLowerCase());
			if (values == null) {
				values = new ArrayList<ICalProperty>();
				component.put(key.toLowerCase(), new ArrayList<ICalProperty>());
			}
			values.add(getValue(key, data));

			component.put(key.toLowerCase(), values);
		}

		return component;
	}

	private String parseName(String iCalStream) {
		Matcher m = mmatch(iCalStream, "BEGIN:V([^\\s]+)");
		return m.group(1);
	}

	public ICalProperty getValue(String key, String iCalStream) {

		// Group 2 collects ";name=value" parameters and group 3 the text after ':' to line end:
		// "SUMMARY;LANGUAGE=en:Team sync" gives value "Team sync" and params {LANGUAGE=en}.
		Pattern pattern = Pattern.compile("(" + key
				+ ")((?:;[^=]*=[^;:\n]*)*):([^\n\r]*)");
		Matcher match = pattern.matcher(iCalStream.trim());
		Map<String, String> params = null;
		String value = null;
		if (match.find()) {

			value = match.group(3);
			params = new HashMap<String, String>();
			String paramText = match.group(2);
			if (paramText.length() > 0) {
				String[] parts = paramText.substring(1).split(";"); // all the param
																// parts
				for (String part : parts) {
					// A segment without '=' arises because [^=]* may take in a ';': ";A;B=c"
					// splits into "A", stored as A=A, and "B=c". split drops trailing empty
					// strings, so "B=" stores B=B.
					String[] supparts = part.split("=");
					// for a param without a value use the name also as value
					String paramName;
					String paramValue;
					if (supparts.length > 1) {
						paramName = supparts[0];
						paramValue = supparts[1];
					} else {
						paramName = supparts[0];
						paramValue = supparts[0];
					}
					params.put(paramName, paramValue);
				}
			}
		} else {
			return null;
		}

		return new ICalProperty(key, value, params);

	}

	public ArrayList<String> match(String text, String sPattern, int index) {
		// Returns group index of every match in order, and an empty list when nothing matches.
		ArrayList<String> values = new ArrayList<String>();
		Pattern pattern = Pattern.compile(sPattern, Pattern.MULTILINE
				| Pattern.CASE_INSENSITIVE);
		Matcher match = pattern.matcher(text);
		while (match.find()) {
			values.add(match.group(index));
		}
		return values;
	}

	public Matcher mmatch(String text, String sPattern) {
		Pattern pattern = Pattern.compile(sPattern);
		Matcher match = pattern.matcher(text);
		if (match.find()) {
			return match;
		}
		return null;
	}

	/**
	 * Lombok's SneakyThrows lets the exception thrown below escape without a throws clause.
	 */
	@SneakyThrows
	public ICal parseICal(String iCalStream) {
		ArrayList<String> components = match(iCalStream,
				"BEGIN:VCALENDAR\\r?\\n(.*\\r?\\n)+?END:VCALENDAR", 0);
		if (components == null || components.isEmpty())
			throw (new ICalParseException());

		ICal ical = new ICal();

		for (String component : components) {
			// Each calendar block overwrites both values, with null when it lacks them, so the
			// last block wins.
			ical.setVersion(getValue("VERSION", component));
			ical.setProdid(getValue("PRODID", component));

			// Without this, BEGIN:(V.*?) below would match the calendar's own BEGIN:VCALENDAR and
			// take the whole block as one component.
			component = component.replaceAll("BEGIN:VCALENDAR\\r?\\n", "");
			// The backreference closes each block at the next END of the same name; matching
			// resumes after it, so a VALARM inside a VEVENT stays in the VEVENT text.
			ArrayList<String> subComponents = match(component,
					"BEGIN:(V.*?)\\r?\\n(.*\\r?\\n)+?END:\\1", 0);

			for (String cmp : subComponents) {
				// get the name of the component
				String name = parseName(cmp);
				Map<String, List<ICalProperty>> properties = parseComponent(
						name, cmp);
				// Alarms are gathered before the null check, and an empty list is passed when
				// there are none.
				List<ICalAlarm> alarms = getAlarms(cmp);
				if (properties == null)
					continue;
				ical.add(name, properties, alarms);
			}
		}

		return ical;
	}
}
