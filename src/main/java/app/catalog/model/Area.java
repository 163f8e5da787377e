/*
 * Holds just the name of a delivery area, set by the constructor.
 */
package app.catalog.model;

/** A delivery area. */
public class Area {
    public String name;

    public Area(String name) {
        this.name = name;
    }
}
