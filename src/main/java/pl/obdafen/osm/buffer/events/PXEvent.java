package pl.obdafen.osm.buffer.events;

/**
 * Numbered through the same shared counter as LXEvent. Only the first constant has an argument, so
 * every id here equals its declaration position.
 */
public enum PXEvent implements OSMEvent {

	////////////  Devices events  ////////////
	////////////  send by devices to client application  ////////////
	///   received general alarm (input x) event
	PX_EVENT_INPUT1_ON(0),
	/**
	 * INPUT2_ON to INPUT8_ON get ids 1 to 7.
	 */
	PX_EVENT_INPUT2_ON,
	PX_EVENT_INPUT3_ON,
	PX_EVENT_INPUT4_ON,
	PX_EVENT_INPUT5_ON,
	PX_EVENT_INPUT6_ON,
	PX_EVENT_INPUT7_ON,
	PX_EVENT_INPUT8_ON,
	/**
	 * Each INPUTn_OFF gets n + 7, e.g. INPUT1_OFF is 8 and INPUT8_OFF is 15.
	 */
	PX_EVENT_INPUT1_OFF,
    ///   received general restore B event
	PX_EVENT_INPUT2_OFF,
	PX_EVENT_INPUT3_OFF,
	PX_EVENT_INPUT4_OFF,
	PX_EVENT_INPUT5_OFF,
	PX_EVENT_INPUT6_OFF,
	PX_EVENT_INPUT7_OFF,
	PX_EVENT_INPUT8_OFF,
    ///   received low accu alarm event (Live Alarm)
	PX_EVENT_LOW_ACCU_ON,
    ///   received low accu restore event
	PX_EVENT_LOW_ACCU_OFF,
    ///   received no power alarm event
	PX_EVENT_NO_POWER_ON,
    ///   received no power restore event
	PX_EVENT_NO_POWER_OFF,
    ///   received phone line failure event
	PX_EVENT_PHONE_LINE_ON,
    ///   received phone line failure restore event
	PX_EVENT_PHONE_LINE_OFF,
    ///   partition 1 armed
	PX_EVENT_PARTITION1_ARM,
    ///   partition 1 disarmed
	PX_EVENT_PARTITION1_DISARM,
    ///   partition 2 armed
	PX_EVENT_PARTITION2_ARM,
    ///   partition 2 disarmed
	PX_EVENT_PARTITION2_DISARM,
    ///   received sabotage output event (Live Alarm)
	PX_EVENT_SAB_OUT_ON,
    ///   received sabotage output off event
	PX_EVENT_SAB_OUT_OFF,
    ///   received aux output on event
	PX_EVENT_AUX_OUT_ON,
    ///   received aux output off event
	PX_EVENT_AUX_OUT_OFF,
    ///   received sabotage switch on event
	PX_EVENT_SAB_SWITCH_ON,
    ///   received sabotage switch off event
	PX_EVENT_SAB_SWITCH_OFF,
    ///   test frame
	PX_EVENT_TEST_FRAME,
    ///   status frame received
	PX_EVENT_STATUS_FRAME,
    ///   acknowledge frame received
	PX_EVENT_ACK_FRAME,
    ///   data frame (0xE5) received
	PX_EVENT_DATA_FRAME,

    ///////////  Client application events  ////////////
    ///////////   used only by applications, not devices  ////////////

    /**   connected in RPC/command mode
     * this may be a binary or text command mode, using device module
     * notifies the only change in command mode
     * responses to commands are reported to application using device message (done)
     * client should send PX_CMD_CONNECT to stop listening and disconnect device
     */
    PX_EVENT_CONNECT,
    ///   connection timeout has expired (from PX_CMD_CONNECT)
    PX_EVENT_TIMEOUT,
    ///   disconnected - DSR line lost
    PX_EVENT_DISCONNECT,
    /**   change RPC/command mode from none to text or binary mode
     * this may be needed to communicate with other devices
     * switching from none to binary mode
     * or to exchange console events during RS232 conversation
     * switching from none to text mode or back,
     * depending on selected application
     * after switch RS232 configuration is needed
     */
    PX_EVENT_MODE_CHANGE,
    /**   device created frame in response to Brutus command
     * use proper device message to retrieve command response
     */
    PX_EVENT_COMMAND_SENT,
    ///   received SMS event
    PX_EVENT_TEXT_MESSAGE_RECEIVED,
    /**   too many data frames received from Brutus (internal Brutus buffer full),
     * some of the data frames were not sent to application
     */
    PX_EVENT_TOO_MANY_DATA_RECVD,
    ///   too many connections - created connection was destroyed (communication error)
    PX_EVENT_TOO_MANY_CONNS,
    ///   still connected (reported only when a new connection attempt was made)
    PX_EVENT_STILL_CONN,
    ///   still disconnected (reported only when a new disconnection attempt was made)
    PX_EVENT_STILL_DISCONN,
    /**   device operating in a new network (registered after change of base station)
     * this event is encoded from status frame when new network code is received
     * not used when network code changes from 0 to actual
     * new address is reported using status frame delivered to application as RS232 data
     */
    PX_EVENT_NEW_ADDRESS,

    /** default, when no frame (with packets) found
     */
    PX_EVENT_UNKNOWN_FRAME;

    private short id;

    // reset the shared counter once all constants have been numbered
    static {
		// Enum constants are initialised first, so this reset only restores the counter to 0 for
		// the next enum.
		EventHelper.eventId = 0;
    }

    private PXEvent() {
		id = EventHelper.eventId++;
    }

    /**
     * Moves the counter to id so later constants continue from id + 1.
     */
    private PXEvent(int id) {
		EventHelper.eventId = (short)id;
		this.id = EventHelper.eventId;
		EventHelper.eventId++;
    }

    @Override
    public String getEventName() {
        // Drops the nine-character "PX_EVENT_" prefix, e.g. "PX_EVENT_ACK_FRAME" becomes
        // "ACK_FRAME".
        return this.name().substring(9);
    }

    @Override
    public short getId() {
		return id;
    }

    @Override
    public String toString() {
        // Short name only, so valueOf(toString()) fails.
        return getEventName();
    }
}
