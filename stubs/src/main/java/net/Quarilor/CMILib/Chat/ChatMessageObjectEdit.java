// Replacement of the maker's library: prints editable lines (remove / click) with an "add new" line.
package net.Quarilor.CMILib.Chat;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;

import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.RawMessages.RawMessageCommand;

/**
 * Lines added with {@link #addline} are printed in order, each with a remove button when its
 * onDelete is overridden. Unless turned off, an "add" line follows; clicking it asks for a text in
 * chat and hands it to {@link #newAdd}. Paging is the caller's: it adds only the lines of the page.
 */
public class ChatMessageObjectEdit<T> {

    private final CommandSender sender;
    private final List<ChatEditorObject> lines = new ArrayList<ChatEditorObject>();
    private boolean addNew = true;
    private RawMessage topLine;

    public ChatMessageObjectEdit(CommandSender sender, PageInfo pageInfo) {
        this.sender = sender;
    }

    public void addline(ChatEditorObject line) {
        if (line != null)
            lines.add(line);
    }

    /** A line printed before the others (nothing when it has no text). */
    public void setTopLine(RawMessage topLine) {
        this.topLine = topLine;
    }

    public void setAddNew(boolean addNew) {
        this.addNew = addNew;
    }

    /** Gets the text typed after clicking "add". Does nothing unless overridden. */
    public void newAdd(String text) {
    }

    public void print() {
        if (topLine != null)
            topLine.show(sender);
        for (ChatEditorObject line : lines) {
            RawMessage rm = new RawMessage();
            if (line.overrides("onDelete")) {
                rm.addText("&c[X] ").addHover("&cRemove").addCommand(command(s -> line.onDelete()));
            }
            rm.addText(line.getText() == null ? "" : line.getText());
            if (line.getHover() != null)
                rm.addHover(line.getHover());
            if (line.overrides("onClick"))
                rm.addCommand(command(s -> line.onClick()));
            rm.show(sender);
        }

        if (addNew) {
            RawMessage rm = new RawMessage();
            rm.addText("&a[+] Add new").addHover("&7Click and type the new entry in chat").addCommand(command(s -> {
                ChatMessageEdit edit = new ChatMessageEdit(sender, null) {
                    @Override
                    public void run(String newText) {
                        newAdd(newText);
                    }
                };
                edit.setCheckForCancel(true);
                edit.printMessage();
            }));
            rm.show(sender);
        }
    }

    /** A clickable command that runs the action for whoever clicks it. */
    static String command(java.util.function.Consumer<CommandSender> action) {
        RawMessageCommand rmc = new RawMessageCommand() {
            @Override
            public void run(CommandSender clicker) {
                action.accept(clicker);
            }
        };
        return rmc.getCommand();
    }
}
