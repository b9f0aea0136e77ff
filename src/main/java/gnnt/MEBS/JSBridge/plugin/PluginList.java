package gnnt.MEBS.JSBridge.plugin;

import gnnt.MEBS.JSBridge.core.JSPlugin;

import java.util.Arrays;
import java.util.List;

/**
 * 插件的种类列表
 * <p>
 * Plugin List Interface
 */
public interface PluginList {

    /**
     * 插件名称集合 存储数据
     */
    String PLUGIN_STORAGE = "storage";

    /**
     * 插件名称 展示Alert
     */
    String PLUGIN_ALERT = "alert";

    /**
     * 插件名称 展示 JSBridge 通知
     */
    String PLUGIN_NOTIFICATION = "notification";

    /**
     * 插件名称 展示 Toast
     */
    String PLUGIN_TOAST = "toast";

    /**
     * 插件名称 设置状态栏
     */
    String PLUGIN_STATUS_BAR = "statusBar";

    /**
     * 插件名称 保存图片
     */
    String PLUGIN_SAVE_IMAGE = "saveImage";

    /**
     * 插件名称 打开新的WebView
     */
    String NEW_TAB = "newTab";

    /**
     * 插件集合
     */
    List<Class<? extends JSPlugin>> PluginClassList = Arrays.asList(
            StoragePlugin.class,
            AlertPlugin.class,
            ToastPlugin.class,
            StatusBarPlugin.class,
            SaveImagePlugin.class,
            NewTabPlugin.class
    );

}
