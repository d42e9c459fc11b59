/*
 * Converts a binary buffer dump into a semicolon-separated text file with one row per recorded
 * event. doConvert reads the input in pages of up to PAGE_SIZE bytes. interpretPage decodes each
 * page's eight-byte header into an activity state and scans the rest for guard-marked entries.
 * interpretEntry hands each entry to a BufferEntry together with this converter and the writer.
 * Progress and problems are reported as localized messages inserted into an SWT Text widget, and
 * the event counters are instance fields reset by each doConvert call and reported in its closing
 * summary.
 */
package pl.obdafen.osm.buffer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;

import org.eclipse.swt.widgets.Text;

import pl.com.quasavan.tools.Messages;

public class OSMBufferConverter {
    private static final int PAGE_SIZE = 4096;
    /**
     * Bit 0 of a page's flags word marks it active and bit 4 marks it inactive; a page with
     * exactly one of them set gets no remark.
     */
    private static final int FLAG_ACTIVE = 1;
    private static final int FLAG_INACTIVE = 1 << 4;
    /**
     * Marker, read little-endian, that sits in front of each entry's four-byte length field.
     */
    private static final int GUARD_SIGN = 0xAA5500FF;

    private String input;
    private String output;
    Date dateStart;
    Date dateLimit;
    /**
     * Ordinal of the chosen DeviceType, or -1 when no device was given; ordinals equal the ids
     * because the constants are declared in id order.
     */
    int device;
    int serial;
    /**
     * Counts the guard-marked entries that fit in their page during one doConvert.
     */
    private int interpretedEvents;
    int writtenEvents;
    public SimpleDateFormat dateFormatOut;
    public SimpleDateFormat dateFormatOutGMT;

    public OSMBufferConverter(String input, String output, String device, String serial, Date dateStart, Date dateLimit) {
        this.input = input;
        this.output = output;
        this.dateStart = dateStart;
        this.dateLimit = dateLimit;
        // Names match case-insensitively; "gd" and "cp" both select CP, and any other non-null
        // name selects PX.
        if (device != null) {
            if ("ag".equalsIgnoreCase(device)) {
                this.device = DeviceType.AG.ordinal();
            } else if ("lx".equalsIgnoreCase(device)) {
                this.device = DeviceType.LX.ordinal();
            } else if ("gd".equalsIgnoreCase(device)) {
                this.device = DeviceType.CP.ordinal();
            } else if ("cp".equalsIgnoreCase(device)) {
                this.device = DeviceType.CP.ordinal();
            } else if ("at".equalsIgnoreCase(device)) {
                this.device = DeviceType.AT.ordinal();
            } else if ("sd".equalsIgnoreCase(device)) {
                this.device = DeviceType.SD.ordinal();
            } else if ("fp".equalsIgnoreCase(device)) {
                this.device = DeviceType.FP.ordinal();
            } else {
                this.device = DeviceType.PX.ordinal();
            }
        } else {
            this.device = -1;
        }
        // A blank serial becomes -1; non-numeric text makes Integer.valueOf throw
        // NumberFormatException.
        if (serial.trim().length() > 0) {
            this.serial = Integer.valueOf(serial);
        } else {
            this.serial = -1;
        }

        // Both formats share one pattern; dateFormatOut uses the local time zone and
        // dateFormatOutGMT uses UTC.
        dateFormatOut = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatOut.setTimeZone(TimeZone.getDefault());
        dateFormatOutGMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatOutGMT.setTimeZone(TimeZone.getTimeZone("GMT+00"));
    }

    /**
     * If the output cannot be opened this is only logged: no pages are read, but the summary is
     * still logged with zero counts. A missing input file is also logged rather than thrown.
     */
    public void doConvert(Text logger) throws BufferSizeTooBigException {
        try {
            BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(new File(input)));
            FileWriter fileWriter = null;
            try {
                fileWriter = new FileWriter(new File(output));
            } catch (IOException ioException) {
                // Backslashes in the path are doubled because replaceAll treats a backslash in the
                // replacement as an escape; quoteReplacement does the same for the exception text.
                logger.insert(Messages
                        .getString("OSMBufferConverter.IODuringOpeningForWrite").replaceAll("\\{0}", 
                        		output.replaceAll("\\\\", "\\\\\\\\")).replaceAll("\\{1}", Matcher.quoteReplacement(ioException.getLocalizedMessage())) + '\n');
            }
            writtenEvents = 0;
            interpretedEvents = 0;
            if (fileWriter != null) {
                byte[] page = new byte[PAGE_SIZE];
                int length;
                int pageNumber = 1;
                try {
                    fileWriter.write("send to analyzer;device type;serial number;device timestamp;server timestamp;event;event count;event source number;additional data length;additional data (hex)\r\n");
                    // read returns -1 at end of file, which ends the loop; a final short read
                    // gives a page shorter than PAGE_SIZE, which interpretPage handles through its
                    // length argument.
                    while ((length = bufferedInputStream.read(page)) > 0) {
                        String message = interpretPage(page, length, fileWriter);
                        // Null means the page decoded without remarks, so nothing is logged for
                        // it.
                        if (message != null) {
                            logger.insert(Messages.getString("OSMBufferConverter.PageLog").replaceAll("\\{0}", 
                                    String.valueOf(pageNumber)).replaceAll("\\{1}", message) + '\n');
                        }
                        pageNumber++;
                    }

                } catch (IOException exceptionWhileReading) {
                    logger.insert(Messages.getString("OSMBufferConverter.IODuringWriting")
                            .replaceAll("\\{0}", Matcher.quoteReplacement(exceptionWhileReading.getLocalizedMessage())) + '\n');
                } catch (BufferSizeTooBigException sizeException) {
                    // The input is closed here because the rethrow skips the close below; the
                    // finally block then closes the writer before the exception leaves the method.
                    try {
                        bufferedInputStream.close();
                    } catch (IOException exception) {
                        exception.printStackTrace();
                    }
                    throw sizeException;
                } finally {
                    try {
                        fileWriter.close();
                    } catch (IOException exception) {
                        logger.insert(Messages.getString("OSMBufferConverter.IODuringWriting")
                                .replaceAll("\\{0}", Matcher.quoteReplacement(String.valueOf(exception.getLocalizedMessage()))) + '\n');
                    }
                }
            }
            try {
                bufferedInputStream.close();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
            logger.insert(Messages.getString("OSMBufferConverter.SummaryLog")
            		.replaceAll("\\{0}", dateFormatOut.format(new Date()))
            		.replaceAll("\\{1}", String.valueOf(interpretedEvents))
            		.replaceAll("\\{2}", String.valueOf(writtenEvents)));
        } catch (FileNotFoundException fileNotFoundException) {
            logger.insert(Messages.getString("OSMBufferConverter.InputFileNotFound")
            		.replaceAll("\\{0}", input.replaceAll("\\\\", "\\\\\\\\")));
        }
    }

    /**
     * Returns the page's remarks joined together, or null when there are none.
     */
    private String interpretPage(byte[] page, int length, FileWriter fileWriter) throws IOException,
            BufferSizeTooBigException {
        // The time and flags words read next need eight bytes.
        if (length < 8) {
            return Messages.getString("OSMBufferConverter.PageTooShort");
        }
        String result = "";
        int time = makeIntFromLittleEndian(page[0], page[1], page[2], page[3]);
        int flags = makeIntFromLittleEndian(page[4], page[5], page[6], page[7]);
        boolean isActive = (flags & FLAG_ACTIVE) != 0;
        boolean isInactive = (flags & FLAG_INACTIVE) != 0;
        // Active only gives "0" and inactive only gives "1"; the two checks below replace this
        // with "11" or "00" when both bits or neither bit is set.
        String activityState = isActive ? "0" : "1";
        if (isActive && isInactive) {
            result += Messages.getString("OSMBufferConverter.PageActiveInactive");
            activityState = "11";
        }
        if (!isActive && !isInactive) {
            result += Messages.getString("OSMBufferConverter.PageNotActiveNotInactive");
            activityState = "00";
        }
        int i;
        // A page whose first word is the guard sign is scanned from offset 0; the flags above then
        // come from that entry's length field.
        if (time == GUARD_SIGN) {
            i = 0;
        } else {
            i = 8;
        }
        for (; i < length - 4; i++) {
            int guard = makeIntFromLittleEndian(page[i], page[i + 1], page[i + 2], page[i + 3]);
            // The length field needs four more bytes, so a guard in the last eight bytes does not
            // start an entry.
            if (guard == GUARD_SIGN && i < length - 8) {
                // After this branch the scan resumes at i + 8 + dataLength: a guard at 8 with
                // length 20 moves it to 36.
                int dataLength = makeIntFromLittleEndian(page[i + 4], page[i + 4 + 1], page[i + 4 + 2],
                        page[i + 4 + 3]);
                // Entry data starts at i + 8 and must fit in the rest of the page: with length
                // 4096 and i 4000, at most 88 bytes are allowed.
                if (dataLength >= 0 && length - i - 8 >= dataLength) {
                    String msg = interpretEntry(activityState, page, i + 8, fileWriter);
                    if (msg != null) {
                        result += msg;
                    }
                } else {
                    result += Messages.getString("OSMBufferConverter.PageCorruptedAtOffset").replaceAll("\\{0}", 
                            String.valueOf(i));
                }
                // The entry is skipped even when it did not fit, so the scan moves past the
                // claimed entry; a negative length skips only the prefix.
                i += Math.max(0, Math.min(dataLength, length)) + 8 - 1;
            } else if (guard != 0) {
                // Zero words count as padding and are passed one byte at a time. Every offset
                // whose four-byte window is non-zero and not the guard is reported, so one stray
                // byte can give up to four remarks.
                result += Messages.getString("OSMBufferConverter.PageCorruptedNoGuardSign").replaceAll("\\{0}", 
                        String.valueOf(i));
            }
        }
        return result.length() == 0 ? null : result;
    }

    /**
     * Counts the entry, then builds a BufferEntry from the page and the entry's data offset and
     * writes it with the page's activity state; it always returns null.
     */
    private String interpretEntry(String activityState, byte[] page, int i, FileWriter writer)
            throws IOException, BufferSizeTooBigException {
        interpretedEvents++;
        new BufferEntry(this, page, i).write(writer, activityState);
        return null;
    }

    /**
     * The low word comes from b1 to b4 and the high word from b5 to b8. Masking keeps a negative
     * low word from filling the high bits, so bytes 01 00 00 00 02 00 00 00 give
     * 0x0000000200000001.
     */
    long makeLongFromLittleEndian(byte b1, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7, byte b8) {
        final long mask = 0xffffffffL;
        long l1 = (makeIntFromLittleEndian(b5, b6, b7, b8) & mask) << 32;
        long l2 = makeIntFromLittleEndian(b1, b2, b3, b4) & mask;
        return (l1) | (l2);
    }

    /**
     * Same byte order as makeIntFromLittleEndian, but computed in long so the result is unsigned:
     * ff ff ff ff gives 4294967295 rather than -1.
     */
    long makeLongFromLittleEndian(long b1, long b2, long b3, long b4) {
        return ((b4 & 0xff) << 24) | ((b3 & 0xff) << 16) | ((b2 & 0xff) << 8) | (b1 & 0xff);
    }

    /**
     * b1 is the least significant byte, so 0x34, 0x12, 0, 0 give 0x1234; a top byte of 0x80 or
     * more gives a negative int.
     */
    int makeIntFromLittleEndian(int b1, int b2, int b3, int b4) {
        return ((b4 & 0xff) << 24) | ((b3 & 0xff) << 16) | ((b2 & 0xff) << 8) | (b1 & 0xff);
    }

    /**
     * b1 is the most significant byte, so 0x12, 0x34, 0, 0 give 0x12340000.
     */
    int makeIntFromBigEndian(int b1, int b2, int b3, int b4) {
        return ((b1 & 0xff) << 24) | ((b2 & 0xff) << 16) | ((b3 & 0xff) << 8) | (b4 & 0xff);
    }

    /**
     * Gives a value from 0 to 65535; 0x12, 0x34 give 0x1234.
     */
    int makeIntFromBigEndian(int b1, int b2) {
        return ((b1 & 0xff) << 8) | (0xff & b2);
    }

    /**
     * b1 is the low byte, and the cast keeps the sign, so 0xff, 0xff give -1.
     */
    short makeShortFromLittleEndian(int b1, int b2) {
        return ((short) (((b2 & 0xff) << 8) | (0xff & b1)));
    }

}
