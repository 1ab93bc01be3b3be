package com.galleno.rtmp;

// AMF 0 data types as described in the AMF0 spec
/*
 * AMF 0 Types
number-marker 0x00 A Number type is a IEEE 64-bit double precision floating point number. All AMF numbers are encoded as this type.
boolean-marker 0x01 The Boolean type contains a single byte, which if zero represents "false", otherwise representing "true".
string-marker 0x02 A String is a 16-bit unsigned integer, which holds the length of the string, followed by a UTF-8 string of that length. There is no null (0x0000) terminator.
object-marker 0x03 An Object is a series of key / value pairs terminated by an object end marker (0x000009). For each pair, the key is a String (without the type marker) and the value is any type (except object end marker).
object_end-marker 0x09 An object end marker indicates the end of a series of key / value pairs.
null-marker 0x05 A Null contains no value, but instead represents the concept of "no value".
undefined-marker 0x06 An Undefined contains no value, but represents the concept of "non-existent value".
reference-marker 0x07 A reference is a 16-bit integer which references objects sent earlier during serialization. The references are numbered in order of appearance, beginning with zero.
ecma-array-marker 0x08 An ECMA Array is a series of object properties, like in the object.
strict-array-marker 0x0A A strict array is a collection of unkeyed values, similar to classic ActionScript arrays.
date-marker 0x0B A date is represented as a ECMA-262 date; that is a double milliseconds since epoch (UTC) and a 16-bit time-zone.
long-string-marker 0x0C A long string is similar to string, but with a 32-bit size.
unsupported-marker 0x0D This type marker is used to signify that some of the data in this packet is not supported.
recordset-marker 0x0E This type of marker indicates that this type is a recordset. This type is unused.
xml-document-marker 0x0F This type marker indicates the presence of an XML document.
typed-object-marker 0x10 This type marker indicates a typed object, which is like an object, except tagged with the object type.
 */

public class RtmpAmf0Types {
  /**
   * Wire marker values for the AMF0 types this package uses. This is only a subset of the markers
   * listed above.
   */
  public static final int Number = 0;
  public static final int Boolean = 1;
  public static final int String = 2;
  public static final int Object = 3;
  /**
   * There is no constant for undefined (6) or reference (7).
   */
  public static final int Null = 5;
  /**
   * Array is the ECMA array marker 8, not the strict array marker.
   */
  public static final int Array = 8;
  /**
   * 9 is the final byte of the 0x00 0x00 0x09 object end sequence.
   */
  public static final int ObjectEnd = 9;
  /**
   * Strict array marker 0x0A.
   */
  public static final int StrictArray = 10;
}
