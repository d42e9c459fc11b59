/*
 * Looks up event constants by numeric id for four event enums and translates AG2 event ids into AG
 * ids. Each enum has its own id map. The static initializer creates it empty, and the first lookup
 * for that type fills it from the enum's constants.
 */
package pl.obdafen.osm.buffer.events;

import java.util.HashMap;
import java.util.Map;

public class EventHelper {
	static short eventId = 0;

	/**
	 * Maps each registered event enum to its id lookup. A repeated id keeps the constant declared
	 * first.
	 */
	private static Map<Class<? extends OSMEvent>, Map<Short, OSMEvent>> maps = new HashMap<Class<? extends OSMEvent>, Map<Short, OSMEvent>>();

	static {
		eventId = 0;
		maps.put(AGEvent.class, new HashMap<Short, OSMEvent>());
		maps.put(CPEvent.class, new HashMap<Short, OSMEvent>());
		maps.put(LXEvent.class, new HashMap<Short, OSMEvent>());
		maps.put(PXEvent.class, new HashMap<Short, OSMEvent>());
	}

	/**
	 * Only ids strictly between AG2_EVENT_FIRST and AG2_EVENT_LAST are translated, and only the
	 * ten listed ones. Every other id, including an unlisted id inside that range, is returned
	 * unchanged.
	 */
	public static short getMappedEventFromAg2(short event) {
		if (event > AGEvent.AG2_EVENT_FIRST.getId() && event < AGEvent.AG2_EVENT_LAST.getId()) {
			if (event == AGEvent.AG2_EVENT_ZONE0_ARM.getId()) {
				return AGEvent.AG_EVENT_TAMPER.getId();
			} else if (event == AGEvent.AG2_EVENT_ZONE2_ARM.getId()) {
				return AGEvent.AG_EVENT_CALL.getId();
			} else if (event == AGEvent.AG2_EVENT_ZONE3_ARM.getId()) {
				return AGEvent.AG_EVENT_PANIC.getId();
			} else if (event == AGEvent.AG2_EVENT_LOW_BATTERY_BEGIN.getId()) {
				return AGEvent.AG_EVENT_BATTERY_LOW.getId();
			} else if (event == AGEvent.AG2_EVENT_CONFIGURATION_CHANGED.getId()) {
				return AGEvent.AG_EVENT_CONFIG_CHANGED.getId();
			} else if (event == AGEvent.AG2_EVENT_CHARGING_BEGIN.getId()) {
				return AGEvent.AG_EVENT_BATTERY_CHARGING.getId();
			} else if (event == AGEvent.AG2_EVENT_LOW_BATTERY_END.getId()) {
				return AGEvent.AG_EVENT_BATTERY_FULL.getId();
			} else if (event == AGEvent.AG2_EVENT_FIFO_FAILURE.getId()) {
				return AGEvent.AG_EVENT_FIFO_ERROR.getId();
			} else if (event == AGEvent.AG2_EVENT_FIFO_OVERFLOW.getId()) {
				return AGEvent.AG_EVENT_FIFO_FULL.getId();
			} else if (event == AGEvent.AG2_EVENT_RFID1_READ.getId()) {
				return AGEvent.AG_EVENT_RFID.getId();
			}
		}

		return event;
	}

	/**
	 * type must be one of the four enum classes registered in the static block; returns null when
	 * no constant of that type has the given id.
	 */
	public static <T extends OSMEvent> OSMEvent getEventById(Class<T> type, short id) {
		Map<Short, OSMEvent> map = maps.get(type);
		// Filled on first use, not in the static block: an event enum whose constructors start
		// this class's initialisation has no constants yet at that point.
		if (map.isEmpty()) {
			for (OSMEvent event : type.getEnumConstants()) {
				map.putIfAbsent(event.getId(), event);
			}
		}
		return map.get(id);
	}
}
