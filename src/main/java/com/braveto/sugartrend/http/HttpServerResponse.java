package com.braveto.sugartrend.http;

import android.util.Log;

import java.net.HttpURLConnection;

/**
 * The outcome of one HttpPostClient call: the HTTP status, the body of a 200 reply, or the
 * connection error. Anything but a 200 with no connection error counts as an error.
 */
public class HttpServerResponse {

	public int mstatus;
	private String serverResponse;
	private boolean connectionError;
	private Exception exception;

	public HttpServerResponse() {
	}

	public HttpServerResponse(boolean connectionError) {
		this.connectionError = connectionError;
	}

	public void setServerResponse(String serverResponse) {
		this.serverResponse = serverResponse;
	}

	public void setConnectionError(boolean connectionError) {
		this.connectionError = connectionError;
	}

	public void setexception(Exception exception) {
		this.exception = exception;
	}

	public boolean hasError() {
		return connectionError || mstatus != HttpURLConnection.HTTP_OK;
	}

	/**
	 * The exception's message, or the HTTP status when there was none.
	 */
	public String error() {
		if (exception != null) {
			return String.valueOf(exception.getMessage());
		}
		return "HTTP status " + mstatus;
	}

	public String response() {
		return serverResponse;
	}

	public void print() {
		Log.v("Heka", "status " + mstatus + (hasError() ? " error " + error() : ""));
		Log.v("Heka", String.valueOf(serverResponse));
	}
}
