// Stand-in for the Paper API (stubs/, not the real one; never packed into the plug-in jar).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {
    public FileConfiguration() {
        super(Map.of());
    }

    public void load(File file) {
        try (FileReader in = new FileReader(file)) {
            Object root = new Yaml().load(in);
            map = root instanceof Map<?, ?> m ? m : Map.of();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
