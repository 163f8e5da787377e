// Stand-in for the Glide image loader's entry point (not served here): hands each load on to Picasso.
package c.c.a;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import c.c.a.t.f_2;

import com.bumptech.glide.load.p.e.c_2;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public final class e_2 {

    private static Picasso picasso;

    private e_2() {
    }

    public static Loader e(Context context) {
        return new Loader(context);
    }

    public static Loader a(Activity activity) {
        return new Loader(activity);
    }

    private static synchronized Picasso picasso(Context context) {
        if (picasso == null) picasso = new Picasso.Builder(context).build();
        return picasso;
    }

    public static final class Loader {
        private final Context context;

        Loader(Context context) {
            this.context = context;
        }

        public Request a(String url) {
            return new Request(context, url);
        }
    }

    public static final class Request {
        private final Context context;
        private final String url;
        private boolean crossFade;
        private f_2 options;

        Request(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        /** Transition: cross-fade. */
        public Request a(c_2 transition) {
            crossFade = true;
            return this;
        }

        public Request a(f_2 options) {
            this.options = options;
            return this;
        }

        public void a(ImageView view) {
            // Picasso rejects an empty path; null shows the placeholder only.
            String path = url == null || url.trim().isEmpty() ? null : url;
            RequestCreator request = picasso(context).load(path);
            if (!crossFade) request.noFade();
            if (options != null) options.applyTo(request);
            request.into(view);
        }
    }
}
