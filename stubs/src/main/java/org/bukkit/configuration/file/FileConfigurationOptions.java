// Stand-in for the game server API (org.bukkit): options of a file configuration (header, footer, comments).
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.MemoryConfigurationOptions;

public class FileConfigurationOptions extends MemoryConfigurationOptions {
    private List<String> header = Collections.emptyList();
    private List<String> footer = Collections.emptyList();
    private boolean parseComments = true;

    protected FileConfigurationOptions(FileConfiguration configuration) {
        super(configuration);
    }

    @Override
    public FileConfiguration configuration() {
        return (FileConfiguration) super.configuration();
    }

    @Override
    public FileConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    @Override
    public FileConfigurationOptions pathSeparator(char value) {
        super.pathSeparator(value);
        return this;
    }

    /** Header comment lines (null = blank line). */
    public List<String> getHeader() {
        return header;
    }

    /** The header as one text, lines joined by new lines; null when none. */
    @Deprecated
    public String header() {
        return header.isEmpty() ? null : String.join("\n", header);
    }

    public FileConfigurationOptions setHeader(List<String> value) {
        this.header = value == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(value));
        return this;
    }

    @Deprecated
    public FileConfigurationOptions header(String value) {
        this.header = value == null ? Collections.emptyList() : Collections.unmodifiableList(Arrays.asList(value.split("\n")));
        return this;
    }

    public List<String> getFooter() {
        return footer;
    }

    public FileConfigurationOptions setFooter(List<String> value) {
        this.footer = value == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(value));
        return this;
    }

    /** Whether comments are read from and written to the text. */
    public boolean parseComments() {
        return parseComments;
    }

    public FileConfigurationOptions parseComments(boolean value) {
        parseComments = value;
        return this;
    }

    @Deprecated
    public boolean copyHeader() {
        return parseComments;
    }

    @Deprecated
    public FileConfigurationOptions copyHeader(boolean value) {
        parseComments = value;
        return this;
    }
}
