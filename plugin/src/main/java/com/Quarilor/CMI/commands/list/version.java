/*
 * Reports the plugin, library, server, economy and module state to the sender as a block of locale
 * messages. perform collects version data on an async task: version-check results, server type and
 * build parsed from the Bukkit version string, and the Vault version with its support marker. It
 * then switches back to the main thread with CMIScheduler.runTask to read the CMILib version and
 * send every line. getExtra registers the default templates whose bracketed placeholders perform
 * fills. The command returns before any output is produced.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.CMIOnEnable;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.ModuleHandling.CMIModule;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.HashSet;
import java.util.Set;

import net.Quarilor.CMILib.Container.CMIText;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public class version implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
        cfg.get("cmiVersion", "{gcp}CMI: {gcs}[version]");
        cfg.get("cmiVersionNew", "{gcp}-> [newVersion]");

        cfg.get("dbType", " {gcn}[db]");
        cfg.get("newServer", "{gcp}Server: {gcs}[version]");
        cfg.get("Economy", "{gcp}CMI economy: {gcs}[state] ");

        cfg.get("Chat", "{gcp}CMI Chat: {gcs}[state] ");
        cfg.get("CMIB", "{gcp}CMIB ");

        cfg.get("newVault", "{gcp}Vault: {gcs}[version] ");
        cfg.get("Modules", "{gcp}Modules -> {gcu}[enabled] enabled {gcd}[disabled] disabled{gcp}: {gcd}[list]");

        cfg.get("Network", " {gcp}[type] ");

        cfg.get("CMILib", "{gcp}CMILib: {gcs}[version] ");
        cfg.get("cmilVersionNew", "{gcp}-> [newVersion]");
    }

    @Override
    @CAnnotation(priority = 9999, info = "Show plugin version", args = "", tab = {}, explanation = {}, regVar = 0, consoleVar = 0, others = false, alias = false)
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {

        CMIScheduler.runTaskAsynchronously(plugin, () -> {
            String cmiVersion = plugin.getDescription().getVersion();
            String latestCMIVersion = plugin.getVersionCheckManager().getOfficialVersion();

            String latestCMILibVersion = CMI.getInstance().getVersionCheckManager().getOfficialVersion(CMIOnEnable.cmiLibId);

            String version = Bukkit.getBukkitVersion();
            // Takes the second dash-separated token when there is one, otherwise the whole string,
            // so "git-Paper-123 (MC: 1.20.4)" gives "Paper".
            String serverType = Bukkit.getVersion().split("-").length > 1 ? Bukkit.getVersion().split("-")[1] : Bukkit.getVersion().split("-")[0];

            // Build number is only kept when it parses as a number
            String build = null;
            try {
                // Paper-like servers carry the build inside a dash token: on v1_20_R4 or higher it
                // is the first word of token 1, and below that the first word of token 2. With
                // "git-Paper-123 (MC: 1.20.4)" on an older server, token 2 is "123 (MC: 1.20.4)",
                // which gives "123".
                if (serverType.equalsIgnoreCase("Paper") || serverType.equalsIgnoreCase("purpur") || Version.isPaper()) {
                    if (Version.isCurrentEqualOrHigher(Version.v1_20_R4))
                        build = Bukkit.getVersion().split("-")[1].split(" ")[0];
                    else
                        build = Bukkit.getVersion().split("-")[2].split(" ")[0];
                } else if (Version.isSpigot())
                    build = Bukkit.getVersion().split("-", 2)[0];
                // The parsed value is discarded and serves only as a check. A null build, a
                // non-number or a missing token all throw, and the catch turns each case into an
                // empty build suffix.
                Integer.parseInt(build);
            } catch (Throwable e) {
                build = null;
            }

            // A valid build becomes a suffix such as "(123)" on the server line; otherwise the
            // suffix is empty.
            build = build == null ? "" : "(" + build + ")";

            // Null when Vault is off, and that null later drops the Vault segment from the economy
            // line entirely.
            String vaultVersion = plugin.getEconomyManager().isVaultEnabled() ? plugin.getEconomyManager().getVaultManager().getVersion() : null;
            String chaching = "";

            // This marker is appended only when the Vault manager does not report CMI support;
            // otherwise "(+)" is appended instead.
            Plugin cmieinjector = plugin.getServer().getPluginManager().getPlugin("CMIEInjector");
            if (cmieinjector != null) {
                chaching = "(CMIEInjector)";
            }

            // The literal ${env.TRAVIS_BUILD_NUMBER} token is removed from the final string if it
            // appears.
            vaultVersion = vaultVersion == null ? null : vaultVersion
                .concat(plugin.getEconomyManager().getVaultManager().isSupportsCmi() ? "(+)" : chaching).replace("${env.TRAVIS_BUILD_NUMBER}", "");

            // Effectively final copies are needed because the main-thread lambda below captures
            // them.
            String finalBuild = build;
            String finalVaultVersion = vaultVersion;

            // Message sending and the CMILib plugin lookup run on the main thread, after the async
            // lookups above have finished.
            CMIScheduler.runTask(plugin, () -> {
                Plugin cmilib = Bukkit.getPluginManager().getPlugin("CMILib");
                String cmilibVersion = null;
                if (cmilib != null) {
                    cmilibVersion = cmilib.getDescription().getVersion();
                }

                LC.info_Spliter.sendMessage(sender);
                RawMessage rm = new RawMessage();
                // The first line joins the CMI version, the network type only under BungeeCord,
                // the CMIB marker only when it is present, and the database type.
                rm.addText(CMILC.getIM("version", "cmiVersion", "[version]", cmiVersion) + (plugin.getBungeeCordManager().isBungeeCord() ? CMILC
                    .getIM("version", "Network", "[type]", plugin.getBungeeCordManager().getNetworkType()) : "") + (plugin.getBungeeCordManager()
                        .isCMIBPresent() ? CMILC.getIM("version", "CMIB") : "") + CMILC.getIM("version", "dbType", "[db]", plugin.getDbManager().getDbType()
                            .toString()));
                // The versions are compared as case-insensitive strings rather than by order, so
                // any difference adds the clickable update line with its hover text.
                if (!cmiVersion.equalsIgnoreCase(latestCMIVersion)) {
                    rm.addText(CMILC.getIM("version", "cmiVersionNew", "[newVersion]", latestCMIVersion)).addUrl("https://www.spigotmc.org/resources/3742/updates")
                      .addHover("&r" + "{gcu}New version available");
                }
                rm.show(sender);

                if (cmilibVersion != null) {
                    rm = new RawMessage();
                    rm.addText(CMILC.getIM("version", "CMILib", "[version]", cmilibVersion));

                    // CMILib versions are compared numerically through convertVersion, and the
                    // update line appears only when the installed value is lower. It is skipped
                    // when no official version is known.
                    if (latestCMILibVersion != null) {
                        if (CMI.getInstance().getVersionCheckManager().convertVersion(cmilibVersion) < CMI.getInstance().getVersionCheckManager()
                            .convertVersion(latestCMILibVersion)) {
                            rm.addText(CMILC.getIM("version", "cmilVersionNew", "[newVersion]", latestCMILibVersion)).addUrl("https://www.spigotmc.org/resources/" + CMIOnEnable.cmiLibId + "/updates")
                              .addHover("&r" + "{gcu}New version available");
                        }
                    }

                    rm.show(sender);
                }

                // The server line is the platform name with its first letter capitalised, the
                // build suffix, the Bukkit version, and "+" for online mode or "-" for offline
                // mode.
                CMILC.info("version", sender, "newServer", "[version]", CMIText.firstToUpperCase(Version.getPlatform().toString()) + finalBuild + " " + version + (Bukkit
                    .getOnlineMode() ? "+" : "-"));
                // Economy state, the optional Vault segment and the chat-format state are
                // concatenated into one message.
                CMILC.sendMessage(sender, CMILC.getIM("version", "Economy", "[state]", plugin.getEconomyManager().isEnabled()) + (finalVaultVersion != null ? CMILC
                    .getIM("version", "newVault", "[version]", finalVaultVersion) : "") + CMILC.getIM("version", "Chat", "[state]", plugin.getChatManager()
                        .isModifyChatFormat()));

                // Only the enabled count is shown, while disabled modules are listed by name.
                // HashSet gives no fixed order, so the list order can vary.
                Set<String> on = new HashSet<>();
                Set<String> off = new HashSet<>();
                for (CMIModule one : CMIModule.values()) {
                    if (one.isEnabled())
                        on.add(one.name());
                    else
                        off.add(one.name());
                }

                StringBuilder offModules = new StringBuilder();
                // The separator goes before every name except the first; for example, A and B
                // become A, separator, B.
                for (String one : off) {
                    if (!offModules.toString().isEmpty()) {
                        offModules.append(LC.info_ListSpliter.getLocale());
                    }
                    offModules.append(one);
                }

                CMILC.info("version", sender, "Modules", "[enabled]", on.size(), "[disabled]", off.size(), "[list]", offModules.toString());
                LC.info_Spliter.sendMessage(sender);
            });
        });
        // Returns true at once, while the output is sent later by the scheduled tasks.
        return true;
    }

}
