package dev.calbevel.armaweave.net;

import dev.calbevel.armaweave.net.cookie.Cookie;

import java.util.List;

/**
 * Where the host sees the cookies it governs and clears them.
 */
public interface CookieAccess {
	/** Every cookie. */
	List<Cookie> all();

	/** Drops them all. */
	void clear();

	/** Drops cookies since {@code millis}. */
	int clearSince(long millis);
}
