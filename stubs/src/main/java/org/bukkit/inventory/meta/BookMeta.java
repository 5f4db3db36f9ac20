// Stand-in for the game server API (org.bukkit.inventory.meta): a book's title, author and pages.
package org.bukkit.inventory.meta;


public interface BookMeta extends WritableBookMeta {
    boolean hasTitle();

    String getTitle();

    boolean setTitle(String title);

    boolean hasAuthor();

    String getAuthor();

    void setAuthor(String author);

    boolean hasGeneration();

    Generation getGeneration();

    void setGeneration(Generation generation);

    @Override
    BookMeta clone();

    enum Generation {
        ORIGINAL,
        COPY_OF_ORIGINAL,
        COPY_OF_COPY,
        TATTERED
    }
}
