// Stand-in for the DiscordSRV plug-in's API (github.scarsz.discordsrv.api): the order subscribers are called in.
package github.scarsz.discordsrv.api;

/**
 * Subscribers are called from LOWEST to MONITOR; MONITOR only looks at the outcome.
 */
public enum ListenerPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
