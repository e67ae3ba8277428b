/*
 * Contract an ad exposes to whoever listens to it: whether it is loaded, an int id, and setting or
 * removing its listener.
 */
package ads.core;

/**
 * An ad that listeners observe, with its loaded state and an integer id.
 */
public interface Ad {
    boolean isLoaded();

    void removeListener(AdListener adListener);

    void setListener(AdListener adListener);

    int getId();
}
