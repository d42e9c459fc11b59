/*
 * Checked exception carrying an error code and an optional description. Its text forms fall back
 * to the code alone when the description is null.
 */
package pl.obdafen.osm.console.import_export.import_schema;

public class NotAuthorizedException extends Exception {
	String _code;
	String _message;
	
	
	@Override
	public String getMessage() {
		return _message != null ? _message : _code;
	}
	
	@Override
	public String toString() {
		return _message != null ? _code + " : " + _message : _code; //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Produces two tab-indented CRLF lines. For example, code X with a null description gives
	 * "errorCode = X" and an empty errorDesc.
	 */
	public String toLogInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("\terrorCode = ").append(_code).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("\terrorDesc = ").append(_message != null ? _message : "").append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return sb.toString();
	}
	
	public NotAuthorizedException(String errorCode, String errorDesc) {
		_code = errorCode;
		_message = errorDesc;
	}
}
