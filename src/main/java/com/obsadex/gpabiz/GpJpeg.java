package com.obsadex.gpabiz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** 사진을 JPEG로 바꿔 캐시 폴더에 두기 — 자르기 화면을 열 수 없을 때의 대체 경로. */
public final class GpJpeg {

    private GpJpeg() {}

    /**
     * uri의 이미지를 읽어(플랫폼이 디코딩하면 HEIC 포함) 캐시 폴더에 name으로 JPEG 저장 후 경로를 준다.
     * 어떤 실패든 "".
     */
    public static String toJpegCache(Context ctx, Uri uri, String name) {
        try {
            Bitmap bitmap;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) { bitmap = BitmapFactory.decodeStream(in); }
            if (bitmap == null) return "";
            File out = new File(ctx.getCacheDir(), name);
            try (FileOutputStream os = new FileOutputStream(out)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os)) return "";
            }
            return out.getAbsolutePath();
        } catch (Throwable e) {
            return "";
        }
    }
}
