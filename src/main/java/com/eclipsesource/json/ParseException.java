package com.eclipsesource.json;

/**
 * Thrown when a character that is not valid JSON is encountered.
 */
public class ParseException extends RuntimeException {

  private final Location location;

  ParseException(String message, Location location) {
    // The message carries the location text, so getMessage already reports where parsing failed.
    super(message + " at " + location);
    this.location = location;
  }

  public Location getLocation() {
    return location;
  }

  public int getOffset() {
    return location.offset;
  }

  public int getLine() {
    return location.line;
  }

  public int getColumn() {
    return location.column;
  }

}
