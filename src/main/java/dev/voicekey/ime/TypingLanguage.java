/*
 * Maps each typing language to its tag, label string, toggle and layout view ids, layout array and
 * layout preference key. It also reads and writes the enabled languages and the active language in
 * SharedPreferences, storing enabled languages as one comma-separated tag string. active builds on
 * enabled, and enabled never returns an empty set, so active can always pick a language.
 */
package dev.voicekey.ime;

import android.content.SharedPreferences;

import java.util.EnumSet;
import java.util.StringJoiner;

enum TypingLanguage {
    EN("en", R.string.language_english, R.id.english_enabled, R.array.english_layouts, R.id.setting_english_layout, "englishLayout"),
    KO("ko", R.string.language_korean, R.id.korean_enabled, R.array.korean_layouts, R.id.setting_layout, "koreanLayout"),
    JA("ja", R.string.language_japanese, R.id.japanese_enabled, R.array.japanese_layouts, R.id.setting_japanese_layout, "japaneseLayout"),
    ZH("zh", R.string.language_chinese, R.id.chinese_enabled, R.array.chinese_layouts, R.id.setting_chinese_layout, "chineseLayout");

    final String tag;
    final int label;
    final int toggle;
    final int layouts;
    final int layoutView;
    final String layoutPreference;
    TypingLanguage(String tag, int label, int toggle, int layouts, int layoutView, String layoutPreference) {
        this.tag=tag; this.label=label; this.toggle=toggle; this.layouts=layouts;
        this.layoutView=layoutView; this.layoutPreference=layoutPreference;
    }

    static final String LANGUAGES = "typingLanguages";
    static final String ACTIVE = "activeTypingLanguage";

    static EnumSet<TypingLanguage> enabled(SharedPreferences preferences) {
        String value = preferences.getString(LANGUAGES, null);
        // With no saved list, SettingsActivity.koreanEnabled decides the set: either English and
        // Korean, or English alone.
        if (value == null) return SettingsActivity.koreanEnabled(preferences)?EnumSet.of(EN,KO):EnumSet.of(EN);
        EnumSet<TypingLanguage> result = EnumSet.noneOf(TypingLanguage.class);
        // Unknown tags are dropped and repeats collapse in the EnumSet, so "ko,xx,ko" reads as
        // {KO}.
        for (String tag : value.split(",")) for (TypingLanguage lang : values()) if (lang.tag.equals(tag)) result.add(lang);
        // An empty string or a list of only unknown tags falls back to {EN}.
        return result.isEmpty()?EnumSet.of(EN):result;
    }

    static TypingLanguage active(SharedPreferences preferences) {
        EnumSet<TypingLanguage> enabled=enabled(preferences);
        // This fallback is used only when no active tag is stored. It is KO when the "korean" flag
        // is true; if that flag is absent, it is KO only when "koreanLayout" exists.
        String fallback=(preferences.getBoolean("korean", preferences.contains("koreanLayout"))?KO:EN).tag;
        String saved=preferences.getString(ACTIVE, fallback);
        for (TypingLanguage lang : enabled) if (lang.tag.equals(saved)) return lang;
        // A saved tag that is no longer enabled gives the first enabled language in declaration
        // order (EN, KO, JA, ZH).
        return enabled.iterator().next();
    }

    static void save(SharedPreferences preferences, EnumSet<TypingLanguage> enabled) {
        StringJoiner joiner = new StringJoiner(",");
        // EnumSet iterates in declaration order, so {KO, EN} is written as "en,ko".
        for (TypingLanguage lang : enabled) joiner.add(lang.tag);
        preferences.edit().putString(LANGUAGES, joiner.toString()).apply();
    }
}
