// Stand-in for the Bellemex ad SDK, which can't be had here: it shows a plain "Ad" placeholder.
package com.bellemex.adspace.models;

public enum PrefetchStatus {
    SUCCESS
}
