/*
 * Extracts key-value pairs from text shaped like "name:{k1:v1|k2:v2}" into a StringMap, and
 * returns an empty map when the whole string does not match that shape.
 */
package app.util;

import ad.banner.util.StringMap;

public class MapParser {

    private MapParser() {

    }

    public static StringMap parseMap(final String data) {
        final StringMap map = new StringMap();
        if (!data.matches(".*:\\{.*\\}")) {
            // Something is off. Data doesn't have the pattern that we're looking for.
            return map;
        }
        // Only the text between the first '{' and the first '}' is read, and it is split into
        // pairs on '|'.
        String[] keyValuePairs = data.substring(data.indexOf("{") + 1, data.indexOf("}")).split("\\|");
        for (String keyValuePair : keyValuePairs) {
            String[] keyValueStrings = keyValuePair.trim().split(":");
            String key = keyValueStrings[0];
            String value;
            if (keyValueStrings.length > 2) {
                value = "";
                // Keep the colons.
                for (int i = 1; i < keyValueStrings.length - 1; i++) {
                    value += keyValueStrings[i] + ":";
                }
                keyValueStrings[1] = value + keyValueStrings[keyValueStrings.length - 1];
            }
            // Pairs with no colon are skipped, and so are empty values such as "k:", because split
            // drops trailing empty pieces. Values are trimmed but keys are not.
            if (keyValueStrings.length >= 2) {
                value = keyValueStrings[1].trim();
                map.put(key, value);
            }
        }

        return map;
    }
}
