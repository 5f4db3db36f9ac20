// Stand-in for Paper's API (io.papermc.paper): what build of the server is running (its presence marks a Paper server).
package io.papermc.paper;

public interface ServerBuildInfo {
    /** E.g. "Paper". */
    String brandName();

    /** E.g. "1.21.1". */
    String minecraftVersionId();

    String minecraftVersionName();
}
