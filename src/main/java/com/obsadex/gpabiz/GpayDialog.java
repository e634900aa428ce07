package com.obsadex.gpabiz;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * GPABiz 다이얼로그 — 하단에서 솟는 Bottom Sheet 스타일.
 *
 * 종류(type):
 *   TYPE_OK     — 완료/성공. 백·바깥 클릭으로는 안 닫힘, 버튼만. (체크 확정 애니)
 *   TYPE_ERR    — 오류. 바깥 클릭으로 닫힘.                    (빨간 '!' + 흔들기)
 *   TYPE_ASK    — 확인. 바깥 클릭으로 닫힘.                    (파란 '?')
 *   TYPE_INPUT  — 입력/검증. positive 콜백이 true 반환 시에만 닫힘.
 *   TYPE_LIST   — 문자열 목록. 각 row 누르면 선택(onItem) 후 닫힘.
 *
 * 모든 표시 메서드는 UI 스레드에서 호출해야 함.
 *
 * 체이닝 예:
 *   new GpayDialog(this).ok("작업 완료").msg("등록되었습니다").show();
 *   new GpayDialog(this).err("오류").msg("네트워크를 확인하세요.").show();
 *   new GpayDialog(this).ask("결제 확인").msg("이 작업을 진행할까요?")
 *       .positive("확인", () -> runJob()).negative("취소", null).show();
 *   new GpayDialog(this).input("환불", "환불할 금액", "결제번호", InputType.TYPE_CLASS_TEXT)
 *       .input2("환불금액", InputType.TYPE_CLASS_NUMBER)
 *       .positiveValidated2("환불", (no, amt) -> doRefund(no, amt))   // 둘 다 채워야 true
 *       .negative("취소", null).show();
 *   new GpayDialog(this).list("전자영수증").items(labelsArr, idx -> openReceipt(idx)).show();
 */
public class GpayDialog {

    /** 성공/완료 — 버튼으로만 닫힘 (백·바깥 클릭 안 닫힘) */
    public static final int TYPE_OK = 0;
    /** 오류/안내 — 바깥 클릭으로 닫힘 */
    public static final int TYPE_ERR = 1;
    /** 확인/결정 — 바깥 클릭으로 닫힘 */
    public static final int TYPE_ASK = 2;
    /** 입력 + 버튼 — positive 검증 통과 시에만 닫힘 */
    public static final int TYPE_INPUT = 3;
    /** 문자열 목록 — 선택 시 callback 호출 후 닫힘 */
    public static final int TYPE_LIST = 4;

    private static final int BLUE = 0xFF3182F6;
    private static final int OK = 0xFF15C47D;
    private static final int DANGER = 0xFFE42939;
    private static final int BODY = 0xFF4E5968;
    private static final int MUTED = 0xFF8B95A1;
    private static final int FG = 0xFF191F28;
    private static final int SURFACE = 0xFFF2F4F6;
    private static final int BORDER = 0xFFE5E8EB;
    private static final int WHITE = 0xFFFFFFFF;

    /* 완료/성공을 암시하는 키워드(이 중 하나가 메시지에 들어 있으면 성공 톤·체크 확정으로 본다). */
    private static final String[] SUCCESS_WORDS = {"\uc131\uacf5", "\uc644\ub8cc", "\ucd95\ud558",
            "\ubcc0\uacbd\ub418", "\uc800\uc7a5", "\ub4f1\ub85d\ub418", "\ubc1c\uc1a1",
            "\uc801\ub9bd", "\ub418\uc5c8\uc2b5\ub2c8\ub2e4", "\ud588\uc2b5\ub2c8\ub2e4", "\ud558\uc600\uc2b5\ub2c8\ub2e4"};

    /* 거절/실패를 암시하는 키워드 — 성공 키워드보다 우선한다.
       "없음/세션 없음/세션이 없습니다" 는 전부 "없" 이 잡아낸다. */
    private static final String[] REFUSE_WORDS = {"\uc2e4\ud328", "\uc624\ub958", "\uc5d0\ub7ec",
            "\uc5c6", "\ubd88\uac00", "\ucd08\uacfc", "\ucde8\uc18c\ub418", "\ud655\uc778\ud558\uc138\uc694",
            "\uc8fc\uc138\uc694", "\uc774\ubbf8", "\uc54a", "\ubabb", "\uc798\ubabb", "\ub2e4\uc2dc", "\ud655\uc778\ud574"};

    /** 메시지가 성공 톤인지 판별. 거절어가 하나라도 있으면 무조건 실패(오류)로 본다.
        ⚠️ "처리완료/저장/등록" 같은 단어가 있어도 "…되지 않았습니다", "이미 …된 건",
           "…해주세요", "(권한 부족) …확인하세요" 안에 있으면 실패다. */
    public static boolean looksSuccess(String msg) {
        if (msg == null) return false;
        // Plain substring matching decides the result. A refuse word anywhere means failure even
        // when a success word also appears, and a message matching neither list also counts as
        // failure.
        for (String w : REFUSE_WORDS) if (msg.contains(w)) return false;          // 거절/안내어 먼저
        for (String w : SUCCESS_WORDS) if (msg.contains(w)) return true;          // 완료/확정어
        return false;
    }

    /** 액티비티가 이미 닫혔으면 창을 새로 붙이지 않는다(크래시 방지). */
    private static boolean gone(Activity a) {
        // Only the static entries check this. show() itself does no check and needs a live
        // activity.
        return a == null || a.isFinishing() || a.isDestroyed();
    }

    /**
     * 단발 통지 — 성공 톤이면 완료 통지, 실패 톤이면 오류 통지를 [확인]으로 띄우고, [확인]을 누르면 callback을 실행한다.
     * (예스/노/취소 분기가 없는 메시지형 콜백용 공용 엔트리)
     */
    public static void notice(Activity a, String msg, OnClick onOk) {
        // A null message is never success, so it goes to the error notice.
        if (looksSuccess(msg)) okNotice(a, msg, onOk);
        else errNotice(a, msg, onOk);
    }

    /** 완료/성공 통지(체크 + [확인]) */
    public static void okNotice(Activity a, String msg, OnClick onOk) {
        if (gone(a)) return;
        new GpayDialog(a).ok(msg).positive("확인", onOk).show();
    }

    /** 오류/안내 통지(빨간 ! + [확인]) */
    public static void errNotice(Activity a, String msg, OnClick onOk) {
        if (gone(a)) return;
        new GpayDialog(a).err("알림").msg(msg).positive("확인", onOk).show();
    }

    public interface OnClick { void run(); }
    /** positiveValidated 용 — 입력값을 검사하고 유효하면 true(다이얼로그 닫음), 무효면 false(유지) */
    public interface OnSubmit { boolean run(String input); }
    /** positiveValidated2 용 — 1행/2행 입력값을 검사, 유효하면 true(닫음) / 무효면 false(유지)
       (예: 환불 = 결제번호 + 환불금액 둘 다, 결제번호조회 = 시작일+종료일 둘 다) */
    public interface OnSubmit2 { boolean run(String input, String input2); }
    /** TYPE_LIST 전용 — index 선택 시 호출 (다이얼로그는 자동 dismiss) */
    public interface OnItem { void run(int index); }

    private final Activity act;
    private int type = TYPE_OK;
    private String title;
    private String message;
    private String amountText;                 // 히어로 아래 큰 금액 ("1,000,000")
    /**
     * rows and rowsHi are parallel lists filled together by row() and rowHi(). Index i of one
     * always matches index i of the other.
     */
    private final ArrayList<String[]> rows = new ArrayList<>();      // 라벨 — 금액(가치값)
    private final ArrayList<Boolean> rowsHi = new ArrayList<>();    // 가치값을 파란으로 강조할지
    private String posText = "확인";
    private String negText = null;             // null = 취소 버튼 없음
    private OnClick onPos, onNeg;
    private OnSubmit onPosSubmit;              // TYPE_INPUT 전용 검증 콜백(1행)
    private OnSubmit2 onPosSubmit2;            // TYPE_INPUT 전용 검증 콜백(1행+2행)
    private boolean hasInput2 = false;         // 2행 입력 칸 표시 여부
    private String input2Hint;
    private int input2Type = InputType.TYPE_CLASS_TEXT;
    private String[] listItems;                // TYPE_LIST 용
    private OnItem onItem;                     // TYPE_LIST 용
    private String inputHint;                  // TYPE_INPUT 용 (EditText 힌트)
    private String inputText;                  // TYPE_INPUT 용 (EditText 미리채움 값 — null/빈 값이면 미사용)
    private int inputType = InputType.TYPE_CLASS_NUMBER;      // TYPE_INPUT 용
    private Boolean cancelableOverride = null;

    private Dialog dlg;
    private EditText edit, edit2;              // edit = 1행 입력, edit2 = 2행(hasInput2 일 때만)
    private View hero;                         // 히어로 — 재생(애니메이션) 대상 (체크 마크 또는 원형 '!' 뱃지)
    private Animator heroAnim;                 // 히어로 애니 (닫힐 때 중단용)

    public GpayDialog(Activity activity) { this.act = activity; }

    /**
     * Each type setter overwrites the type, so the last one called before show() decides the
     * layout.
     */
    public GpayDialog ok(String t) { this.type = TYPE_OK; this.title = t; return this; }
    public GpayDialog err(String t) { this.type = TYPE_ERR; this.title = t; return this; }
    public GpayDialog ask(String t) { this.type = TYPE_ASK; this.title = t; return this; }
    /**
     * The given inputType replaces the TYPE_CLASS_NUMBER default of the first field.
     */
    public GpayDialog input(String title, String message, String hint, int inputType) {
        this.type = TYPE_INPUT; this.title = title; this.message = message;
        this.inputHint = hint; this.inputType = inputType;
        return this;
    }
    /** TYPE_INPUT 의 2행(선택). input() 다음에 호출. 다이얼로그엔 1행 아래로 붙는다. */
    public GpayDialog input2(String hint, int inputType) {
        // Takes effect only if the type is TYPE_INPUT when show() runs; otherwise the second field
        // is not built.
        this.hasInput2 = true; this.input2Hint = hint; this.input2Type = inputType;
        return this;
    }
    /** 문자열 목록형 — items() 와 함께 사용 */
    public GpayDialog list(String t) { this.type = TYPE_LIST; this.title = t; return this; }
    /**
     * A null or empty array shows no entries in TYPE_LIST, leaving only the button row.
     */
    public GpayDialog items(String[] arr, OnItem cb) { this.listItems = arr; this.onItem = cb; return this; }
    public GpayDialog msg(String m) { this.message = m; return this; }
    /** 금액 강조 — "1,000,000" 형식으로 큰 글씨 표시 */
    public GpayDialog amount(long v) { this.amountText = format(v); return this; }
    public GpayDialog amountText(String t) { this.amountText = t; return this; }
    /** 키-값 행 추가 (결제번호 / 일시 / … 같은 메타 정보) — 값은 기본색으로 표시 */
    public GpayDialog row(String label, String value) { rows.add(new String[]{label, value}); rowsHi.add(false); return this; }
    /** 행 값을 파란색으로 강조 */
    public GpayDialog rowHi(String label, String value) { rows.add(new String[]{label, value}); rowsHi.add(true); return this; }
    /**
     * Calling positive() after positiveValidated() keeps the validated callback, which still takes
     * priority.
     */
    public GpayDialog positive(String text, OnClick cb) { this.posText = text; this.onPos = cb; return this; }

    /** TYPE_INPUT 전용 — 버튼 누르면 입력 텍스트를 cb 에 넘기고, true 반환 시에만 다이얼로그 닫음.
     *  cb 가 false 반환 시 다이얼로그 유지(메시지·행은 그대로, 사용자가 수정 가능). */
    public GpayDialog positiveValidated(String text, OnSubmit cb) {
        this.posText = text; this.onPosSubmit = cb;
        return this;
    }

    /** TYPE_INPUT 전용 2행 버전 — 1행·2행 값을 둘 다 넘기고, true(닫음)/false(유지) 판정. */
    public GpayDialog positiveValidated2(String text, OnSubmit2 cb) {
        this.posText = text; this.onPosSubmit2 = cb;
        return this;
    }

    /** TYPE_INPUT 전용 — 입력창을 열 때 미리채움 값을 넣는다(예: 이전 선택값 복원·기본값 "20"). */
    public GpayDialog prefill(String text) {
        this.inputText = text;
        return this;
    }

    /**
     * A null text means no cancel button, and a null callback only dismisses.
     */
    public GpayDialog negative(String text, OnClick cb) { this.negText = text; this.onNeg = cb; return this; }
    /** 명시적 cancelable override — 종류별 기본값 대신 쓴다. */
    public GpayDialog cancelable(boolean v) { this.cancelableOverride = v; return this; }

    /** TYPE_INPUT 의 현재 입력값 — positive 콜백 안에서 호출 시 방금 타이핑된 값. 없으면 "". */
    public String getInput() {
        // Returns "" before show() and for types other than TYPE_INPUT. The value is always
        // trimmed, so a field holding only spaces reads as empty.
        return edit == null ? "" : edit.getText().toString().trim();
    }
    /** TYPE_INPUT 의 2행 입력값. 없으면(input2 미사용) "". */
    public String getInput2() {
        return edit2 == null ? "" : edit2.getText().toString().trim();
    }

    /* ───────────────────────── Build ───────────────────────── */

    public void show() {
        dlg = new Dialog(act);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout card = new LinearLayout(act);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(topSheet(24));
        int pad = dp(22);
        card.setPadding(pad, dp(10), pad, dp(22));

        /* 그랩 핸들 — 시트를 암시 */
        View grabber = new View(act);
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(dp(38), dp(4));
        gp.gravity = Gravity.CENTER_HORIZONTAL;
        gp.bottomMargin = dp(14);
        grabber.setLayoutParams(gp);
        grabber.setBackground(roundAll(BORDER, 2));
        card.addView(grabber);

        /* 히어로 — 결과감(체크/!/?). 폼·목록형은 생략 */
        if (type != TYPE_INPUT && type != TYPE_LIST) {
            LinearLayout heroBox = new LinearLayout(act);
            heroBox.setGravity(Gravity.CENTER);
            if (type == TYPE_OK) {
                OkMark ok = new OkMark(act, tint(BLUE, 26), BLUE);          /* 체크를 직접 그려 애니 */
                ok.setLayoutParams(new LinearLayout.LayoutParams(dp(88), dp(88)));
                ok.setContentDescription("\uc644\ub8cc");
                heroBox.addView(ok);
                // The check view itself is the animation target, not the wrapping heroBox.
                this.hero = ok;
            } else {
                heroBox.setPadding(0, dp(6), 0, 0);
                TextView glyph = new TextView(act);                          /* 원형 '!'·'?' 뱃지 */
                int bs = dp(60);
                glyph.setLayoutParams(new LinearLayout.LayoutParams(bs, bs));
                glyph.setGravity(Gravity.CENTER);
                glyph.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                glyph.setTypeface(Typeface.DEFAULT_BOLD);
                if (type == TYPE_ERR) {
                    glyph.setText("!");
                    glyph.setTextColor(DANGER);
                    glyph.setBackground(circle(tint(DANGER, 26)));
                    // Only the '!' badge becomes the hero; the '?' badge is never assigned and
                    // never animates.
                    this.hero = glyph;                                       /* 흔들, 기울지 않음 */
                } else {
                    glyph.setText("?");
                    glyph.setTextColor(BLUE);
                    glyph.setBackground(circle(tint(BLUE, 30)));
                }
                heroBox.addView(glyph);
            }
            card.addView(heroBox);
        }

        /* 타이틀 */
        TextView tv = tv(title, 19f, FG, true, Gravity.CENTER);
        // Top padding is 8 dp without a hero (input, list), 2 dp under the 88 dp check, and 14 dp
        // under the 60 dp badge.
        tv.setPadding(dp(6), dp((type == TYPE_INPUT || type == TYPE_LIST) ? 8 : (type == TYPE_OK ? 2 : 14)), dp(6), 0);
        card.addView(tv);

        /* 큰 금액 (있을 때만) */
        if (amountText != null) {
            LinearLayout amRow = new LinearLayout(act);
            amRow.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            amRow.setPadding(0, dp(10), 0, 0);
            TextView amount = tv(amountText, 30f, FG, true, Gravity.CENTER);
            TextView won = tv("\uc6d0", 18f, BODY, true, Gravity.CENTER);
            won.setPadding(dp(1), 0, 0, dp(3));
            amRow.addView(amount);
            amRow.addView(won);
            card.addView(amRow);
        }

        /* 본문 메시지 */
        if (message != null) {
            TextView msgTv = tv(message, 14.5f, BODY, false, Gravity.CENTER);
            msgTv.setPadding(dp(10), dp(8), dp(10), 0);
            card.addView(msgTv);
        }

        /* 키-값 행 (있을 때만) */
        if (!rows.isEmpty()) {
            LinearLayout box = new LinearLayout(act);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(0, dp(18), 0, 0);
            box.addView(line());
            for (int i = 0; i < rows.size(); i++) {
                String[] r = rows.get(i);
                LinearLayout row = new LinearLayout(act);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(0, dp(12), 0, dp(12));
                TextView kt = tv(r[0], 14.5f, MUTED, false, Gravity.START);
                kt.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                TextView vt = tv(r[1], 14.5f, rowsHi.get(i) ? BLUE : FG, true, Gravity.END);
                row.addView(kt);
                row.addView(vt);
                box.addView(row);
                box.addView(line());
            }
            card.addView(box);
        }

        /* 문자열 목록 (TYPE_LIST 일 때만) — 각 항목 누르면 onItem 콜백 + dismiss.
         * 긴 목록은 화면 55% 로 제한하고 그 안에서 자체 스크롤.
         * 짧으면 콘텐츠 높이만큼. */
        if (type == TYPE_LIST && listItems != null && listItems.length > 0) {
            final ScrollView sv = new ScrollView(act);
            LinearLayout itemsBox = new LinearLayout(act);
            itemsBox.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < listItems.length; i++) {
                final int idx = i;
                TextView item = tv(listItems[i], 15f, FG, false, Gravity.START);
                item.setPadding(dp(4), dp(14), dp(4), dp(14));
                item.setClickable(true);
                item.setFocusable(true);
                item.setOnClickListener(v -> {
                    // Dismissed before onItem runs, the same order as the plain buttons. idx is
                    // the position in the array passed to items().
                    dlg.dismiss();
                    if (onItem != null) onItem.run(idx);
                });
                itemsBox.addView(item);
                if (i < listItems.length - 1) itemsBox.addView(line());
            }
            sv.addView(itemsBox);
            LinearLayout.LayoutParams svLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            svLp.topMargin = dp(12);
            sv.setLayoutParams(svLp);

            /* 화면 높이 55% 로 최대 높이 제한. addView 직후 measure 가 필요해 post 로 사이즈 보정. */
            int maxH = (int) (act.getResources().getDisplayMetrics().heightPixels * 0.55f);
            // The real height is known only after layout, hence the posted check. It only ever
            // shrinks the list: heightPixels 2400 gives maxH 1320 px, and a shorter list keeps
            // WRAP_CONTENT.
            sv.post(() -> {
                if (sv.getHeight() > maxH) {
                    ViewGroup.LayoutParams p = sv.getLayoutParams();
                    p.height = maxH;
                    sv.setLayoutParams(p);
                }
            });
            card.addView(sv);
        }

        /* 결정형 자유 입력창 (TYPE_INPUT 일 때만) */
        if (type == TYPE_INPUT) {
            edit = new EditText(act);
            edit.setHint(inputHint == null ? "" : inputHint);
            edit.setInputType(inputType);
            /* 미리채움 값 — 이전 선택값(예: 조회 기간) 복원 또는 기본값(예: "20"). 빈 값은 힌트로 둔다. */
            if (inputText != null && inputText.length() > 0) edit.setText(inputText);
            edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            edit.setTextColor(FG);
            edit.setHintTextColor(MUTED);
            edit.setBackground(roundAll(SURFACE, 12));
            edit.setPadding(dp(16), 0, dp(16), 0);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
            ip.topMargin = dp(18);
            edit.setLayoutParams(ip);
            card.addView(edit);

            /* 2행 입력 (선택) — 첫 행과 동일 스타일, 간격만 살짝 두고 아래에 붙인다 */
            if (hasInput2) {
                edit2 = new EditText(act);
                edit2.setHint(input2Hint == null ? "" : input2Hint);
                edit2.setInputType(input2Type);
                edit2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                edit2.setTextColor(FG);
                edit2.setHintTextColor(MUTED);
                edit2.setBackground(roundAll(SURFACE, 12));
                edit2.setPadding(dp(16), 0, dp(16), 0);
                LinearLayout.LayoutParams ip2 = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
                ip2.topMargin = dp(10);
                edit2.setLayoutParams(ip2);
                card.addView(edit2);
            }
        }

        /* 버튼 행 */
        LinearLayout row = new LinearLayout(act);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(20), 0, 0);
        if (negText != null) {
            TextView neg = btn(negText, false);
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(0, dp(56), 1f);
            /* TYPE_LIST 는 [취소] 만 있으므로 오른쪽 간격 없음 */
            if (type != TYPE_LIST) np.rightMargin = dp(8);
            // The 8 dp right margin separates the two buttons. In TYPE_LIST the cancel button
            // stands alone and fills the row, and with negText null the list has no button at all.
            neg.setLayoutParams(np);
            neg.setOnClickListener(v -> { dlg.dismiss(); if (onNeg != null) onNeg.run(); });
            row.addView(neg);
        }
        /* TYPE_LIST 는 확인 버튼이 없다(목록 선택만). 나머지는 확인 버튼 표시. */
        if (type != TYPE_LIST) {
            TextView pos = btn(posText, true);
            pos.setLayoutParams(new LinearLayout.LayoutParams(0, dp(56), 1f));
            // Priority is onPosSubmit2, then onPosSubmit, then onPos. Once a validated callback is
            // set, the OnClick given to positive() is never called. Validated callbacks run before
            // dismissal so the fields are still readable, and a false result keeps everything
            // typed.
            pos.setOnClickListener(v -> {
                /* 검증형(TYPE_INPUT): 콜백(1행/2행)이 true 반환 시에만 닫음. */
                if (onPosSubmit2 != null) {
                    if (onPosSubmit2.run(getInput(), getInput2())) dlg.dismiss();
                } else if (onPosSubmit != null) {
                    if (onPosSubmit.run(getInput())) dlg.dismiss();
                } else {
                    // The dialog is dismissed before onPos runs, so the callback can open another
                    // dialog without it stacking over this one.
                    dlg.dismiss();
                    if (onPos != null) onPos.run();
                }
            });
            row.addView(pos);
        }
        card.addView(row);

        dlg.setContentView(card);
        Window w = dlg.getWindow();
        if (w != null) {
            // A transparent window background lets the card's rounded top corners show instead of
            // the default dialog frame.
            w.setBackgroundDrawableResource(android.R.color.transparent);
            // Full width plus gravity BOTTOM keeps the card flush with the screen edges like a
            // sheet.
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            /* 하단에서 솟는(Bottom Sheet) — 아래 정렬 + InputMethod 슬라이드 애니 */
            WindowManager.LayoutParams wl = w.getAttributes();
            wl.gravity = Gravity.BOTTOM;
            wl.windowAnimations = android.R.style.Animation_InputMethod;
            w.setAttributes(wl);
            /* 기본 검은 dim 을 더 투명하게 — 뒤가 살짝만 비치게 */
            w.setDimAmount(0.42f);
        }
        /* OK 는 백/바깥 터치로 닫히지 않음. 나머지는 백/바깥 터치로 닫힘. */
        boolean canCancel = cancelableOverride != null
                ? cancelableOverride
                : type != TYPE_OK;
        // An explicit cancelable() value wins over the type default. By default only TYPE_OK
        // ignores back and outside touch.
        dlg.setCancelable(canCancel);
        // Back or outside-touch cancellation also ends here. Neither onNeg nor onPos runs in that
        // case; only the animation stops.
        dlg.setOnDismissListener(d -> {            // 닫히면 히어로 애니 중단
            if (heroAnim != null) { heroAnim.cancel(); }
        });
        dlg.show();
        // Runs after dlg.show() so the hero view is attached and sized when drawing starts.
        playHero();                                /* 한 번만 재생 — 반복 루프 없음 */
    }

    /* 시스템 애니메이션이 꺼져 있으면 false. 확인 중 오류가 나면 true. */
    private boolean animationsOn() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return ValueAnimator.areAnimatorsEnabled();
            // Before API 26 the global animator duration scale is read instead. A scale of 0 means
            // animations are off, and a missing setting counts as 1.
            return Settings.Global.getFloat(act.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
        } catch (Exception e) {
            // Any failure while reading the setting falls back to playing the animation.
            return true;
        }
    }

    /* 히어로 애니 — 성공 'draw' + 확정과 실패 'shake'. 두 개 모두 반복 없이 한 번만 재생한다. */
    private void playHero() {
        // Only TYPE_OK and TYPE_ERR assign the hero field. TYPE_ASK, TYPE_INPUT and TYPE_LIST
        // leave it null and return here.
        if (hero == null) return;
        boolean on = animationsOn();
        if (hero instanceof OkMark) {               /* 직접 그린 원+체크 */
            final OkMark ok = (OkMark) hero;
            // With animations off, the end state is drawn at once and heroAnim stays null, so the
            // dismiss listener has nothing to cancel.
            if (!on) { ok.progress(1f); return; }   /* 즉시 — 끝상태 */
            ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
            va.setDuration(1000);                   /* 원(~30%) 다음 체크가 그려짐 */
            va.setStartDelay(160);
            va.setInterpolator(new LinearInterpolator());
            va.addUpdateListener(anim -> ok.progress((Float) anim.getAnimatedValue()));
            heroAnim = va;
            va.start();
        } else if (type == TYPE_ERR && on) {        /* 원형 '!' 뱃지 — 좌우 흔들기(기울임 없음) */
            // The keyframes swing out at full, 70% and 35% of the amplitude and end at 0, so the
            // badge always comes back to rest. 300 ms over six intervals is 50 ms per swing.
            float amp = dp(7);                      /* 진폭(px) */
            heroAnim = ObjectAnimator.ofFloat(hero, "translationX", 0f, -amp, amp, -amp * 0.7f, amp * 0.7f, -amp * 0.35f, 0f)
                    .setDuration(300);              /* 상쇄 진동으로 자연 감쇠 */
            heroAnim.setStartDelay(160);
            heroAnim.start();
        }
        /* TYPE_ASK 는 히어로가 없으므로 재생 없음. */
    }

    /* 직접 그린 체크 — 원 팝인 + 파동 링 + 획 그리기. */
    private static final class OkMark extends View {
        private final Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final Path seg = new Path();
        private final PathMeasure pm = new PathMeasure();
        private final OvershootInterpolator spring = new OvershootInterpolator(1.5f);
        private float t = 0f;

        OkMark(Context c, int discColor, int strokeColor) {
            super(c);
            disc.setColor(discColor);
            disc.setStyle(Paint.Style.FILL);
            mark.setColor(strokeColor);
            mark.setStyle(Paint.Style.STROKE);
            mark.setStrokeCap(Paint.Cap.ROUND);
            mark.setStrokeJoin(Paint.Join.ROUND);
            ring.setColor(strokeColor);
            ring.setStyle(Paint.Style.STROKE);
        }

        void progress(float value) { t = value; invalidate(); }

        @Override
        protected void onDraw(Canvas canvas) {
            // With the 1000 ms linear animator, t maps straight to time. The disc grows over 0–300
            // ms, the stroke over 250–650 ms and the ring over 650–950 ms, and the last 50 ms
            // holds the final state.
            float w = getWidth(), h = getHeight();
            float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) * 0.34f;
            /* 굵기·좌표는 모두 r 에 비례. 체크 획은 원의 확대(0~0.3)가 거의 끝난 뒤(0.25~)부터 그린다. */
            float pt = clamp(t / 0.30f);             /* 0~0.3 → 원 스프링 팝인 */
            // Nothing is drawn while t is 0, so the hero area stays empty during the 160 ms start
            // delay.
            if (pt <= 0f) return;
            // OvershootInterpolator(1.5) goes past 1 before settling, so the disc briefly draws
            // larger than r. r is 0.34 of the short side, about 30 dp in the 88 dp view, which
            // leaves room for the overshoot and the 1.4 r ring.
            canvas.drawCircle(cx, cy, r * spring.getInterpolation(pt), disc);
            float rt = clamp((t - 0.65f) / 0.3f);    /* 0.65~0.95 → 파동 링 */
            // The ring is drawn only strictly between 0 and 1. It is therefore absent before 0.65
            // and in the final state, including when progress(1) is set with animations off.
            if (rt > 0f && rt < 1f) {
                ring.setStrokeWidth(1f + r * 0.1f * (1f - rt));
                // Alpha fades linearly from 120 to 0 while the radius grows to 1.4 r. At rt 0.5
                // that is alpha 60 at 1.2 r.
                ring.setAlpha((int) (120 * (1f - rt)));
                canvas.drawCircle(cx, cy, r * (1f + 0.4f * rt), ring);
            }
            float ct = clamp((t - 0.25f) / 0.4f);    /* 0.25~0.65 → 체크 획 */
            if (ct <= 0f) return;
            path.reset();
            path.moveTo(cx - r * 0.40f, cy + r * 0.02f);
            path.lineTo(cx - r * 0.11f, cy + r * 0.30f);
            path.lineTo(cx + r * 0.42f, cy - r * 0.28f);
            pm.setPath(path, false);
            seg.reset();
            // Quadratic ease-out on the stroke length. At ct 0.5, e = 1 - 0.25 = 0.75, so three
            // quarters of the check is already drawn halfway through its window.
            float e = 1f - (1f - ct) * (1f - ct);
            // seg is reset first and getSegment starts a fresh subpath, so each frame draws only
            // the current length and earlier frames do not pile up.
            pm.getSegment(0f, pm.getLength() * e, seg, true);
            mark.setStrokeWidth(r * 0.17f);
            canvas.drawPath(seg, mark);
        }

        private static float clamp(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }
    }

    /* ───────────────────────── Helpers ───────────────────────── */

    private View line() {
        View sep = new View(act);
        sep.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        sep.setBackgroundColor(SURFACE);
        return sep;
    }

    private TextView btn(String text, boolean primary) {
        TextView b = new TextView(act);
        b.setText(text);
        b.setGravity(Gravity.CENTER);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        if (primary) {
            b.setTextColor(WHITE);
            b.setBackground(roundAll(BLUE, 16));
        } else {
            b.setTextColor(BODY);
            b.setBackground(roundAll(SURFACE, 16));
        }
        b.setClickable(true);
        b.setFocusable(true);
        return b;
    }

    private TextView tv(String s, float sp, int color, boolean bold, int gravity) {
        TextView t = new TextView(act);
        t.setText(s == null ? "" : s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        t.setGravity(gravity);
        t.setLineSpacing(dp(2), 1f);
        return t;
    }

    /** 22 → "22" · 1000000 → "1,000,000" */
    private static String format(long v) {
        boolean neg = v < 0;
        String s = Long.toString(Math.abs(v));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // A comma goes before each digit that leaves a multiple of three digits after it.
            // "1234567" gets commas before index 1 and 4, giving "1,234,567", and -1500 becomes
            // "-1,500".
            if (i > 0 && (s.length() - i) % 3 == 0) sb.append(',');
            sb.append(s.charAt(i));
        }
        return (neg ? "-" : "") + sb;
    }

    private int dp(float v) {
        // The cast truncates, so fractional pixels are dropped. dp(1) at density 1.5 yields 1 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, act.getResources().getDisplayMetrics());
    }

    private GradientDrawable roundAll(int color, float r) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(r));
        return d;
    }

    /** 하단 시트용 — 위 모서리만 둥근 카드 (아래는 화면 끝까지) */
    private GradientDrawable topSheet(float r) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(WHITE);
        float rr = dp(r);
        // Radii are x,y pairs in the order top-left, top-right, bottom-right, bottom-left, so only
        // the two top corners are rounded.
        d.setCornerRadii(new float[]{rr, rr, rr, rr, 0, 0, 0, 0});
        return d;
    }

    private static int tint(int rgb, int alpha) {
        // Replaces the alpha byte and keeps the RGB, with alpha expected in 0–255. tint(BLUE, 26)
        // gives 0x1A3182F6, about 10% opacity.
        return (alpha << 24) | (rgb & 0xFFFFFF);
    }

    private GradientDrawable circle(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        return d;
    }
}
