// Stand-in for the Glide image loader's disk-cache strategy (not served here): Picasso caches on its own, so the value only names the choice.
package com.bumptech.glide.load.n;

public final class j {

    /** Cache everything. */
    public static final j a = new j();

    private j() {
    }
}
