/*
 * Removes one key from a template's extraParams as a Runnable task; a null key is ignored, and an
 * absent key changes nothing.
 */
package cn.thinkingdata.remoteconfig.core;

//移除 fetch params key
public final class RemoveFetchParamTask implements Runnable {
    public final TemplateConfig config;
    public final String key;

    public RemoveFetchParamTask(TemplateConfig config, String key) {
        this.config = config;
        this.key = key;
    }

    @Override
    public final void run() {
        // 没有 key 时不做处理
        if (key != null) {
            config.extraParams.remove(key);
        }
    }
}
