package com.obsadex.gpabiz;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;

/**
 * 지페 매니저(biz) — 화면 크기 무관 동일 화면비 유지.
 *
 * WebView viewport 너비를 '기기 독립 CSS 픽셀 너비(cssWidth)'로 고정하고,
 * 사용자 확대를 막고 텍스트 배율을 100%로 둔다.
 */
public final class GpScale {

    private GpScale() {}

    /** 기기 독립 CSS 너비(px). 실제 화면 폭(px)을 안정 밀도로 나눈 값을 320~1280으로 제한, 실패 시 0. */
    public static int cssWidth(Activity a) {
        try {
            if (a == null) return 0;
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) a.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null && wm.getDefaultDisplay() != null) {
                wm.getDefaultDisplay().getRealMetrics(dm);
                // The stable density ignores the user's display-size setting. For example, 1080 px
                // at 420 dpi gives a density of 2.625, which yields 411.
                float density = DisplayMetrics.DENSITY_DEVICE_STABLE / (float) DisplayMetrics.DENSITY_DEFAULT;
                if (density <= 0f || dm.widthPixels <= 0) return 0;
                int w = Math.round(dm.widthPixels / density);
                // The result is clamped to the 320–1280 range, so 2560 px at density 2 also gives
                // 1280.
                if (w < 320) w = 320;
                if (w > 1280) w = 1280;
                return w;
            }
        } catch (Throwable ignored) { }
        return 0;
    }

    /** viewport meta를 고정폭(width)으로 맞추는 JS — 즉시, DOMContentLoaded, 그리고 변경 감지 시 보정. */
    private static String script(int width) {
        // The width is an int, so the quoted JS literal cannot be broken by its contents.
        String c = "width=" + width + ",user-scalable=no,viewport-fit=cover";
        return "(function(){try{"
             + "var C='" + c + "';"
             + "function fix(){try{"
             + "  var h=document.head||document.documentElement; if(!h) return;"
             + "  var ms=document.querySelectorAll('meta[name=viewport]');"
             + "  if(!ms.length){var m=document.createElement('meta');m.setAttribute('name','viewport');"
             + "    m.setAttribute('content',C);h.appendChild(m);return;}"
             + "  for(var i=0;i<ms.length;i++){if(ms[i].getAttribute('content')!==C){ms[i].setAttribute('content',C);}}"
             + "}catch(e){}}"
             + "fix();"
             // 페이지가 viewport를 바꿔도 MutationObserver로 3초 동안 fix()를 다시 적용하고, 3초 뒤 해제하며 한 번 더 보정.
             + "try{var o=new MutationObserver(fix);"
             + "o.observe(document.documentElement,{childList:true,subtree:true,attributes:true,attributeFilter:['content']});"
             + "setTimeout(function(){try{o.disconnect();}catch(e){}fix();},3000);"
             + "}catch(e){}"
             + "document.addEventListener('DOMContentLoaded',fix);"
             + "}catch(e){}})();";
    }

    /** 문서 시작 시점부터 viewport를 고정 — DOCUMENT_START_SCRIPT 지원 시. */
    public static void installEarly(Activity a, WebView wv) {
        if (wv == null) return;
        int w = cssWidth(a);
        // A width of 0 means measuring failed, and the page keeps its own viewport.
        if (w <= 0) return;
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                // The "*" rule injects into every origin and persists for later navigations of
                // this WebView. Where the feature is unsupported, nothing is installed.
                WebViewCompat.addDocumentStartJavaScript(wv, script(w), Collections.singleton("*"));
            }
        } catch (Throwable ignored) { }
    }

    /** 세팅 고정(앱 내부 zoom 방지). */
    public static void lock(WebView wv) {
        if (wv == null) return;
        try {
            WebSettings s = wv.getSettings();
            // A fixed 100% text zoom ignores the system font-size setting, so layout matches the
            // fixed CSS width.
            s.setTextZoom(100);
            s.setUseWideViewPort(true);
            s.setLoadWithOverviewMode(true);
            s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        } catch (Throwable ignored) { }
    }

    /** 현재 페이지에 viewport 고정 JS를 바로 적용. */
    public static void applyViewport(Activity a, WebView wv) {
        if (wv == null) return;
        int w = cssWidth(a);
        if (w <= 0) return;
        try {
            // This affects only the currently loaded document, and the call returns without
            // waiting for the script.
            wv.evaluateJavascript(script(w), null);
        } catch (Throwable ignored) { }
    }

}
