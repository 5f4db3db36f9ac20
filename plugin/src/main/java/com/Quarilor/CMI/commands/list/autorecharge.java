/*
 * Reports or changes a player's flight-charge auto-recharge settings. The arguments are parsed
 * into an optional player name, money and exp flags, an on/off state and a silent flag. The
 * command then resolves the target user and reads or updates their flight charge. With no mode and
 * no state it prints both states. With only on/off it sets the general flag. With money and/or exp
 * it sets or toggles each one, then recomputes the general flag from them.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;

public class autorecharge implements Cmd {

  @Override
  public void getExtra(ConfigReader c) {
    c.get("moneyState", "{gcp}Money recharge: [state]");
    c.get("expState", "{gcp}Exp recharge: [state]");
    c.get("updated", "{gcp}State changed to [state]");
  }

  @Override
  @CAnnotation(priority = 110, info = "Toggle auto flight recharge", args = "(playerName) [exp/money/off/on] (-s)", tab = { "playername%%exp%%money%%off%%on", "exp%%money%%off%%on" }, explanation = {}, regVar = { 0, 1, 2, 3 }, consoleVar = { 1, 2, 3 }, others = true)
  public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

    Boolean silent = false;
    String playerName = null;
    boolean money = false;
    boolean exp = false;

    Boolean enable = null;

    // Each token is matched in turn. A token other than -s, exp, money, off or on becomes the
    // player name, so the last such token wins. A -s sent without the silent permission is dropped
    // rather than taken as a name.
    for (String one : args) {
      switch (one.toLowerCase()) {
      case "-s":
        if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender)) {
          silent = true;
        }
        break;
      default:
        if (one.equalsIgnoreCase("exp")) {
          exp = true;
          continue;
        }

        if (one.equalsIgnoreCase("money")) {
          money = true;
          continue;
        }

        if (one.equalsIgnoreCase("off")) {
          enable = false;
          continue;
        }

        if (one.equalsIgnoreCase("on")) {
          enable = true;
          continue;
        }

        playerName = one;
        break;
      }
    }

    CMIUser target = plugin.getUser(sender, playerName, this);

    if (target == null)
      return null;

    Snd pack = new Snd().setSender(sender).setTarget(target);

    // Case with no mode and no state: it only reports, and changes nothing.
    if (enable == null && !money && !exp) {
      LC.info_Spliter.sendMessage(sender);
      CMILC.info(this, sender, "moneyState", pack, "[state]", target.getFlightCharge().isMoneyAutoRecharge());
      CMILC.info(this, sender, "expState", pack, "[state]", target.getFlightCharge().isExpAutoRecharge());
      return true;
    }

    // A bare on/off sets the general flag directly and leaves the money and exp flags as they are.
    if (enable != null && !money && !exp) {
      target.getFlightCharge().setAutoRecharge(enable);
      if (!silent)
        CMILC.info(this, sender, "updated", pack, "[state]", target.getFlightCharge().isAutoRecharge());
      return true;
    }

    // Without on/off each named mode toggles. For example, "money" alone while money recharge is
    // true sets it to false.
    if (money)
      target.getFlightCharge().setAutoMoneyRecharge(enable == null ? !target.getFlightCharge().isMoneyAutoRecharge() : enable);

    if (exp)
      target.getFlightCharge().setAutoExpRecharge(enable == null ? !target.getFlightCharge().isExpAutoRecharge() : enable);

    // The general flag is kept as the OR of both modes. With money off and exp on, it becomes
    // true.
    target.getFlightCharge().setAutoRecharge(target.getFlightCharge().isMoneyAutoRecharge() || target.getFlightCharge().isExpAutoRecharge());

    // When both exp and money are given, the message reports only the exp state.
    if (!silent)
      CMILC.info(this, sender, "updated", pack, "[state]", exp ? target.getFlightCharge().isExpAutoRecharge() : target.getFlightCharge().isMoneyAutoRecharge());

    return true;
  }

}
