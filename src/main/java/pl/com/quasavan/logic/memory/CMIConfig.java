/*
 * Loads a whole file into memory and hands the bytes to CMIConfigHeader to parse its fixed header.
 * It then uses the header's device-type pointer to locate a 2-byte device type in the same bytes,
 * which getDeviceType returns as a number.
 */
package pl.com.quasavan.logic.memory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.poi.util.IOUtils;

import pl.com.quasavan.tools.FileExtractor;
import pl.com.quasavan.tools.HexConverter;

public class CMIConfig {
	private CMIConfigHeader cmiConfigHeader;
	private byte[] deviceType = new byte[2];

	private File cmiFile;

	private byte[] cmiFileBytes;

	/**
	 * If reading fails the error is only printed, so cmiConfigHeader and cmiFileBytes can stay null
	 * and the device type stays 0, UNKNOWN.
	 */
	public CMIConfig(File cmiFile) {
		this.cmiFile = cmiFile;

		try {
			
			try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(this.cmiFile))) {

			cmiFileBytes = IOUtils.toByteArray(bufferedInputStream);

			initializeCmiConfig(cmiFileBytes);

			bufferedInputStream.close();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException | IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	private void initializeCmiConfig(byte[] cmiFileBytes) throws IOException {
		cmiConfigHeader = new CMIConfigHeader(cmiFileBytes);
		// Allocating a fresh 2-byte array here means a second parse never keeps bytes left over
		// from an earlier one.
		deviceType = new byte[2];
		extractDeviceTypeFromFile(cmiConfigHeader.getDeviceTypePointer());
	}

	private void extractDeviceTypeFromFile(byte[] deviceTypePointer) {
		// The pointer value is shifted by 2, so the copy starts two bytes after the position the
		// header points to.
		int deviceTypeOffset = HexConverter.hexToInt(deviceTypePointer) + 2;
		FileExtractor.extractBytes(cmiFileBytes, deviceType, deviceTypeOffset);
	}

	
	/**
	 * ByteBuffer reads big-endian by default, so the stored bytes 0x00 0x05 give 5 and the bytes
	 * 0x01 0x00 give 256.
	 */
	public short getDeviceType() {
		ByteBuffer byteBuffer = ByteBuffer.wrap(deviceType);

		return byteBuffer.getShort();
	}
}
