/*
 * Holds one feed item as four strings set once by the constructor and only read back through the
 * getters. Nothing is parsed or checked, so each value, null included, comes back exactly as it
 * was passed.
 */
package app.model;

/**
 * One item of a service-alert feed (RSS title, pubDate, link and description).
 */
public class DeviationListItem {
    private final String title;
    private final String date;
    private final String url;
    private final String description;

    public DeviationListItem(String title, String date, String url, String description) {
        this.title = title;
        this.date = date;
        this.url = url;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }
}
