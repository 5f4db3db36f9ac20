// Stand-in game server: the console as a command sender; its messages print as "[console] text".
package standin;

import java.util.Set;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;

public class StandInConsoleSender implements ConsoleCommandSender {
    private final StandInServer server;
    private final PermissibleBase perm;
    private final CommandSender.Spigot spigot;

    StandInConsoleSender(StandInServer server) {
        this.server = server;
        this.perm = new PermissibleBase(this);
        this.spigot = new CommandSender.Spigot(this);
    }

    @Override
    public void sendMessage(String message) {
        server.getOutput().print("console", message);
    }

    // Text components (adventure): printed like plain messages

    public void sendMessage(net.kyori.adventure.text.Component message) {
        sendMessage(Texts.legacy(message));
    }

    public void sendMessage(net.kyori.adventure.text.Component message, net.kyori.adventure.audience.MessageType type) {
        sendMessage(Texts.legacy(message));
    }

    @SuppressWarnings("deprecation")
    public void sendMessage(net.kyori.adventure.identity.Identity source, net.kyori.adventure.text.Component message, net.kyori.adventure.audience.MessageType type) {
        sendMessage(Texts.legacy(message));
    }

    public void sendRawMessage(String message) {
        sendMessage(message);
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public CommandSender.Spigot spigot() {
        return spigot;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }

    @Override
    public boolean isPermissionSet(String name) {
        return perm.isPermissionSet(name);
    }

    @Override
    public boolean isPermissionSet(Permission p) {
        return perm.isPermissionSet(p);
    }

    @Override
    public boolean hasPermission(String name) {
        return perm.hasPermission(name);
    }

    @Override
    public boolean hasPermission(Permission p) {
        return perm.hasPermission(p);
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
        return perm.addAttachment(plugin, name, value);
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        return perm.addAttachment(plugin);
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value, int ticks) {
        return perm.addAttachment(plugin, name, value, ticks);
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin, int ticks) {
        return perm.addAttachment(plugin, ticks);
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment) {
        perm.removeAttachment(attachment);
    }

    @Override
    public void recalculatePermissions() {
        perm.recalculatePermissions();
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return perm.getEffectivePermissions();
    }

    @Override
    public String toString() {
        return "StandInConsoleSender{CONSOLE}";
    }
}
