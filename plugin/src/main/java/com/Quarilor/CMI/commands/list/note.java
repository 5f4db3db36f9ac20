/*
 * Handles a staff command that lists, adds, removes or clears text notes kept on a player's user
 * record. perform first sorts the raw arguments into a player name, an action, a numeric id and
 * free note text, then resolves the user and checks the permission for that action. Add and Remove
 * go on to print the list, which List also does; Clear only empties and saves. Each listed line
 * carries a delete hook that re-runs this same command with a remove id, so the list and Remove
 * must agree on 1-based numbering.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.PlayerNote;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;
import com.Quarilor.CMI.utils.DateFormat;

import java.util.List;

import net.Quarilor.CMILib.Chat.ChatEditorObject;
import net.Quarilor.CMILib.Chat.ChatMessageObjectEdit;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;

public class note implements Cmd {

    @Override
    public void getExtra(ConfigReader l) {
        // Registers default locale lines under these keys; the keys are what CMILC.info and getIM
        // look up later.
        l.get("newNote", "{gcp}Added new note for player");
        l.get("clearNote", "{gcp}All notes cleared for player");
        l.get("removedNote", "{gcp}Removed note for player");
        l.get("noNotesById", "{gcp}There is no saved notes by this id for player");
        l.get("noNotes", "{gcp}There is no saved notes for player");
        l.get("listNotes", "{gcs}[note]");
    }

    // /note user list/add/remove/clear note/id
    private enum Action {
        List, Add, Clear, Remove
    }

    @Override
    @CAnnotation(tab = { "playername", "add%%remove%%clear%%list" }, others = true, info = "Manage players notes", args = "(playerName) [add/remove/clear/list] (id/note)", regVar = -100, consoleVar = -100, priority = 180, alias = true)
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {

        // id stays 0 unless a number follows "remove"; Remove turns that into index -1, which
        // fails and ends as noNotesById.
        Action action = null;
        int id = 0;

        String playerName = null;

        String note = "";

        for (String one : args) {

            // Only the first keyword is an action, so in "Steve add remove this" the later word
            // "remove" becomes note text.
            if (action == null) {
                switch (one.toLowerCase()) {
                case "add":
                    action = Action.Add;
                    continue;
                case "list":
                    action = Action.List;
                    continue;
                case "clear":
                    action = Action.Clear;
                    continue;
                case "remove":
                    action = Action.Remove;
                    continue;
                default:
                    break;
                }
            }

            // After "remove", a numeric argument is the id; a non-numeric one falls through and is
            // treated as text.
            if (action != null && action == Action.Remove) {
                try {
                    id = Integer.parseInt(one);
                    continue;
                } catch (NumberFormatException e) {
                }
            }

            // Only an argument seen before any action becomes the player name; in "Steve add hello
            // world" playerName is "Steve" and note is "hello world".
            if (playerName == null && action == null) {
                playerName = one;
                continue;
            }

            // Words are joined with single spaces; a word after the name with no action also lands
            // here, though List then ignores it.
            if (!note.isEmpty())
                note += " ";

            note += one;

        }

        CMIUser user = plugin.getUser(sender, playerName, this);

        if (user == null)
            return null;

        // With no action keyword the command only shows the notes.
        if (action == null) {
            action = Action.List;
        }

        boolean list = false;

        switch (action) {
        case Add:
            if (!PermissionsManager.CMIPerm.command_note_add.hasPermission(sender, true))
                return null;
            // Notes of two characters or fewer, such as "ok", are rejected.
            if (note.length() <= 2)
                return false;
            user.addNote(new PlayerNote(sender.getName(), System.currentTimeMillis(), note), true);
            CMILC.info(this, sender, "newNote");
            list = true;
            break;
        case Remove:
            if (!PermissionsManager.CMIPerm.command_note_remove.hasPermission(sender, true))
                return null;

            // remove(id - 1) maps the 1-based id to a list index; an out-of-range id throws, is
            // swallowed and leaves r null.
            PlayerNote r = null;
            try {
                r = user.getNotes().remove(id - 1);
            } catch (Exception e) {
            }

            if (r != null) {
                user.addForDelayedSave();
                CMILC.info(this, sender, "removedNote");
            } else {
                CMILC.info(this, sender, "noNotesById");
            }
            list = true;
            break;
        case Clear:
            if (!PermissionsManager.CMIPerm.command_note_remove.hasPermission(sender, true))
                return null;
            // Clear sets no list flag, so nothing is printed after it.
            user.getNotes().clear();
            user.addForDelayedSave();
            break;
        case List:
            list = true;
        }

        if (list) {

            // This reads the notes after any change above, so the printed list already reflects an
            // add or remove.
            List<PlayerNote> notes = user.getNotes();
            if (notes.isEmpty()) {
                CMILC.info(this, sender, "noNotes");
                return true;
            }
            PageInfo pi = new PageInfo(50, notes.size(), 1);
            ChatMessageObjectEdit chatLine = new ChatMessageObjectEdit(sender, pi);
            chatLine.setAddNew(false);

            for (int i = 0; i < notes.size(); i++) {

                final PlayerNote pn = notes.get(i);

                // The loop index is copied into a final local so the anonymous delete hook can
                // capture it.
                final int index = i;

                ChatEditorObject co = new ChatEditorObject(CMILC.getIM(this, "listNotes", "[note]", CMIChatColor.translate(pn.getNote()))) {

                    @Override
                    public void onDelete() {
                        // Sends id index + 1 to Remove, which subtracts 1 again; the third note, i
                        // = 2, issues "remove 3" and removes index 2.
                        CMI.getInstance().performCommand(sender, CommandsHandler
                            .getLabel() + " " + note.class.getSimpleName() + " " + user.getName() + " remove " + (index + 1));
                    }
                };

                // The hover shows who wrote the note and when, formatted from its stored
                // millisecond time.
                co.setHover(pn.getSender() + " \n" + DateFormat.MiliToDate(pn.getTime()));

                chatLine.addline(co);
            }

            chatLine.print();
        }
        return true;
    }

}
