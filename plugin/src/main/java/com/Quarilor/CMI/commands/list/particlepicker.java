/*
 * Opens a particle picker menu for the sending player, optionally preloaded with an effect parsed
 * from a single argument, with an example particle and a serialize button enabled.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Effects.CMIEffect;
import net.Quarilor.CMILib.Effects.CMIEffectPicker;
import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class particlepicker implements Cmd {

    @Override
    public void getExtra(ConfigReader l) {

    }

    @Override
    @CAnnotation(others = true, regVar = { 0, 1 }, consoleVar = 666, info = "Pick particle", args = "(particleName)")
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {

        CMIEffect effect = null;
        // Only exactly one argument is deserialized; none, or more than one, opens the picker with
        // no preset effect.
        if (args.length == 1)
            effect = CMIEffect.deserialize(args[0]);

        // The sender is cast to Player, so this path expects a player sender.
        CMIEffectPicker picker = new CMIEffectPicker((Player) sender, effect);
        picker.setShowExampleParticle(true);
        picker.setShowSerializeButton(true);
        picker.open();

        return true;
    }

}
