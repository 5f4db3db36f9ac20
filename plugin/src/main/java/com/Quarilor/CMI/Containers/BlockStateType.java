package com.Quarilor.CMI.Containers;

/**
 * The names of block state values the game knows (the "facing" of "oak_stairs[facing=north]").
 */
public enum BlockStateType {
    age, attached, attachment, axis, berries, bites, bloom, bottom, can_summon, candles, charges, conditional, crafting, cracked, delay, disarmed,
    distance, down, drag, dusted, east, eggs, enabled, extended, eye, face, facing, flower_amount, half, hanging, has_book, has_bottle_0,
    has_bottle_1, has_bottle_2, has_record, hatch, hinge, honey_level, in_wall, instrument, inverted, layers, leaves, level, lit, locked, mode,
    moisture, north, note, occupied, open, orientation, part, persistent, pickles, power, powered, rotation, sculk_sensor_phase, shape, short_,
    shrieking, signal_fire, slot_0_occupied, slot_1_occupied, slot_2_occupied, slot_3_occupied, slot_4_occupied, slot_5_occupied, snowy, south,
    stage, thickness, tilt, tip, triggered, trial_spawner_state, type, unstable, up, vertical_direction, waterlogged, west;

    /** The game's name of the state ("short" for short_). */
    public String getName() {
	return name().endsWith("_") ? name().substring(0, name().length() - 1) : name();
    }

    @Override
    public String toString() {
	return getName();
    }

    /** The state by its game name, any case; null when unknown. */
    public static BlockStateType getByName(String name) {
	if (name == null)
	    return null;
	for (BlockStateType one : values())
	    if (one.getName().equalsIgnoreCase(name.trim()))
		return one;
	return null;
    }
}
