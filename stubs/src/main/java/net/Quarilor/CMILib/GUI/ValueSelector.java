// Replacement of the maker's library: the answer of a picker window.
package net.Quarilor.CMILib.GUI;

/**
 * Told the value the player picked in a picker window.
 */
public abstract class ValueSelector<T> {

    public abstract void select(T selected);
}
