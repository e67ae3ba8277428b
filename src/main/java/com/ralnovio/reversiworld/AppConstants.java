/*
 * Process-wide static settings, never instantiated: two debug flags that any class may change at
 * run time, and the fixed salt and store key that the licence check reads.
 */
package com.ralnovio.reversiworld;

public class AppConstants {

    // Flipped at run time by the admin debug preference; when true the licence check is skipped.
    public static boolean LOGGING_ENABLED = false;

    // Adds the debug-only choices to the game menus.
    public static boolean DEBUG_MODE = false;

    // Salt for the licence policy's obfuscator.
    public static final byte[] DATA_BYTES = { 46, 65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89 };

    // The store's public key: a placeholder, like ServerConstants' ids.
    public static final String ENCODED_KEY = "YOUR_ENCODED_PUBLIC_KEY";
}
