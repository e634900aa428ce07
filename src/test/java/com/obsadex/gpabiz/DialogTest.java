/*
 * Drives GpayDialog on a real MainActivity and reads the result back out of the shown dialog's
 * view tree. The helpers gather every TextView, including buttons and EditTexts since both extend
 * TextView. find matches exact text and fails the test when nothing matches, so each lookup is
 * also an assertion. The tests cover the success check on message text, the notice, ask, input,
 * list and amount forms, and callbacks running before the dialog is dismissed.
 */
package com.obsadex.gpabiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** GpayDialog as the app's screens use it. */
@RunWith(RobolectricTestRunner.class)
public class DialogTest {
    /**
     * Built through the full lifecycle so the dialogs have a live activity window to attach to.
     */
    final MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * Depth-first walk that appends every TextView under v, so buttons and input fields are
     * collected too.
     */
    static List<TextView> texts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Only the most recently shown dialog is searched, so each check looks at the dialog just
     * opened.
     */
    static Dialog shown() { return ShadowDialog.getLatestDialog(); }

    static List<TextView> texts() { return texts(shown().getWindow().getDecorView(), new ArrayList<>()); }

    /**
     * Requires equal text, not a substring, and throws AssertionError when nothing matches.
     */
    static TextView find(String text) {
        for (TextView t : texts()) if (text.contentEquals(t.getText())) return t;
        throw new AssertionError("no " + text);
    }

    /**
     * A success word alone is not enough: "이미 등록된 상점입니다. 확인하세요" contains 등록 yet is not treated as
     * success. Plain greetings and null are not success either.
     */
    @Test public void looksSuccessLetsRefuseWordWin() {
        assertTrue(GpayDialog.looksSuccess("등록되었습니다"));
        assertFalse(GpayDialog.looksSuccess("저장되지 않았습니다"));
        assertFalse(GpayDialog.looksSuccess("이미 등록된 상점입니다. 확인하세요"));
        assertFalse(GpayDialog.looksSuccess("안녕하세요"));
        assertFalse(GpayDialog.looksSuccess(null));
    }

    /**
     * The success tone shows no "!" mark while the failure tone does. Pressing 확인 runs the
     * callback and dismisses the dialog, and a null callback is accepted.
     */
    @Test public void noticePicksToneAndRunsCallback() {
        boolean[] ran = {false};
        GpayDialog.notice(screen, "저장되었습니다", () -> ran[0] = true);
        find("저장되었습니다");
        assertTrue(texts().stream().noneMatch(t -> "!".contentEquals(t.getText())));
        find("확인").performClick();
        assertTrue(ran[0]);
        assertFalse(shown().isShowing());

        GpayDialog.notice(screen, "저장에 실패했습니다", null);
        find("!");
        find("저장에 실패했습니다");
    }

    /**
     * The ask form shows a "?" mark. A null negative action is allowed, and the recorded order
     * "no" then "yes" shows which button ran.
     */
    @Test public void askRunsPositiveOrNegative() {
        List<String> ran = new ArrayList<>();
        new GpayDialog(screen).ask("결제 확인").msg("진행할까요?").positive("확인", () -> ran.add("yes")).negative("취소", () -> ran.add("no")).show();
        find("?");
        find("취소").performClick();
        new GpayDialog(screen).ask("결제 확인").positive("확인", () -> ran.add("yes")).negative("취소", null).show();
        find("확인").performClick();
        assertEquals(List.of("no", "yes"), ran);
    }

    /**
     * The validator gets trimmed values and keeps the dialog open when it returns false. The first
     * click passes "P-1" and "", giving "P-1/" with the dialog still open. The second passes "P-2"
     * and "5000" from "  P-2 " and " 5000 ", and the dialog closes.
     */
    @Test public void inputStaysOpenUntilValidAndPassesTrimmedValues() {
        List<String> got = new ArrayList<>();
        new GpayDialog(screen).input("환불", "환불할 금액", "결제번호", InputType.TYPE_CLASS_TEXT).prefill("P-1")
                .input2("환불금액", InputType.TYPE_CLASS_NUMBER)
                .positiveValidated2("신청", (no, amt) -> { got.add(no + "/" + amt); return !amt.isEmpty(); })
                .negative("취소", null).show();
        List<EditText> fields = new ArrayList<>();
        for (TextView t : texts()) if (t instanceof EditText) fields.add((EditText) t);
        assertEquals("P-1", fields.get(0).getText().toString());
        find("신청").performClick();
        assertTrue(shown().isShowing());
        fields.get(0).setText("  P-2 ");
        fields.get(1).setText(" 5000 ");
        find("신청").performClick();
        assertFalse(shown().isShowing());
        assertEquals(List.of("P-1/", "P-2/5000"), got);
    }

    /**
     * Tapping the second row passes index 1, and picking closes the dialog.
     */
    @Test public void listPassesPickedIndex() {
        int[] picked = {-1};
        new GpayDialog(screen).list("전자영수증").items(new String[]{"1월", "2월", "3월"}, i -> picked[0] = i).show();
        find("2월").performClick();
        assertEquals(1, picked[0]);
        assertFalse(shown().isShowing());
    }

    /**
     * 1000000 is shown grouped as "1,000,000", with 원 as a separate text. rowHi paints its value
     * 0xFF3182F6.
     */
    @Test public void amountAndRowsShow() {
        new GpayDialog(screen).ok("결제 완료").amount(1000000).row("결제번호", "P-7").rowHi("적립", "-1,500").show();
        find("1,000,000");
        find("원");
        find("P-7");
        assertEquals(0xFF3182F6, find("-1,500").getCurrentTextColor());
    }
}
