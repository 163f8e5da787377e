package app.catalog.model;

/** An article of the shop's blog. */
public class BlogArticle {
    private final String id, title, createdAt, bodyHtml, blogId, author, imageSrc;
    private final int imageWidth, imageHeight;

    public BlogArticle(String id, String title, String createdAt, String bodyHtml, String blogId, String author) {
        this(id, title, createdAt, bodyHtml, blogId, author, "", 0, 0);
    }

    public BlogArticle(String id, String title, String createdAt, String bodyHtml, String blogId, String author,
                       String imageSrc, int imageWidth, int imageHeight) {
        this.id = id;
        this.title = title;
        this.createdAt = createdAt;
        this.bodyHtml = bodyHtml;
        this.blogId = blogId;
        this.author = author;
        this.imageSrc = imageSrc;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    public String getTitle() {
        return title;
    }

    public String getBodyHtml() {
        return bodyHtml;
    }
}
