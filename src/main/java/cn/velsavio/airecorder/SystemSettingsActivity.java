/*
 * Settings screen that picks a text scale, reports local recording storage and the transcript
 * count, clears saved transcripts after a confirmation, and checks for an app update. The font
 * radio group is preselected from Prefs.fontScale and writes one of three fixed scales back on
 * change. refreshStorage reads LocalStore and runs again after clearing, so the figures shown stay
 * current. An update dialog appears only when the server reports has_update with a non-empty url;
 * its confirm button starts the download through AppUpdater.enqueue.
 */
package cn.velsavio.airecorder;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class SystemSettingsActivity extends AppCompatActivity {
    private TextView storageText;
    private TextView transcriptCount;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_settings);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        RadioGroup groupFont = findViewById(R.id.group_font);
        storageText = findViewById(R.id.storage_text);
        transcriptCount = findViewById(R.id.transcript_count);
        TextView versionText = findViewById(R.id.version_text);

        float fs = Prefs.fontScale(this);
        // The thresholds sit just below the stored values 1.30 and 1.15, so a saved 1.15 still
        // selects large. Anything under 1.12, including the 1.0 default, selects standard.
        if (fs >= 1.28f) groupFont.check(R.id.font_xlarge);
        else if (fs >= 1.12f) groupFont.check(R.id.font_large);
        else groupFont.check(R.id.font_std);
        // The listener is attached after the initial check, so preselecting a button neither
        // rewrites the preference nor shows the toast.
        groupFont.setOnCheckedChangeListener((g, checked) -> {
            if (checked == R.id.font_xlarge) Prefs.setFontScale(this, 1.30f);
            else if (checked == R.id.font_large) Prefs.setFontScale(this, 1.15f);
            else Prefs.setFontScale(this, 1.0f);
            Toast.makeText(this, "字号已更新，打开录音详情生效", Toast.LENGTH_SHORT).show();
        });

        findViewById(R.id.btn_clear_transcripts).setOnClickListener(v -> confirmClearTranscripts());
        versionText.setText("示例AI录音卡 v" + AppUpdater.versionName(this)
                + "（版本序号 " + AppUpdater.versionCode(this) + "）");
        findViewById(R.id.btn_check_update).setOnClickListener(v -> checkUpdate());
        // Fills the storage and transcript lines once, when the screen is created.
        refreshStorage();
    }

    private void refreshStorage() {
        List<File> files = LocalStore.list(this);
        long total = LocalStore.totalBytes(this);
        // Shows the count of recording files and their total size, formatted by
        // LocalStore.fmtBytes.
        storageText.setText("本地录音 " + files.size() + " 条 · " + LocalStore.fmtBytes(total));
        transcriptCount.setText("本地转写文本 " + LocalStore.transcriptCount(this) + " 条（不清除录音文件）");
    }

    private void confirmClearTranscripts() {
        new AlertDialog.Builder(this)
                .setTitle("清理本地转写文本")
                .setMessage("只删除手机上已保存的转写文字，录音文件不会动。云端录音和转写不受影响。")
                .setPositiveButton("清理", (d, w) -> {
                    // n is the number of transcripts removed; zero switches the toast to the
                    // nothing-to-clear message.
                    int n = LocalStore.clearTranscripts(this);
                    // Re-reads storage so the transcript count reflects the deletion at once.
                    refreshStorage();
                    Toast.makeText(this, n > 0 ? "已清理 " + n + " 条转写" : "没有可清理的转写", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null).show();
    }

    private void checkUpdate() {
        Toast.makeText(this, "正在检查…", Toast.LENGTH_SHORT).show();
        AppUpdater.check(this, new Api.Callback() {
            @Override public void onSuccess(JSONObject body) {
                JSONObject d = body.optJSONObject("data");
                // A response without a "data" object ends silently, with no toast after
                // "checking".
                if (d == null) return;
                String version = d.optString("version", "");
                String url = d.optString("url", "");
                boolean hasUpdate = d.optBoolean("has_update", false);
                // has_update true with an empty url is still reported as up to date, so the dialog
                // never offers a blank download.
                if (!hasUpdate || url.isEmpty()) {
                    Toast.makeText(SystemSettingsActivity.this, "已是最新版本", Toast.LENGTH_SHORT).show();
                    return;
                }
                String notes = d.optString("notes", "");
                TextView content = new TextView(SystemSettingsActivity.this);
                // Release notes fill the dialog body when present; otherwise the version heading
                // is repeated there.
                content.setText(notes.isEmpty() ? "发现新版本 v" + version : notes);
                content.setTextSize(13);
                content.setLineSpacing(6f, 1.0f);
                // The padding values are raw pixels, not converted from dp like in the orders
                // screen.
                content.setPadding(48, 24, 48, 0);
                content.setGravity(Gravity.START);
                new AlertDialog.Builder(SystemSettingsActivity.this)
                        .setTitle("发现新版本 v" + version).setView(content)
                        .setPositiveButton("立即更新", (dialog, which) -> {
                            // url and version are the values captured from this response, so the
                            // download matches the dialog that was shown.
                            AppUpdater.enqueue(SystemSettingsActivity.this, url, version);
                            Toast.makeText(SystemSettingsActivity.this,
                                    "已开始下载，完成后在通知栏点安装", Toast.LENGTH_LONG).show();
                        })
                        .setNegativeButton("以后再说", null).show();
            }

            @Override public void onError(String message) {
                // The error message from the callback is shown after a failure prefix, as a long
                // toast.
                Toast.makeText(SystemSettingsActivity.this, "检查失败：" + message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
