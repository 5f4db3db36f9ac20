/*
 * Implements a console-registered command that disguises a player by spawning the requested entity
 * type, applying per-type options to it, and then re-presenting the player to all other online
 * players under their coloured display name. `perform` parses the first argument as an entity name
 * with colon-separated extras and the remaining arguments as key:value options. It spawns the
 * entity at the target's position and passes the extras to `processMob`, which may use `getItem`
 * to build equipment, before handing the entity and player to `disguise`. `disguise` rewrites the
 * player's profile name, sends destroy, player-info, spawn, equipment and head-rotation packets to
 * every other online player, and schedules a restore of the name 10 ticks later. The two static
 * maps are shared by all calls so that overlapping disguises of one player restore the true name.
 */
package com.Quarilor.CMI.commands.list.notFinished;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIPlayerInventory.CMIInventorySlot;
import com.Quarilor.CMI.Containers.CMIUser;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.Modules.CmiItems.ItemManager.CMIMaterial;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.utils.Util;
import com.Quarilor.CMI.utils.VersionChecker.Version;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.v1_12_R1.EntityPlayer;
import net.minecraft.server.v1_12_R1.EnumItemSlot;
import net.minecraft.server.v1_12_R1.MinecraftServer;
import net.minecraft.server.v1_12_R1.Packet;
import net.minecraft.server.v1_12_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_12_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_12_R1.PacketPlayOutNamedEntitySpawn;
import net.minecraft.server.v1_12_R1.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_12_R1.PlayerConnection;
import net.minecraft.server.v1_12_R1.PlayerInteractManager;
import net.minecraft.server.v1_12_R1.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.v1_12_R1.CraftServer;
import org.bukkit.craftbukkit.v1_12_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_12_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_12_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_12_R1.inventory.CraftItemStack;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Cow;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Horse.Variant;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.MagmaCube;
import org.bukkit.entity.MushroomCow;
import org.bukkit.entity.Ocelot;
import org.bukkit.entity.Ocelot.Type;
import org.bukkit.entity.Parrot;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Shulker;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Skeleton.SkeletonType;
import org.bukkit.entity.Slime;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Villager;
import org.bukkit.entity.Villager.Profession;
import org.bukkit.entity.Wolf;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

@SuppressWarnings("deprecation")
public class disguise implements Cmd {
    /**
     * Keyed by player UUID, holds the profile name captured before the first disguise still
     * awaiting restore, so a second call within the restore delay does not capture the temporary
     * display name as the original.
     */
    private static final Map<UUID, String> originalNames = new HashMap<UUID, String>();
    /**
     * Counts scheduled name restores per UUID; the entry in originalNames is dropped only when the
     * last pending restore runs.
     */
    private static final Map<UUID, Integer> pendingRestores = new HashMap<UUID, Integer>();

    /**
     * Passes default texts for the riding and cantRide message keys to the config reader.
     */
    @Override
    public void getExtra(ConfigReader config) {
	config.get("riding", "&eYou are riding &6[entityName]");
	config.get("cantRide", "&cYou cant ride (&6[entityName]&c) entity");
    }

    @Override
    @CAnnotation(priority = 47, info = "&eDisguise as entity", args = "", tab = "", explanation = {}, regVar = 1, consoleVar = 666)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	// Negative speed acts as "not given": the speed effect is applied only when a positive value
	// was parsed.
	int maxHp = -1, speed = -1, glow = 0, q = 1;
	Player target = null;
	EntityType ent = null;
	double spread = 0;
	// For "horse:mule", entName becomes "horse" and the full argument is kept for the extras list
	// below.
	String entName = !args[0].contains(":") ? args[0] : args[0].split(":")[0];

	// On versions above v1_11_R2 horse variants are separate entity types, so "horse:donkey"
	// resolves to the DONKEY type; any other suffix keeps "horse".
	if (plugin.getVersionCheckManager().getVersion().isHigher(Version.v1_11_R2) && args[0].contains(":"))
	    out: switch (entName) {
	    case "horse":
		switch (args[0].split(":")[1]) {
		case "mule":
		    entName = "mule";
		    break out;
		case "donkey":
		    entName = "donkey";
		    break out;
		case "undead":
		case "zombie":
		    entName = "zombie_horse";
		    break out;
		case "skeleton":
		    entName = "skeleton_horse";
		    break out;
		default:
		    break out;
		}
	    }

	// Collects every colon-separated part after the entity name, e.g. "sheep:baby:red" yields
	// [baby, red]; a plain name gives an empty list.
	List<String> extraArgs = new ArrayList<String>();

	if (args[0].contains(":")) {
	    for (String one : args[0].split(":")) {
		extraArgs.add(one);
	    }
	    if (extraArgs.size() > 0)
		extraArgs.remove(0);
	}

	// Case-insensitive match against enum constant names, so "zombie_horse" and "ZOMBIE_HORSE"
	// both resolve.
	for (EntityType one : EntityType.values()) {
	    if (entName.equalsIgnoreCase(one.name())) {
		ent = one;
		break;
	    }
	}

	if (ent == null) {
	    plugin.info(this, sender, "wrongEntityName");
	    return true;
	}

	LinkedHashMap<String, Integer> passengers = new LinkedHashMap<String, Integer>();
	// Maximum health defaults to 2048 and a larger parsed value is clamped to it; a non-numeric
	// value keeps the previous one.
	int mhp = 2048;
	// Each option is matched by its lowercase prefix and its value is the text after the first
	// colon; a malformed number is ignored and the default stays.
	for (int i = 1; i < args.length; i++) {
	    if (args[i].toLowerCase().startsWith("hp:")) {
		try {
		    mhp = Integer.parseInt(args[i].split(":")[1]);
		    if (mhp > 2048)
			mhp = 2048;
		} catch (NumberFormatException e) {
		}
	    } else if (args[i].toLowerCase().startsWith("sp:")) {
		try {
		    spread = Double.parseDouble(args[i].split(":")[1]);
		} catch (NumberFormatException e) {
		}

	    } else if (args[i].toLowerCase().startsWith("speed:") || args[i].toLowerCase().startsWith("s:")) {
		try {
		    speed = Integer.parseInt(args[i].split(":")[1]);
		} catch (NumberFormatException e) {
		}
	    } else if (args[i].toLowerCase().startsWith("quantity:") || args[i].toLowerCase().startsWith("q:")) {
		try {
		    q = Integer.parseInt(args[i].split(":")[1]);
		    // Quantity is clamped to the configured SpawnMobMaxQuantity; there is no lower bound
		    // here.
		    if (q > plugin.getConfigManager().SpawnMobMaxQuantity) {
			q = plugin.getConfigManager().SpawnMobMaxQuantity;
		    }
		} catch (NumberFormatException e) {
		}
	    } else if (args[i].toLowerCase().startsWith("target:") || args[i].toLowerCase().startsWith("t:")) {
		target = plugin.getPlayer(args[i].split(":")[1]);
	    } else if (args[i].toLowerCase().startsWith("passenger:") || args[i].toLowerCase().startsWith("pass:") || args[i].toLowerCase().startsWith("ps:")) {
		// A passenger count follows a hyphen, e.g. "ps:pig-3" stores key "ps:pig" with 3, capped
		// at SpawnMobMaxPassengers; without a hyphen the whole argument is stored with 1, and a
		// repeated key replaces the earlier count.
		if (!args[i].contains("-")) {
		    passengers.put(args[i], 1);
		} else {
		    int m = 1;
		    try {
			m = Integer.parseInt(args[i].split("-")[1]);
			if (m > plugin.getConfigManager().SpawnMobMaxPassengers) {
			    m = plugin.getConfigManager().SpawnMobMaxPassengers;
			}
		    } catch (NumberFormatException e) {
		    }
		    passengers.put(args[i].split("-")[0], m);
		}
	    }
	}

	Location loc = null;
	if (loc == null && sender instanceof Player) {
	    Player p = (Player) sender;
	    // The location is the block the sender looks at within 50 blocks; a console sender or no
	    // block in range leaves it null.
	    Block b = plugin.getUtilManager().getTargetBlock(p, 50);
	    if (b != null) {
		// Adding 0.5, 1, 0.5 puts the point on top of the block and centred on it, e.g. block (10,
		// 64, -3) gives (10.5, 65, -2.5), with the sender's own facing copied in.
		loc = b.getLocation().clone().add(0.5, 1, 0.5);
		loc.setPitch(p.getLocation().getPitch());
		loc.setYaw(p.getLocation().getYaw());
	    }
	}

	if (loc == null) {
	    plugin.info(this, sender, "wrongPlayerName");
	    return true;
	}
	// Random offsets are drawn in tenths of a block within plus or minus spread: with spread 1.5
	// the bound is 30, nextInt gives 0 to 29, and dividing by 10 and subtracting 1.5 gives -1.5 to
	// 1.4.
	Random r = new Random(System.nanoTime());
	Entity entO = null;
	int count = 0, qa = 0;

	double sxo = 0;
	if ((int) (spread * 2 * 10) > 0)
	    sxo = r.nextInt((int) (spread * 2 * 10));

	double szo = 0;
	if ((int) (spread * 2 * 10) > 0)
	    szo = r.nextInt((int) (spread * 2 * 10));

	double xO = sxo / 10 - spread;
	double zO = szo / 10 - spread;

	// Without a target option the sender disguises themself; a console sender with no target makes
	// the command return false.
	if (target == null && sender instanceof Player)
	    target = (Player) sender;

	if (target == null)
	    return false;

	try {
	    // The entity is spawned at the target's location but in the world of the looked-at block;
	    // any spawn failure ends the command with false.
	    entO = loc.getWorld().spawnEntity(target.getLocation(), ent);
	} catch (Exception e) {
	    return false;
	}
	count++;

	// Passenger options force a "tamed" extra, which processMob applies to ocelots, wolves and
	// horses.
	if (!passengers.isEmpty())
	    extraArgs.add("tamed");

	// Extras are applied before the disguise, since disguise removes the entity right away.
	processMob(entO, extraArgs);

	// The speed value is used as the potion amplifier with an effectively unlimited duration, so
	// s:1 gives Speed II.
	if (entO instanceof LivingEntity && speed > 0) {
	    ((LivingEntity) entO).addPotionEffect(new PotionEffect(PotionEffectType.SPEED, Integer.MAX_VALUE, speed));
	    if (glow != 0)
		entO.setGlowing(true);
	}

	disguise(target, entO);
	return true;
    }

    /**
     * The entity is removed at once; the player is not replaced by a mob model but re-sent to
     * other clients as a player under a new name.
     */
    private void disguise(final Player herop, Entity entO) {
	final Player p = herop;

	entO.remove();

	CraftPlayer cp = (CraftPlayer) p;
	final EntityPlayer entityplayer = cp.getHandle();
	final int id = p.getEntityId();
	final CraftEntity ent = (CraftEntity) entO;

	CraftServer craftServer = (CraftServer) Bukkit.getServer();
	final MinecraftServer server = craftServer.getServer();

	final GameProfile originalProfile = cp.getProfile();

	final CMIUser user = CMI.getInstance().getPlayerManager().getUser(p);

	final UUID uuid = p.getUniqueId();
	// Reuses the name stored by an earlier, not yet restored disguise, otherwise the current name;
	// this keeps the real name as the restore value across repeated calls.
	final String previous = originalNames.containsKey(uuid) ? originalNames.get(uuid) : p.getName();
	originalNames.put(uuid, previous);
	Integer pending = pendingRestores.get(uuid);
	// Each call schedules one restore below, so the counter goes up by one here and down by one in
	// each restore.
	pendingRestores.put(uuid, pending == null ? 1 : pending + 1);
	new GameProfile(p.getUniqueId(), p.getName());

	CraftWorld cworld = (CraftWorld) Bukkit.getWorlds().get(0);
	WorldServer worldserver = cworld.getHandle();
	// Built from the first loaded world and the player's own profile object, before that profile's
	// name field is changed.
	final EntityPlayer npc = new EntityPlayer(server, worldserver, originalProfile, new PlayerInteractManager(worldserver));

	try {
	    // GameProfile exposes no name setter, so the private "name" field is overwritten by
	    // reflection with the display name after its & colour codes are translated; on failure the
	    // stack trace is printed and the real name stays.
	    Field nameField = (originalProfile).getClass().getDeclaredField("name");
	    nameField.setAccessible(true);
	    nameField.set(originalProfile, Util.CMIChatColor.translateAlternateColorCodes(user.getDisplayName()));
	} catch (Exception e) {
	    e.printStackTrace();
	}

	// Places the player entity built above at the disguised player's current position and facing.
	npc.setLocation(p.getLocation().getX(), p.getLocation().getY(), p.getLocation().getZ(), p.getLocation().getYaw(), p.getLocation().getPitch());

	final PacketPlayOutPlayerInfo packet2 = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.REMOVE_PLAYER, entityplayer);
	final PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER, entityplayer);
	final PacketPlayOutEntityDestroy packet3 = new PacketPlayOutEntityDestroy(id);
	final PacketPlayOutNamedEntitySpawn spawnPacket = new PacketPlayOutNamedEntitySpawn(entityplayer);
	// Equipment packets copy the armour and both hands from the CMI user's inventory so the
	// re-spawned player keeps its visible gear.
	final PacketPlayOutEntityEquipment p1 = new PacketPlayOutEntityEquipment(id, EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIInventorySlot.Helmet)));
	final PacketPlayOutEntityEquipment p2 = new PacketPlayOutEntityEquipment(id, EnumItemSlot.CHEST, CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIInventorySlot.ChestPlate)));
	final PacketPlayOutEntityEquipment p3 = new PacketPlayOutEntityEquipment(id, EnumItemSlot.LEGS, CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIInventorySlot.Pants)));
	final PacketPlayOutEntityEquipment p4 = new PacketPlayOutEntityEquipment(id, EnumItemSlot.FEET, CraftItemStack.asNMSCopy(user.getInventory().getItem(CMIInventorySlot.Boots)));
	final PacketPlayOutEntityEquipment p5 = new PacketPlayOutEntityEquipment(id, EnumItemSlot.MAINHAND, CraftItemStack.asNMSCopy(user.getItemInHand()));
	final PacketPlayOutEntityEquipment p6 = new PacketPlayOutEntityEquipment(id, EnumItemSlot.OFFHAND, CraftItemStack.asNMSCopy(user.getItemInOffHand()));

	Object ppheadRotation = null;

	try {
	    Object pheadRotation = null;
	    // The packet class is loaded by a name built from the running server version, and its
	    // fields "a" (entity id) and "b" (head yaw) are filled by reflection.
	    pheadRotation = Class.forName("net.minecraft.server." + CMI.getInstance().getVersionCheckManager().getVersion() + ".PacketPlayOutEntityHeadRotation").newInstance();
	    ppheadRotation = pheadRotation;

	    Field a = pheadRotation.getClass().getDeclaredField("a");
	    a.setAccessible(true);
	    a.set(pheadRotation, id);

	    Field b = pheadRotation.getClass().getDeclaredField("b");
	    b.setAccessible(true);
	    // The yaw is read through the public "yaw" field of the server player handle.
	    float yaw = ((CraftPlayer) p).getHandle().getClass().getField("yaw").getFloat((((CraftPlayer) p).getHandle()));
	    // Negative yaw is shifted by one turn, e.g. -90 becomes 270.
	    if (yaw < 0f)
		yaw = 360f + yaw;

	    // Yaw of 360 or more is reduced by one turn, e.g. 450 becomes 90 and exactly 360 becomes
	    // 0.
	    if (yaw >= 360f)
		yaw = (360f - yaw == 0) ? 0f : -(360f - yaw);

	    // Degrees are scaled to 1/256 turns and the byte cast keeps the low 8 bits, so 270 is sent
	    // as 192.
	    b.set(pheadRotation, (byte) (int) (yaw * 256f / 360f));
	} catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException | InstantiationException | ClassNotFoundException e) {
	    e.printStackTrace();
	}

	try {
	    // Field "a" of the spawn packet is set to the player's entity id by reflection; any
	    // failure only prints the stack trace.
	    Field idField = (spawnPacket).getClass().getDeclaredField("a");
	    idField.setAccessible(true);
	    idField.set(spawnPacket, p.getEntityId());
	} catch (Exception e) {
	    e.printStackTrace();
	}

	final PacketPlayOutEntityDestroy packet31 = new PacketPlayOutEntityDestroy(p.getEntityId());

	// The disguised player is skipped, so only other viewers see the re-spawn; their own client
	// keeps its view.
	for (Player one : Bukkit.getOnlinePlayers()) {
	    if (one.equals(p))
		continue;

	    PlayerConnection con = ((CraftPlayer) one).getHandle().playerConnection;
	    // Order matters: the old entity and tab entry are dropped, the player-info entry is
	    // re-added with the changed profile name, and only then is the spawn sent, since the
	    // client takes the spawned player's name from that entry.
	    con.sendPacket(packet31);
	    con.sendPacket(packet2);
	    con.sendPacket(packet);
	    con.sendPacket(packet3);
	    con.sendPacket(spawnPacket);

	    final PlayerConnection con2 = con;

	    // Equipment is sent a tick later, after the spawn packet has been processed
	    Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(CMI.getInstance(),
		new Runnable() {
		    @Override
		    public void run() {
			con2.sendPacket(p1);
			con2.sendPacket(p2);
			con2.sendPacket(p3);
			con2.sendPacket(p4);
			con2.sendPacket(p5);
			con2.sendPacket(p6);
		    }
		}, 1L);

	    final Player one2 = one;
	    try {

		// The head rotation is sent only when the reflective setup above succeeded.
		if (ppheadRotation != null)
		    ((CraftPlayer) one2).getHandle().playerConnection.sendPacket((Packet<?>) ppheadRotation);
	    } catch (IllegalArgumentException | SecurityException e) {
		e.printStackTrace();
	    }
	}

	// Restore the original profile name
	Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(CMI.getInstance(),
	    new Runnable() {
		@Override
		public void run() {
		    try {
			Field name = (originalProfile).getClass().getDeclaredField("name");
			name.setAccessible(true);
			name.set(originalProfile, previous);
		    } catch (Exception e) {
			e.printStackTrace();
		    }
		    // When this is the last pending restore the UUID is cleared from both maps; otherwise
		    // the count drops by one and the original name stays for the later restore.
		    Integer left = pendingRestores.get(uuid);
		    if (left == null || left <= 1) {
			pendingRestores.remove(uuid);
			originalNames.remove(uuid);
		    } else {
			pendingRestores.put(uuid, left - 1);
		    }
		}
	    }, 10L);
    }

    /**
     * Turns "material" or "material/arg..." into a one-item stack, or returns null when no
     * Material matches the name case-insensitively.
     */
    private static ItemStack getItem(String name) {
	Material m = null;
	String type = name;
	List<String> vars = new LinkedList<String>();
	if (name.contains("/")) {
	    vars = new LinkedList<String>(Arrays.asList(name.split("/")));
	    type = vars.remove(0);
	}
	for (Material each : Material.values()) {
	    if (type.equalsIgnoreCase(each.name())) {
		m = each;
		break;
	    }
	}
	if (m == null)
	    return null;

	ItemStack stack = null;
	stack = new ItemStack(m, 1);
	// Only leather armour uses the extra parts: three give an RGB colour, one gives a colour name
	// looked up by the util manager, and any other count leaves the default colour.
	if (stack.getItemMeta() instanceof LeatherArmorMeta) {
	    LeatherArmorMeta armorMeta = ((LeatherArmorMeta) stack.getItemMeta());
	    if (vars.size() == 3) {
		// is rgb
		try {
		    int r = Integer.parseInt(vars.get(0));
		    int g = Integer.parseInt(vars.get(1));
		    int b = Integer.parseInt(vars.get(2));
		    // Each channel is clamped to 0 to 255, e.g. "leather_helmet/300/-5/10" gives RGB (255,
		    // 0, 10); any non-numeric part leaves the colour unset.
		    if (r < 0) r = 0;
		    if (r > 255) r = 255;
		    if (g < 0) g = 0;
		    if (g > 255) g = 255;
		    if (b < 0) b = 0;
		    if (b > 255) b = 255;
		    armorMeta.setColor(Color.fromRGB(r, g, b));
		} catch (NumberFormatException e) {
		}
	    } else if (vars.size() == 1) {
		Color c = CMI.getInstance().getUtilManager().getColorByName(vars.get(0));
		if (c != null)
		    armorMeta.setColor(c);
	    }
	    stack.setItemMeta(armorMeta);
	}
	return stack;
    }

    /**
     * Applies each extra token to the entity; the first null token stops the loop, and the
     * remaining checks run for every token so one token can match several branches.
     */
    private static void processMob(Entity s, List<String> vars) {
	for (String str : vars) {
	    if (str == null) {
		break;
	    }

	    try {
		if (str.equalsIgnoreCase("glow")) {
		    s.setGlowing(true);
		}
	    } catch (Exception e) {
	    }

	    // ArmorStand is tested first because it is also a LivingEntity; armor stands get their own
	    // options and skip the living-entity branch.
	    if (s instanceof ArmorStand) {
		ArmorStand as = (ArmorStand) s;
		if (str.equalsIgnoreCase("nogravity")) {
		    as.setGravity(false);
		}
		// Item tokens take the text after the first hyphen, e.g. "helmet-leather_helmet/255/0/0"
		// passes "leather_helmet/255/0/0" to getItem; text after a second hyphen is dropped.
		if (str.toLowerCase().startsWith("skull-") || str.toLowerCase().startsWith("head-")) {
		    ItemStack sk = CMIMaterial.PLAYER_HEAD.newItemStack();
		    SkullMeta meta = (SkullMeta) sk.getItemMeta();
		    meta.setOwner(str.split("-")[1]);
		    sk.setItemMeta(meta);
		    as.setHelmet(sk);
		} else if (str.toLowerCase().startsWith("helmet-")) {
		    ItemStack sk = getItem(str.split("-")[1]);
		    if (sk != null)
			as.setHelmet(sk);
		} else if (str.toLowerCase().startsWith("chest-")) {
		    ItemStack sk = getItem(str.split("-")[1]);
		    if (sk != null)
			as.setChestplate(sk);
		} else if (str.toLowerCase().startsWith("legs-")) {
		    ItemStack sk = getItem(str.split("-")[1]);
		    if (sk != null)
			as.setLeggings(sk);
		} else if (str.toLowerCase().startsWith("boots-")) {
		    ItemStack sk = getItem(str.split("-")[1]);
		    if (sk != null)
			as.setBoots(sk);
		} else if (str.toLowerCase().startsWith("mhand-")) {
		    ItemStack sk = getItem(str.split("-")[1]);
		    if (sk != null) {
			// Arms are switched on before the hand item is set so the item is visible on the
			// stand.
			as.setArms(true);
			as.setItemInHand(sk);
		    }
		} else if (str.equalsIgnoreCase("noplate")) {
		    as.setBasePlate(false);
		} else if (str.equalsIgnoreCase("invisible")) {
		    as.setVisible(false);
		} else if (str.equalsIgnoreCase("nograv") || str.equalsIgnoreCase("nogravity")) {
		    as.setGravity(false);
		} else if (str.equalsIgnoreCase("arms")) {
		    as.setArms(true);
		} else if (str.equalsIgnoreCase("noarms")) {
		    as.setArms(false);
		} else if (str.equalsIgnoreCase("small")) {
		    as.setSmall(true);
		}
	    } else if (s instanceof LivingEntity) {
		LivingEntity le = (LivingEntity) s;
		if (str.equalsIgnoreCase("dumb") || str.equalsIgnoreCase("noai")) {
		    le.setAI(false);
		}
		// Effects are hyphen-separated "name/seconds/amplifier" triples, e.g. "effect-speed/10/1"
		// gives Speed for 200 ticks at amplifier 1; malformed triples or unknown names are
		// skipped.
		if (str.toLowerCase().startsWith("effect-") || str.toLowerCase().startsWith("effects-")) {
		    LinkedList<String> vars2 = new LinkedList<String>(Arrays.asList(str.split("-")));
		    vars2.remove(0);
		    for (String one : vars2) {
			if (!one.contains("/"))
			    continue;
			String[] data = one.split("/");
			if (data.length != 3)
			    continue;
			PotionEffectType type = null;
			try {
			    int duration = Integer.parseInt(data[1]);
			    int potency = Integer.parseInt(data[2]);
			    for (PotionEffectType one2 : PotionEffectType.values()) {
				if (one2 == null)
				    continue;
				if (one2.getName().equalsIgnoreCase(data[0])) {
				    type = one2;
				    break;
				}
			    }

			    if (type != null) {
				le.addPotionEffect(new PotionEffect(type, duration * 20, potency));
			    }
			} catch (NumberFormatException e) {
			}
		    }
		} else if (str.toLowerCase().startsWith("skull-") || str.toLowerCase().startsWith("head-")) {
		    ItemStack sk = CMIMaterial.PLAYER_HEAD.newItemStack();
		    SkullMeta meta = (SkullMeta) sk.getItemMeta();
		    meta.setOwner(str.split("-")[1]);
		    sk.setItemMeta(meta);
		    le.getEquipment().setHelmet(sk);
		    // Drop chances are set to 0 so equipment given by the command is not dropped when the
		    // mob dies.
		    le.getEquipment().setHelmetDropChance(0);
		} else if (str.toLowerCase().startsWith("helmet-")) {
		    ItemStack sk = getItem(str.split("-")[1]);
		    if (sk != null) {
			le.getEquipment().setHelmet(sk);
			le.getEquipment().setHelmetDropChance(0);
		    }
		} else if (str.toLowerCase().startsWith("chest-")) {
		    ItemStack sk = getItem(str.split("-")[1]);
		    if (sk != null) {
			le.getEquipment().setChestplate(sk);
			le.getEquipment().setChestplateDropChance(0);
		    }
		} else if (str.toLowerCase().startsWith("legs-")) {
		    ItemStack sk = getItem(str.split("-")[1]);
		    if (sk != null) {
			le.getEquipment().setLeggings(sk);
			le.getEquipment().setLeggingsDropChance(0);
		    }
		} else if (str.toLowerCase().startsWith("boots-")) {
		    ItemStack sk = getItem(str.split("-")[1]);
		    if (sk != null) {
			le.getEquipment().setBoots(sk);
			le.getEquipment().setBootsDropChance(0);
		    }
		} else if (str.toLowerCase().startsWith("mhand-")) {
		    ItemStack sk = getItem(str.split("-")[1]);
		    if (sk != null) {
			// Above v1_8_R3 the main-hand API is used; older versions fall back to the single-hand
			// methods.
			if (CMI.getInstance().getVersionCheckManager().getVersion().isHigher(Version.v1_8_R3)) {
			    le.getEquipment().setItemInMainHand(sk);
			    le.getEquipment().setItemInMainHandDropChance(0);
			} else {
			    le.getEquipment().setItemInHand(sk);
			    le.getEquipment().setItemInHandDropChance(0);
			}
		    }
		} else if (str.toLowerCase().startsWith("ohand-")) {
		    ItemStack sk = getItem(str.split("-")[1]);
		    if (sk != null) {
			if (CMI.getInstance().getVersionCheckManager().getVersion().isHigher(Version.v1_8_R3)) {
			    le.getEquipment().setItemInOffHand(sk);
			    le.getEquipment().setItemInOffHandDropChance(0);
			} else {
			    // On versions without an off hand the off-hand item goes into the only hand.
			    le.getEquipment().setItemInHand(sk);
			    le.getEquipment().setItemInHandDropChance(0);
			}
		    }
		}
	    }
	    if (str.equalsIgnoreCase("upwards")) {
		// Naming an entity "Dinnerbone" makes clients render it upside down.
		s.setCustomName("Dinnerbone");
	    }
	    if (str.toLowerCase().startsWith("n-")) {
		// Underscores become spaces and & colour codes are translated, e.g. "n-&cBig_Bob" shows
		// "Big Bob" in red; the name is shown at all times.
		s.setCustomName(ChatColor.translateAlternateColorCodes('&', str.split("-")[1].replace("_", " ")));
		s.setCustomNameVisible(true);
	    }
	    if (s instanceof Zombie) {
		Zombie z = (Zombie) s;
		if (str.equalsIgnoreCase("baby")) {
		    z.setBaby(true);
		}
		if (str.equalsIgnoreCase("adult")) {
		    z.setBaby(false);
		}
		// The bare token "villager" gives a zombie the PRIEST profession; any profession name sets
		// that profession instead.
		if (str.equalsIgnoreCase("villager")) {
		    z.setVillagerProfession(Profession.PRIEST);
		}
		for (Profession proff : Profession.values()) {
		    if (proff.name().equalsIgnoreCase(str)) {
			z.setVillagerProfession(proff);
		    }
		}
	    } else if (s instanceof Skeleton) {
		Skeleton z = (Skeleton) s;
		if (str.equalsIgnoreCase("wither")) {
		    z.setSkeletonType(SkeletonType.WITHER);
		}
	    } else if (s instanceof Villager) {
		Villager z = (Villager) s;
		if (str.equalsIgnoreCase("baby")) {
		    z.setBaby();
		}
		if (str.equalsIgnoreCase("adult")) {
		    z.setAdult();
		}
		for (Profession proff : Profession.values()) {
		    if (proff.name().equalsIgnoreCase(str)) {
			z.setProfession(proff);
		    }
		}
	    } else if (s instanceof Chicken) {
		Chicken z = (Chicken) s;
		if (str.equalsIgnoreCase("baby")) {
		    z.setBaby();
		}
		if (str.equalsIgnoreCase("adult")) {
		    z.setAdult();
		}
	    } else if (s instanceof ExperienceOrb) {
		ExperienceOrb z = (ExperienceOrb) s;
		try {
		    // For experience orbs and primed TNT a numeric token sets the value; other tokens are
		    // ignored by the caught parse failure.
		    z.setExperience(Integer.parseInt(str));
		} catch (Exception e) {
		}
	    } else if (s instanceof Pig) {
		Pig z = (Pig) s;
		if (str.equalsIgnoreCase("baby")) {
		    z.setBaby();
		}
		if (str.equalsIgnoreCase("adult")) {
		    z.setAdult();
		}
	    } else if (s instanceof Cow) {
		Cow z = (Cow) s;
		if (str.equalsIgnoreCase("baby")) {
		    z.setBaby();
		}
		if (str.equalsIgnoreCase("adult")) {
		    z.setAdult();
		}
	    } else if (s instanceof TNTPrimed) {
		TNTPrimed z = (TNTPrimed) s;
		try {
		    z.setFuseTicks(Integer.parseInt(str));
		} catch (Exception e) {
		}
		if (str.equalsIgnoreCase("incendiary")) {
		    z.setIsIncendiary(true);
		}
	    } else if (s instanceof Ocelot) {
		Ocelot z = (Ocelot) s;
		if (str.equalsIgnoreCase("baby")) {
		    z.setBaby();
		}
		if (str.equalsIgnoreCase("adult")) {
		    z.setAdult();
		}
		if (str.equalsIgnoreCase("tamed")) {
		    z.setTamed(true);
		}
		// A matched colour ends the handling of this token with continue, so later branches and
		// the NMS hook below do not see it.
		switch (str.toLowerCase()) {
		case "black":
		    z.setCatType(Type.BLACK_CAT);
		    continue;
		case "red":
		    z.setCatType(Type.RED_CAT);
		    continue;
		case "wild":
		    z.setCatType(Type.WILD_OCELOT);
		    continue;
		case "siamese":
		    z.setCatType(Type.SIAMESE_CAT);
		    continue;
		}
	    } else if (s instanceof Sheep) {
		Sheep z = (Sheep) s;
		if (str.equalsIgnoreCase("baby")) {
		    z.setBaby();
		}
		if (str.equalsIgnoreCase("adult")) {
		    z.setAdult();
		}
		if (str.equalsIgnoreCase("rainbow")) {
		    // A sheep named "jeb_" cycles its wool colours on clients.
		    z.setCustomName("jeb_");
		}
		// Any DyeColor name, such as "red" or "light_blue", dyes the sheep; shulkers below use the
		// same lookup.
		for (DyeColor proff : DyeColor.values()) {
		    if (proff.toString().equalsIgnoreCase(str)) {
			z.setColor(proff);
		    }
		}
	    } else if (s instanceof Wolf) {
		Wolf z = (Wolf) s;
		if (str.equalsIgnoreCase("baby")) {
		    z.setBaby();
		}
		if (str.equalsIgnoreCase("adult")) {
		    z.setAdult();
		}
		if (str.equalsIgnoreCase("tamed")) {
		    z.setTamed(true);
		}
		if (str.equalsIgnoreCase("angry")) {
		    z.setAngry(true);
		}
	    } else if (s instanceof Horse) {
		Horse h = (Horse) s;
		if (str.equalsIgnoreCase("tamed")) {
		    ((Horse) s).setTamed(true);
		}
		if (str.equalsIgnoreCase("baby")) {
		    ((Horse) s).setBaby();
		}
		if (str.equalsIgnoreCase("adult")) {
		    ((Horse) s).setAdult();
		}

		// Variant and colour tokens use continue like the ocelot switch, so a matched token skips
		// the NMS hook; "dead", "undead" and "zombie" all give the undead variant.
		switch (str.toLowerCase()) {
		case "horse":
		    h.setVariant(Variant.HORSE);
		    continue;
		case "mule":
		    h.setVariant(Variant.MULE);
		    continue;
		case "donkey":
		    h.setVariant(Variant.DONKEY);
		    continue;
		case "dead":
		case "undead":
		case "zombie":
		    h.setVariant(Variant.UNDEAD_HORSE);
		    continue;
		case "skeleton":
		    h.setVariant(Variant.SKELETON_HORSE);
		    continue;
		}

		switch (str.toLowerCase()) {
		case "darkbrown":
		case "dark_brown":
		    h.setColor(Horse.Color.DARK_BROWN);
		    continue;
		case "white":
		    h.setColor(Horse.Color.WHITE);
		    continue;
		case "black":
		    h.setColor(Horse.Color.BLACK);
		    continue;
		case "gray":
		    h.setColor(Horse.Color.GRAY);
		    continue;
		case "chestnut":
		    h.setColor(Horse.Color.CHESTNUT);
		    continue;
		case "creamy":
		    h.setColor(Horse.Color.CREAMY);
		    continue;
		}
	    } else if (s instanceof Slime) {
		Slime z = (Slime) s;
		try {
		    // Slime and magma cube sizes below 1 are raised to 1, e.g. "0" or "-4" gives size 1.
		    int i = Integer.parseInt(str);
		    if (i < 1)
			i = 1;
		    z.setSize(i);
		} catch (NumberFormatException e) {
		}
	    } else if (s instanceof Creeper) {
		Creeper z = (Creeper) s;
		if (str.equalsIgnoreCase("charge") || str.equalsIgnoreCase("charged")) {
		    z.setPowered(true);
		}
	    } else if (s instanceof MagmaCube) {
		MagmaCube z = (MagmaCube) s;
		try {
		    int i = Integer.parseInt(str);
		    if (i < 1)
			i = 1;
		    z.setSize(i);
		} catch (NumberFormatException e) {
		}
	    } else if (s instanceof MushroomCow) {
		MushroomCow z = (MushroomCow) s;
		if (str.equalsIgnoreCase("baby")) {
		    z.setBaby();
		}
		if (str.equalsIgnoreCase("adult")) {
		    z.setAdult();
		}
	    }
	    // Shulker colours and parrot variants are only handled on versions above v1_11_R2.
	    if (CMI.getInstance().getVersionCheckManager().getVersion().isHigher(Version.v1_11_R2)) {
		if (s instanceof Shulker) {
		    Shulker z = (Shulker) s;
		    for (DyeColor proff : DyeColor.values()) {
			if (proff.toString().equalsIgnoreCase(str)) {
			    z.setColor(proff);
			}
		    }
		} else if (s instanceof Parrot) {
		    Parrot z = (Parrot) s;
		    if (str.equalsIgnoreCase("baby")) {
			z.setBaby();
		    }
		    switch (str.toLowerCase()) {
		    case "red":
			z.setVariant(org.bukkit.entity.Parrot.Variant.RED);
			continue;
		    case "gray":
			z.setVariant(org.bukkit.entity.Parrot.Variant.GRAY);
			continue;
		    case "cyan":
			z.setVariant(org.bukkit.entity.Parrot.Variant.CYAN);
			continue;
		    case "blue":
			z.setVariant(org.bukkit.entity.Parrot.Variant.BLUE);
			continue;
		    case "green":
			z.setVariant(org.bukkit.entity.Parrot.Variant.GREEN);
			continue;
		    }
		}
	    }

	    // Every token not ended by continue above, including unmatched ones, is also passed to the
	    // version-specific NMS handler.
	    CMI.getInstance().getNMS().processEntity(s, str);
	}
    }
}
