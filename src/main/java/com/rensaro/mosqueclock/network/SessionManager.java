/*
 * Keeps an in-memory map from session id to SessionData, keyed by the __SESSION_ID__ cookie.
 * getSession finds or creates the session for a request, and destroySession removes it and clears
 * the cookie. loadSessions replaces the whole map with one read from a file. getSession and
 * destroySession synchronize on the class, so id creation and map changes don't interleave across
 * request threads.
 */
package com.rensaro.mosqueclock.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

import fi.iki.elonen.NanoHTTPD.CookieHandler;

public class SessionManager
{
	/**
	 * This relative path is resolved against the process working directory.
	 */
	private static final File sessionFile = new File("./.sessions");

	/**
	 * SecureRandom is used so that an id can't be predicted from earlier ones.
	 */
	private static final Random random = new SecureRandom();
	private static final char[] hexDigits = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	private static HashMap<String, SessionData> sessions;

	static
	{
		sessions = new HashMap<String, SessionData>();
	}

	/**
	 * Gets a session (creating a new session if needed)
	 * 
	 * @param cookies
	 *            The request cookies holding the session ID
	 * @return The SessionData
	 */
	public static synchronized SessionData getSession(CookieHandler cookies)
	{
		// A missing cookie means a new client, so a fresh id is made and set on the response with
		// an expiry argument of 1.
		String sessionId = cookies.read("__SESSION_ID__");
		if (sessionId == null)
		{
			sessionId = newSessionId();
			cookies.set("__SESSION_ID__", sessionId, 1);
		}
		// An id from the cookie that the map doesn't know, for example after the map was replaced,
		// gets an empty session under that same id.
		if (!sessions.containsKey(sessionId))
			sessions.put(sessionId, new SessionData(sessionId));

  		return sessions.get(sessionId);
	}

	/**
	 * Loads sessions from the disk
	 * 
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static void loadSessions() throws IOException, ClassNotFoundException
	{
		if (sessionFile.exists())
		{
			try (FileInputStream fis = new FileInputStream(sessionFile);
					ObjectInputStream ois = new ObjectInputStream(fis)) {
				// The map is replaced wholesale, so sessions created before loading are dropped. A
				// missing file leaves the map unchanged.
				sessions = (HashMap<String, SessionData>) ois.readObject();
			}
		}
	}

	/**
	 * Generates a random session ID
	 * 
	 * @return The ID generated
	 */
	private static String generateId()
	{
		// 24 characters, each one of 16 hex digits, give 96 random bits per id.
		StringBuilder builder = new StringBuilder(24);
		for (int i = 0; i < 24; ++i)
			builder.append(hexDigits[random.nextInt(hexDigits.length)]);
		return builder.toString();
	}

	public static synchronized void destroySession(CookieHandler cookies) {
		// The cookie is read before it is deleted. Removing an unknown or null id leaves the map
		// unchanged.
		sessions.remove(cookies.read("__SESSION_ID__"));
		cookies.delete("__SESSION_ID__");
	}
	/**
	 * Generates a session ID not used by any current session
	 * 
	 * @return A unique ID
	 */
	private static String newSessionId()
	{
		String id;
		// Loops until the id is not already a key. It runs under getSession's lock, so no other
		// thread can take the id in between.
		do
		{
			id = generateId();
		}
		while (sessions.containsKey(id));
		return id;
	}
}
