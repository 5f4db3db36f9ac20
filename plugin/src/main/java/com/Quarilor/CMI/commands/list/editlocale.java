/*
 * Lets a sender search the locale configuration and edit single entries in it. Arguments without a
 * leading dash are joined into search or replacement text, "-c:" picks a key path and "-p:" picks
 * a result page. With text but no path, keys and values are matched against the text and shown as
 * a paged, clickable list; each click reruns the command with "-c:key". With a path and no text,
 * the current value is offered for editing; with both, the new value is written to the locale
 * config and the custom language data, and the language data is reloaded. A static task shared by
 * all instances batches delayed saves of the locale file.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;
import com.Quarilor.CMI.utils.ListEditor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Messages.CMIMessages;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Schedulers.CMITask;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class editlocale implements Cmd {

	@Override
	public void getExtra(ConfigReader config) {
		
		config.get("found", "{gcs}********* {gcp}Found: [found] {gcs}*********");	
		
	}

	@Override
	@CAnnotation(info = "Edit your locale file", args = "(keyword(-s))", regVar = -100, consoleVar = 666, others = false)
	public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
		
		// A null text means no plain words were given, which is different from empty text; both
		// branches below test for null.
		String text = null;
		String path = null;
		Integer page = null;
		for (String one : args) {
			if (!one.startsWith("-")) {
				if (text == null)
					text = "";
				// Words are joined with single spaces, so args "hello", "world", "-p:2" give text
				// "hello world" and page 2.
				if (!text.isEmpty())
					text += " ";
				text += one;
				continue;
			}

			if (one.startsWith("-c:"))
				path = one.substring("-c:".length(), one.length());

			if (one.startsWith("-p:")) 
				try {
					// A page that is not a number is ignored, so page stays null and falls back to
					// 1 below.
					page = Integer.parseInt(one.substring("-p:".length(), one.length()));	
				} catch (Exception e) {
				}			
		}
		
		if (page == null)
			page = 1;
		
		if (text != null && path == null) {
			try {
				Map<String, Object> contents = plugin.getConfigManager().getLocaleConfig().getC().getValues(true);
				Map<String, Object> found = new HashMap<String, Object>();
				// Colors are stripped, case is lowered and spaces are removed, so "Hel Lo" matches
				// "hello". Keys and values get the same treatment below.
				String searchS = CMIChatColor.stripColor(text).toLowerCase().replace(" ", "");
				for (Map.Entry<String, Object> oneE : contents.entrySet()) {
					if (oneE.getValue() instanceof String) {
						if (CMIChatColor.stripColor((String) oneE.getValue()).toLowerCase().replace(" ", "").contains(searchS))
							found.put(oneE.getKey(), oneE.getValue());
					} else if (oneE.getValue() instanceof List) {
						// A list entry is added once, on its first matching element.
						for (Object oneV : ((List<Object>) oneE.getValue())) {
							if (CMIChatColor.stripColor(oneV.toString()).toLowerCase().replace(" ", "").contains(searchS)) {
								found.put(oneE.getKey(), oneE.getValue());
								break;
							}
						}
					}
					// Keys are checked even if the value already matched; found is a map, so a key
					// matched twice still counts once.
					if (oneE.getKey().toLowerCase().replace(" ", "").contains(searchS))
						found.put(oneE.getKey(), oneE.getValue());
				}
				
				CMILC.info(this, sender, "found", "[found]", found.size());
				
				// Ten results per page.
				PageInfo pi = new PageInfo(10, found.size(), page);
				int pos = 0;
				
				for (Map.Entry<String, Object> one : found.entrySet()) {
					
					if (pi.isContinue())
						continue;
					
					if (pi.isBreak())
						break;
					
					pos++;
					
					RawMessage rm = new RawMessage();
					// The line color switches on odd and even positions so neighbouring rows look
					// different.
					rm.addText("&7" + pi.getPositionForOutput() + (pos % 2 == 1 ? ". &e" : ". &6") + one.getKey());
					
					if (one.getValue() instanceof String)
						rm.addHoverText((String) one.getValue());
					else if (one.getValue() instanceof List)
						rm.addHoverText((List<String>) one.getValue());
					// The click runs this command again with "-c:key" and no text, which opens
					// that entry in the path branch below.
					rm.addCommand(CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " -c:" + one.getKey());
					rm.show(sender);
				}
				
				// Page links repeat the search text and add "-p:" with the page number.
				pi.autoPagination(sender, CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " " + text, "-p:");

			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}		
		
		if (path != null) {

			ConfigReader cr = plugin.getConfigManager().getLocaleConfig();
			// The file is reloaded from disk before reading, so the value offered or replaced is
			// the current one.
			cr.load();

			Object obj = cr.getC().getValues(true).get(path);
			
			if (text == null) {
				
				if (obj instanceof String) {				
					RawMessage rm = new RawMessage();
					rm.addText(LC.modify_commandEditInfoHover.getLocale());
					rm.addHover(LC.info_Click.getLocale());
					rm.addSuggestion((String) obj);
					rm.show(sender);					
					
					// The prefix ends with "-c:path " so the edited chat line comes back as the
					// text for that path.
					plugin.getCTextManager().addChatEditor(((Player) sender), CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " -c:" + path + " ");	
				} else if (obj instanceof List) {
					List<String> line = (List<String>) obj;
					
					ListEditor.showListForEditing(((Player) sender), this.getClass().getSimpleName() + " -c:" + path, "", line, true);
				}
			} else {
			
				
				if (obj instanceof String) {						
					
					// The string is written to the locale file right away, then to the custom
					// language data, and the language data is reloaded.
					cr.set(path, text);
					
					cr.getContents().put(path, text);
					cr.save();
					
					CMIMessages.sendMessage(sender, "&7Example: &r" + text);	
					
					plugin.getLM().getCustom().set(path, text);
					save();
					
					plugin.getLM().reload();
					
				} else if (obj instanceof List) {
				
					List<String> line = (List<String>) obj;		
					
					// The value is written back after the list editor has processed the arguments
					// against it.
					ListEditor.processEditListClean(args, ((Player) sender), this.getClass().getSimpleName() + " -c:" + path, "", line, true, null);
					
					cr.set(path, line);
					
					cr.getContents().put(path, line);
					cr.save();
					
					plugin.getLM().getCustom().set(path, line);
					// The file is also written by the shared delayed save below.
					save();
					
					plugin.getLM().reload();
				}
			}
			return true;
		}
		
		
		
		
		
		// With neither text nor a path, the command does nothing and still reports success.
		return true;
	}

	/**
	 * Non-null while a delayed save is pending; shared by all callers through save().
	 */
	private static CMITask task = null;
	
    // Schedules a single delayed save of the locale file; further calls are ignored while one is pending
    private static void save() {
    	if (task != null)
    		return;
    	// Waits 1200 scheduler ticks before writing the locale file.
    	task = CMIScheduler.runTaskLater(CMI.getInstance(), () -> {
    		CMI.getInstance().getConfigManager().getLocaleConfig().save();
        	// Cleared inside the task, so the next call after the write schedules a new save.
        	task = null;
    	}, 1200);    	
    }
	
    
    
}
