/*
 * Empty class whose instance DiscordSRVManager subscribes to the DiscordSRV API; it declares no
 * members.
 */
package com.Quarilor.CMI.Modules.DiscordSRV;

public class DiscordSRVListener {
}
