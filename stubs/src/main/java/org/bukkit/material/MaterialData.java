// Stand-in for the game server API (org.bukkit.material): a block or item type with its old-style data value.
package org.bukkit.material;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

@Deprecated
public class MaterialData implements Cloneable {
    private final Material type;
    private byte data = 0;

    public MaterialData(Material type) {
        this(type, (byte) 0);
    }

    public MaterialData(Material type, byte data) {
        this.type = type;
        this.data = data;
    }

    public byte getData() {
        return data;
    }

    public void setData(byte data) {
        this.data = data;
    }

    public Material getItemType() {
        return type;
    }

    public ItemStack toItemStack(int amount) {
        // The data value is dropped in this stub, unlike Bukkit, which passes it on to the new
        // stack.
        return new ItemStack(type, amount);
    }

    @Override
    public String toString() {
        return getItemType() + "(" + getData() + ")";
    }

    @Override
    public int hashCode() {
        return (getItemType().ordinal() << 8) ^ getData();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MaterialData))
            return false;
        MaterialData md = (MaterialData) obj;
        return md.getItemType() == getItemType() && md.getData() == getData();
    }

    @Override
    public MaterialData clone() {
        try {
            return (MaterialData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }
}
