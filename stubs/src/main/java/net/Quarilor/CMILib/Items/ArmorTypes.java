// Replacement of the maker's library: the four armour slots.
package net.Quarilor.CMILib.Items;

public enum ArmorTypes {
    HELMET, CHESTPLATE, LEGGINGS, BOOTS
}
