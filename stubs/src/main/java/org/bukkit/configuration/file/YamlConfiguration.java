// Stand-in for the server API.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try (Reader in = Files.newBufferedReader(file.toPath())) {
            if (new Yaml().load(in) instanceof Map<?, ?> data) config.root.putAll((Map<String, Object>) data);
        } catch (IOException e) {
            // Read errors throw here; Bukkit logs them and returns the empty configuration.
            throw new UncheckedIOException(e);
        }
        return config;
    }
}
