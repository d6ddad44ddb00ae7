// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit;

public record NamespacedKey(String namespace, String key) {
    /** "ns:key", or "key" in the minecraft namespace; null when either part has a character keys may not use. */
    public static NamespacedKey fromString(String text) {
        int colon = text.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : text.substring(0, colon), key = text.substring(colon + 1);
        return namespace.matches("[a-z0-9._-]+") && key.matches("[a-z0-9/._-]+") ? new NamespacedKey(namespace, key) : null;
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
