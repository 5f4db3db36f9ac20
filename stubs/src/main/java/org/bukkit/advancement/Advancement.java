// Stand-in for the game server API (org.bukkit.advancement): an advancement.
package org.bukkit.advancement;

import java.util.Collection;

import org.bukkit.Keyed;

public interface Advancement extends Keyed {
    /** The names of the criteria to complete. */
    Collection<String> getCriteria();
}
