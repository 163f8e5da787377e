/*
 * Holds a tag's text, color and icon, each starting as an empty string.
 */
package app.catalog.model;

public class Tag implements Comparable<Tag> {

    private String text = "";
    private String color = "";
    private String icon = "";

    public String getText() {
        return text;
    }

    public String getColor() {
        return color;
    }

    public String getIcon() {
        return icon;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Every tag compares equal to every other, so a stable sort such as Collections.sort keeps
     * tags in their existing order.
     */
    @Override
    public int compareTo(Tag another) {
        return 0;
    }
}
