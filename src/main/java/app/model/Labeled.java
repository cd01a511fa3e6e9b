/*
 * Declares an empty subtype of Node with no members of its own.
 */
package app.model;

public interface Labeled extends Node {
}
