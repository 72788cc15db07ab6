/*
 * Translates between YAML and JSON text and recognises YAML media types. YAML is only composed into
 * SnakeYAML's node tree, never constructed into objects, so tags cannot create Java objects; the
 * nodes are turned into plain maps, lists and scalars here, with a cap on the nodes visited so that
 * alias bombs fail fast. Timestamps stay strings, as written. JSON goes through Jackson with key
 * order kept. Only SnakeYAML API that is the same in its 1.x and 2.x lines is used.
 */
package com.torrotix.commons.web.filter.yaml;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MediaType;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class YamlTranslationHelper {

    /** The media type answered for YAML. */
    public static final MediaType YAML_TYPE = new MediaType("application", "x-yaml");

    /** All media types taken as YAML, without parameters. */
    public static final List<String> YAML_MEDIA_TYPES = Collections.unmodifiableList(Arrays.asList(
            "application/x-yaml", "application/yaml", "text/yaml", "text/x-yaml"));

    /** Caps how many nodes one document may expand to, aliases counted each time they are used. */
    private static final int MAX_NODES = 1_000_000;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * @param contentType a media type text such as "application/x-yaml; charset=UTF-8"; may be null
     */
    public boolean isYaml(String contentType) {
        if (contentType == null || contentType.trim().isEmpty()) {
            return false;
        }
        try {
            return isYaml(MediaType.valueOf(contentType.trim()));
        }
        catch (IllegalArgumentException e) {
            return false;
        }
    }

    public boolean isYaml(MediaType mediaType) {
        if (mediaType == null || mediaType.isWildcardType() || mediaType.isWildcardSubtype()) {
            return false;
        }
        String type = (mediaType.getType() + "/" + mediaType.getSubtype()).toLowerCase(Locale.US);
        return YAML_MEDIA_TYPES.contains(type) || type.endsWith("+yaml");
    }

    /**
     * @return the document as JSON text; an empty document gives "null"
     * @throws IOException if the text is not valid YAML
     */
    public String translateYamlToJson(String yamlText) throws IOException {
        if (yamlText == null) {
            return null;
        }
        Object document;
        try {
            Node root = new Yaml().compose(new StringReader(yamlText));
            document = root == null ? null : new NodeConverter().convert(root);
        }
        catch (YAMLException e) {
            throw new IOException("Invalid YAML: " + e.getMessage(), e);
        }
        try {
            return MAPPER.writeValueAsString(document);
        }
        catch (JsonProcessingException e) {
            throw new IOException("YAML content cannot be written as JSON: " + e.getOriginalMessage(), e);
        }
    }

    /**
     * @return the JSON document as block-style YAML
     * @throws IOException if the text is not valid JSON
     */
    public String translateJsonToYaml(String jsonText) throws IOException {
        if (jsonText == null) {
            return null;
        }
        Object document;
        try {
            document = MAPPER.readValue(jsonText, Object.class);
        }
        catch (JsonProcessingException e) {
            throw new IOException("Invalid JSON: " + e.getOriginalMessage(), e);
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(options).dump(document);
    }

    /** Turns composed nodes into maps, lists and JSON scalars. */
    static final class NodeConverter {
        private int visited;
        private final Set<Node> inProgress = Collections.newSetFromMap(new IdentityHashMap<>());

        Object convert(Node node) throws IOException {
            if (++visited > MAX_NODES) {
                throw new IOException("YAML document expands to more than " + MAX_NODES + " nodes");
            }
            if (!(node instanceof ScalarNode) && !inProgress.add(node)) {
                throw new IOException("YAML document contains a recursive structure");
            }
            if (node instanceof MappingNode) {
                Map<String, Object> map = new LinkedHashMap<>();
                Set<String> explicitKeys = new HashSet<>();
                for (NodeTuple tuple : ((MappingNode) node).getValue()) {
                    Node key = tuple.getKeyNode();
                    if (Tag.MERGE.equals(key.getTag())) {
                        merge(map, convert(tuple.getValueNode()));
                        continue;
                    }
                    Object keyValue = convert(key);
                    String name = keyValue == null ? "null" : String.valueOf(keyValue);
                    if (!explicitKeys.add(name)) {
                        throw new IOException("Duplicate key in YAML mapping: " + name);
                    }
                    map.put(name, convert(tuple.getValueNode()));
                }
                inProgress.remove(node);
                return map;
            }
            if (node instanceof SequenceNode) {
                List<Node> items = ((SequenceNode) node).getValue();
                List<Object> list = new ArrayList<>(items.size());
                for (Node item : items) {
                    list.add(convert(item));
                }
                inProgress.remove(node);
                return list;
            }
            return scalar((ScalarNode) node);
        }

        /** A merge key (<<) adds the keys of a mapping, or of a list of mappings, not already set. */
        @SuppressWarnings("unchecked")
        private void merge(Map<String, Object> target, Object source) throws IOException {
            if (source instanceof Map) {
                for (Map.Entry<String, Object> e : ((Map<String, Object>) source).entrySet()) {
                    target.putIfAbsent(e.getKey(), e.getValue());
                }
            }
            else if (source instanceof List) {
                for (Object item : (List<Object>) source) {
                    merge(target, item);
                }
            }
            else {
                throw new IOException("A YAML merge key needs a mapping or a list of mappings");
            }
        }

        private Object scalar(ScalarNode node) {
            String value = node.getValue();
            Tag tag = node.getTag();
            if (Tag.NULL.equals(tag)) {
                return null;
            }
            if (Tag.BOOL.equals(tag)) {
                String v = value.toLowerCase(Locale.US);
                return v.equals("true") || v.equals("yes") || v.equals("y") || v.equals("on");
            }
            if (Tag.INT.equals(tag)) {
                Object number = parseInt(value);
                return number != null ? number : value;
            }
            if (Tag.FLOAT.equals(tag)) {
                try {
                    return new BigDecimal(value.replace("_", ""));
                }
                catch (NumberFormatException e) {
                    // .inf and .nan have no JSON form
                    return value;
                }
            }
            return value;
        }

        private static Object parseInt(String text) {
            String v = text.replace("_", "");
            int sign = 1;
            if (v.startsWith("-") || v.startsWith("+")) {
                sign = v.startsWith("-") ? -1 : 1;
                v = v.substring(1);
            }
            int radix = 10;
            if (v.startsWith("0x") || v.startsWith("0X")) {
                radix = 16;
                v = v.substring(2);
            }
            else if (v.startsWith("0b") || v.startsWith("0B")) {
                radix = 2;
                v = v.substring(2);
            }
            else if (v.startsWith("0o")) {
                radix = 8;
                v = v.substring(2);
            }
            else if (v.length() > 1 && v.startsWith("0")) {
                radix = 8;
                v = v.substring(1);
            }
            try {
                BigInteger result = new BigInteger(v, radix);
                return sign < 0 ? result.negate() : result;
            }
            catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
