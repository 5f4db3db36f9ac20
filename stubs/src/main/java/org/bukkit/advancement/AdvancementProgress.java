// Stand-in for the game server API (org.bukkit.advancement): a player's progress in one advancement.
package org.bukkit.advancement;

import java.util.Collection;
import java.util.Date;

public interface AdvancementProgress {
    Advancement getAdvancement();

    boolean isDone();

    boolean awardCriteria(String criteria);

    boolean revokeCriteria(String criteria);

    Date getDateAwarded(String criteria);

    Collection<String> getRemainingCriteria();

    Collection<String> getAwardedCriteria();
}
