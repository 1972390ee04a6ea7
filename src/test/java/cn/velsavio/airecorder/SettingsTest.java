/*
 * Covers two settings screens. LanguagePresetActivity stores each radio choice in Prefs when it is
 * clicked, and a second instance must show those choices. SystemSettingsActivity reports local
 * storage, the transcript count and the version, stores the font size, and clears transcripts
 * behind a confirmation dialog without touching recordings.
 */
package cn.velsavio.airecorder;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.DialogInterface;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13 and 14: language presets and system settings, saved in Prefs and restored. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void languagePresetsAreSavedAndRestored() {
        LanguagePresetActivity a = Robolectric.buildActivity(LanguagePresetActivity.class).setup().get();
        // With nothing saved yet, lang_zh and interp_off are the checked defaults.
        assertEquals(R.id.lang_zh, ((RadioGroup) a.findViewById(R.id.group_transcript)).getCheckedRadioButtonId());
        assertEquals(R.id.interp_off, ((RadioGroup) a.findViewById(R.id.group_interpret)).getCheckedRadioButtonId());
        a.findViewById(R.id.lang_mix).performClick();
        a.findViewById(R.id.interp_en_zh).performClick();
        // Choices are stored on the click itself, with no separate save step.
        assertEquals(Prefs.LANG_MIX, Prefs.transcriptLanguage(app));
        assertEquals(Prefs.INTERPRET_EN_ZH, Prefs.interpretLanguage(app));
        assertEquals("中英混合", Prefs.transcriptLanguageLabel(app));

        // A fresh activity reads Prefs back and must check the buttons chosen above.
        LanguagePresetActivity b = Robolectric.buildActivity(LanguagePresetActivity.class).setup().get();
        assertEquals(R.id.lang_mix, ((RadioGroup) b.findViewById(R.id.group_transcript)).getCheckedRadioButtonId());
        assertEquals(R.id.interp_en_zh, ((RadioGroup) b.findViewById(R.id.group_interpret)).getCheckedRadioButtonId());
        b.findViewById(R.id.lang_en).performClick();
        b.findViewById(R.id.interp_off).performClick();
        assertEquals(Prefs.LANG_EN, Prefs.transcriptLanguage(app));
        assertEquals(Prefs.INTERPRET_OFF, Prefs.interpretLanguage(app));
    }

    private static String text(SystemSettingsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test public void systemSettingsFontScaleStorageClearTranscriptsVersion() throws Exception {
        // Files are seeded through LocalStoreTest.put, so their sizes are exact.
        LocalStoreTest.put(app, "a.wav", new byte[1000]);
        LocalStoreTest.put(app, "b.opus", new byte[536]);
        LocalStore.saveTranscript(app, "a.wav", "文字");
        SystemSettingsActivity a = Robolectric.buildActivity(SystemSettingsActivity.class).setup().get();
        // 1000 + 536 = 1536 bytes, which is 1.5 KB at 1024 bytes per KB.
        assertEquals("本地录音 2 条 · 1.5 KB", text(a, R.id.storage_text));
        assertEquals("本地转写文本 1 条（不清除录音文件）", text(a, R.id.transcript_count));
        assertEquals("示例AI录音卡 v1.0.0（版本序号 1）", text(a, R.id.version_text));
        assertEquals(R.id.font_std, ((RadioGroup) a.findViewById(R.id.group_font)).getCheckedRadioButtonId());
        assertNull(ShadowToast.getTextOfLatestToast());   // restoring the choice says nothing

        a.findViewById(R.id.font_large).performClick();
        // The large option is stored as a scale of 1.15.
        assertEquals(1.15f, Prefs.fontScale(app), 0.001f);
        assertEquals("字号已更新，打开录音详情生效", ShadowToast.getTextOfLatestToast());
        SystemSettingsActivity b = Robolectric.buildActivity(SystemSettingsActivity.class).setup().get();
        assertEquals(R.id.font_large, ((RadioGroup) b.findViewById(R.id.group_font)).getCheckedRadioButtonId());

        // The first round clears the single transcript and the second finds none, so the same
        // steps must give two different toasts.
        for (String want : new String[] {"已清理 1 条转写", "没有可清理的转写"}) {
            b.findViewById(R.id.btn_clear_transcripts).performClick();
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits for the dialog to close before reading the toast.
            TestServer.until(() -> !d.isShowing(), 3000);
            assertEquals(want, ShadowToast.getTextOfLatestToast());
        }
        assertEquals("本地转写文本 0 条（不清除录音文件）", text(b, R.id.transcript_count));
        assertEquals("本地录音 2 条 · 1.5 KB", text(b, R.id.storage_text));   // recordings stay
        // A cleared transcript reads back as an empty string.
        assertEquals("", LocalStore.transcript(app, "a.wav"));
    }
}
