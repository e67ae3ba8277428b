// Stand-in for the Bellemex ad SDK, which can't be had here: it shows a plain "Ad" placeholder.
package com.bellemex.exception;

/**
 * Only the type name is used by the app; the stand-in never reports an error.
 */
public enum ExceptionTypes {
}
