package gnnt.MEBS.JSBridge.core;

import java.util.HashMap;
import java.util.Map;

/**
 * 插件管理器<br/>
 *
 * Keeps the plugins by their action name; a plugin registered under a name already taken
 * replaces the earlier one.
 */
public class JSPluginManager {

    private final Map<String, JSPlugin> mPlugins = new HashMap<>();

    public void registerPlugin(JSPlugin plugin) {
        mPlugins.put(plugin.getActionName(), plugin);
    }

    public JSPlugin getPlugin(String action) {
        return mPlugins.get(action);
    }

    /**
     * Stops every plugin, so pending async replies are dropped, and forgets them all.
     */
    public void clear() {
        for (JSPlugin plugin : mPlugins.values()) {
            plugin.onStop();
        }
        mPlugins.clear();
    }
}
