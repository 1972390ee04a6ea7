/*
 * Persists three user settings in the private "app_prefs" SharedPreferences file: transcription
 * language, interpretation mode, and text scale. Each getter falls back to a default when the key
 * is unset (Chinese, interpretation off, scale 1.0). Each setter writes asynchronously with apply.
 * A label helper turns the stored language code into display text.
 */
package cn.velsavio.airecorder;

import android.content.Context;
import android.content.SharedPreferences;

/** 本地设置持久化。 */
public class Prefs {
    private static final String NAME = "app_prefs";

    public static final String LANG_ZH = "zh";   // 中文（普通话）
    public static final String LANG_EN = "en";   // 英文
    public static final String LANG_MIX = "mix"; // 中英混合

    public static final String INTERPRET_OFF = "off";
    public static final String INTERPRET_ZH_EN = "zh-en";   // 中文 → 英文
    public static final String INTERPRET_EN_ZH = "en-zh";   // 英文 → 中文

    /**
     * Every accessor reopens the same named file, so nothing is cached in this class.
     */
    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** 转写语言：中 / 英 / 中英混合 */
    public static String transcriptLanguage(Context c) {
        return p(c).getString("transcript_language", LANG_ZH);
    }
    public static void setTranscriptLanguage(Context c, String lang) {
        // The value is stored unchecked; an unknown code still reads back verbatim, and only the
        // label falls back to Chinese.
        p(c).edit().putString("transcript_language", lang).apply();
    }

    /** 翻译模式：关闭 / 中译英 / 英译中 */
    public static String interpretLanguage(Context c) {
        return p(c).getString("interpret_language", INTERPRET_OFF);
    }
    public static void setInterpretLanguage(Context c, String mode) {
        p(c).edit().putString("interpret_language", mode).apply();
    }

    /** 字号缩放：1.0 标准 / 1.15 大 / 1.3 特大 */
    public static float fontScale(Context c) { return p(c).getFloat("font_scale", 1.0f); }
    public static void setFontScale(Context c, float s) { p(c).edit().putFloat("font_scale", s).apply(); }

    public static String transcriptLanguageLabel(Context c) {
        // A stored "zh", or any unrecognised value, gets the Mandarin label.
        switch (transcriptLanguage(c)) {
            case LANG_EN: return "英文";
            case LANG_MIX: return "中英混合";
            default: return "中文（普通话）";
        }
    }
}
