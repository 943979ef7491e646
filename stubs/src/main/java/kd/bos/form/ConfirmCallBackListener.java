/* Stand-in for the host platform's ConfirmCallBackListener: the callback id and the plugin (object, or class name on the confirming view) that receives the answer. */
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final Object plugin;
    private final String pluginClassName;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
        this.pluginClassName = plugin == null ? null : plugin.getClass().getName();
    }

    public ConfirmCallBackListener(String callBackId, String pluginClassName) {
        this.callBackId = callBackId;
        this.plugin = null;
        this.pluginClassName = pluginClassName;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getPluginClassName() {
        return pluginClassName;
    }
}
