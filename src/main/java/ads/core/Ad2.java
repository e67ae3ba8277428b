package ads.core;

/**
 * An ad that listeners observe, with its loaded state and an integer id.
 */
public interface Ad2 {
    boolean isLoaded();

    void removeListener(AdListener2 adListener2);

    void setListener(AdListener2 adListener2);

    int getId();
}
