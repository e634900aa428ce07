package com.obsadex.gpabiz;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;


import org.json.JSONTokener;

import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Plays the web page's part: starts the app, opens the AI screen and talks through the obsadex bridge. */
final class Page {
    final MainActivity main;
    final ActivityController<AiActivity> controller;
    final AiActivity ai;

    Page() {
        RuntimeEnvironment.getApplication().getSharedPreferences("gpabiz", Context.MODE_PRIVATE)
                .edit().putString("idx", "7").putString("devkey", "k y").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.openai).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(AiActivity.class, next).setup();
        ai = controller.get();
    }

    ShadowWebView web() { return shadowOf(ai.webView); }

    /** The page calls obsadex.viewinfo(command). */
    void send(String command) throws Exception {
        ai.webView.evaluateJavascript("", null); // forget what was evaluated before
        viewinfo(ai.webView, command);
    }

    /** A page in this web view calls obsadex.viewinfo(command). */
    static void viewinfo(WebView webView, String command) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("obsadex");
        java.lang.reflect.Method m = bridge.getClass().getMethod("viewinfo", String.class);
        m.setAccessible(true);
        m.invoke(bridge, command);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The one string argument of a call such as SetStoreInfo("…"). */
    static String arg(String js) throws Exception {
        return (String) new JSONTokener(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).nextValue();
    }

    /** Waits for the app to evaluate JavaScript starting with the prefix, and gives it back. */
    String waitJs(String prefix) throws Exception {
        until(() -> { String js = web().getLastEvaluatedJavascript(); return js != null && js.startsWith(prefix); });
        return web().getLastEvaluatedJavascript();
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out; last JavaScript was " + web().getLastEvaluatedJavascript());
    }
}
