/*
 * Declares the four RecordSourceType constants; their order fixes each ordinal.
 */
package app.data;

public enum RecordSourceType{
  BY_SERVICE,
  BY_USER,
  BY_GROUP,
  BY_TEXT
}
