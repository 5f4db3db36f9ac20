// Stand-in game server: an advancement a plug-in added from the game's JSON form (its criteria and how it is shown).
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class StandInAdvancement implements Advancement {
    private final NamespacedKey key;
    private final List<String> criteria;
    private final String title;
    private final boolean showToast;

    private StandInAdvancement(NamespacedKey key, List<String> criteria, String title, boolean showToast) {
        this.key = key;
        this.criteria = criteria;
        this.title = title;
        this.showToast = showToast;
    }

    /** Reads "criteria" (their names) and "display" (title text, show_toast, true by default). */
    static StandInAdvancement fromJson(NamespacedKey key, String json) {
        JsonObject root;
        try {
            root = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Bad advancement " + key + ": " + e.getMessage());
        }
        List<String> criteria = new ArrayList<>();
        if (root.has("criteria") && root.get("criteria").isJsonObject())
            criteria.addAll(root.getAsJsonObject("criteria").keySet());
        String title = "";
        boolean toast = false;
        if (root.has("display") && root.get("display").isJsonObject()) {
            JsonObject display = root.getAsJsonObject("display");
            title = text(display.get("title"));
            toast = !display.has("show_toast") || display.get("show_toast").getAsBoolean();
        }
        return new StandInAdvancement(key, criteria, title, toast);
    }

    /** The plain text of a text component: a string, or "text" plus its "extra" parts. */
    private static String text(JsonElement e) {
        if (e == null || e.isJsonNull())
            return "";
        if (e.isJsonPrimitive())
            return e.getAsString();
        if (e.isJsonArray()) {
            StringBuilder sb = new StringBuilder();
            for (JsonElement one : e.getAsJsonArray())
                sb.append(text(one));
            return sb.toString();
        }
        JsonObject o = e.getAsJsonObject();
        // Only "text" and "extra" are read, so "translate" and other kinds of component give empty
        // text here. The game renders those kinds.
        StringBuilder sb = new StringBuilder(o.has("text") ? o.get("text").getAsString() : "");
        if (o.has("extra"))
            sb.append(text(o.get("extra")));
        return sb.toString();
    }

    public NamespacedKey getKey() {
        return key;
    }

    public Collection<String> getCriteria() {
        return Collections.unmodifiableList(criteria);
    }

    String getTitle() {
        return title;
    }

    boolean isShowToast() {
        return showToast;
    }
}
