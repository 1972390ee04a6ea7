/*
 * Shows one recording, looked up by the id passed in the intent: its title, status, summary and a
 * collapsible transcript, plus a tab bar where tab 0 is the transcript and every other tab holds
 * one generated output type. load() fetches the recording and re-posts itself on the main-thread
 * handler every 3 s while the status is pending, transcribing or uploaded. loadOutputs() fills the
 * outputs map by type code, and renderCurrent() turns the selected type's entry into content, a
 * progress message or a generate button. Generating submits a job and then polls loadOutputs until
 * the entry leaves pending or running. tabLabels and tabTypes are parallel arrays that
 * loadTemplates may replace, so every index lookup must go through the current pair.
 */
package cn.velsavio.airecorder;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordingDetailActivity extends AppCompatActivity {
    private static final String[][] OUTPUT_TYPES = {
            {"minutes", "会议纪要"}, {"news", "新闻稿件"}, {"notes", "课堂笔记"},
            {"interview", "访谈纪要"}, {"sales", "销售复盘"}, {"consult", "咨询纪要"},
            {"retro", "项目复盘"}, {"email", "商务邮件"}, {"mindmap", "思维脑图"}, {"ppt", "PPT 大纲"}
    };

    /**
     * Read from the intent extra and 0 when missing; load() closes the activity for ids of 0 or
     * below, and loadOutputs() silently skips them.
     */
    private int recordingId;
    private TextView titleView, metaView, statusView, summaryView, transcriptView, transcriptToggle;
    private LinearLayout tabBar, outputActions;
    private ScrollView transcriptScroll, outputScroll;
    private TextView btnGenerate, btnAsk;
    private TextView outputStatus, outputContent, btnExport;
    private MindMapView mindmapView;
    private HorizontalScrollView mindmapScroll;
    /**
     * Type code of the selected output tab: the key into outputs, the type passed to generate(),
     * and the switch for mindmap or ppt rendering. It keeps its last value while the transcript
     * tab is shown.
     */
    private String currentType = "minutes";
    /**
     * Text used by copy and share; showStatus() clears it, so both actions do nothing while no
     * content is on screen.
     */
    private String currentContent = "";
    /**
     * Reset on every renderCurrent() and filled only from a done entry, so a URL from one type
     * never leaks into another.
     */
    private String pptDownloadUrl = "";
    /**
     * Last title from the server or a rename; it prefills the rename dialog and serves as the old
     * name for the local-file fallback.
     */
    private String currentTitle = "";
    private boolean transcriptCollapsed = false;
    private int selectedTab = 0; // 0 = 录音转写, 1..n = tabTypes[selectedTab]
    // 内容输出类型按钮随自定义模板联动；生成按钮跟随输出类型切换
    private String[] tabLabels = {"录音转写", "会议纪要", "新闻稿件", "课堂笔记", "访谈纪要",
            "销售复盘", "咨询纪要", "项目复盘", "商务邮件", "思维导图", "PPT 大纲"};
    /**
     * Parallel to tabLabels and the same length; the null at index 0 marks the transcript tab.
     */
    private String[] tabTypes = {null, "minutes", "news", "notes", "interview",
            "sales", "consult", "retro", "email", "mindmap", "ppt"};
    /**
     * Type code to output object from the last loadOutputs(); cleared and refilled on each fetch,
     * so entries the server dropped disappear.
     */
    private final Map<String, JSONObject> outputs = new HashMap<>();
    /**
     * Both polls post here, so load() and loadOutputs() are re-run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pending runnable or null, kept so stopPoll() can remove it and a new schedule replaces it
     * instead of stacking.
     */
    private Runnable poll;
    /**
     * Same role as poll, but for output polling; scheduleOutputPoll() cancels any earlier one
     * first.
     */
    private Runnable outputPoll;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording_detail);
        recordingId = getIntent().getIntExtra("recording_id", 0);
        titleView = findViewById(R.id.title); metaView = findViewById(R.id.meta);
        statusView = findViewById(R.id.status); summaryView = findViewById(R.id.summary);
        transcriptView = findViewById(R.id.transcript); tabBar = findViewById(R.id.tab_bar);
        transcriptScroll = findViewById(R.id.transcript_scroll); outputScroll = findViewById(R.id.output_scroll);
        btnGenerate = findViewById(R.id.btn_generate); btnAsk = findViewById(R.id.btn_ask);
        btnAsk.setOnClickListener(v -> showAskDialog());
        outputStatus = findViewById(R.id.output_status); outputContent = findViewById(R.id.output_content);
        outputActions = findViewById(R.id.output_actions);
        mindmapScroll = findViewById(R.id.mindmap_scroll); mindmapView = findViewById(R.id.mindmap_view);
        btnExport = findViewById(R.id.btn_export);
        transcriptToggle = findViewById(R.id.btn_transcript_toggle);

        // Views must be bound before this, because buildTabs() and selectTab() touch tabBar and
        // both scroll views; selectTab(0) opens on the transcript.
        buildTabs();
        selectTab(0);
        applyFontScale();
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_rename).setOnClickListener(v -> showRenameDialog());
        transcriptToggle.setOnClickListener(v -> { transcriptCollapsed = !transcriptCollapsed; applyTranscriptState(); });
        findViewById(R.id.btn_refresh).setOnClickListener(v -> { load(); loadOutputs(); });
        // Resubmits transcription, then reloads, which restarts the 3 s status poll if the server
        // now reports a pending status.
        findViewById(R.id.btn_retry).setOnClickListener(v -> Api.transcribe(this, recordingId, new Api.Callback() {
            @Override public void onSuccess(JSONObject body) {
                Toast.makeText(RecordingDetailActivity.this, "已提交转写", Toast.LENGTH_SHORT).show(); load();
            }
            @Override public void onError(String message) { Toast.makeText(RecordingDetailActivity.this, message, Toast.LENGTH_LONG).show(); }
        }));
        findViewById(R.id.btn_copy).setOnClickListener(v -> copyOutput());
        findViewById(R.id.btn_share).setOnClickListener(v -> shareOutput());
        btnExport.setOnClickListener(v -> exportPpt());
        // Reads currentType at click time, so the button always generates the type of the tab
        // being viewed.
        btnGenerate.setOnClickListener(v -> generate(currentType));
        // The three fetches complete in any order, which is why loadTemplates keeps the selection
        // by type and loadOutputs only renders when an output tab is selected.
        load();
        loadOutputs();
        loadTemplates();
    }

    /**
     * Rebuilds one chip per label, storing its index as the tag so the click handler resolves
     * against whichever arrays are current.
     */
    private void buildTabs() {
        tabBar.removeAllViews();
        for (int i = 0; i < tabLabels.length; i++) {
            TextView tv = new TextView(this);
            tv.setText(tabLabels[i]);
            tv.setTextSize(13);
            tv.setPadding(dp(15), dp(9), dp(15), dp(9));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, dp(8), 0);
            tv.setLayoutParams(lp);
            tv.setTag(i);
            // The tag is a boxed Integer; the cast unboxes it to the tab index.
            tv.setOnClickListener(v -> selectTab((int) v.getTag()));
            tabBar.addView(tv);
        }
        paintTabs();
    }

    /**
     * Highlights the child whose position equals selectedTab, relying on child order matching the
     * label array.
     */
    private void paintTabs() {
        if (tabBar == null) return;
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            TextView tv = (TextView) tabBar.getChildAt(i);
            boolean active = (i == selectedTab);
            tv.setBackgroundResource(active ? R.drawable.bg_button : R.drawable.bg_chip);
            tv.setTextColor(active ? 0xFFFFFFFF : 0xFF6B7A90);
            tv.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    /**
     * Index 0 shows the transcript; any higher index shows the output pane and switches
     * currentType, e.g. index 9 with the built-in arrays gives "mindmap".
     */
    private void selectTab(int index) {
        selectedTab = index;
        paintTabs();
        transcriptScroll.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        outputScroll.setVisibility(index >= 1 ? View.VISIBLE : View.GONE);
        if (index >= 1) { currentType = tabTypes[index]; renderCurrent(); }
    }

    /** 拉取输出类型（含自定义模板）*/
    private void loadTemplates() {
        Api.getTemplates(this, new Api.Callback() {
            @Override public void onSuccess(JSONObject body) {
                JSONArray arr = body.optJSONArray("data");
                // A missing or empty template list keeps the built-in tabs.
                if (arr == null || arr.length() == 0) return;
                List<String> labels = new ArrayList<>();
                List<String> types = new ArrayList<>();
                labels.add("录音转写"); types.add(null);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject t = arr.optJSONObject(i);
                    if (t == null) continue;
                    String code = t.optString("code", "");
                    String name = t.optString("name", "");
                    // Entries lacking a code or name are skipped so labels and types stay aligned.
                    if (code.isEmpty() || name.isEmpty()) continue;
                    labels.add(name); types.add(code);
                }
                // Only the transcript entry survived, so there is nothing usable to replace the
                // tabs with.
                if (labels.size() <= 1) return;
                // An identical list skips the rebuild, so the tab bar is not reset needlessly.
                if (labels.equals(Arrays.asList(tabLabels)) && types.equals(Arrays.asList(tabTypes))) return;
                // Remembers the selected type rather than the index, since positions shift in the
                // new list; the bound check guards an index beyond the old array.
                String current = selectedTab < tabTypes.length ? tabTypes[selectedTab] : null;
                tabLabels = labels.toArray(new String[0]);
                tabTypes = types.toArray(new String[0]);
                buildTabs();
                // Falls back to the transcript tab when the selected type is gone; e.g. "retro" at
                // index 7 that moves to index 3 gets target 3.
                int target = 0;
                for (int i = 0; i < tabTypes.length; i++) {
                    // Null-aware comparison so a selected transcript tab (type null) finds index 0
                    // again.
                    if (current == null ? tabTypes[i] == null : current.equals(tabTypes[i])) { target = i; break; }
                }
                selectTab(target);
            }
            @Override public void onError(String message) { /* 失败则保持内置类型 */ }
        });
    }

    private void loadOutputs() {
        if (recordingId <= 0) return;
        Api.getOutputs(this, recordingId, new Api.Callback() {
            @Override public void onSuccess(JSONObject body) {
                // Cleared before refilling so the map mirrors exactly the latest response.
                outputs.clear();
                JSONObject data = body.optJSONObject("data");
                if (data != null) {
                    Iterator<String> keys = data.keys();
                    // Values that are not JSON objects are skipped.
                    while (keys.hasNext()) { String k = keys.next(); JSONObject it = data.optJSONObject(k); if (it != null) outputs.put(k, it); }
                }
                // This is also the output poll body, so renderCurrent() will schedule the next
                // pass while the entry is still in progress.
                if (selectedTab >= 1) renderCurrent();
            }
            @Override public void onError(String message) { /* ignore */ }
        });
    }

    /** 按服务端状态渲染当前类型 */
    private void renderCurrent() {
        // A missing entry or missing status falls through to the "empty" branch.
        JSONObject item = outputs.get(currentType);
        String status = item == null ? "empty" : item.optString("status", "empty");
        pptDownloadUrl = "";
        if ("done".equals(status)) {
            pptDownloadUrl = item.optString("download_url", "");
            showContent(item.optString("content", ""));
        } else if ("pending".equals(status) || "running".equals(status)) {
            showStatus("正在生成" + labelOf(currentType) + "…");
            // Each in-progress pass schedules one more loadOutputs 3 s later; failed and empty
            // branches schedule none, and showContent() cancels a pending one, so the loop ends
            // there.
            scheduleOutputPoll();
        } else if ("failed".equals(status)) {
            showStatus("生成失败：" + item.optString("error", "未知错误"));
            btnGenerate.setText("重新生成" + labelOf(currentType));
            btnGenerate.setVisibility(View.VISIBLE);
        } else {
            showStatus("还没有生成" + labelOf(currentType));
            btnGenerate.setText("生成" + labelOf(currentType));
            btnGenerate.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Non-empty mindmap content goes to the mind-map view; everything else, including empty
     * mindmap content, goes to the text view, and empty content hides the text and the copy/share
     * actions.
     */
    private void showContent(String content) {
        currentContent = content == null ? "" : content;
        boolean mindmap = "mindmap".equals(currentType);
        if (mindmap && !currentContent.isEmpty()) {
            outputContent.setVisibility(View.GONE);
            mindmapView.setMarkdown(currentContent);
            mindmapScroll.setVisibility(View.VISIBLE);
        } else {
            mindmapScroll.setVisibility(View.GONE);
            outputContent.setText(currentContent);
            outputContent.setVisibility(currentContent.isEmpty() ? View.GONE : View.VISIBLE);
        }
        outputActions.setVisibility(currentContent.isEmpty() ? View.GONE : View.VISIBLE);
        // Depends on renderCurrent() having set pptDownloadUrl before calling here.
        btnExport.setVisibility("ppt".equals(currentType) && !pptDownloadUrl.isEmpty() ? View.VISIBLE : View.GONE);
        outputStatus.setVisibility(View.GONE);
        btnGenerate.setVisibility(View.GONE);
        // Content is final, so any pending output poll is cancelled.
        stopOutputPoll();
    }

    /**
     * Hides every output control including the generate button; callers that need the button show
     * it again afterwards.
     */
    private void showStatus(String text) {
        currentContent = "";
        outputStatus.setText(text);
        outputStatus.setVisibility(View.VISIBLE);
        outputContent.setVisibility(View.GONE);
        mindmapScroll.setVisibility(View.GONE);
        outputActions.setVisibility(View.GONE);
        btnExport.setVisibility(View.GONE);
        btnGenerate.setVisibility(View.GONE);
    }

    private void exportPpt() {
        // Without a URL only a toast is shown.
        if (pptDownloadUrl.isEmpty()) { Toast.makeText(this, "PPT 文件还没准备好", Toast.LENGTH_SHORT).show(); return; }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pptDownloadUrl)));
        } catch (Exception e) {
            Intent send = new Intent(Intent.ACTION_SEND); send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, pptDownloadUrl);
            startActivity(Intent.createChooser(send, "下载 PPT"));
        }
    }

    private void generate(String type) {
        // Progress shows at once; on success the first check runs after 800 ms and later ones
        // every 3 s via renderCurrent().
        showStatus("正在生成" + labelOf(type) + "…");
        Api.generateOutput(this, recordingId, type, new Api.Callback() {
            @Override public void onSuccess(JSONObject body) { scheduleOutputPoll(800); }
            @Override public void onError(String message) { showStatus("提交失败：" + message); }
        });
    }

    private void scheduleOutputPoll() { scheduleOutputPoll(3000); }

    private void scheduleOutputPoll(long delayMs) {
        // Cancelling first guarantees at most one pending output poll.
        stopOutputPoll();
        outputPoll = () -> loadOutputs();
        handler.postDelayed(outputPoll, delayMs);
    }

    private void stopOutputPoll() {
        if (outputPoll != null) { handler.removeCallbacks(outputPoll); outputPoll = null; }
    }

    private String labelOf(String type) {
        // Searches from index 1, skipping the transcript tab; an unknown type returns its own code
        // and null returns null.
        for (int i = 1; i < tabTypes.length; i++) if (type != null && type.equals(tabTypes[i])) return tabLabels[i];
        return type;
    }

    /** 「问录音」：根据转写提问 */
    private void showAskDialog() {
        // Pixel sizes are computed from density by hand, e.g. 16 dp at density 2 gives 32 px.
        float density = getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, (int) (8 * density), pad, 0);
        EditText input = new EditText(this);
        input.setHint("例如：客户提到的预算是多少？下一步谁负责？");
        input.setMinLines(2); input.setMaxLines(4);
        box.addView(input);
        TextView answer = new TextView(this);
        answer.setTextSize(13);
        answer.setTextIsSelectable(true);
        answer.setPadding(0, (int) (12 * density), 0, (int) (8 * density));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(answer);
        // Fixed 240 dp answer area, scrolled for long answers.
        box.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (240 * density)));

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("问录音").setView(box)
                .setPositiveButton("提问", null)
                .setNegativeButton("关闭", null).create();
        // The positive button was given a null listener and is rewired after showing, so asking
        // keeps the dialog open instead of dismissing it.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String question = input.getText().toString().trim();
            // An empty question only shows a toast and sends nothing.
            if (question.isEmpty()) { Toast.makeText(this, "请输入问题", Toast.LENGTH_SHORT).show(); return; }
            answer.setText("正在根据转写内容思考…");
            Api.askRecording(this, recordingId, question, new Api.Callback() {
                @Override public void onSuccess(JSONObject body) {
                    answer.setText(body.optString("answer", "没有返回内容"));
                }
                @Override public void onError(String message) { answer.setText("提问失败：" + message); }
            });
        }));
        dialog.show();
    }

    private void copyOutput() {
        if (currentContent.isEmpty()) return;
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Uses the output label as the clip label; nothing is copied when the clipboard service is
        // unavailable.
        if (cm != null) { cm.setPrimaryClip(ClipData.newPlainText(labelOf(currentType), currentContent)); Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show(); }
    }

    private void shareOutput() {
        if (currentContent.isEmpty()) return;
        Intent intent = new Intent(Intent.ACTION_SEND); intent.setType("text/plain");
        // Subject combines the output label and the shown title.
        intent.putExtra(Intent.EXTRA_SUBJECT, labelOf(currentType) + " · " + titleView.getText());
        intent.putExtra(Intent.EXTRA_TEXT, currentContent);
        startActivity(Intent.createChooser(intent, "分享" + labelOf(currentType)));
    }

    private void load() {
        // Because onCreate calls this, an invalid id closes the screen right away.
        if (recordingId <= 0) { Toast.makeText(this, "录音 ID 无效", Toast.LENGTH_SHORT).show(); finish(); return; }
        Api.getRecording(this, recordingId, new Api.Callback() {
            @Override public void onSuccess(JSONObject body) {
                JSONObject data = body.optJSONObject("data");
                // Without data the UI stays as it was and no further poll is scheduled.
                if (data == null) return;
                currentTitle = data.optString("title", "未命名录音");
                titleView.setText(currentTitle);
                String status = data.optString("status", "uploaded");
                statusView.setText(statusLabel(status));
                int duration = data.optInt("duration", 0);
                metaView.setText("时长 " + duration + "s · " + data.optString("created_at", ""));
                String summary = data.optString("summary", "");
                String transcript = data.optString("transcript", "");
                String error = data.optString("error", "");
                if ("failed".equals(status)) {
                    // For a failed recording, a server error message replaces the status label.
                    if (!error.isEmpty()) statusView.setText("转写失败：" + error);
                    summaryView.setText(summary.isEmpty() ? "暂无摘要" : summary);
                    setupTranscript(transcript.isEmpty() ? "转写失败，请点右上角重试" : transcript);
                } else if ("done".equals(status)) {
                    summaryView.setText(summary.isEmpty() ? "暂无摘要" : summary);
                    setupTranscript(transcript.isEmpty() ? "暂无转写结果" : transcript);
                } else {
                    summaryView.setText(summary.isEmpty() ? "摘要生成中…" : summary);
                    setupTranscript(transcript.isEmpty() ? "转写中，请稍候…" : transcript);
                }
                // 没有转写就无从提问，隐藏「问录音」入口
                btnAsk.setVisibility(transcript.isEmpty() ? View.GONE : View.VISIBLE);
                // Only these three statuses keep polling; done, failed and unknown statuses stop
                // it.
                if ("pending".equals(status) || "transcribing".equals(status) || "uploaded".equals(status)) schedulePoll(); else stopPoll();
            }
            @Override public void onError(String message) { Toast.makeText(RecordingDetailActivity.this, message, Toast.LENGTH_LONG).show(); }
        });
    }

    /**
     * Each pass re-posts a single load 3 s later.
     */
    private void schedulePoll() { stopPoll(); poll = () -> load(); handler.postDelayed(poll, 3000); }
    private void stopPoll() { if (poll != null) { handler.removeCallbacks(poll); poll = null; } }
    /**
     * Removes pending runnables so no fetch is started after the activity is gone.
     */
    @Override protected void onDestroy() { stopPoll(); stopOutputPoll(); super.onDestroy(); }

    /** 详情页字体跟随全局设置 */
    private void applyFontScale() {
        // Multiplies the 13 sp base by the saved scale, e.g. 1.2 gives 15.6 sp.
        float s = Prefs.fontScale(this);
        summaryView.setTextSize(13 * s);
        transcriptView.setTextSize(13 * s);
        outputContent.setTextSize(13 * s);
        outputStatus.setTextSize(13 * s);
    }

    /** 修改录音名称 */
    private void showRenameDialog() {
        EditText input = new EditText(this);
        input.setText(currentTitle);
        input.setSelection(input.getText().length());
        input.setSingleLine(true);
        int pad = dp(16);
        input.setPadding(pad, pad, pad, pad);
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("修改名称")
                .setView(input)
                .setPositiveButton("保存", (d, w) -> {
                    String name = input.getText().toString().trim();
                    // The dialog still closes, since the positive button keeps its default
                    // dismiss.
                    if (name.isEmpty()) { Toast.makeText(this, "名称不能为空", Toast.LENGTH_SHORT).show(); return; }
                    Api.renameRecording(this, recordingId, name, new Api.Callback() {
                        @Override public void onSuccess(JSONObject body) {
                            // Captured before currentTitle is overwritten, for the local-file
                            // fallback below.
                            String oldTitle = currentTitle;
                            currentTitle = name;
                            titleView.setText(name);
                            // Outputs are reloaded after the server confirms the new name.
                            loadOutputs();
                            File moved = LocalStore.renameForRecording(RecordingDetailActivity.this, recordingId, name);
                            // 兜底：按旧标题改本地文件
                            if (moved == null) LocalStore.renameByTitle(RecordingDetailActivity.this, oldTitle, name);
                            Toast.makeText(RecordingDetailActivity.this, "已修改", Toast.LENGTH_SHORT).show();
                        }
                        @Override public void onError(String message) { Toast.makeText(RecordingDetailActivity.this, message, Toast.LENGTH_LONG).show(); }
                    });
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 设置转写正文，按是否超过 6 行决定是否折叠 */
    private void setupTranscript(String text) {
        // Resets to full, unellipsized text so the line count is measured on the whole transcript.
        transcriptView.setText(text);
        transcriptView.setMaxLines(Integer.MAX_VALUE);
        transcriptView.setEllipsize(null);
        transcriptCollapsed = false;
        transcriptToggle.setVisibility(View.GONE);
        // Posted so the measurement runs after layout, when getLineCount() is valid.
        transcriptView.post(() -> {
            if (isFinishing()) return;
            // More than 6 lines starts collapsed with the toggle shown; 6 or fewer keeps the full
            // text and hides the toggle.
            boolean isLong = transcriptView.getLineCount() > 6;
            transcriptToggle.setVisibility(isLong ? View.VISIBLE : View.GONE);
            if (isLong) { transcriptCollapsed = true; applyTranscriptState(); }
        });
    }

    /**
     * Collapsed shows 6 lines ending in an ellipsis; expanded removes the limit, and the toggle
     * text names the opposite action.
     */
    private void applyTranscriptState() {
        if (transcriptCollapsed) {
            transcriptView.setMaxLines(6);
            transcriptView.setEllipsize(TextUtils.TruncateAt.END);
            transcriptToggle.setText("展开全文");
        } else {
            transcriptView.setMaxLines(Integer.MAX_VALUE);
            transcriptView.setEllipsize(null);
            transcriptToggle.setText("收起");
        }
    }

    /**
     * Any unrecognised status shows the uploaded label.
     */
    private String statusLabel(String s) {
        switch (s) { case "done": return "已完成"; case "transcribing": return "转写中…";
            case "pending": return "待转写"; case "failed": return "转写失败"; default: return "已上传"; }
    }
    /**
     * Rounds to the nearest pixel, e.g. 15 dp at density 2.75 gives 41.25 and then 41.
     */
    private int dp(int v) { float d = getResources().getDisplayMetrics().density; return Math.round(v * d); }
}
