/*
 * Collects what the parser finds: version and product id properties, and one ICalEvent per
 * component, filed into one of four lists by component name. ICalParser sets the properties and
 * calls add for each component; only the events list and the version can be read back.
 */
package com.bellemex.internal.calendar.ICalParser;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ICal {

	private ICalProperty version = null;
	private ICalProperty prodid = null;

	private List<ICalEvent> events = new ArrayList<ICalEvent>();
	private List<ICalEvent> todos = new ArrayList<ICalEvent>();
	private List<ICalEvent> journals = new ArrayList<ICalEvent>();
	private List<ICalEvent> freebusys = new ArrayList<ICalEvent>();

	public void add(String name, Map<String, List<ICalProperty>> component,
			List<ICalAlarm> alarms) {
		name = name.toLowerCase();
		ICalEvent event = null;
		try {
			event = new ICalEvent(component);
			if (name.equals("todo"))
				todos.add(event);
			else if (name.equals("journal"))
				journals.add(event);
			else if (name.equals("freebusy"))
				freebusys.add(event);
			else if (name.equals("event"))
				events.add(event);

			if (alarms != null) {
				event.setAlarms(alarms);
			}
		} catch (ParseException e) {
			// A component whose dates fail to parse is dropped here, and add returns normally.
			e.printStackTrace();
		}
	}

	public List<ICalEvent> getEvents() {
		return events;
	}

	public ICalProperty getVersion() {
		return version;
	}

	public void setProdid(ICalProperty property) {
		prodid = property;
	}

	public void setVersion(ICalProperty property) {
		version = property;
	}
}
