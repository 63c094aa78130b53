/*
 * Converts typed Latin letters into hiragana using romaji spelling rules. An instance only buffers
 * the lowercased letters. The static kana method turns any such string into kana, and its finish
 * flag decides whether a trailing n becomes ん or stays pending.
 */
package dev.voicekey.ime;

import java.util.HashMap;
import java.util.Map;

final class CjkComposition {
    /**
     * Maps each romaji spelling to hiragana. It is filled from the space-separated "spelling:kana"
     * pairs below, and the longest spelling has four letters.
     */
    private static final Map<String, String> ROMAJI = new HashMap<>();
    static {
        for (String rule : (
                "a:あ i:い u:う e:え o:お ka:か ki:き ku:く ke:け ko:こ sa:さ "
                        + "si:し shi:し su:す se:せ so:そ ta:た ti:ち chi:ち tu:つ tsu:つ te:て to:と "
                        + "na:な ni:に nu:ぬ ne:ね no:の ha:は hi:ひ hu:ふ fu:ふ he:へ ho:ほ "
                        + "ma:ま mi:み mu:む me:め mo:も ya:や yu:ゆ yo:よ ra:ら ri:り ru:る "
                        + "re:れ ro:ろ wa:わ wo:を wi:うぃ we:うぇ ga:が gi:ぎ gu:ぐ ge:げ go:ご "
                        + "za:ざ zi:じ ji:じ zu:ず ze:ぜ zo:ぞ da:だ di:ぢ du:づ de:で do:ど "
                        + "ba:ば bi:び bu:ぶ be:べ bo:ぼ pa:ぱ pi:ぴ pu:ぷ pe:ぺ po:ぽ "
                        + "kya:きゃ kyu:きゅ kyo:きょ sya:しゃ syu:しゅ syo:しょ sha:しゃ shu:しゅ sho:しょ "
                        + "tya:ちゃ tyu:ちゅ tyo:ちょ cha:ちゃ chu:ちゅ cho:ちょ nya:にゃ nyu:にゅ nyo:にょ "
                        + "hya:ひゃ hyu:ひゅ hyo:ひょ mya:みゃ myu:みゅ myo:みょ rya:りゃ ryu:りゅ ryo:りょ "
                        + "gya:ぎゃ gyu:ぎゅ gyo:ぎょ jya:じゃ jyu:じゅ jyo:じょ ja:じゃ ju:じゅ jo:じょ "
                        + "bya:びゃ byu:びゅ byo:びょ pya:ぴゃ pyu:ぴゅ pyo:ぴょ dya:ぢゃ dyu:ぢゅ dyo:ぢょ "
                        + "xa:ぁ xi:ぃ xu:ぅ xe:ぇ xo:ぉ xya:ゃ xyu:ゅ xyo:ょ xtu:っ xtsu:っ "
                        + "la:ぁ li:ぃ lu:ぅ le:ぇ lo:ぉ lya:ゃ lyu:ゅ lyo:ょ ltu:っ ltsu:っ "
                        + "fa:ふぁ fi:ふぃ fe:ふぇ fo:ふぉ va:ゔぁ vi:ゔぃ vu:ゔ ve:ゔぇ vo:ゔぉ "
                        + "she:しぇ je:じぇ che:ちぇ thi:てぃ dhi:でぃ whi:うぃ whe:うぇ"
        ).split(" ")) {
            int separator = rule.indexOf(':');
            ROMAJI.put(rule.substring(0, separator), rule.substring(separator + 1));
        }
    }

    private final StringBuilder input = new StringBuilder();

    boolean isEmpty() {
        return input.length() == 0;
    }

    boolean isFull() {
        return input.length() >= 48;
    }

    /**
     * Lowercases each letter because the map keys are all lowercase, so shifted input still
     * matches.
     */
    void push(char character) {
        input.append(Character.toLowerCase(character));
    }

    void reset() {
        input.setLength(0);
    }

    String raw() {
        return input.toString();
    }

    /**
     * Removes the last typed letter rather than the last kana, and returns false when there was
     * nothing to remove.
     */
    boolean backspace() {
        if (isEmpty()) return false;
        input.setLength(input.length() - 1);
        return true;
    }

    static String kana(String raw, boolean finish) {
        StringBuilder result = new StringBuilder();
        int index = 0;
        while (index < raw.length()) {
            char current = raw.charAt(index);
            char next = index + 1 < raw.length() ? raw.charAt(index + 1) : 0;
            // n becomes ん before an apostrophe, before another n, before a letter other than a
            // vowel or y, or at the end when finish is set. Without finish, "kan" leaves the final
            // n unconverted so it can still take more input.
            if (current == 'n' && (
                    next == '\''
                            || next == 'n'
                            || next != 0 && "aiueoy".indexOf(next) < 0
                            || next == 0 && finish
            )) {
                // In "konnichiha" the first n gives ん and advances one letter, because the letter
                // after the second n is a vowel; the second n then reads as に. A final "nn"
                // advances two letters and gives a single ん.
                result.append('ん');
                // "n'" and a doubled "n" not starting a new syllable consume both letters.
                index += next == '\''
                        || next == 'n' && (
                        index + 2 == raw.length() || "aiueoy".indexOf(raw.charAt(index + 2)) < 0
                ) ? 2 : 1;
            } else if (current == next && "bcdfghjklmpqrstvwxyz".indexOf(current) >= 0) {
                // A doubled consonant other than n becomes small っ, and only the first letter is
                // consumed, so "kitte" gives きって.
                result.append('っ');
                index++;
            } else {
                // Longest match first, up to four letters.
                String mapped = null;
                int length = Math.min(4, raw.length() - index);
                while (length > 0 && mapped == null) {
                    mapped = ROMAJI.get(raw.substring(index, index + length));
                    if (mapped == null) length--;
                }
                // Letters with no match, such as a lone consonant still being typed, are copied
                // through unchanged.
                if (mapped == null) {
                    result.append(raw.charAt(index));
                    index++;
                } else {
                    result.append(mapped);
                    index += length;
                }
            }
        }
        return result.toString();
    }
}
