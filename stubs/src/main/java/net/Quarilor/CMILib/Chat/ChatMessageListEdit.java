// Replacement of the maker's library: a chat editor for a list of texts (remove, move, edit, add).
package net.Quarilor.CMILib.Chat;

import java.util.List;

import org.bukkit.command.CommandSender;

import net.Quarilor.CMILib.RawMessages.RawMessage;

/**
 * Prints the list, one entry a line with buttons: [X] remove, [^] / [v] move, [E] edit (asks for a
 * new text in chat). A last line adds an entry. Every change edits the given list itself, calls
 * {@link #onUpdate} and prints the list again. {@link #beforePrint} runs before each print and may
 * set a top line.
 */
public class ChatMessageListEdit<T> {

    /** What the list holds; entries are edited as texts. */
    public enum ChatEditType {
        String
    }

    private final CommandSender sender;
    private final List<Object> list;
    private RawMessage topLine = null;
    private RawMessage bottomLine = null;
    private int maxLines = 0;
    private boolean identifyEmptylines = false;
    private boolean fillWithEmpty = false;
    private boolean flatenLines = false;
    private int shortenLines = 0;
    private net.Quarilor.CMILib.Container.PageInfo pageInfo = null;

    @SuppressWarnings("unchecked")
    public ChatMessageListEdit(CommandSender sender, Object list, ChatEditType type) {
        this.sender = sender;
        this.list = (List<Object>) list;
    }

    /** A list of at most maxLines entries (no add line once full). */
    public ChatMessageListEdit(CommandSender sender, Object list, ChatEditType type, int maxLines) {
        this(sender, list, type);
        this.maxLines = maxLines;
    }

    /** Runs after every change. Does nothing unless overridden. */
    public void onUpdate() {
    }

    /** Runs before every print. Does nothing unless overridden. */
    public void beforePrint() {
    }

    public void setTopLine(RawMessage topLine) {
        this.topLine = topLine;
    }

    /** A line printed after the list. */
    public void setBottomLine(RawMessage bottomLine) {
        this.bottomLine = bottomLine;
    }

    /** Shows empty entries as "<empty>" so they can be clicked. */
    public void setIdentifyEmptylines(boolean identifyEmptylines) {
        this.identifyEmptylines = identifyEmptylines;
    }

    /** Fills the list with empty entries up to the maximum before printing. */
    public void setFillWithEmpty(boolean fillWithEmpty) {
        this.fillWithEmpty = fillWithEmpty;
    }

    /** Shows each entry on one line (line breaks shown as spaces). */
    public void setFlatenLines(boolean flatenLines) {
        this.flatenLines = flatenLines;
    }

    /** Cuts shown entries longer than this many characters (0: never); the hover keeps the whole text. */
    public void setShortenLines(int shortenLines) {
        this.shortenLines = shortenLines;
    }

    /** Shows only the entries of that page, with page arrows running its page change command. */
    public void setPageInfo(net.Quarilor.CMILib.Container.PageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }

    public void print() {
        beforePrint();
        if (topLine != null)
            topLine.show(sender);
        while (fillWithEmpty && maxLines > 0 && list.size() < maxLines)
            list.add("");

        for (int i = 0; i < list.size(); i++) {
            if (pageInfo != null && (i < pageInfo.getStart() || i > pageInfo.getEnd()))
                continue;
            final int index = i;
            String full = String.valueOf(list.get(i));
            String shown = flatenLines ? full.replace("\r", "").replace("\n", " ") : full;
            if (shortenLines > 0 && shown.length() > shortenLines)
                shown = shown.substring(0, shortenLines) + "...";
            if (identifyEmptylines && shown.isEmpty())
                shown = "&7<empty>";

            RawMessage rm = new RawMessage();
            rm.addText("&c[X]").addHover("&cRemove").addCommand(ChatMessageObjectEdit.command(s -> remove(index)));
            rm.addText(" ");
            if (i > 0)
                rm.addText("&e[^]").addHover("&7Move up").addCommand(ChatMessageObjectEdit.command(s -> move(index, listMoveDirection.Up)));
            else
                rm.addText("&8[^]");
            if (i < list.size() - 1)
                rm.addText("&e[v]").addHover("&7Move down").addCommand(ChatMessageObjectEdit.command(s -> move(index, listMoveDirection.Down)));
            else
                rm.addText("&8[v]");
            rm.addText(" ");
            rm.addText("&6[E]").addHover("&7Edit").addCommand(ChatMessageObjectEdit.command(s -> edit(index)));
            rm.addText(" &f" + shown).addHover(full);
            rm.show(sender);
        }

        if (maxLines <= 0 || list.size() < maxLines) {
            RawMessage add = new RawMessage();
            add.addText("&a[+] Add new").addHover("&7Click and type the new entry in chat").addCommand(ChatMessageObjectEdit.command(s -> edit(-1)));
            add.show(sender);
        }
        if (bottomLine != null)
            bottomLine.show(sender);
        if (pageInfo != null && pageInfo.getPageChangeCommand() != null && !pageInfo.getPageChangeCommand().isEmpty())
            pageInfo.autoPagination(sender, pageInfo.getPageChangeCommand(), pageInfo.getPageChangeCommandPref());
    }

    private void changed() {
        onUpdate();
        print();
    }

    private void remove(int index) {
        if (index < 0 || index >= list.size())
            return;
        list.remove(index);
        changed();
    }

    private void move(int index, listMoveDirection direction) {
        int other = direction == listMoveDirection.Up ? index - 1 : index + 1;
        if (index < 0 || index >= list.size() || other < 0 || other >= list.size())
            return;
        Object one = list.get(index);
        list.set(index, list.get(other));
        list.set(other, one);
        changed();
    }

    /** Asks for a text: index -1 adds it at the end, otherwise it replaces that entry. */
    private void edit(int index) {
        String current = index >= 0 && index < list.size() ? String.valueOf(list.get(index)) : null;
        ChatMessageEdit edit = new ChatMessageEdit(sender, current) {
            @Override
            public void run(String newText) {
                if (index >= 0 && index < list.size())
                    list.set(index, newText);
                else
                    list.add(newText);
                changed();
            }

            @Override
            public void onDisable() {
                print();
            }
        };
        edit.setCheckForCancel(true);
        edit.printMessage();
    }
}
