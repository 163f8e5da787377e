// Stand-in for the Glide image loader's request priority (not served here): maps to Picasso's priority.
package c.c.a;

import com.squareup.picasso.Picasso;

public final class j {

    public static final j HIGH = new j(Picasso.Priority.HIGH);

    public final Picasso.Priority priority;

    private j(Picasso.Priority priority) {
        this.priority = priority;
    }
}
