package com.sellalia.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * An ini text: "[section]" lines, then "key=value" lines; lines starting with ';' or '#' are
 * comments. Read from an asset (readFile + load) or from the app's files folder (loadFromFiles).
 */
public class IniFile {

    private final Map<String, Map<String, String>> sections = new HashMap<>();

    public IniFile() {
    }

    /** Loads the asset at once. */
    public IniFile(Context context, String assetName) {
        load(readFile(context, assetName));
    }

    /** The asset's text, "" when it is missing. */
    public String readFile(Context context, String assetName) {
        return AssetUtils.readAsset(context, assetName);
    }

    public void load(String text) {
        sections.clear();
        if (text == null) return;
        Map<String, String> current = null;
        for (String raw : text.split("\r?\n|\r")) {
            String line = raw.replace("\uFEFF", "").trim();
            if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                String name = line.substring(1, line.length() - 1).trim();
                current = sections.get(name);
                if (current == null) {
                    current = new HashMap<>();
                    sections.put(name, current);
                }
            } else if (current != null && line.indexOf('=') > 0) {
                int eq = line.indexOf('=');
                current.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    /**
     * Loads a file of the app's files folder, written as UTF-8 text after a byte-order mark, as
     * QlMobileApp.saveConfigFile writes it.
     */
    public void loadFromFiles(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) break;
                n += r;
            }
        } catch (IOException e) {
            Logger.error("IniFile", fileName + ": " + e);
            load("");
            return;
        }
        int start = 0;
        if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
            start = 3;
        }
        load(new String(data, start, data.length - start, StandardCharsets.UTF_8));
    }

    public String getString(String section, String key, String def) {
        Map<String, String> s = sections.get(section);
        String v = s == null ? null : s.get(key);
        return v == null ? def : v;
    }

    /** The value as a number, def when it is absent or not a number. */
    public int getInt(String section, String key, int def) {
        try {
            return Integer.parseInt(getString(section, key, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
