// Stand-in for the game server API (org.bukkit.inventory.meta): the in-memory data of books.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SimpleBookMeta extends SimpleItemMeta implements BookMeta {
    /** The game's limits. */
    static final int MAX_PAGES = 100;
    static final int MAX_TITLE_LENGTH = 32;

    private String title;
    private String author;
    private Generation generation;
    private List<String> pages = new ArrayList<>();

    @Override
    public boolean hasTitle() {
        return title != null && !title.isEmpty();
    }

    @Override
    public String getTitle() {
        return title;
    }

    /** Refused (false) when longer than the game allows. */
    @Override
    public boolean setTitle(String title) {
        if (title != null && title.length() > MAX_TITLE_LENGTH)
            return false;
        this.title = title;
        return true;
    }

    @Override
    public boolean hasAuthor() {
        return author != null && !author.isEmpty();
    }

    @Override
    public String getAuthor() {
        return author;
    }

    @Override
    public void setAuthor(String author) {
        this.author = author;
    }

    @Override
    public boolean hasGeneration() {
        return generation != null;
    }

    @Override
    public Generation getGeneration() {
        return generation;
    }

    @Override
    public void setGeneration(Generation generation) {
        this.generation = generation;
    }

    @Override
    public boolean hasPages() {
        return !pages.isEmpty();
    }

    /** Page numbers start at 1. */
    @Override
    public String getPage(int page) {
        if (page < 1 || page > pages.size())
            throw new IllegalArgumentException("Invalid page number " + page + "/" + pages.size());
        return pages.get(page - 1);
    }

    @Override
    public void setPage(int page, String data) {
        if (page < 1 || page > pages.size())
            throw new IllegalArgumentException("Invalid page number " + page + "/" + pages.size());
        pages.set(page - 1, data == null ? "" : data);
    }

    @Override
    public List<String> getPages() {
        return new ArrayList<>(pages);
    }

    @Override
    public void setPages(List<String> pages) {
        this.pages = new ArrayList<>();
        if (pages != null)
            for (String p : pages)
                addPage(p);
    }

    @Override
    public void setPages(String... pages) {
        setPages(Arrays.asList(pages));
    }

    @Override
    public void addPage(String... pages) {
        for (String p : pages)
            if (this.pages.size() < MAX_PAGES)
                this.pages.add(p == null ? "" : p);
    }

    @Override
    public int getPageCount() {
        return pages.size();
    }

    @Override
    protected String metaType() {
        // Written books also save as BOOK here, while the server saves them as BOOK_SIGNED, a type
        // that deserialize still maps to this class.
        return "BOOK";
    }

    @Override
    protected void serializeInto(Map<String, Object> map) {
        super.serializeInto(map);
        if (title != null)
            map.put("title", title);
        if (author != null)
            map.put("author", author);
        if (generation != null)
            map.put("generation", generation.ordinal());
        if (!pages.isEmpty())
            map.put("pages", new ArrayList<>(pages));
    }

    @Override
    protected void deserializeFrom(Map<String, Object> map) {
        super.deserializeFrom(map);
        title = map.get("title") == null ? null : String.valueOf(map.get("title"));
        author = map.get("author") == null ? null : String.valueOf(map.get("author"));
        generation = map.get("generation") instanceof Number ? Generation.values()[Math.min(3, ((Number) map.get("generation")).intValue())] : null;
        pages = new ArrayList<>();
        if (map.get("pages") instanceof List)
            for (Object o : (List<?>) map.get("pages"))
                addPage(String.valueOf(o));
    }

    /** Reads saved data (of any kind, picked by "meta-type"). */
    public static SimpleItemMeta deserialize(Map<String, Object> map) {
        return SimpleItemMeta.deserialize(map);
    }

    @Override
    protected void appendParts(List<String> parts) {
        super.appendParts(parts);
        if (hasTitle())
            parts.add("title='" + title + "'");
        if (hasAuthor())
            parts.add("author='" + author + "'");
        if (!pages.isEmpty())
            parts.add("pages=" + pages);
    }

    @Override
    public SimpleBookMeta clone() {
        SimpleBookMeta c = (SimpleBookMeta) super.clone();
        c.pages = new ArrayList<>(pages);
        return c;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o))
            return false;
        SimpleBookMeta m = (SimpleBookMeta) o;
        return Objects.equals(title, m.title) && Objects.equals(author, m.author) && generation == m.generation && pages.equals(m.pages);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hash(title, author, generation, pages);
    }
}
