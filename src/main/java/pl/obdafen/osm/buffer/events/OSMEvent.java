/*
 * Common view of a device event: its short name and numeric id.
 */
package pl.obdafen.osm.buffer.events;

public interface OSMEvent {

    public String getEventName();
    
    public short getId();
}
