package com.m2m.ui;

/**
 * Unchecked failure of the app, wrapping the cause or carrying a message.
 */
public class IslandException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IslandException(Throwable cause) {
		super(cause);
	}

	public IslandException(String message) {
		super(message);
	}
}
