/*
 * Shows the formatted money balance of the sender or a named player. The wording depends on
 * whether the target is the sender.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;

public class balance implements Cmd {

  @Override
  public void getExtra(ConfigReader c) {
    c.get("balance", "{gcp}Balance: {gcs}[money]");
    c.get("balanceOther", "{gcs}[playerDisplayName] {gcp}balance: {gcs}[money]");
  }

  @Override
  @CAnnotation(priority = 48, info = "Check money balance", args = "(playerName)", tab = "playername", explanation = {}, regVar = { 0, 1 }, consoleVar = 1, customAlias = "bal", others = true)
  public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

    String playerName = null;
    // Every argument overwrites the name, so only the last one counts. With no arguments the name
    // stays null and getUser decides the target.
    for (String one : args) {
      playerName = one;
    }

    CMIUser target = plugin.getUser(sender, playerName, this);

    if (target == null)
      return null;

    Snd pack = new Snd().setSender(sender).setTarget(target);

    // Self and other are told apart by a case-insensitive name comparison, not by identity.
    if (sender.getName().equalsIgnoreCase(target.getName())) {
      CMILC.info(this, sender, "balance", "[money]", target.getFormatedBalance());
    } else {
      CMILC.info(this, sender, "balanceOther", "[money]", target.getFormatedBalance(), pack);
    }
    return true;
  }
}
