/*
 * Enum of load failure kinds; ordinal() follows declaration order, so inserting a constant shifts
 * the ordinals of those after it.
 */
package dev.calbevel.armaweave.embed;

/**
 * Why a document load failed.
 */
public enum LoadError
{
  INVALID_ADDRESS,
  UNSUPPORTED,
  ADDRESS_REFUSED,
  TLS,
  CERT_REVOKED,
  BLOCKED_PORT,
  BLOCKED_MIXED,
  BLOCKED,
  NETWORK,
  NAME_NOT_RESOLVED,
  CONNECTION_REFUSED,
  CONNECTION_RESET,
  TIMED_OUT,
  TOO_MANY_REDIRECTS,
  FILE,
  EMPTY_HTTP_ERROR,
  BROKEN_PAGE,
  INTEGRITY
}
