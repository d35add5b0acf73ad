/*
 * setValue walks a tree of LinkedHashMaps, one per section. It creates sections along the dotted
 * path and stores the last name as a string leaf. serialize then writes that tree depth-first
 * through write and escape.
 */
package com.mivenia.xspeed.logic;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects dotted settings ("connection.server") and writes them as nested sections for the native
 * side's initiate(String). Sections and keys keep the order of their first setValue; a dot opens a
 * section. The text is one item a line:
 *
 * <pre>
 * global {
 * language = "en"
 * mtu = "1280"
 * }
 * connection {
 * server = "vpn.example.net"
 * port = "500"
 * }
 * </pre>
 *
 * A line is either "name {", "}" or "name = "value"". Every value is double-quoted; inside the
 * quotes a backslash escapes the next character, and only \\, \", \n (line feed) and \r (carriage
 * return) are written. Names are written as given. A null value leaves the key out.
 */
public class SettingsWriter {
    private final Map<String, Object> mRoot = new LinkedHashMap<String, Object>();

    public void setValue(String key, String value) {
        Map<String, Object> section = mRoot;
        // split drops trailing empty strings, so "a." is the same key as "a", while ".a" puts a
        // inside a section with an empty name.
        String[] names = key.split("\\.");
        // Every name except the last is a section. A name that already holds a string is replaced
        // by a new section, so setting a to "x" and then a.b to "y" loses "x".
        for (int i = 0; i < names.length - 1; i++) {
            Object child = section.get(names[i]);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                section.put(names[i], child);
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> next = (Map<String, Object>) child;
            section = next;
        }
        // A key that is set again keeps its first position, because LinkedHashMap keeps insertion
        // order when a value is replaced. A key removed by null and set later moves to the end.
        // Sections on the path are created even for a null value, so an empty section may be
        // written.
        String name = names[names.length - 1];
        if (value == null) {
            section.remove(name);
        } else {
            section.put(name, value);
        }
    }

    public void setValue(String key, Integer value) {
        // Integers are written in decimal, so 1280 becomes "1280"; null removes the key, as it
        // does for strings.
        setValue(key, value == null ? null : value.toString());
    }

    public String serialize() {
        StringBuilder out = new StringBuilder();
        write(out, mRoot);
        return out.toString();
    }

    private static void write(StringBuilder out, Map<String, Object> section) {
        for (Map.Entry<String, Object> entry : section.entrySet()) {
            if (entry.getValue() instanceof Map) {
                out.append(entry.getKey()).append(" {\n");
                @SuppressWarnings("unchecked")
                Map<String, Object> child = (Map<String, Object>) entry.getValue();
                write(out, child);
                out.append("}\n");
            } else {
                out.append(entry.getKey()).append(" = \"");
                escape(out, (String) entry.getValue());
                out.append("\"\n");
            }
        }
    }

    private static void escape(StringBuilder out, String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    out.append("\\\\");
                    break;
                case '"':
                    out.append("\\\"");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                default:
                    out.append(c);
                    break;
            }
        }
    }
}
