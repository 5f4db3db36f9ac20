// Replacement of the maker's library: the background textures of an advancement tab.
package net.Quarilor.CMILib.Advancements;

public enum AdvancementBackground {
    ADVENTURE("minecraft:textures/gui/advancements/backgrounds/adventure.png"),
    END("minecraft:textures/gui/advancements/backgrounds/end.png"),
    HUSBANDRY("minecraft:textures/gui/advancements/backgrounds/husbandry.png"),
    NETHER("minecraft:textures/gui/advancements/backgrounds/nether.png"),
    STONE("minecraft:textures/gui/advancements/backgrounds/stone.png");

    private final String value;

    AdvancementBackground(String value) {
	this.value = value;
    }

    public String getValue() {
	return value;
    }
}
