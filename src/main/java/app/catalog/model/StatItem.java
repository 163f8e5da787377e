/*
 * Holds a counter's display title and its value, both as text.
 */
package app.catalog.model;

/** One counter of the app analytics. */
public class StatItem {
    public final String title;
    public final String value;

    public StatItem(String title, String value) {
        this.title = title;
        this.value = value;
    }
}
