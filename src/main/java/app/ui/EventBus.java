package app.ui;

/**
 * Announces drawer events. Nothing in the app subscribes, so both notifications have no receiver.
 */
public class EventBus {
    private static EventBus instance = null;

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public void notifyDrawerClosed() {
    }

    public void notifyDrawerOpened() {
    }
}
