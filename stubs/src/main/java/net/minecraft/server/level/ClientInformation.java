// Stand-in for the game's server classes (net.minecraft.server.level): the settings a game client reports.
package net.minecraft.server.level;

public record ClientInformation(String language, int viewDistance, boolean chatColors, int modelCustomisation, boolean textFilteringEnabled,
    boolean allowsListing) {

    public static final int MAX_LANGUAGE_LENGTH = 16;

    /** What a client that sent nothing counts as having. */
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2, true, 0, false, false);
    }
}
