package cn.thinkingdata.remoteconfig.core;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local configuration loading task: reads the default configuration JSON from a file path or an asset
 */
public final class LocalConfigLoadTask implements Runnable {
    public final String assetOrPath;
    public final RemoteConfigController controller;
    public final RemoteConfigCore remoteConfig;

    /**
     * Construct local configuration loading task
     *
     * @param remoteConfig Remote configuration core container
     * @param assetOrPath  asset file name or file path (a path contains "/")
     * @param controller   Configuration object receiving the default configuration
     */
    public LocalConfigLoadTask(RemoteConfigCore remoteConfig, String assetOrPath, RemoteConfigController controller) {
        this.remoteConfig = remoteConfig;
        this.assetOrPath = assetOrPath;
        this.controller = controller;
    }

    @Override
    public void run() {
        try {
            // Any "/" makes the value a file path; a bare name is looked up in assets.
            if (assetOrPath.contains("/")) {
                // Newlines are dropped while reading, so the JSON must not rely on them inside
                // strings.
                controller.setDefaultParams(new JSONObject(convertFileToString(assetOrPath)));
            } else {
                controller.setDefaultParams(new JSONObject(convertStreamToString(remoteConfig.context, assetOrPath)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read asset content as string (IO exception internally consumed, return already read content)
     *
     * @param context  The Context interface
     * @param fileName The asset file name
     * @return The content of the file
     */
    private String convertStreamToString(Context context, String fileName) {
        StringBuilder sb = new StringBuilder();
        // The reader is closed on success and on a read error.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On a read error this returns whatever was read before the failure, possibly partial
        // JSON.
        return sb.toString();
    }

    /**
     * Read file content from file path as string (IO exception internally consumed, return already read content)
     *
     * @param fileName The file path
     * @return The content of the file
     */
    private String convertFileToString(String fileName) {
        StringBuilder sb = new StringBuilder();
        // The reader is closed here too.
        try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
