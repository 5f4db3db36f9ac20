// Stand-in game server: a player's progress in one advancement (criteria awarded, with dates); a completed one with a toast prints it.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;

public class StandInAdvancementProgress implements AdvancementProgress {
    private final Advancement advancement;
    private final StandInPlayer player;
    private final Map<String, Date> awarded = new LinkedHashMap<>();

    StandInAdvancementProgress(Advancement advancement, StandInPlayer player) {
        this.advancement = advancement;
        this.player = player;
    }

    public Advancement getAdvancement() {
        return advancement;
    }

    /** Done when every criterion is awarded. */
    public synchronized boolean isDone() {
        return awarded.keySet().containsAll(advancement.getCriteria());
    }

    public synchronized boolean awardCriteria(String criteria) {
        if (!advancement.getCriteria().contains(criteria) || awarded.containsKey(criteria))
            return false;
        // Completion fires no PlayerAdvancementDoneEvent here and gives no rewards or chat
        // announcement. The real server does all three.
        awarded.put(criteria, new Date());
        // Completing an advancement that shows a toast prints it: "[NAME] [toast] TITLE"
        if (isDone() && advancement instanceof StandInAdvancement && ((StandInAdvancement) advancement).isShowToast() && player != null && player.isOnline())
            player.server.getOutput().print(player.getName(), "[toast] " + ((StandInAdvancement) advancement).getTitle());
        return true;
    }

    public synchronized boolean revokeCriteria(String criteria) {
        return awarded.remove(criteria) != null;
    }

    public synchronized Date getDateAwarded(String criteria) {
        return awarded.get(criteria);
    }

    public synchronized Collection<String> getRemainingCriteria() {
        Collection<String> rest = new ArrayList<>(advancement.getCriteria());
        rest.removeAll(awarded.keySet());
        return rest;
    }

    public synchronized Collection<String> getAwardedCriteria() {
        return new ArrayList<>(awarded.keySet());
    }
}
