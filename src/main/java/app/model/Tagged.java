/*
 * Declares Tagged and a nested Leaf, both empty subtypes of Base.
 */
package app.model;

public interface Tagged extends Base {
  /**
   * Leaf extends Base directly, not Tagged, so a Leaf is not a Tagged.
   */
  public interface Leaf extends Base {
  }
}
