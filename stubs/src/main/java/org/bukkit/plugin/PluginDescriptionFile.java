// Stand-in for the Bukkit API: a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.util.Map;

public record PluginDescriptionFile(Map<String, Object> yaml) {

    public String getName() {
        // A missing key gives the text "null"; Bukkit rejects such a file.
        return String.valueOf(yaml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    /** A section of plugin.yml ("commands", "permissions"): each name with its settings. */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> section(String name) {
        return (Map<String, Map<String, Object>>) yaml.getOrDefault(name, Map.of());
    }
}
