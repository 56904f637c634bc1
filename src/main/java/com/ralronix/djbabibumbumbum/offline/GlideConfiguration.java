package com.ralronix.djbabibumbumbum.offline;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide module that adjusts the builder before Glide is created.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Prefer ARGB_8888 decoding for images
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
