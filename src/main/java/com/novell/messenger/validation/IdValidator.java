package com.novell.messenger.validation;

/**
 * Address and ID validation utilities.
 */
public class IdValidator {
  /**
   * Key bytes.
   */
  private static final byte[] keyBytes = new byte[] {
      0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00
  };
  
  /**
   * Check whether a string is a distinguished name (contains '=' but no '@')
   * or an encoded ID.
   * 
   * @param address the string to check
   * @return true if the string is a distinguished name or an encoded ID
   */
  public static boolean isValidAddress(String address)
  {
      return ((address != null) &&
              ((address.indexOf("=") >= 0 &&
              address.indexOf("@") < 0) || isEncodedId(address)));
  }

  /**
   * Check whether a string looks like an encoded ID: 24 characters long and
   * containing neither '=' nor '@'.
   * 
   * @param id the string to check
   * @return true if the string looks like an encoded ID
   */
  public static boolean isEncodedId(String id) {
    // The length is counted in Java chars, so exactly 24 are needed. Any '=' or '@' rules the
    // string out even at that length.
    return ((id != null) && (id.length() == 24) && (id.indexOf("=") < 0) && (id.indexOf("@") < 0));
  }

  /**
   * Check to see if a string is null or contains no characters.
   * 
   * @param value the string to test
   * @return true if the string is null or an empty string
   */
  public static boolean isEmpty(String value) {
    // A string of only whitespace is not empty here.
    return (value == null || value.length() == 0);
  }
}
