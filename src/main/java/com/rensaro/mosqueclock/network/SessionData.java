/*
 * Holds one session's values as a map from name to Serializable, so the whole object can go
 * through Java serialization. SessionManager keeps one of these per session id.
 */
package com.rensaro.mosqueclock.network;

import java.io.Serializable;
import java.util.HashMap;

public class SessionData implements Serializable {

	private final String sessionId;
	/**
	 * Values must be Serializable so that the session can be serialized. A key that was never set
	 * reads back as null.
	 */
	private HashMap<String, Serializable> values;

	/**
	 * Creates a new Session with the given id
	 * 
	 * @param sessionId
	 *            The ID of the session
	 */
	public SessionData(String sessionId) {
		values = new HashMap<String, Serializable>();
		this.sessionId = sessionId;
	}

	/**
	 * Gets an item from the session.
	 * 
	 * @param key
	 *            The object to retrieve
	 * @return The value
	 */
	public Serializable getValue(String key) {
		return values.get(key);
	}

	/**
	 * Sets an item in the session
	 * 
	 * @param key
	 *            The name of the item
	 * @param value
	 *            The item to store
	 */
	public void setValue(String key, Serializable value) {
		values.put(key, value);
	}
}
