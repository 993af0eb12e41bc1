/*
 * Stand-in for Cordova 2.x (PhoneGap) PluginResult: a status and a JSON-encoded message.
 */
package org.apache.cordova.api;

import org.json.JSONObject;

public class PluginResult {
	private final int status;
	private final String message;
	private boolean keepCallback = false;

	public PluginResult(Status status) {
		// Cordova sends a fixed status text here, OK included; this stub sends no message for OK
		// and the status name otherwise.
		this(status == Status.OK ? null : JSONObject.quote(status.name()), status);
	}

	public PluginResult(Status status, String message) {
		this(JSONObject.quote(message), status);
	}

	public PluginResult(Status status, JSONObject message) {
		this(message.toString(), status);
	}

	public PluginResult(Status status, int i) {
		this("" + i, status);
	}

	public PluginResult(Status status, boolean b) {
		this("" + b, status);
	}

	/** The message already in JSON. */
	private PluginResult(String encoded, Status status) {
		this.status = status.ordinal();
		this.message = encoded;
	}

	public void setKeepCallback(boolean b) {
		this.keepCallback = b;
	}

	public int getStatus() {
		return status;
	}

	/** The message as JSON, or null when there is none. */
	public String getMessage() {
		return message;
	}

	public boolean getKeepCallback() {
		return keepCallback;
	}

	public enum Status {
		NO_RESULT, OK, CLASS_NOT_FOUND_EXCEPTION, ILLEGAL_ACCESS_EXCEPTION, INSTANTIATION_EXCEPTION,
		MALFORMED_URL_EXCEPTION, IO_EXCEPTION, INVALID_ACTION, JSON_EXCEPTION, ERROR
	}
}
