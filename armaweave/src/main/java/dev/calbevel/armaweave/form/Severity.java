/*
 * Notice urgency; the renderer lowercases the name into a class.
 */
package dev.calbevel.armaweave.form;

/** How urgent a notice is. */
public enum Severity {
	INFO, WARNING, ERROR, SUCCESS
}
