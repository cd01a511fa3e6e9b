package app.model;

/**
 * Base is the marker supertype shared by Tagged and Tagged.Leaf; it declares no members.
 */
public interface Base {
}
