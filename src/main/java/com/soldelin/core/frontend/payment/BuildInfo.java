/*
 * Reads the BuildVersion entry from the asset PackageBuildInfo.txt once, at construction, and
 * exposes it. If the file or the key is missing, the value is "unknown". readFromFile treats each
 * line that does not start with # as a key:value pair and trims both sides.
 */
package com.soldelin.core.frontend.payment;

import android.content.ContextWrapper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

class BuildInfo {
    private final String buildVersion;

    BuildInfo(ContextWrapper base) {
        String buildVersion = readFromFile(base).get("BuildVersion");
        // A missing file, a missing key or a failed read all give "unknown" instead of null.
        this.buildVersion = buildVersion == null ? "unknown" : buildVersion;
    }

    String getBuildVersion() {
        return buildVersion;
    }

    public String createDebugMessage() {
        return "Mobile Payment Library Version: " + buildVersion;
    }

    private static Map<String, String> readFromFile(ContextWrapper base) {
        Map<String, String> map = new HashMap<>();
        try (InputStream inputStream = base.getAssets().open("PackageBuildInfo.txt");
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only lines whose first character is # count as comments. "  # note" is still
                // parsed, and it is kept only if it contains a colon.
                if (line.startsWith("#")) {
                    continue;
                }
                // The limit of 2 splits on the first colon only. "BuildVersion: 1.2:3" gives the
                // key "BuildVersion" and the value "1.2:3". Lines without a colon are dropped, and
                // a repeated key overwrites the earlier value.
                String[] parts = line.split(":", 2);
                if (parts.length == 2) {
                    map.put(parts[0].trim(), parts[1].trim());
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing asset, is only printed. Pairs read before the
            // failure are still returned.
            e.printStackTrace();
        }

        return map;
    }
}
