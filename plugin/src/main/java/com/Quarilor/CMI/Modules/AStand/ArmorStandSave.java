/*
 * Turns an armor stand's custom name, equipment, pose angles and flag settings into a compact text
 * record, applies such a record back onto a stand, and builds an armor stand item tagged with the
 * save's name. serialize walks the chosen save options over a live stand, and apply parses a
 * stored record entry by entry; both use the brace delimiters held in prefix and suffix, with ";"
 * between entries. A save captured from a stand comes through the player/stand/options
 * constructor, while a stored record comes through the name/string constructor. Pose entries go
 * through two getAngle overloads: one writes whole degrees, and the other reads degrees, a single
 * yaw value or a random "r:count" spread.
 */
package com.Quarilor.CMI.Modules.AStand;

import net.Quarilor.CMILib.Container.CMIAttribute;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.AStand.ArmorStandManager.armorStandSaveOptions;
import com.Quarilor.CMI.commands.list.armorstand;
import com.Quarilor.CMI.utils.CMIEncoder;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMIText;
import net.Quarilor.CMILib.Items.CMIAsyncHead;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.NBT.CMINBT;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class ArmorStandSave {

    private Player player;
    private ArmorStand stand;
    /**
     * Options chosen at capture time; serialize writes only these, and it writes nothing from the
     * stand when the set stays empty.
     */
    private Set<armorStandSaveOptions> save = new HashSet<armorStandSaveOptions>();
    /**
     * Fallback name such as "ArmorStand_-1234", since nextInt can be negative; only the
     * name/string constructor or setName replaces it.
     */
    private String name = "ArmorStand_" + new Random().nextInt();
    /**
     * Stored record. When it is non-empty, serialize returns it unchanged instead of reading the
     * stand, and apply parses only this field.
     */
    private String serialized = "";
    /**
     * Entry delimiters shared by serialize and apply; apply splits on suffix followed by ";", so
     * changing either breaks reading of existing records.
     */
    static String prefix = "{";
    static String suffix = "}";

    /**
     * Capture constructor: serialized stays empty, so serialize reads everything from the given
     * stand.
     */
    ArmorStandSave(Player player, ArmorStand stand, Set<armorStandSaveOptions> save) {
        this.player = player;
        this.stand = stand;
        this.save = save;
    }

    /**
     * Stored-record constructor: stand stays null, so serialize returns the given string and apply
     * is the way to use it.
     */
    ArmorStandSave(String Name, String Serialized) {
        this.name = Name;
        this.serialized = Serialized;
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public ArmorStand getStand() {
        return stand;
    }

    public void setStand(ArmorStand stand) {
        this.stand = stand;
    }

    public Set<armorStandSaveOptions> getSaveOptions() {
        return save;
    }

    /**
     * Null and AIR both count as an empty slot, so no entry is written for them.
     */
    private boolean valid(ItemStack stack) {
        if (stack == null)
            return false;
        if (stack.getType() == Material.AIR)
            return false;
        return true;
    }

    /**
     * Builds three parts separately: name and equipment entries, then pose entries, then one
     * "extra" entry of flags. Their concatenation keeps poses after equipment whatever order the
     * option set iterates in.
     */
    public String serialize() {

        if (serialized != null && !serialized.isEmpty())
            return serialized;

        if (stand == null)
            return null;

        StringBuilder sb = new StringBuilder();
        StringBuilder sbCords = new StringBuilder();
        StringBuilder sbExtra = new StringBuilder();

        // Underscores are doubled before spaces become underscores, e.g. "a_b c" is stored as
        // "n{a__b_c}", so a literal underscore stays distinct from a space.
        if (stand.getCustomName() != null && !stand.getCustomName().isEmpty()) {
            sb.append(";n" + prefix);
            sb.append(stand.getCustomName().replace("_", "__").replace(" ", "_"));
            sb.append(suffix);
        }

        for (armorStandSaveOptions ss : getSaveOptions()) {

            switch (ss) {
            case helmet:
                if (valid(stand.getEquipment().getHelmet())) {
                    sb.append(";helmet" + prefix);
                    sb.append(CMIItemStack.serialize(stand.getEquipment().getHelmet()));
                    sb.append(suffix);
                }
                break;
            case chest:
                if (valid(stand.getEquipment().getChestplate())) {
                    sb.append(";chest" + prefix);
                    sb.append(CMIItemStack.serialize(stand.getEquipment().getChestplate()));
                    sb.append(suffix);
                }
                break;
            case offhand:
                if (valid(stand.getEquipment().getItemInOffHand())) {
                    sb.append(";offhand" + prefix);
                    sb.append(CMIItemStack.serialize(stand.getEquipment().getItemInOffHand()));
                    sb.append(suffix);
                }
                break;
            case mainhand:
                if (valid(stand.getEquipment().getItemInMainHand())) {
                    sb.append(";mainhand" + prefix);
                    sb.append(CMIItemStack.serialize(stand.getEquipment().getItemInMainHand()));
                    sb.append(suffix);
                }
                break;
            case leggings:
                if (valid(stand.getEquipment().getLeggings())) {
                    sb.append(";leggings" + prefix);
                    sb.append(CMIItemStack.serialize(stand.getEquipment().getLeggings()));
                    sb.append(suffix);
                }
                break;
            case boots:
                if (valid(stand.getEquipment().getBoots())) {
                    sb.append(";boots" + prefix);
                    sb.append(CMIItemStack.serialize(stand.getEquipment().getBoots()));
                    sb.append(suffix);
                }
                break;
            // Each flag is written only when the stand differs from a fresh stand's usual state,
            // e.g. "nobase" only without a base plate. apply sets only the flags present and
            // otherwise leaves the stand as it is, except for arms.
            case name:
                if (stand.isCustomNameVisible())
                    sbExtra.append(",name");
                break;
            case plate:
                if (!stand.hasBasePlate())
                    sbExtra.append(",nobase");
                break;
            case size:
                if (stand.isSmall())
                    sbExtra.append(",small");
                break;
            case visible:
                if (!stand.isVisible())
                    sbExtra.append(",invisible");
                break;
            case arms:
                if (stand.hasArms())
                    sbExtra.append(",arms");
                break;
            case gravity:
                if (!stand.hasGravity())
                    sbExtra.append(",nogravity");
                break;
            case body:
            case head:
            case leftArm:
            case leftLeg:
            case rightArm:
            case rightLeg:
            case torso:
                String ang = getAngle(stand, ss);
                if (!ang.isEmpty())
                    sbCords.append(";" + ss.toString() + '{' + ang + '}');
                break;
            case glow:
                if (stand.isGlowing())
                    sbExtra.append(",glowing");
                break;
            case invulnerable:
                if (stand.isInvulnerable())
                    sbExtra.append(",invulnerable");
                break;
            case interactable:
                if (stand.isMarker())
                    sbExtra.append(",noneinteractable");
                break;
            // Scale is skipped on servers older than Version.v1_20_R4; continue here moves
            // straight to the next option, the same effect as break.
            case scale:
                if (Version.isCurrentLower(Version.v1_20_R4))
                    continue;
                
                // A locale decimal comma is turned into a dot so apply's Double.parseDouble can
                // read it back.
                sbExtra.append(",scale:" + Double.toString(CMIAttribute.SCALE.getBaseValue(stand)).replace(",", "."));
                break;
            default:
                break;
            }

        }

        String crds = sbCords.toString();
        if (crds.startsWith(";"))
            crds = crds.substring(1);
        if (!crds.isEmpty())
            crds = ";" + crds;

        // Flags are joined without a leading comma, e.g. ",small,arms" becomes
        // ";extra{small,arms}".
        String extra = sbExtra.toString();
        if (extra.startsWith(","))
            extra = extra.substring(1);
        if (!extra.isEmpty())
            extra = ";extra" + prefix + extra + suffix;

        // Example result after the leading ";" is removed:
        // "n{Bob};helmet{...};head{10:0:0};extra{small,arms}".
        String fin = sb.toString() + crds + extra;

        if (fin.startsWith(";"))
            fin = fin.substring(1);

        // The result is not stored in serialized, so each call re-reads the stand until
        // setSerialized fills the cache.
        return fin;
    }

    /**
     * Writes a pose as whole degrees "x:y:z", or "" when it matches the option's default, so
     * default poses are left out of the record.
     */
    private static String getAngle(ArmorStand stand, final armorStandSaveOptions option) {
        EulerAngle angle = null;
        switch (option) {
        case body:
            // Body stores the stand's yaw as a float string such as "90.0". That string is never
            // empty, so a body entry is always written when the option is chosen.
            return String.valueOf(stand.getLocation().getYaw());
        case head:
            angle = stand.getHeadPose();
            break;
        case leftArm:
            angle = stand.getLeftArmPose();
            break;
        case leftLeg:
            angle = stand.getLeftLegPose();
            break;
        case rightArm:
            angle = stand.getRightArmPose();
            break;
        case rightLeg:
            angle = stand.getRightLegPose();
            break;
        case torso:
            angle = stand.getBodyPose();
            break;
        default:
            break;
        }
        if (angle != null) {
            // Radians are truncated to whole degrees, e.g. 0.5 rad is 28.6° and becomes 28; small
            // pose differences can therefore be lost.
            int x = (int) Math.toDegrees(angle.getX());
            int y = (int) Math.toDegrees(angle.getY());
            int z = (int) Math.toDegrees(angle.getZ());

            // The defaults are compared through their block (integer) coordinates, matching the
            // truncated degrees above.
            if (x == option.getDefault().getBlockX()
                    && y == option.getDefault().getBlockY()
                    && z == option.getDefault().getBlockZ())
                return "";

            return x + ":" + y + ":" + z;
        }
        return "";
    }

    /**
     * Reads one pose value in degrees and returns radians, except for the single-number form. Any
     * parse or range failure is swallowed, and null is returned so apply skips the entry.
     */
    private static EulerAngle getAngle(final armorStandSaveOptions option, String angle) {
        try {
            // A single number is put into X unconverted, which the body case reads back as yaw in
            // degrees.
            if (!angle.contains(":"))
                return new EulerAngle(Double.parseDouble(angle), 0, 0);
            String[] split = angle.split(":");
            // "r:count" picks a random angle in a window centred in the option's min..max range,
            // with m=5 steps. Example: min x -90, max x 90, so xR=180, kx=36; count 2 gives a
            // window of 72 starting at -90+54, so x falls in -36..35.
            if (split.length == 2 && split[0].equalsIgnoreCase("r")) {

                double m = 5D;
                int count = Integer.parseInt(split[1]);
                Vector min = option.getMin();
                Vector max = option.getMax();

                int xR = (int) Math.abs(min.getX() - max.getX());
                int yR = (int) Math.abs(min.getY() - max.getY());
                int zR = (int) Math.abs(min.getZ() - max.getZ());

                double kx = xR / m;
                double ky = yR / m;
                double kz = zR / m;

                int xRNew = (int) (kx * count);
                int yRNew = (int) (ky * count);
                int zRNew = (int) (kz * count);

                double xNew = kx * (m - count) / 2D;
                double yNew = ky * (m - count) / 2D;
                double zNew = kz * (m - count) / 2D;

                // nextInt throws when a window width is below 1 (e.g. count 0); the catch then
                // makes the whole result null.
                double tmp = new Random().nextInt(zRNew);

                double x = min.getX() + xNew + new Random().nextInt(xRNew);
                double z = min.getZ() + zNew + tmp;
                double y = min.getY() + yNew + new Random().nextInt(yRNew);

                return new EulerAngle(Math.toRadians(x), Math.toRadians(y), Math.toRadians(z));
            }

            // Three-part form "x:y:z" in degrees. With fewer parts, the index error is caught and
            // null is returned.
            return new EulerAngle(Math.toRadians(Double.parseDouble(split[0])),
                    Math.toRadians(Double.parseDouble(split[1])),
                    Math.toRadians(Double.parseDouble(split[2])));
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Parses the serialized field and writes each recognised entry onto the given stand.
     * Unparseable entries are skipped, and true is returned regardless.
     */
    public boolean apply(final ArmorStand stand) {
        // Arms are cleared first so that only an "arms" flag in the record enables them.
        stand.setArms(false);

        // Example: "n{Bob};head{10:0:0};extra{arms}" splits into "n{Bob", "head{10:0:0" and
        // "extra{arms}"; only the last piece still carries its closing brace.
        String[] crds = serialized.split(suffix + ";");
        for (int i = 0; i < crds.length; i++) {
            String crd = crds[i];

            // Removes that final "}", so every piece has the form name{value. This assumes the
            // record is non-empty and ends with the suffix.
            if (i == crds.length - 1)
                crd = crd.substring(0, crd.length() - 1);

            String optionName = crd.split(Pattern.quote(prefix))[0];
            // The value is everything after the option name and its "{".
            final String itemSerialized = crd.substring((optionName.length() + 1), crd.length());

            // Names that are not save options are handled as "extra" flags or the "n" custom name,
            // and anything else is ignored.
            armorStandSaveOptions option = armorStandSaveOptions.getByName(optionName);

            if (option == null) {
                if (optionName.equalsIgnoreCase("extra")) {
                    for (String extraO : itemSerialized.split(",")) {
                        switch (extraO) {
                        case "name":
                            stand.setCustomNameVisible(true);
                            break;
                        case "nobase":
                            stand.setBasePlate(false);
                            break;
                        case "small":
                            stand.setSmall(true);
                            break;
                        case "invisible":
                            stand.setVisible(false);
                            break;
                        case "arms":
                            stand.setArms(true);
                            break;
                        case "glowing":
                            stand.setGlowing(true);
                            break;
                        case "nogravity":
                            stand.setGravity(false);
                            break;
                        case "invulnerable":
                            stand.setInvulnerable(true);
                            break;
                        case "noneinteractable":
                            stand.setMarker(true);
                            break;
                        default:
                            break;
                        }
                        // Scale is checked after the switch because "scale:0.5" matches none of
                        // its cases; a bad number is only printed.
                        if (Version.isCurrentEqualOrHigher(Version.v1_20_R4) && extraO.startsWith("scale:")) {
                            try {
                                double scale = Double.parseDouble(extraO.split(":")[1]);
                                CMIAttribute.SCALE.setBaseValue(stand, scale);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (optionName.equalsIgnoreCase("n")) {
                    // The stored name goes through CMIText.replaceUnderScoreSpace and colour
                    // translation before it is set.
                    stand.setCustomName(CMIChatColor.translate(CMIText.replaceUnderScoreSpace((itemSerialized))));
                }
                continue;
            }

            ItemStack item;

            switch (option) {
            case boots:
                // Callback for items whose head texture is resolved later; the dead check stops it
                // from equipping a stand that has since been removed.
                CMIAsyncHead bootsHead = new CMIAsyncHead() {
                    @Override
                    public void afterAsyncUpdate(ItemStack item) {
                        // Making sure we still have delivery destination
                        if (stand.isDead())
                            return;
                        stand.getEquipment().setBoots(item);
                    }
                };

                // When the head reports it is async, the slot is not set now and afterAsyncUpdate
                // fills it later; a null result skips the slot.
                CMIItemStack bootsItem = CMIItemStack.deserialize(itemSerialized, bootsHead);
                if (bootsItem == null || bootsItem.getItemStack() == null
                        || bootsHead.isAsyncHead())
                    continue;
                item = bootsItem.getItemStack();
                stand.getEquipment().setBoots(item);
                break;
            case chest:
                CMIAsyncHead chestHead = new CMIAsyncHead() {
                    @Override
                    public void afterAsyncUpdate(ItemStack item) {
                        // Making sure we still have delivery destination
                        if (stand.isDead())
                            return;
                        stand.getEquipment().setChestplate(item);
                    }
                };
                CMIItemStack chestItem = CMIItemStack.deserialize(itemSerialized, chestHead);
                if (chestItem == null || chestItem.getItemStack() == null
                        || chestHead.isAsyncHead())
                    continue;
                item = chestItem.getItemStack();
                stand.getEquipment().setChestplate(item);
                break;
            case helmet:
                CMIAsyncHead helmetHead = new CMIAsyncHead() {
                    @Override
                    public void afterAsyncUpdate(ItemStack item) {
                        // Making sure we still have delivery destination
                        if (stand.isDead())
                            return;
                        stand.getEquipment().setHelmet(item);
                    }
                };
                CMIItemStack helmetItem = CMIItemStack.deserialize(itemSerialized, helmetHead);
                if (helmetItem == null || helmetItem.getItemStack() == null
                        || helmetHead.isAsyncHead())
                    continue;
                item = helmetItem.getItemStack();
                stand.getEquipment().setHelmet(item);
                break;
            case leggings:
                CMIAsyncHead leggingsHead = new CMIAsyncHead() {
                    @Override
                    public void afterAsyncUpdate(ItemStack item) {
                        // Making sure we still have delivery destination
                        if (stand.isDead())
                            return;
                        stand.getEquipment().setLeggings(item);
                    }
                };
                CMIItemStack leggingsItem = CMIItemStack.deserialize(itemSerialized, leggingsHead);
                if (leggingsItem == null || leggingsItem.getItemStack() == null
                        || leggingsHead.isAsyncHead())
                    continue;
                item = leggingsItem.getItemStack();
                stand.getEquipment().setLeggings(item);
                break;
            case mainhand:
                CMIAsyncHead mainHandHead = new CMIAsyncHead() {
                    @Override
                    public void afterAsyncUpdate(ItemStack item) {
                        // Making sure we still have delivery destination
                        if (stand.isDead())
                            return;
                        stand.getEquipment().setItemInHand(item);
                    }
                };
                CMIItemStack mainHandItem = CMIItemStack.deserialize(itemSerialized, mainHandHead);
                if (mainHandItem == null || mainHandItem.getItemStack() == null
                        || mainHandHead.isAsyncHead())
                    continue;
                item = mainHandItem.getItemStack();
                stand.getEquipment().setItemInHand(item);
                break;
            case offhand:
                CMIAsyncHead offHandHead = new CMIAsyncHead() {
                    @Override
                    public void afterAsyncUpdate(ItemStack item) {
                        // Making sure we still have delivery destination
                        if (stand.isDead())
                            return;
                        stand.getEquipment().setItemInOffHand(item);
                    }
                };
                CMIItemStack offHandItem = CMIItemStack.deserialize(itemSerialized, offHandHead);
                if (offHandItem == null || offHandItem.getItemStack() == null
                        || offHandHead.isAsyncHead())
                    continue;
                item = offHandItem.getItemStack();
                stand.getEquipment().setItemInOffHand(item);
                break;
            // Body comes from the single-number form, so X holds yaw in degrees; teleporting to
            // the rotated location is what turns the stand.
            case body:
                EulerAngle bodyAngle = getAngle(option, itemSerialized);
                if (bodyAngle == null)
                    continue;
                Location loc = stand.getLocation();
                loc.setYaw((float) bodyAngle.getX());
                stand.teleport(loc);
                break;
            case head:
                EulerAngle headAngle = getAngle(option, itemSerialized);
                if (headAngle == null)
                    continue;
                stand.setHeadPose(headAngle);
                break;
            case leftArm:
                EulerAngle leftArmAngle = getAngle(option, itemSerialized);
                if (leftArmAngle == null)
                    continue;
                stand.setLeftArmPose(leftArmAngle);
                break;
            case leftLeg:
                EulerAngle leftLegAngle = getAngle(option, itemSerialized);
                if (leftLegAngle == null)
                    continue;
                stand.setLeftLegPose(leftLegAngle);
                break;
            case rightArm:
                EulerAngle rightArmAngle = getAngle(option, itemSerialized);
                if (rightArmAngle == null)
                    continue;
                stand.setRightArmPose(rightArmAngle);
                break;
            case rightLeg:
                EulerAngle rightLegAngle = getAngle(option, itemSerialized);
                if (rightLegAngle == null)
                    continue;
                stand.setRightLegPose(rightLegAngle);
                break;
            case torso:
                EulerAngle torsoAngle = getAngle(option, itemSerialized);
                if (torsoAngle == null)
                    continue;
                stand.setBodyPose(torsoAngle);
                break;
            default:
                break;
            }
        }
        // Always true; failures show only as entries that were left unapplied.
        return true;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSerialized() {
        return serialized;
    }

    public void setSerialized(String serialized) {
        this.serialized = serialized;
    }

    /**
     * Builds an armor stand item whose localized display name shows the save name, with an NBT tag
     * that links it back to this save.
     */
    public ItemStack createItem() {
        CMIItemStack stand = CMIMaterial.ARMOR_STAND.newCMIItemStack();
        stand.setDisplayName(CMILC.getIM(armorstand.class, "armorStandItem", "[name]", getName()));
        CMINBT nbt = new CMINBT(stand.getItemStack());
        // The tag stores the encoded lowercase name, while the display name keeps the original
        // case.
        return (ItemStack) nbt.setString("CMISavedArmorStand", CMIEncoder.encode(getName().toLowerCase()));
    }
}
