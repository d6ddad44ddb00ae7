// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A YAML map read by dotted paths; a missing or mistyped value reads as 0, false, an empty list or null. */
public class ConfigurationSection {
    protected Map<?, ?> map;

    public ConfigurationSection(Map<?, ?> map) {
        this.map = map;
    }

    private Object get(String path) {
        Object value = map;
        for (String part : path.split("\\.")) value = value instanceof Map<?, ?> m ? m.get(part) : null;
        return value;
    }

    public double getDouble(String path) {
        return get(path) instanceof Number n ? n.doubleValue() : 0;
    }

    public int getInt(String path) {
        return get(path) instanceof Number n ? n.intValue() : 0;
    }

    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean b && b;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public List<Double> getDoubleList(String path) {
        List<Double> list = new ArrayList<>();
        if (get(path) instanceof List<?> l)
            for (Object o : l) if (o instanceof Number n) list.add(n.doubleValue());
        return list;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> m ? new ConfigurationSection(m) : null;
    }

    /** The keys of this section in file order (deep keys are not listed). */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Object k : map.keySet()) keys.add(String.valueOf(k));
        return keys;
    }
}
