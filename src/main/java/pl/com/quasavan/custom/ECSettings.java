/*
 * Stores a device's counter type and counter serial list in a file in the working directory using
 * Java serialization. The file name joins "ec_", the device type, the serial and ".map", so "lx"
 * and "A1" give "ec_lxA1.map".
 */
package pl.com.quasavan.custom;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

class ECSettings implements Serializable {
	private static final long serialVersionUID = -3187731903556637155L;
	String strCounterType;
	String[] aryCountersSerialNumbers;

	/**
	 * Returns true on success. On failure it prints the stack trace and returns false.
	 */
	boolean save(String dt, String sn) {
		String filename = "ec_"+dt+sn+".map";
		try (FileOutputStream fileOutputStream = new FileOutputStream(new File(filename));
				ObjectOutputStream objectOutputStream = new ObjectOutputStream(
					fileOutputStream)) {
			objectOutputStream.writeObject(this);
			objectOutputStream.close();
			return true;
		} catch (FileNotFoundException exception) {
			exception.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns null if the file is missing, unreadable or holds an unknown class, after printing
	 * the stack trace.
	 */
	static ECSettings load(String dt, String sn) {
		String filename = "ec_"+dt+sn+".map";
		try (FileInputStream fileInputStream = new FileInputStream(new File(filename));
				ObjectInputStream objectInputStream = new ObjectInputStream(
					fileInputStream)) {
			ECSettings settings = (ECSettings) objectInputStream.readObject();
			objectInputStream.close();			
			return settings;
		} catch (FileNotFoundException exception) {
			exception.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
}
