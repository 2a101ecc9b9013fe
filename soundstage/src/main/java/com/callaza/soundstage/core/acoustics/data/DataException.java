package com.callaza.soundstage.core.acoustics.data;

/** A clause fails the data set's contract. The message names the file and, where known, the line. */
public final class DataException extends RuntimeException {

  public DataException(String file, int line, String message) {
    super(line > 0 ? file + " line " + line + ": " + message : file + ": " + message);
  }
}
