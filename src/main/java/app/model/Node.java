package app.model;

/**
 * Node is the marker supertype that Labeled refines; it declares no members.
 */
public interface Node {
}
