package app.interfaces;

/**
 * Told when a stop was chosen (history, favourites, stop choice, maps): the shared search item
 * holds it, and the implementer fills its stop field and searches it.
 */
public interface StopSearchInterface {
    void onStopSelected();
}
