/*
 * Reads a JSON file of default values and hands it to the template through setDefaultParams. A
 * path containing "/" is read from the file system, and any other name from the app's assets. In
 * either case a read or parse failure only prints a stack trace.
 */
package cn.thinkingdata.remoteconfig.core;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalConfigLoader implements Runnable {
    public final String path;
    public final TemplateConfig config;
    public final RemoteConfigManager manager;

    public LocalConfigLoader(RemoteConfigManager manager, TemplateConfig config, String filePath) {
        this.manager = manager;
        this.path = filePath;
        this.config = config;
    }

    @Override
    public final void run() {
        try {
            JSONObject defaultParams;
            // Example: "defaults.json" is opened as an asset, while "/sdcard/defaults.json" is
            // opened as a file.
            if (this.path.contains("/")) {
                // 从文件路径读取
                StringBuilder builder = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new FileReader(this.path))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                } catch (IOException e) {
                    // After an IOException the builder may be partial or empty. An empty string
                    // makes the JSONObject constructor throw, the outer catch absorbs it, and
                    // setDefaultParams is not called.
                    e.printStackTrace();
                }
                defaultParams = new JSONObject(builder.toString());
            } else {
                // 从 assets 读取
                Context context = this.manager.context;
                StringBuilder builder = new StringBuilder();
                AssetManager assets = context.getAssets();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open(this.path)))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                defaultParams = new JSONObject(builder.toString());
            }
            // Only reached when the whole text parsed as a JSON object.
            this.config.setDefaultParams(defaultParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
