package pl.obdafen.osm.buffer.events;

/**
 * Ids come from the counter shared through EventHelper.eventId. A constant with an argument sets
 * the counter, and a constant without one takes its next value. Inserting, removing or reordering
 * constants therefore changes the id of every later implicitly numbered one.
 */
public enum LXEvent implements OSMEvent {

    /**
     * The explicit 0 makes the numbering independent of whatever the shared counter held before
     * this enum was loaded.
     */
    LX_EVENT_TEST(0),
    /**
     * Ids 1 to 5 are skipped.
     */
    LX_EVENT_CONNECTING (6),//   channel status changed to CS_CONNECTING
    LX_EVENT_PX_EVENT (11),//   Bluebox event
    LX_EVENT_RS232_DATA (12),//   data from RS232
    LX_EVENT_GENERAL_DTMF_DATA (13),//   DTMF from phone
    LX_EVENT_DISCONNECT (14),//   channel status changed to CS_DISCONNECTING
    LX_EVENT_VIRTUAL_RS232_DATA (15),
    LX_EVENT_FIFO_ERROR (15),//   reserved, not implemented
    LX_EVENT_FIFO_FULL (16),//   reserved, not implemented
    LX_EVENT_MULTI_EVENT_FIFO (17),//   reserved, not implemented
    /**
     * Ids 19 to 99 stay unused because the next constant restarts at 100. That makes
     * LX_EVENT_ZONE1_ON 101, LX_EVENT_ZONE10_ON 110 and LX_EVENT_ZONE1_OFF 111.
     */
    LX_EVENT_LAST_DEVICE_EVENT (18),
    ///   events sent to Bluebox - not actual device events
    LX_EVENT_FIRST_SEVER_EVENT (100),
    ///   zone1 received activation frame
    LX_EVENT_ZONE1_ON,
    ///   zone2 received activation frame
    LX_EVENT_ZONE2_ON,
    ///   zone3 received activation frame
    LX_EVENT_ZONE3_ON,
    ///   zone4 received activation frame
    LX_EVENT_ZONE4_ON,
    ///   zone5 received activation frame
    LX_EVENT_ZONE5_ON,
    ///   zone6 received activation frame
    LX_EVENT_ZONE6_ON,
    ///   zone7 received activation frame
    LX_EVENT_ZONE7_ON,
    ///   zone8 received activation frame
    LX_EVENT_ZONE8_ON,
    ///   zone9 received activation frame
    LX_EVENT_ZONE9_ON,
    ///   zone10 received activation frame
    LX_EVENT_ZONE10_ON,
    ///   zone1 received restore frame
    LX_EVENT_ZONE1_OFF,
    ///   zone2 received restore frame
    LX_EVENT_ZONE2_OFF,
    ///   zone3 received restore frame
    LX_EVENT_ZONE3_OFF,
    ///   zone4 received restore frame
    LX_EVENT_ZONE4_OFF,
    ///   zone5 received restore frame
    LX_EVENT_ZONE5_OFF,
    ///   zone6 received restore frame
    LX_EVENT_ZONE6_OFF,
    ///   zone7 received restore frame
    LX_EVENT_ZONE7_OFF,
    ///   zone8 received restore frame
    LX_EVENT_ZONE8_OFF,
    ///   zone9 received restore frame
    LX_EVENT_ZONE9_OFF,
    ///   zone10 received restore frame
    LX_EVENT_ZONE10_OFF,
    ///   received low accu alarm event
    LX_EVENT_LOW_ACCU_ON,
    ///   received low accu restore event
    LX_EVENT_LOW_ACCU_OFF,
    ///   received no power alarm event
    LX_EVENT_NO_POWER_ON,
    ///   received no power restore event
    LX_EVENT_NO_POWER_OFF,
    ///   received phone line failure event
    LX_EVENT_PHONE_LINE_ON,
    ///   received phone line failure restore event
    LX_EVENT_PHONE_LINE_OFF,
    ///   partition 1 armed
    LX_EVENT_PARTITION1_ARM,
    ///   partition 2 armed
    LX_EVENT_PARTITION2_ARM,
    ///   partition 1 disarmed
    LX_EVENT_PARTITION1_DISARM,
    ///   partition 2 disarmed
    LX_EVENT_PARTITION2_DISARM,
    ///   received sabotage output on event
    LX_EVENT_SAB_OUT_ON,
    ///   received aux output on event
    LX_EVENT_AUX_OUT_ON,
    ///   received aux2 output on event
    LX_EVENT_AUX2_OUT_ON,
    ///   received aux3 output on event
    LX_EVENT_AUX3_OUT_ON,
    ///   received sabotage output off event
    LX_EVENT_SAB_OUT_OFF,
    ///   received aux output off event
    LX_EVENT_AUX_OUT_OFF,
    ///   received aux2 output off event
    LX_EVENT_AUX2_OUT_OFF,
    ///   received aux3 output off event
    LX_EVENT_AUX3_OUT_OFF,
    ///   received sabotage switch on event
    LX_EVENT_SAB_SWITCH_ON,
    ///   received sabotage switch off event
    LX_EVENT_SAB_SWITCH_OFF,
    ///   connection timeout after RS232 (no data) + 3s
    LX_EVENT_RS232_TIMEOUT,
    ///   connection timeout after RS232 (no data) + 3s, pause when called in this event
    LX_EVENT_RS232_TIMEOUT_OFF,
    ///   offhook timeout - called by main_thread, channel was disconnected
    LX_EVENT_OFFHOOK_TIMEOUT,
    ///   offhook timeout, pause when called in this event
    LX_EVENT_OFFHOOK_TIMEOUT_OFF,
    ///   connection timeout - no data received up to (configurable) timeout
    LX_EVENT_OFFHOOK_IDLE_TIMEOUT,
    ///   connection idle timeout, pause when called in this event
    LX_EVENT_OFFHOOK_IDLE_TIMEOUT_OFF,
    ///   status frame received
    LX_EVENT_STATUS_FRAME,
    ///   connected in RPC mode
    LX_EVENT_CONNECT,
    ///   connection timeout has expired
    LX_EVENT_TIMEOUT,
    ///   change RPC mode (none, RS232 on TCP, binary, ...)
    LX_EVENT_MODE_CHANGE,
    ///   time synchro to emulator
    LX_EVENT_CLOCK_ADJUST,

    ///   device created frame in response to Bluebox command - use main_thread message
    LX_EVENT_COMMAND_SENT,
    ///   received text event (SMS, EMAIL)
    LX_EVENT_TEXT_MESSAGE_RECEIVED,
    ///   too many data frames received from Brutus (internal Brutus buffer full)
    LX_EVENT_TOO_MANY_DATA_RECVD,
    ///   too many connections - created connection was closed
    LX_EVENT_TOO_MANY_CONNS,
    ///   still connected (reported only when a new connection attempt was made)
    LX_EVENT_STILL_CONN,
    ///   still disconnected (reported only when a new disconnection attempt was made)
    LX_EVENT_STILL_DISCONN,
    ///   zone lock state changed to locked
    LX_EVENT_ZONE0_LOCK,
    ///   zone lock state changed to locked
    LX_EVENT_ZONE1_LOCK,
    ///   zone lock state changed to locked
    LX_EVENT_ZONE2_LOCK,
    ///   zone lock state changed to locked
    LX_EVENT_ZONE3_LOCK,
    ///   zone lock state changed to locked
    LX_EVENT_ZONE4_LOCK,
    ///   zone lock state changed to locked
    LX_EVENT_ZONE5_LOCK,
    ///   zone lock state changed to locked
    LX_EVENT_ZONE6_LOCK,
    ///   zone lock state changed to locked
    LX_EVENT_ZONE7_LOCK,
    ///   zone lock state changed to locked
    LX_EVENT_ZONE8_LOCK,
    ///   zone lock state changed to locked
    LX_EVENT_ZONE9_LOCK,
    ///   zone lock state changed to unlocked
    LX_EVENT_ZONE0_UNLOCK,
    ///   zone lock state changed to unlocked
    LX_EVENT_ZONE1_UNLOCK,
    ///   zone lock state changed to unlocked
    LX_EVENT_ZONE2_UNLOCK,
    ///   zone lock state changed to unlocked
    LX_EVENT_ZONE3_UNLOCK,
    ///   zone lock state changed to unlocked
    LX_EVENT_ZONE4_UNLOCK,
    ///   zone lock state changed to unlocked
    LX_EVENT_ZONE5_UNLOCK,
    ///   zone lock state changed to unlocked
    LX_EVENT_ZONE6_UNLOCK,
    ///   zone lock state changed to unlocked
    LX_EVENT_ZONE7_UNLOCK,
    ///   zone lock state changed to unlocked
    LX_EVENT_ZONE8_UNLOCK,
    ///   zone lock state changed to unlocked
    LX_EVENT_ZONE9_UNLOCK,
    ///   GSM connection failure
    LX_EVENT_GSM_LOST,
    ///   GSM connection restored
    LX_EVENT_GSM_RESTORE,
    ///   GPRS connection failure
    LX_EVENT_GPRS_LOST,
    ///   GPRS connection restored
    LX_EVENT_GPRS_RESTORE,
    ///   server connection failure
    LX_EVENT_SERVER_LOST,
    ///   server connection restored
    LX_EVENT_SERVER_RESTORE,
    ///   SMS channel failure
    LX_EVENT_SMSCHANNEL_LOST,
    ///   SMS channel restored
    LX_EVENT_SMSCHANNEL_RESTORE,
    ///   VOICE connection failure
    LX_EVENT_VOICE_LOST,
    ///   VOICE connection restored
    LX_EVENT_VOICE_RESTORE,
    ///   Ethernet connection failure
    LX_EVENT_ETH_LOST,
    ///   Ethernet connection restored
    LX_EVENT_ETH_RESTORE,
    ///   SMS limit begin (start checking SMS sending time limit) when receive SMS LIMIT START from bluebox
    LX_EVENT_SMSLIMIT_BEGIN,
    ///   SMS limit end (stop checking SMS sending time limit) when receive SMS LIMIT STOP from bluebox or exceed time limit
    LX_EVENT_SMSLIMIT_END,
    ///   device startup after power on or reset
    LX_EVENT_STARTUP,
    ///   time saved or updated (GMT, timezone)
    LX_EVENT_TIME_UPDATE,
    ///   time restored from back up or not restored (with time failure)
    LX_EVENT_TIME_RESTORE,
    ///   modem was (re)set (PIN check, power reset, modem started) - use main_thread message
    LX_EVENT_MODEM_RESET,
    ///   configuration was changed (normal operation at the moment)
    LX_EVENT_CONFIGURATION_CHANGED,
    ///  detect Call ID from ATE on the phone line
    LX_EVENT_CLIP,
    ///   device operating in a new network (registered after change of base station)
    LX_EVENT_NEW_ADDRESS,
    ///   begin of very low battery state (below configured but above absolutely low value)
    LX_EVENT_VERY_LOW_BATT,
    ///   end of very low battery state (above configured or below absolutely low value)
    LX_EVENT_VERY_LOW_BATT_END,
    ///   CID data received from panel
    LX_EVENT_CID_DATA,
    ///   Ademco data received from panel
    LX_EVENT_ADEMCO_DATA,
    ///   Generic DTMF data received from panel
    LX_EVENT_DTMF_DATA,
    ///   SIA data received from panel
    LX_EVENT_SIA_DATA,
    ///   jamming alarm (console disappeared for a configured time)
    LX_EVENT_JAMMING_START,
    ///   jamming restore (console reappeared)
    LX_EVENT_JAMMING_END,
    ///   zone0 tamper ON
    LX_EVENT_ZONE0_TAMPER,
    ///   zone1 tamper ON
    LX_EVENT_ZONE1_TAMPER,
    ///   zone2 tamper ON
    LX_EVENT_ZONE2_TAMPER,
    ///   zone3 tamper ON
    LX_EVENT_ZONE3_TAMPER,
    ///   zone4 tamper ON
    LX_EVENT_ZONE4_TAMPER,
    ///   zone5 tamper ON
    LX_EVENT_ZONE5_TAMPER,
    ///   zone6 tamper ON
    LX_EVENT_ZONE6_TAMPER,
    ///   zone7 tamper ON
    LX_EVENT_ZONE7_TAMPER,
    ///   zone8 tamper ON
    LX_EVENT_ZONE8_TAMPER,
    ///   zone9 tamper ON
    LX_EVENT_ZONE9_TAMPER,
    ///   zone0 tamper OFF
    LX_EVENT_ZONE0_TAMPER_RESTORE,
    ///   zone1 tamper OFF
    LX_EVENT_ZONE1_TAMPER_RESTORE,
    ///   zone2 tamper OFF
    LX_EVENT_ZONE2_TAMPER_RESTORE,
    ///   zone3 tamper OFF
    LX_EVENT_ZONE3_TAMPER_RESTORE,
    ///   zone4 tamper OFF
    LX_EVENT_ZONE4_TAMPER_RESTORE,
    ///   zone5 tamper OFF
    LX_EVENT_ZONE5_TAMPER_RESTORE,
    ///   zone6 tamper OFF
    LX_EVENT_ZONE6_TAMPER_RESTORE,
    ///   zone7 tamper OFF
    LX_EVENT_ZONE7_TAMPER_RESTORE,
    ///   zone8 tamper OFF
    LX_EVENT_ZONE8_TAMPER_RESTORE,
    ///   zone9 tamper OFF
    LX_EVENT_ZONE9_TAMPER_RESTORE,
    ///   service mode begin
    LX_EVENT_SERVICE_BEGIN,
    ///   service mode end (except remote pause)
    LX_EVENT_SERVICE_END,
    ///   configuration download (update) started
    LX_EVENT_CONFIGURATION_UPDATE_START,
    ///   firmware update started (download, changing firmware from an older one to a newer only)
    LX_EVENT_FIRMWARE_UPGRADE_START,
    ///   firmware changed to a new one (the same or an older than actual bootloader changed firmware already)
    LX_EVENT_FIRMWARE_CHANGED,
    /**
     * These continue the implicit sequence from 100, so counting down the list gives SIM_SWITCH_1
     * the id 232 and UNKNOWN_FRAME 240. Any constant added above shifts them.
     */
    LX_EVENT_SIM_SWITCH_1,
    LX_EVENT_SIM_SWITCH_2,
    LX_EVENT_ANT_MAIN,
    LX_EVENT_ANT_BACKUP,
    LX_EVENT_SIM1_FAILURE_BEGIN,
    LX_EVENT_SIM2_FAILURE_BEGIN,
    LX_EVENT_SIM1_FAILURE_END,
    LX_EVENT_SIM2_FAILURE_END,
    LX_EVENT_UNKNOWN_FRAME;

    /**
     * Set once during class initialisation and never changed afterwards.
     */
    private short id;

    // reset the shared counter once all constants have been numbered
    static {
        // Enum constants are initialised before this block runs, so the reset cannot disturb their
        // numbering. It leaves the counter at 0 for the next enum that uses it.
        EventHelper.eventId = 0;
    }

    /**
     * Takes the current counter value, then advances the counter by one.
     */
    private LXEvent() {
        id = EventHelper.eventId++;
    }

    /**
     * Moves the counter to id, so constants without an argument that follow continue from id + 1.
     */
    private LXEvent(int id) {
        // The cast keeps only the low 16 bits, so an argument above 32767 would wrap.
        EventHelper.eventId = (short) id;
        this.id = EventHelper.eventId;
        EventHelper.eventId++;
    }

    @Override
    public String getEventName() {
        // Strips the nine-character "LX_EVENT_" prefix, so "LX_EVENT_ZONE1_ON" gives "ZONE1_ON".
        // Every constant must keep this prefix or its name gets cut in the wrong place.
        return this.name().substring(9);
    }

    @Override
    public short getId() {
        return id;
    }

    @Override
    public String toString() {
        // This returns the short name, so valueOf(toString()) throws. valueOf needs the full
        // name() including the prefix.
        return getEventName();
    }
}
