package com.obsadex.gpabiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The start: MainActivity opens the AI screen, which loads the main page with the saved manager. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test public void startOpensAiScreenWithSavedManager() {
        Page page = new Page();
        assertEquals("7", page.main.Idx);
        assertEquals("https://ai.bizstore.example/bizapphtml/aimain.php?idx=7&dk=k+y", page.web().getLastLoadedUrl());
        assertNotNull(page.web().getJavascriptInterface("obsadex"));
        assertEquals(page.ai, AiActivity.hAiActivity);
    }

    @Test public void closeaiClosesScreen() throws Exception {
        Page page = new Page();
        page.send("closeai");
        assertTrue(page.ai.isFinishing());
    }

    @Test public void backWithoutHistoryClosesScreen() {
        Page page = new Page();
        page.ai.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(page.ai.isFinishing());
    }

    @Test public void seterrorShowsToastAndMissingArgumentHasItsOwn() throws Exception {
        Page page = new Page();
        page.send("seterror</>연결 끊김");
        assertEquals("연결 끊김", ShadowToast.getTextOfLatestToast());
        page.send("seektelstore");
        assertEquals("상점 전화번호가 없습니다.", ShadowToast.getTextOfLatestToast());
    }
}
