/*
 * Turns taps on two phone Korean keypads into jamo for a HangulComposer, holding one uncommitted
 * jamo or a Cheonjiin stroke sequence in front of it. tap either changes that pending state and
 * returns an empty string, or commits it through accept and returns text ready to insert. text
 * shows a preview without committing anything. Repeated taps on one key within MULTITAP_MS cycle
 * through that key's letters.
 */
package dev.voicekey.ime;

import java.util.Arrays;

final class PhoneHangul {
    static final int QWERTY = 0, NARAT = 1, CHEON = 2;
    static final String PREFERENCE = "koreanLayout";
    static final String[] NAMES = {"\ucffc\ud2f0 (\ub450\ubc8c\uc2dd)", "\ub098\ub78f\uae00", "\ucc9c\uc9c0\uc778"};
    static final String[] NARAT_KEYS = {
        "ㄱ", "ㄴ", "ㅏㅓ", "ㄹ", "ㅁ", "ㅗㅜ", "ㅅ", "ㅇ", "ㅣ", "획추가", "ㅡ", "쌍자음"};
    static final String[] CHEON_KEYS = {"\u3163", "\u318d", "\u3161", "\u3131\u314b", "\u3134\u3139", "\u3137\u314c",
        "\u3142\u314d", "\u3145\u314e", "\u3148\u314a", ",", "\u3147\u3141", "."};

    private static final String[] DOUBLE = {"ㄱㄲ", "ㄷㄸ", "ㅂㅃ", "ㅅㅆ", "ㅈㅉ"};
    private static final String[] EXTRA_STROKE = {"\u3131\u314b", "\u3134\u3137\u314c", "\u3141\u3142\u314d",
        "\u3145\u3148\u314a", "\u3147\u314e", "\u314f\u3151", "\u3153\u3155", "\u3157\u315b", "\u315c\u3160"};
    private static final String MEDIALS = "\u314f\u3150\u3151\u3152\u3153\u3154\u3155\u3156\u3157\u3158\u3159\u315a\u315b\u315c\u315d\u315e\u315f\u3160\u3161\u3162\u3163";
    // Cheonjiin stroke sequences, in the same order as MEDIALS
    private static final String[] STROKES = {"\u3163\u318d", "\u3163\u318d\u3163", "\u3163\u318d\u318d",
        "\u3163\u318d\u318d\u3163", "\u318d\u3163", "\u318d\u3163\u3163", "\u318d\u318d\u3163",
        "\u318d\u318d\u3163\u3163", "\u318d\u3161", "\u318d\u3161\u3163\u318d", "\u318d\u3161\u3163\u318d\u3163",
        "\u318d\u3161\u3163", "\u318d\u318d\u3161", "\u3161\u318d", "\u3161\u318d\u318d\u3163",
        "\u3161\u318d\u318d\u3163\u3163", "\u3161\u318d\u3163", "\u3161\u318d\u318d", "\u3161", "\u3161\u3163",
        "\u3163"};
    static final long MULTITAP_MS = 750;

    private final HangulComposer base = new HangulComposer(true);
    private char jamo;
    private String strokes = "";
    private int lastKey = -1;
    private long lastTap;

    String text() {
        if (jamo == 0) return base.text() + strokes;
        HangulComposer preview = base.copy();
        // Pushes the pending jamo into a copy so that the preview leaves the real composer state
        // unchanged.
        return preview.push(jamo) + preview.text();
    }

    String tap(int layout, int key, long now) {
        // Example on the Cheonjiin layout: tapping key 3 three times, each within 750 ms, cycles
        // the first of CHEON_GROUPS through its three letters, and a fourth quick tap wraps back
        // to the first.
        boolean repeat = key == lastKey && now - lastTap <= MULTITAP_MS;
        lastKey = key;
        lastTap = now;
        if (layout == CHEON && key < 3) {
            String next = CHEON_KEYS[key];
            // A stroke key extends the current sequence if the combined strokes are still valid;
            // otherwise the old state is committed and a new sequence starts.
            if (!strokes.isEmpty() && setStrokes(strokes + next)) return "";
            String pending = accept();
            setStrokes(next);
            return pending;
        }
        if (layout == NARAT && (key == 9 || key == 11)) {
            String[] groups = key == 9 ? EXTRA_STROKE : DOUBLE;
            for (String group : groups) {
                if (group.indexOf(jamo) >= 0) {
                    // Cycles within the group that holds the pending jamo, wrapping at its end; if
                    // no group matches, the tap does nothing.
                    jamo = group.charAt((group.indexOf(jamo) + 1) % group.length());
                    break;
                }
            }
            return "";
        }
        // Outside Narat, key 10 has its own pair and keys 3 to 8 index CHEON_GROUPS from 0.
        String group = layout == NARAT ? NARAT_KEYS[key] : key == 10 ? "ㅇㅁ" : CHEON_GROUPS[key - 3];
        if (repeat && group.length() > 1 && group.indexOf(jamo) >= 0) {
            jamo = group.charAt((group.indexOf(jamo) + 1) % group.length());
            return "";
        }
        String pending = accept();
        jamo = group.charAt(0);
        return pending;
    }

    private static final String[] CHEON_GROUPS = {"ㄱㅋㄲ", "ㄴㄹ", "ㄷㅌㄸ", "ㅂㅍㅃ", "ㅅㅎㅆ", "ㅈㅊㅉ"};

    private boolean setStrokes(String value) {
        int index = Arrays.asList(STROKES).indexOf(value);
        // Besides full vowel sequences, only two stroke-only prefixes are kept; they leave jamo at
        // 0 so that text shows the raw strokes.
        if (index < 0 && !value.equals("\u318d") && !value.equals("\u318d\u318d")) return false;
        strokes = value;
        jamo = index < 0 ? 0 : MEDIALS.charAt(index);
        return true;
    }

    private String accept() {
        String pending = "";
        if (jamo != 0) pending = base.push(jamo);
        else if (!strokes.isEmpty()) {
            // Strokes that never formed a vowel are emitted as they are, together with the
            // composer's text, and the composer starts over.
            pending = base.text() + strokes;
            base.reset();
        }
        jamo = 0;
        strokes = "";
        return pending;
    }

    boolean backspace() {
        // Clears lastKey so the next tap never counts as a repeat.
        lastKey = -1;
        if (strokes.length() > 1) return setStrokes(strokes.substring(0, strokes.length() - 1));
        if (jamo != 0 || !strokes.isEmpty()) {
            jamo = 0;
            strokes = "";
            return true;
        }
        return base.backspace();
    }

    void reset() {
        base.reset();
        jamo = 0;
        strokes = "";
        lastKey = -1;
    }
}
