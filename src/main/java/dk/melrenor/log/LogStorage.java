/*
 * An empty class with no fields or methods.
 */
package dk.melrenor.log;

public class LogStorage {
}
