/*
 * Keeps only an article's title and body HTML for display. Both constructors accept the id, dates,
 * blog, author and image data, but discard them, and the longer constructor delegates to the
 * shorter one.
 */
package app.catalog.model;

/** An article of the shop's blog: the list shows its title, the article page its HTML. */
public class BlogArticle {
    private final String title, bodyHtml;

    public BlogArticle(String id, String title, String createdAt, String bodyHtml, String blogId, String author) {
        this.title = title;
        this.bodyHtml = bodyHtml;
    }

    public BlogArticle(String id, String title, String createdAt, String bodyHtml, String blogId, String author,
                       String imageSrc, int imageWidth, int imageHeight) {
        this(id, title, createdAt, bodyHtml, blogId, author);
    }

    public String getTitle() {
        return title;
    }

    public String getBodyHtml() {
        return bodyHtml;
    }
}
