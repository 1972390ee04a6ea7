/*
 * Shows the transcript-language and interpretation presets as two radio groups preselected from
 * Prefs, and writes every new choice straight back to Prefs with no separate save step.
 */
package cn.velsavio.airecorder;

import android.os.Bundle;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 语言设置：记录语言 / 互译预设，保存在本地。
 */
public class LanguagePresetActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_preset);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        RadioGroup groupTranscript = findViewById(R.id.group_transcript);
        RadioGroup groupInterpret = findViewById(R.id.group_interpret);

        // Any stored value other than en or mix selects Chinese.
        switch (Prefs.transcriptLanguage(this)) {
            case "en": groupTranscript.check(R.id.lang_en); break;
            case "mix": groupTranscript.check(R.id.lang_mix); break;
            default: groupTranscript.check(R.id.lang_zh); break;
        }
        // Any stored value other than the two directions selects off.
        switch (Prefs.interpretLanguage(this)) {
            case "zh-en": groupInterpret.check(R.id.interp_zh_en); break;
            case "en-zh": groupInterpret.check(R.id.interp_en_zh); break;
            default: groupInterpret.check(R.id.interp_off); break;
        }

        // The listeners are attached after the initial check calls, so the preselection doesn't
        // write its values back; any other id is stored as zh or off.
        groupTranscript.setOnCheckedChangeListener((g, id) -> {
            if (id == R.id.lang_en) Prefs.setTranscriptLanguage(this, "en");
            else if (id == R.id.lang_mix) Prefs.setTranscriptLanguage(this, "mix");
            else Prefs.setTranscriptLanguage(this, "zh");
        });
        groupInterpret.setOnCheckedChangeListener((g, id) -> {
            if (id == R.id.interp_zh_en) Prefs.setInterpretLanguage(this, "zh-en");
            else if (id == R.id.interp_en_zh) Prefs.setInterpretLanguage(this, "en-zh");
            else Prefs.setInterpretLanguage(this, "off");
        });
    }
}
