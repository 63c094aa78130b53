package dev.voicekey.ime;

// Composes two-set (dubeolsik) Hangul jamo into syllables. With phoneVowels,
// the extra vowel combinations of the phone keypad layout are accepted too.
final class HangulComposer {
    /**
     * The orders of INITIAL, MEDIAL and FINAL must match the Unicode jamo order used by the
     * formula in text().
     */
    private static final String INITIAL = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";
    private static final String MEDIAL = "ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣ";
    /**
     * Index 0 is a space meaning no trailing sound. ㄸ, ㅃ and ㅉ are absent, so they always start a
     * new syllable.
     */
    private static final String FINAL = " ㄱㄲㄳㄴㄵㄶㄷㄹㄺㄻㄼㄽㄾㄿㅀㅁㅂㅄㅅㅆㅇㅈㅊㅋㅌㅍㅎ";
    /**
     * Each rule is base, appended letter and result.
     */
    private static final String[] VOWELS = {
        "ㅗㅏㅘ", "ㅗㅐㅙ", "ㅗㅣㅚ",
        "ㅜㅓㅝ", "ㅜㅔㅞ", "ㅜㅣㅟ", "ㅡㅣㅢ",
    };
    // Additional vowel combinations used only by the phone keypad layout.
    private static final String[] PHONE_VOWELS = {
        "ㅏㅣㅐ", "ㅑㅣㅒ", "ㅓㅣㅔ", "ㅕㅣㅖ",
        "ㅘㅣㅙ", "ㅜㅏㅝ", "ㅝㅣㅞ",
    };
    private static final String[] FINALS = {
        "ㄱㅅㄳ", "ㄴㅈㄵ", "ㄴㅎㄶ", "ㄹㄱㄺ", "ㄹㅁㄻ", "ㄹㅂㄼ",
        "ㄹㅅㄽ", "ㄹㅌㄾ", "ㄹㅍㄿ", "ㄹㅎㅀ", "ㅂㅅㅄ",
    };

    private final boolean phoneVowels;
    private char first;
    private char middle;
    private char last;

    HangulComposer() { this(false); }

    HangulComposer(boolean phoneVowels) { this.phoneVowels = phoneVowels; }

    HangulComposer copy() {
        HangulComposer value = new HangulComposer(phoneVowels);
        value.first = first;
        value.middle = middle;
        value.last = last;
        return value;
    }

    String text() {
        // A lone vowel or consonant is shown as its compatibility jamo.
        if (first == 0) return middle == 0 ? "" : String.valueOf(middle);
        if (middle == 0) return String.valueOf(first);
        int trailing = last == 0 ? 0 : FINAL.indexOf(last);
        // For example, ㅎ(18)+ㅏ(0)+ㄴ(4) gives 0xAC00 + (18*21+0)*28 + 4 = 0xD55C, which is 한.
        int code = 0xac00 + (INITIAL.indexOf(first) * 21 + MEDIAL.indexOf(middle)) * 28 + trailing;
        return String.valueOf((char) code);
    }

    void reset() { first = middle = last = 0; }

    private static char combine(String[] rules, char base, char append) {
        for (String rule : rules) if (rule.charAt(0) == base && rule.charAt(1) == append) return rule.charAt(2);
        return 0;
    }

    private static String split(String[] rules, char value) {
        for (String rule : rules) if (rule.charAt(2) == value) return rule;
        return "";
    }

    // Returns the text of a syllable completed by this key, or an empty string.
    String push(char value) {
        if (MEDIAL.indexOf(value) >= 0) return vowel(value);
        if (INITIAL.indexOf(value) < 0) throw new IllegalArgumentException("Expected a two-set key");
        // With no complete syllable yet, commit whatever is composed and start anew.
        if (first == 0 || middle == 0) {
            String committed = text();
            reset();
            first = value;
            return committed;
        }
        // indexOf > 0 rejects the space placeholder at index 0.
        if (last == 0 && FINAL.indexOf(value) > 0) {
            last = value;
            return "";
        }
        char compound = combine(FINALS, last, value);
        if (compound != 0) {
            last = compound;
            return "";
        }
        String committed = text();
        reset();
        first = value;
        return committed;
    }

    private String vowel(char value) {
        if (last != 0) {
            // Moving the trailing sound into the next syllable is the defining
            // dubeolsik behavior (값 + ㅏ → 갑사), not a missing combination.
            String rule = split(FINALS, last);
            // A single trailing sound moves whole. A compound splits, keeping its first part and
            // carrying its second.
            char carried = rule.isEmpty() ? last : rule.charAt(1);
            char keep = rule.isEmpty() ? 0 : rule.charAt(0);
            last = keep;
            String committed = text();
            first = carried;
            middle = value;
            last = 0;
            return committed;
        }
        if (middle == 0) {
            middle = value;
            return "";
        }
        char compound = combine(VOWELS, middle, value);
        if (compound == 0 && phoneVowels) compound = combine(PHONE_VOWELS, middle, value);
        if (compound != 0) {
            middle = compound;
            return "";
        }
        // An uncombinable vowel commits the syllable and starts a vowel-only one.
        String committed = text();
        reset();
        middle = value;
        return committed;
    }

    // Removes one visible letter: decompose a compound trailing sound first,
    // then a medial, then the initial. Returns false when nothing is composed.
    boolean backspace() {
        if (last != 0) {
            String rule = split(FINALS, last);
            last = rule.isEmpty() ? 0 : rule.charAt(0);
        } else if (middle != 0) {
            // Phone rules go first, so ㅙ typed as ㅘ+ㅣ backs up to ㅘ, not to ㅗ.
            String rule = phoneVowels ? split(PHONE_VOWELS, middle) : "";
            if (rule.isEmpty()) rule = split(VOWELS, middle);
            middle = rule.isEmpty() ? 0 : rule.charAt(0);
        } else if (first != 0) {
            first = 0;
        } else {
            return false;
        }
        return true;
    }
}
