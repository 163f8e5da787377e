// Stand-in for the Glide image loader's request options (not served here): placeholder, priority and circle crop, applied to a Picasso request.
package c.c.a.t;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import c.c.a.j;

import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

public class f_2 {

    private int placeholderRes;
    private j priority;
    private boolean circleCrop;

    /** Circle-crop options. */
    public static f_2 J() {
        f_2 options = new f_2();
        options.circleCrop = true;
        return options;
    }

    /** Placeholder (and error) drawable resource; 0 = none. */
    public f_2 a(int placeholderRes) {
        this.placeholderRes = placeholderRes;
        return this;
    }

    /** Disk-cache strategy: Picasso keeps its own cache. */
    public f_2 a(com.bumptech.glide.load.n.j strategy) {
        return this;
    }

    public f_2 a(j priority) {
        this.priority = priority;
        return this;
    }

    /** Used by c.c.a.e_2. */
    public void applyTo(RequestCreator request) {
        if (placeholderRes != 0) request.placeholder(placeholderRes).error(placeholderRes);
        if (priority != null) request.priority(priority.priority);
        if (circleCrop) request.transform(new CircleCrop());
    }

    private static final class CircleCrop implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
                    (source.getHeight() - size) / 2, size, size);
            Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
            if (square != source) square.recycle();
            source.recycle();
            return out;
        }

        @Override
        public String key() {
            return "circle";
        }
    }
}
