/*
 * Holds a link's url, label, title and target as plain strings; every field starts null, and each
 * getter returns exactly what its setter last stored.
 */
package app.catalog.model;

public class Link {
    private String target;
    private String url;
    private String label;
    private String title;

    public String getUrl() {
        return url;
    }

    public String getLabel() {
        return label;
    }

    public String getTitle() {
        return title;
    }

    public String getTarget() {
        return target;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
