// Stand-in for the game server API (org.bukkit): a configuration in YAML text (snakeyaml), comments kept.
package org.bukkit.configuration.file;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.AnchorNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.reader.UnicodeReader;

public class YamlConfiguration extends FileConfiguration {
    private final DumperOptions yamlDumperOptions;
    private final LoaderOptions yamlLoaderOptions;
    private final YamlConstructor constructor;
    private final YamlRepresenter representer;
    private final Yaml yaml;

    public YamlConfiguration() {
        yamlDumperOptions = new DumperOptions();
        yamlDumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        yamlLoaderOptions = new LoaderOptions();
        yamlLoaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        yamlLoaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        yamlLoaderOptions.setNestingDepthLimit(100);
        constructor = new YamlConstructor(yamlLoaderOptions);
        representer = new YamlRepresenter(yamlDumperOptions);
        representer.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        yaml = new Yaml(constructor, representer, yamlDumperOptions, yamlLoaderOptions);
    }

    @Override
    public String saveToString() {
        yamlDumperOptions.setIndent(options().indent());
        yamlDumperOptions.setWidth(options().width());
        yamlDumperOptions.setProcessComments(options().parseComments());
        MappingNode node = toNodeTree(this);
        node.setBlockComments(getCommentLines(saveHeader(options().getHeader()), CommentType.BLOCK));
        node.setEndComments(getCommentLines(options().getFooter(), CommentType.BLOCK));
        StringWriter writer = new StringWriter();
        if (node.getBlockComments().isEmpty() && node.getEndComments().isEmpty() && node.getValue().isEmpty())
            writer.write("");
        else {
            if (node.getValue().isEmpty())
                node.setFlowStyle(DumperOptions.FlowStyle.FLOW);
            yaml.serialize(node, writer);
        }
        return writer.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        if (contents == null)
            throw new IllegalArgumentException("Contents cannot be null");
        yamlLoaderOptions.setProcessComments(options().parseComments());
        MappingNode node;
        try (Reader reader = new UnicodeReader(new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8)))) {
            Node rawNode = yaml.compose(reader);
            if (rawNode != null && !(rawNode instanceof MappingNode))
                throw new InvalidConfigurationException("Top level is not a Map.");
            node = (MappingNode) rawNode;
        } catch (YAMLException | IOException ex) {
            throw new InvalidConfigurationException(ex.getMessage(), ex);
        }
        map.clear();
        if (node != null) {
            adjustNodeComments(node);
            options().setHeader(loadHeader(getCommentLines(node.getBlockComments())));
            options().setFooter(getCommentLines(node.getEndComments()));
            try {
                fromNodeTree(node, this);
            } catch (YAMLException | ClassCastException ex) {
                throw new InvalidConfigurationException(ex.getMessage(), ex);
            }
        }
    }

    /** Comments before the first key up to its last blank line are the file's header. */
    private void adjustNodeComments(MappingNode node) {
        if ((node.getBlockComments() == null || node.getBlockComments().isEmpty()) && !node.getValue().isEmpty()) {
            Node firstNode = node.getValue().get(0).getKeyNode();
            List<CommentLine> lines = firstNode.getBlockComments();
            if (lines != null) {
                int index = -1;
                for (int i = 0; i < lines.size(); i++) {
                    if (lines.get(i).getCommentType() == CommentType.BLANK_LINE)
                        index = i;
                }
                if (index != -1) {
                    node.setBlockComments(new ArrayList<>(lines.subList(0, index + 1)));
                    firstNode.setBlockComments(new ArrayList<>(lines.subList(index + 1, lines.size())));
                }
            }
        }
    }

    private void fromNodeTree(MappingNode input, ConfigurationSection section) {
        constructor.flattenMapping(input);
        for (NodeTuple nodeTuple : input.getValue()) {
            Node key = nodeTuple.getKeyNode();
            String keyString = String.valueOf(constructor.construct(key));
            Node value = nodeTuple.getValueNode();
            while (value instanceof AnchorNode)
                value = ((AnchorNode) value).getRealNode();
            if (value instanceof MappingNode && !hasSerializedTypeKey((MappingNode) value))
                fromNodeTree((MappingNode) value, section.createSection(keyString));
            else
                section.set(keyString, constructor.construct(value));
            section.setComments(keyString, getCommentLines(key.getBlockComments()));
            if (value instanceof MappingNode || value instanceof SequenceNode)
                section.setInlineComments(keyString, getCommentLines(key.getInLineComments()));
            else
                section.setInlineComments(keyString, getCommentLines(value.getInLineComments()));
        }
    }

    private boolean hasSerializedTypeKey(MappingNode node) {
        for (NodeTuple nodeTuple : node.getValue()) {
            Node keyNode = nodeTuple.getKeyNode();
            if (keyNode instanceof ScalarNode && ConfigurationSerialization.SERIALIZED_TYPE_KEY.equals(((ScalarNode) keyNode).getValue()))
                return true;
        }
        return false;
    }

    private MappingNode toNodeTree(ConfigurationSection section) {
        List<NodeTuple> nodeTuples = new ArrayList<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            Node key = representer.represent(entry.getKey());
            Node value;
            if (entry.getValue() instanceof ConfigurationSection)
                value = toNodeTree((ConfigurationSection) entry.getValue());
            else
                value = representer.represent(entry.getValue());
            key.setBlockComments(getCommentLines(section.getComments(entry.getKey()), CommentType.BLOCK));
            if (value instanceof MappingNode || value instanceof SequenceNode)
                key.setInLineComments(getCommentLines(section.getInlineComments(entry.getKey()), CommentType.IN_LINE));
            else
                value.setInLineComments(getCommentLines(section.getInlineComments(entry.getKey()), CommentType.IN_LINE));
            nodeTuples.add(new NodeTuple(key, value));
        }
        return new MappingNode(Tag.MAP, true, nodeTuples, null, null, DumperOptions.FlowStyle.BLOCK);
    }

    private List<String> getCommentLines(List<CommentLine> comments) {
        List<String> lines = new ArrayList<>();
        if (comments != null) {
            for (CommentLine comment : comments) {
                if (comment.getCommentType() == CommentType.BLANK_LINE)
                    lines.add(null);
                else {
                    String line = comment.getValue();
                    line = line.startsWith(" ") ? line.substring(1) : line;
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    private List<CommentLine> getCommentLines(List<String> comments, CommentType commentType) {
        List<CommentLine> lines = new ArrayList<>();
        for (String comment : comments) {
            if (comment == null)
                lines.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            else {
                String line = comment.isEmpty() ? comment : " " + comment;
                lines.add(new CommentLine(null, null, line, commentType));
            }
        }
        return lines;
    }

    /** The header without its closing blank line. */
    private List<String> loadHeader(List<String> header) {
        List<String> list = new ArrayList<>(header);
        if (!list.isEmpty() && list.get(list.size() - 1) == null)
            list.remove(list.size() - 1);
        return list;
    }

    /** The header with a blank line after it, when there is one. */
    private List<String> saveHeader(List<String> header) {
        List<String> list = new ArrayList<>(header);
        if (!list.isEmpty())
            list.add(null);
        return list;
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null)
            options = new YamlConfigurationOptions(this);
        return (YamlConfigurationOptions) options;
    }

    /** Reads the file; a missing file gives an empty configuration, a broken one is logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        if (file == null)
            throw new IllegalArgumentException("File cannot be null");
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ex) {
        } catch (IOException | InvalidConfigurationException ex) {
            // Logs through a java.util.logging logger named after this class, while the server API
            // logs through the server's own logger.
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        if (reader == null)
            throw new IllegalArgumentException("Stream cannot be null");
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException ex) {
            // Uses the same class-named logger here, not the server's logger as the server API
            // does.
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }

}
