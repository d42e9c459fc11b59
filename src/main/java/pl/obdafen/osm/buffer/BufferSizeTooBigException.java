package pl.obdafen.osm.buffer;

/**
 * Exception used while reading memory buffers.
 * 
 * Signals that the event raw data size of an entry is greater than 
 * it is supported by the program.
 *
 */
public class BufferSizeTooBigException extends Exception {
	public BufferSizeTooBigException() {
		super();
	}
	/**
	 * BufferEntry passes a text from Messages as the message.
	 */
	public BufferSizeTooBigException(String message) {
		super(message);
	}
}
