/*
 * Keeps one accepted sign-in code and its address, guarded by the object's lock. received records
 * a new pair only when the predicate admits the address, shows checks a pair against it, and
 * cleared resets both. An empty code never matches, so the cleared state shows nothing.
 */
package com.callaza.soundstage.core;

import java.util.function.Predicate;

/**
 * The sign-in code last accepted, and the address it came from. Held only in memory.
 */
public final class AcceptedSignIn
{
	private String code = "";
	private String address = "";

	/** Forgets the accepted code and address. */
	public synchronized void cleared()
	{
		code = "";
		address = "";
	}

	/**
	 * Accepts a non-empty code from an address {@code contactable} admits. The code already accepted
	 * is not taken again.
	 */
	public synchronized void received( String acceptedCode, String acceptedAddress, Predicate<String> contactable )
	{
		// A repeat of the current code returns here before the predicate runs, so contactable is
		// not asked again about it.
		if ( acceptedCode == null || acceptedCode.isEmpty() || acceptedCode.equals( this.code ) || acceptedAddress == null )
			return;
		if ( !contactable.test( acceptedAddress ) )
			return;
		this.code = acceptedCode;
		this.address = acceptedAddress;
	}

	/** Whether {@code grantedCode} is the accepted code and {@code grantedAddress} the address it came from. */
	public synchronized boolean shows( String grantedCode, String grantedAddress )
	{
		return grantedCode != null && !grantedCode.isEmpty() && grantedCode.equals( this.code ) && this.address.equals( grantedAddress );
	}
}
