/*
 * Runnable that, after a 200 ms pause, stores an MD5 of this appId's config preferences file's
 * last-modified time under key 1009; RemoteConfigInstance.initialize later recomputes the same
 * digest and compares the two.
 */
package cn.thinkingdata.remoteconfig.core;

import cn.thinkingdata.core.utils.MessageDigestUtils;

import java.io.File;

public final class ConfigFileTimestampSaver implements Runnable {

    public final RemoteConfigInstance instance;

    public ConfigFileTimestampSaver(RemoteConfigInstance instance) {
        this.instance = instance;
    }

    @Override
    public final void run() {
        try {
            // 延迟200ms
            Thread.sleep(200);
            // 保存配置文件修改时间的摘要，用于检测文件是否被改动
            File dir = new File(instance.context.getApplicationInfo().dataDir, "shared_prefs");
            File file = new File(dir, "td.remote.config." + instance.appId + ".xml");
            if (file.exists() && instance.storage != null) {
                // The digest input is the millisecond timestamp followed by a fixed suffix,
                // exactly as RemoteConfigInstance builds it, so the two values match only when the
                // file is unchanged.
                String versionInfo = file.lastModified() + "";
                instance.storage.save(1009, MessageDigestUtils.calculateMD5(versionInfo + "td-remote-config"));
            }
        } catch (Exception e) {

        }
    }
}
