/*
 * Launches a projectile, or spawns and flings an entity, from a player's eye as the shoot command.
 * perform first scans every argument for a projectile or entity type, a speed, a player name and a
 * -t: target. It then checks the sender's permission for the resolved class and builds a launch
 * vector along the look direction or toward the target. It spawns the entity one vector length
 * ahead of the eye and gives it that velocity. Non-Projectile entities go through
 * spawnmob.proccessMob and may be aimed at the target, while projectiles get a shooter, optional
 * homing and the shootident metadata tag.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Entities.CMIEntityType;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Bee;
import org.bukkit.entity.Creature;
import org.bukkit.entity.Damageable;
import org.bukkit.entity.Dolphin;
import org.bukkit.entity.Egg;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.LargeFireball;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.ShulkerBullet;
import org.bukkit.entity.SmallFireball;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.SpectralArrow;
import org.bukkit.entity.ThrownExpBottle;
import org.bukkit.entity.TippedArrow;
import org.bukkit.entity.WitherSkull;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.util.Vector;

public class shoot implements Cmd {

    @Override
    @CAnnotation(priority = 120, info = "Shoot projectile", args = "(playerName) (-t:targetPlayer) (type) (speed)", tab = { "playername%%projectiletype%%cleanEntityType", "-t:%%projectiletype%%cleanEntityType", "projectiletype%%cleanEntityType" }, explanation = {}, regVar = { 0, 1, 2, 3, 4 }, consoleVar = { 1, 2, 3, 4 }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

        // Stays null until an argument resolves a type; if it is still null after parsing, the
        // command returns false.
        Class projectileClass = null;
        // Default launch speed, later clamped into the range 0 to 5.
        Double speed = 2D;
        String targetName = null;
        String playerName = null;
        // Text after the first ':' or ';' of an entity argument, handed to spawnmob.proccessMob
        // when the spawned entity is not a projectile.
        String config = null;

        // Set only by the shulker bullet and trident names; it makes the launch step try to give
        // the projectile a homing target.
        boolean riding = false;

        // Arguments are matched in turn, and a later projectile name overwrites an earlier one;
        // every named match skips the rest of the loop body through continue.
        for (String arg : args) {

            switch (arg.toLowerCase()) {
            case "egg":
                projectileClass = Egg.class;
                continue;
            case "arrow":
                projectileClass = Arrow.class;
                continue;
            case "spectralarrow":
                projectileClass = SpectralArrow.class;
                continue;
            case "tippedarrow":
                projectileClass = TippedArrow.class;
                continue;
            case "enderpearl":
                projectileClass = EnderPearl.class;
                continue;
            case "splashpotion":
                // If a class looked up by name with Class.forName is absent, the stack trace is
                // printed and projectileClass keeps its previous value.
                try {
                    projectileClass = Class.forName("org.bukkit.entity.SplashPotion");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                continue;
            case "llama":
            case "llamaspit":
                try {
                    projectileClass = Class.forName("org.bukkit.entity.LlamaSpit");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                continue;
            case "firework":
                try {
                    projectileClass = Class.forName("org.bukkit.entity.Firework");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                continue;
            case "dragonfireball":
                try {
                    projectileClass = Class.forName("org.bukkit.entity.DragonFireball");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                continue;
            case "snowball":
                projectileClass = Snowball.class;
                continue;
            case "largefireball":
            case "largefirreball":
                projectileClass = LargeFireball.class;
                continue;
            case "smallfireball":
                projectileClass = SmallFireball.class;
                continue;
            case "windcharge":
                try {
                    projectileClass = Class.forName("org.bukkit.entity.WindCharge");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                continue;
            case "breezewindcharge":
                try {
                    projectileClass = Class.forName("org.bukkit.entity.BreezeWindCharge");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                continue;
            case "witherskull":
                projectileClass = WitherSkull.class;
                continue;
            case "shulker":
            case "bullet":
            case "shulkerbullet":
                try {
                    projectileClass = Class.forName("org.bukkit.entity.ShulkerBullet");
                    riding = true;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                continue;

            case "trident":
                try {
                    projectileClass = Class.forName("org.bukkit.entity.Trident");
                    riding = true;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                continue;

            case "thrownexpbottle":
                projectileClass = ThrownExpBottle.class;
                continue;
            // Unmatched arguments fall through to the entity, speed and name parsing below.
            default:
                break;
            }

            try {
                // Entity lookup runs only while no type is set and the argument is not a -t:
                // target, so a second entity name is later treated as a speed or player name.
                if (projectileClass == null && !arg.toLowerCase().startsWith("-t:")) {
                    // For example 'zombie:baby' gives config 'baby' and arg 'zombie'; a ';'
                    // separator is then handled the same way.
                    if (arg.contains(":")) {
                        config = arg.split(":", 2)[1];
                        arg = arg.split(":")[0];
                    }

                    if (arg.contains(";")) {
                        config = arg.split(";", 2)[1];
                        arg = arg.split(";")[0];
                    }

                    CMIEntityType ct = CMIEntityType.get(arg);
                    if (ct != null)
                        projectileClass = ct.getType().getEntityClass();

                    // Without a match the argument goes on to the speed attempt; an exception
                    // thrown by the lookup is swallowed with the same result.
                    if (projectileClass != null)
                        continue;
                }
            } catch (Throwable e) {
            }

            // An argument that parses as a number, such as '3', becomes the speed. Otherwise the
            // first non -t: argument becomes the player name, and each -t: argument replaces the
            // target name.
            try {
                speed = Double.parseDouble(arg);
                continue;
            } catch (Exception e) {
                if (playerName == null && !arg.startsWith("-t:")) {
                    playerName = arg;
                    continue;
                }

                if (arg.startsWith("-t:")) {
                    targetName = arg.substring("-t:".length());
                }
            }
        }

        if (projectileClass == null)
            return false;

        // Clamping keeps the vector length between 0 and 5, so '-1' launches at 0 and '7' launches
        // at 5.
        if (speed < 0)
            speed = 0D;

        if (speed > 5)
            speed = 5D;

        // A null user ends the command with null; an offline one ends it with false.
        CMIUser user = plugin.getUser(sender, playerName, this);
        if (user == null)
            return null;

        if (!user.isOnline())
            return false;

        // The permission check uses the class's simple name, for example 'Snowball' for
        // Snowball.class or the entity class of a resolved mob.
        if (!PermissionsManager.CMIPerm.command_shoot_$1.hasPermission(sender, true, projectileClass.getSimpleName()))
            return false;

        Player tPlayer = null;

        if (targetName != null) {
            tPlayer = CMIUser.getOnlinePlayer(targetName, true);
        }

        Player cp = user.getPlayer();

        Location eye = cp.getEyeLocation().clone();

        Vector vector = cp.getLocation().getDirection();

        // The shot is aimed at the target only when both players share a world; otherwise it keeps
        // the look direction.
        if (tPlayer != null && cp.getWorld().equals(tPlayer.getWorld())) {
            vector = plugin.getUtilManager().getVector(eye, tPlayer.getLocation());
        }

        // Normalizing and then scaling makes speed the vector's length; at speed 2 the entity
        // spawns 2 blocks ahead of the eye and moves 2 blocks per tick.
        vector = vector.normalize().multiply(speed);

        Entity p = null;

        // Any failure while spawning the class in the world returns false.
        try {
            p = user.getWorld().spawn(eye.add(vector.getX(), vector.getY(), vector.getZ()), projectileClass);
        } catch (Throwable e) {
            return false;
        }

        if (p == null)
            return false;

        // Non-projectile entities are configured like spawned mobs, aimed at the target if one is
        // given, flung with the same vector, and the method returns before the projectile steps.
        if (!(p instanceof Projectile)) {
            spawnmob.proccessMob(sender, p, config);

            // A negative fall distance gives the flung entity a margin before fall damage builds
            // up.
            if (p instanceof Damageable) {
                ((Damageable) p).setFallDistance(-150);
            }

            if (tPlayer != null) {
                if (p instanceof Monster) {
                    Monster m = (Monster) p;
                    m.setTarget(tPlayer);
                } else if (p instanceof Creature) {
                    Creature m = (Creature) p;
                    m.setTarget(tPlayer);
                }

                // Bees and dolphins are handled only on server versions that have them; the bee is
                // also set angry for 1200 ticks before being given the target.
                if (Version.isCurrentEqualOrHigher(Version.v1_15_R1) && p instanceof Bee) {
                    Bee b = (Bee) p;
                    b.setAnger(1200);
                    b.setTarget(tPlayer);
                }

                if (Version.isCurrentEqualOrHigher(Version.v1_14_R1) && p instanceof Dolphin) {
                    Dolphin m = (Dolphin) p;
                    m.setTarget(tPlayer);
                }
            }

            p.setVelocity(vector);

            return true;
        }

        Projectile projectile = (Projectile) p;

        // Homing is attempted through a cast to ShulkerBullet; any exception here is swallowed and
        // the projectile is still launched.
        if (riding) {
            try {
                ShulkerBullet bullet = (ShulkerBullet) projectile;

                if (tPlayer == null) {
                    // Without a target the bullet is aimed at the block the shooter looks at
                    // within 300 blocks, using a temporary experience orb that is removed right
                    // after setTarget.
                    Block block = plugin.getUtilManager().getTargetBlock(cp, 300);

                    ExperienceOrb or = user.getWorld().spawn(block.getLocation().clone(), ExperienceOrb.class);
                    bullet.setTarget(or);
                    or.remove();
                } else {
                    if (cp.getWorld().equals(tPlayer.getWorld())) {
                        bullet.setTarget(tPlayer);
                    }
                }
            } catch (Exception e) {
            }
        }

        projectile.setVelocity(vector);
        // The shooting player is set as the shooter, not the command sender.
        projectile.setShooter(cp);
        // Only projectiles reach this tag, which stores true under shootident with the CMI
        // instance as owner.
        p.setMetadata(shootident, new FixedMetadataValue(CMI.getInstance(), true));

        return true;
    }

    /**
     * Public metadata key set on each projectile this command launches.
     */
    public static final String shootident = "CMIShoot";

    @Override
    public void getExtra(ConfigReader cf) {
    }
}
