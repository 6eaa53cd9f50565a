// Stand-in for the Bukkit API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

// A dotted path is a nested YAML section
public class FileConfiguration {

    private final FileConfigurationOptions options = new FileConfigurationOptions();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private Map<String, Object> values = new LinkedHashMap<>();

    public FileConfigurationOptions options() { return options; }

    public void addDefault(String path, Object value) { defaults.put(path, value); }

    public long getLong(String path, long def) { return get(path) instanceof Number number ? number.longValue() : def; }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean value ? value : def; }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public int getInt(String path) { return get(path) instanceof Number number ? number.intValue() : 0; }

    /**
     * Ignores addDefault values, which Bukkit's get falls back to; defaults appear here only once
     * save copies them.
     */
    private Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> section ? section.get(key) : null;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private void set(String path, Object value) {
        Map<String, Object> section = values;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            section = (Map<String, Object>) section.computeIfAbsent(keys[i], key -> new LinkedHashMap<>());
        }
        section.put(keys[keys.length - 1], value);
    }

    public void load(File file) throws IOException {
        Map<String, Object> loaded = new Yaml().load(Files.readString(file.toPath()));
        values = loaded == null ? new LinkedHashMap<>() : loaded;
    }

    public void save(File file) throws IOException {
        if (options.copyDefaults) {
            defaults.forEach((path, value) -> {
                if (get(path) == null) {
                    set(path, value);
                }
            });
        }
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Only the first header line gets "# "; Bukkit prefixes each line.
        String header = options.header == null ? "" : "# " + options.header + "\n\n";
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), header + new Yaml(dumperOptions).dump(values));
    }
}
