/*
 * Robolectric checks of start-up, using Page to play the web page. The tests cover the AI screen
 * loading its main page with the saved manager, the delayed reveal of the web view, the closeai
 * command, back-press handling and error toasts.
 */
package com.obsadex.gpabiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The start: MainActivity opens the AI screen, which loads the main page with the saved manager. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test public void startOpensAiScreenWithSavedManager() {
        Page page = new Page();
        assertEquals("7", page.main.Idx);
        // Devkey "k y" from Page shows up as "k+y" because query values are form-encoded.
        assertEquals("https://ai.bizstore.example/bizapphtml/aimain.php?idx=7&dk=k+y", page.web().getLastLoadedUrl());
        assertNotNull(page.web().getJavascriptInterface("obsadex"));
        assertEquals(page.ai, AiActivity.hAiActivity);
        assertTrue(page.ai.webView.getSettings().getUseWideViewPort());
        // The web view starts fully transparent and is fully visible only after 1800 ms of
        // main-looper time.
        assertEquals(0f, page.ai.webView.getAlpha(), 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertEquals(1f, page.ai.webView.getAlpha(), 0f);
    }

    @Test public void closeaiClosesScreen() throws Exception {
        Page page = new Page();
        page.send("closeai");
        assertTrue(page.ai.isFinishing());
    }

    /**
     * Back first walks the web view's history, counted once here, and closes the screen only when
     * there is no history left.
     */
    @Test public void backWalksWebHistoryThenCloses() {
        Page page = new Page();
        page.web().setCanGoBack(true);
        page.ai.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, page.web().getGoBackInvocations());
        assertFalse(page.ai.isFinishing());
        page.web().setCanGoBack(false);
        page.ai.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(page.ai.isFinishing());
    }

    @Test public void seterrorShowsToastAndMissingArgumentHasItsOwn() throws Exception {
        Page page = new Page();
        page.send("seterror</>연결 끊김");
        assertEquals("연결 끊김", ShadowToast.getTextOfLatestToast());
        // A command missing its required argument shows its own toast rather than going to the
        // server.
        page.send("seektelstore");
        assertEquals("상점 전화번호가 없습니다.", ShadowToast.getTextOfLatestToast());
    }
}
