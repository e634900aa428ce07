package com.obsadex.gpabiz;

import android.content.Context;
import android.net.Uri;

public final class GpJpeg {
    public static String toJpegCache(Context ctx, Uri uri, String name) { return ""; }
}
