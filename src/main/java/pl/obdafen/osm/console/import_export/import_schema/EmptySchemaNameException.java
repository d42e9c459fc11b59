/*
 * Checked exception with no fields; its type alone reports the condition.
 */
package pl.obdafen.osm.console.import_export.import_schema;

public class EmptySchemaNameException extends Exception {
}
