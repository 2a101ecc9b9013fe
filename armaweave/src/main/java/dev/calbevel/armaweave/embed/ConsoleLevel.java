/*
 * Lists the severities a Console event can carry.
 */
package dev.calbevel.armaweave.embed;

public enum ConsoleLevel {
	LOG,
	INFO,
	WARN,
	ERROR,
	DEBUG
}
