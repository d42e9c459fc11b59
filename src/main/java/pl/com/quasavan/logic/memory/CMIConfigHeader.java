/*
 * Parses the start of a file's bytes into six 4-byte fields at offsets 0, 4, 8, 12, 16 and 28,
 * leaving bytes 20 to 27 unread. Both constructors allocate the arrays first and then fill them in
 * a fixed order. The getters return the field arrays themselves.
 */
package pl.com.quasavan.logic.memory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.poi.util.IOUtils;

import pl.com.quasavan.tools.FileExtractor;

public class CMIConfigHeader {
	private final int NUMBER_OF_PARAMETER_TYPES = 11;

	private byte[] crc32;
	private byte[] configVersion;
	private byte[] pool;
	private byte[] end;
	private byte[] reserved;
	private byte[] deviceTypePointer;

	public CMIConfigHeader(byte[] cmiFileBytes) throws IOException {
		initializeFields();

		extractAllFields(cmiFileBytes);
	}

	/**
	 * Allocation happens after the read, so if reading the stream fails every field stays null and
	 * only a trace is printed.
	 */
	public CMIConfigHeader(BufferedInputStream bufferedInputStream) {

		try {

			byte[] cmiFileBytes = IOUtils.toByteArray(bufferedInputStream);

			initializeFields();

			extractAllFields(cmiFileBytes);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must run before extractAllFields, which fills these existing arrays rather than creating
	 * them.
	 */
	private void initializeFields() {
		crc32 = new byte[4];
		configVersion = new byte[4];
		pool = new byte[4];
		end = new byte[4];
		reserved = new byte[4];
		deviceTypePointer = new byte[4];
	}

	private void extractAllFields(byte[] cmiFileBytes) throws IOException {
		extractCrcFromFile(cmiFileBytes);
		extractConfigVersionFromFile(cmiFileBytes);
		extractPoolFromFile(cmiFileBytes);
		extractEndFromFile(cmiFileBytes);
		extractReservedFromFile(cmiFileBytes);
		extractDeviceTypePointerFromFile(cmiFileBytes);
	}

	private void extractCrcFromFile(byte[] cmiFileBytes) {
		FileExtractor.extractBytes(cmiFileBytes, crc32, 0);
	}

	private void extractConfigVersionFromFile(byte[] cmiFileBytes) {
		FileExtractor.extractBytes(cmiFileBytes, configVersion, 4);
	}

	private void extractPoolFromFile(byte[] cmiFileBytes) {
		FileExtractor.extractBytes(cmiFileBytes, pool, 8);
	}

	private void extractEndFromFile(byte[] cmiFileBytes) {
		FileExtractor.extractBytes(cmiFileBytes, end, 12);
	}

	private void extractReservedFromFile(byte[] cmiFileBytes) {
		FileExtractor.extractBytes(cmiFileBytes, reserved, 16);
	}

	private void extractDeviceTypePointerFromFile(byte[] cmiFileBytes) {
		// CMIConfig uses the value read here as an offset back into the same file bytes.
		FileExtractor.extractBytes(cmiFileBytes, deviceTypePointer, 28);
	}

	public byte[] getCrc32() {
		return crc32;
	}

	public byte[] getEnd() {
		return end;
	}

	public byte[] getDeviceTypePointer() {
		return deviceTypePointer;
	}

	/**
	 * Reads the end field as a big-endian int, so the bytes 00 00 04 00 yield 1024.
	 */
	public int getFileSize() {
		ByteBuffer buffer = ByteBuffer.wrap(end);
		return buffer.getInt();
	}
}
