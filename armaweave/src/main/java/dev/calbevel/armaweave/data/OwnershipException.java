/*
 * An IllegalStateException subtype that carries only a message.
 */
package dev.calbevel.armaweave.data;

public final class OwnershipException extends IllegalStateException
{
	public OwnershipException(String message)
		{ super(message); }
}
