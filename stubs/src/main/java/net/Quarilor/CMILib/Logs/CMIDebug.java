// Replacement of the maker's library: debug output to the server console.
package net.Quarilor.CMILib.Logs;

public class CMIDebug {

    /** Prints the values, separated by spaces, on the console as one debug line. */
    public static void c(Object... values) {
        StringBuilder sb = new StringBuilder("[CMI debug]");
        for (Object one : values)
            sb.append(' ').append(one);
        org.bukkit.Bukkit.getLogger().info(sb.toString());
    }

    /** The same debug line as c. */
    public static void d(Object... values) {
        c(values);
    }
}
