// Stand-in for the Glide image loader's drawable transition (not served here): asks for Picasso's fade-in.
package com.bumptech.glide.load.p.e;

public final class c_2 {

    private c_2() {
    }

    /** Cross-fade. */
    public static c_2 c() {
        return new c_2();
    }
}
