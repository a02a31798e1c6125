/*
 * Saves a fingerprint of this appId's remote-config preferences file. After a short pause it
 * hashes the file's last-modified time with MD5 and stores the hash in slot 1009, which
 * RemoteConfigClient.initialize later compares against the file.
 */
package cn.thinkingdata.remoteconfig.core;

import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;

import java.io.File;

/**
 * 记录配置文件修改时间的任务
 */
public final class ConfigFileTimestampTask implements Runnable {
    public final RemoteConfigClient client;

    public ConfigFileTimestampTask(RemoteConfigClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        try {
            // Waits 200 ms before reading the timestamp. Any failure, including interruption or a
            // missing storage, is silently ignored.
            Thread.sleep(200L);
            File filesDir = new File(this.client.context.getApplicationInfo().dataDir,
                    "shared_prefs");
            File spFile = new File(filesDir, "td.remote.config." + this.client.appId + ".xml");
            if (spFile.exists()) {
                if (this.client.storage != null) {
                    this.client.storage.save(1009, RemoteConfigUtils.computeMD5(spFile.lastModified() + ""));
                }
            }
        } catch (Exception ignore) {
        }
    }
}
