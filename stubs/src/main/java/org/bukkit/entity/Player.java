// Stand-in for the game server API (org.bukkit.entity): an online player (the running server implements it).
package org.bukkit.entity;

import java.net.InetSocketAddress;

import com.destroystokyo.paper.profile.PlayerProfile;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.WeatherType;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.PluginMessageRecipient;

public interface Player extends HumanEntity, OfflinePlayer, PluginMessageRecipient {
    /** Chunks sent around this player: the world's unless set for the player. */
    int getViewDistance();

    void setViewDistance(int viewDistance);

    int getSimulationDistance();

    void setSimulationDistance(int simulationDistance);

    String getDisplayName();

    void setDisplayName(String name);

    String getPlayerListName();

    void setPlayerListName(String name);

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    boolean isFlying();

    void setFlying(boolean value);

    float getFlySpeed();

    void setFlySpeed(float value);

    float getWalkSpeed();

    void setWalkSpeed(float value);

    int getFoodLevel();

    void setFoodLevel(int value);

    float getSaturation();

    void setSaturation(float value);

    int getLevel();

    void setLevel(int level);

    float getExp();

    void setExp(float exp);

    int getTotalExperience();

    void setTotalExperience(int exp);

    void kickPlayer(String message);

    int getPing();

    /** Sends the links the player's client shows in its pause menu. */
    void sendLinks(org.bukkit.ServerLinks links);
    boolean canSee(Player player);

    /** Hides the entity from this player (until the plugin shows it again). */
    void hideEntity(Plugin plugin, Entity entity);

    /** Shows the entity to this player, also one not visible by default. */
    void showEntity(Plugin plugin, Entity entity);

    boolean canSee(Entity entity);

    void hidePlayer(Plugin plugin, Player player);

    void showPlayer(Plugin plugin, Player player);

    InetSocketAddress getAddress();

    void updateInventory();

    void saveData();

    boolean isSneaking();

    void setSneaking(boolean sneak);

    boolean isSprinting();

    void setSprinting(boolean sprinting);

    boolean performCommand(String command);

    /** The player says the text in chat (a command when it starts with "/"). */
    void chat(String msg);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void giveExp(int amount);

    boolean getAffectsSpawning();

    void setAffectsSpawning(boolean affects);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, String sound, float volume, float pitch);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    void setPlayerListHeaderFooter(String header, String footer);

    void loadData();

    void sendExperienceChange(float progress);

    PlayerProfile getPlayerProfile();

    void setPlayerProfile(PlayerProfile profile);

    void sendActionBar(String message);

    void setBedSpawnLocation(Location location);

    AdvancementProgress getAdvancementProgress(Advancement advancement);

    void setPlayerTime(long time, boolean relative);

    long getPlayerTime();

    long getPlayerTimeOffset();

    boolean isPlayerTimeRelative();

    void resetPlayerTime();

    void setCompassTarget(Location location);

    Location getCompassTarget();

    WeatherType getPlayerWeather();

    void setPlayerWeather(WeatherType type);

    void resetPlayerWeather();

    /** Opens the written book for the player to read, without it being in the inventory. */
    void openBook(org.bukkit.inventory.ItemStack book);

    /** Opens the sign's text editor on the player's screen, for the face given. */
    void openSign(org.bukkit.block.Sign sign, org.bukkit.block.sign.Side side);

    /** Shows the dialog screen (Paper's API; there it comes with the adventure audience). */
    void showDialog(io.papermc.paper.dialog.Dialog dialog);
}
