/*
 * Runtime failure for a page that can't be rendered; a positive line is appended to the message as
 * " (line N)" and kept for callers, while zero leaves the message unchanged.
 */
package dev.calbevel.armaweave;

/** Thrown when a page can't be rendered, with the source line when one is known. */
public class ViewException extends RuntimeException {
  private final int line;

  public ViewException(String message, int line) {
    super(line > 0 ? message + " (line " + line + ")" : message);
    this.line = line;
  }

  public ViewException(String message, int line, Throwable cause) {
    super(line > 0 ? message + " (line " + line + ")" : message, cause);
    this.line = line;
  }

  /** Source line, or 0 when no line is known. */
  public int line() {
    return line;
  }
}
