/*
 * Lists recordings in one vertical LinearLayout: when a session is logged in, the cloud list
 * fetched from /recordings comes first, newest first, followed by files from LocalStore; otherwise
 * only local files are shown. load() clears and rebuilds the whole list; it runs when the view is
 * created, on every resume, and after renames, deletes and uploads so rows reflect the new state.
 * Tapping a local file shows its local transcript, opens the uploaded recording, or uploads it and
 * submits transcription; long presses lead to rename or delete dialogs. Network callbacks check
 * isAdded() before touching views, since they can return after the fragment is gone.
 */
package cn.velsavio.airecorder;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilesFragment extends Fragment {

    /**
     * Set in onViewCreated; load() returns early while it is still null, so calls before the view
     * exists do nothing.
     */
    private LinearLayout fileList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_files, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        fileList = view.findViewById(R.id.file_list);
        LinearLayout chips = view.findViewById(R.id.folder_chips);
        // Each tag becomes a pill-shaped chip built in code, one TextView with an 8dp right
        // margin.
        String[] tags = {"全部", "会议", "采访", "课堂", "其他"};
        for (String tag : tags) {
            TextView c = new TextView(requireContext());
            c.setText(tag);
            c.setTextSize(12);
            c.setTextColor(0xFF2563EB);
            c.setBackgroundResource(R.drawable.bg_pill);
            c.setPadding(dp(14), dp(7), dp(14), dp(7));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, dp(8), 0);
            c.setLayoutParams(lp);
            c.setOnClickListener(v -> Toast.makeText(getContext(), "文件夹筛选下一步接入", Toast.LENGTH_SHORT).show());
            chips.addView(c);
        }
        // onResume calls load() as well; because every load starts by clearing fileList, repeated
        // calls replace rows rather than duplicate them.
        load();
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    private void load() {
        if (fileList == null) return;
        fileList.removeAllViews();
        // Logged out skips the network entirely; the hint explains why only local files appear.
        if (Session.isLoggedIn(requireContext())) {
            loadCloud();
        } else {
            loadLocal("未登录：下面是本机录音，登录后可查看云端文件");
        }
    }

    // ===== 云端文件 =====
    private void loadCloud() {
        // Only this single request is made; no later pages are requested.
        Api.get(requireContext(), "/recordings?per_page=100", new Api.Callback() {
            @Override
            public void onSuccess(JSONObject body) {
                // The request may finish after the fragment is detached or its view destroyed; the
                // response is then dropped.
                if (!isAdded() || fileList == null) return;
                // Cleared again because load() or an earlier response may have added rows since
                // this request started.
                fileList.removeAllViews();
                JSONArray arr = body.optJSONArray("data");
                // An empty cloud list still falls through to the local section, so the page is not
                // left without file rows.
                if (arr == null || arr.length() == 0) {
                    fileList.addView(empty("暂无云端录音\n录音上传完成后会出现在这里"));
                    loadLocal("本机录音");
                    return;
                }
                fileList.addView(empty("云端录音 " + arr.length() + " 条　（长按可删除）"));
                java.util.List<JSONObject> items = new java.util.ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject r = arr.optJSONObject(i);
                    if (r != null) items.add(r);
                }
                // Newest first by comparing timestamp strings, so the order is chronological only
                // when they share one ISO layout; recorded_at is used unless it is JSON null, then
                // created_at. Equal times put the higher id first, e.g. ids 12 and 9 with the same
                // time give 12 before 9.
                items.sort((a, b) -> {
                    String ta = a.isNull("recorded_at") ? a.optString("created_at", "") : a.optString("recorded_at");
                    String tb = b.isNull("recorded_at") ? b.optString("created_at", "") : b.optString("recorded_at");
                    if (!ta.equals(tb)) return tb.compareTo(ta);
                    return Integer.compare(b.optInt("id", 0), a.optInt("id", 0));
                });
                for (JSONObject r : items) {
                    View item = LayoutInflater.from(requireContext()).inflate(R.layout.item_file, fileList, false);
                    final String title = r.optString("title", "未命名录音");
                    ((TextView) item.findViewById(R.id.title)).setText(title);
                    // isNull is checked first because recorded_at may be JSON null; an empty
                    // result falls back to created_at, matching the sort key.
                    String when = r.isNull("recorded_at") ? "" : r.optString("recorded_at");
                    if (when.isEmpty()) when = r.optString("created_at", "");
                    String meta = fmtWhen(when)
                            + " · " + fmtLength(r.optInt("duration", 0))
                            + " · " + LocalStore.fmtBytes(r.optLong("file_size", 0))
                            + " · " + statusLabel(r.optString("status", "uploaded"));
                    ((TextView) item.findViewById(R.id.meta)).setText(meta);
                    // 0 is used when the id field is missing; the tap and long-press handlers pass
                    // it on unchanged.
                    final int rid = r.optInt("id", 0);
                    item.setOnClickListener(v -> {
                        Intent it = new Intent(getContext(), RecordingDetailActivity.class);
                        it.putExtra("recording_id", rid);
                        startActivity(it);
                    });
                    item.setOnLongClickListener(v -> { confirmDeleteCloud(rid, title); return true; });
                    fileList.addView(item);
                }
                // Local files are appended under the cloud section in every outcome: success,
                // empty list or error.
                loadLocal("本机录音");
            }

            @Override
            public void onError(String message) {
                if (!isAdded() || fileList == null) return;
                fileList.removeAllViews();
                fileList.addView(empty("云端文件加载失败：" + message + "\n下拉或重新进入重试"));
                loadLocal("本机录音");
            }
        });
    }

    // ===== 本地文件 =====
    private void loadLocal(String hint) {
        // The hint row always comes first, so each caller chooses the heading for this section.
        fileList.addView(empty(hint));
        List<File> files = LocalStore.list(requireContext());
        if (files.isEmpty()) {
            fileList.addView(empty("本地暂无录音\n连接录音卡传输，或用首页「导入音视频」添加"));
            return;
        }
        fileList.addView(empty("共 " + files.size() + " 个 · " + LocalStore.fmtBytes(LocalStore.totalBytes(requireContext()))
                + "　（长按可删除）"));
        for (File f : files) {
            // Files removed since LocalStore.list ran are skipped without a row.
            if (!f.exists()) continue;
            View item = LayoutInflater.from(requireContext()).inflate(R.layout.item_file, fileList, false);
            ((TextView) item.findViewById(R.id.title)).setText(LocalStore.title(f));
            int upId = LocalStore.uploadedId(requireContext(), f.getName());
            String state = upId > 0 ? "已传输" : "未传输 · 点击上传转写";
            // The local transcript label overrides the upload label, matching onLocalTap, which
            // checks the transcript first.
            if (LocalStore.hasTranscript(requireContext(), f.getName())) state = "本地已转写 · 点击查看";
            ((TextView) item.findViewById(R.id.meta)).setText(
                    LocalStore.fmtBytes(f.length()) + " · " + LocalStore.fmtTime(f.lastModified()) + " · " + state);
            // upId is captured when the row is built; the list is rebuilt after uploads, renames
            // and deletes, which refreshes it.
            item.setOnClickListener(v -> onLocalTap(f, upId));
            item.setOnLongClickListener(v -> { showLocalActions(f); return true; });
            fileList.addView(item);
        }
    }

    /** 本地文件点击：有本地转写→看；已上传→详情；未上传→登录上传转写　*/
    private void onLocalTap(File f, int uploadedId) {
        // The checks run in a fixed order: local transcript, then existing upload id, then login,
        // and only then a new upload; a file with a local transcript never uploads from here.
        String tr = LocalStore.transcript(requireContext(), f.getName());
        if (!tr.isEmpty()) {
            showTranscriptDialog(f, tr);
            return;
        }
        if (uploadedId > 0) {
            Intent it = new Intent(getContext(), RecordingDetailActivity.class);
            it.putExtra("recording_id", uploadedId);
            startActivity(it);
            return;
        }
        if (!Session.isLoggedIn(requireContext())) {
            Toast.makeText(getContext(), "请先登录后再上传", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(getContext(), "上传中：" + LocalStore.title(f), Toast.LENGTH_SHORT).show();
        // The application context is used in the callbacks because they can fire after this
        // fragment is detached, when requireContext() would throw.
        Context appCtx = requireContext().getApplicationContext();
        Api.uploadRecording(requireContext(), f, null, 0, LocalStore.title(f), LocalStore.mimeOf(f), new Api.Callback() {
            @Override
            public void onSuccess(JSONObject body) {
                JSONObject data = body.optJSONObject("data");
                int id = (data == null) ? 0 : data.optInt("id", 0);
                // A success response without a positive data.id is treated as failure and nothing
                // is recorded locally.
                if (id <= 0) {
                    Toast.makeText(appCtx, "上传失败：返回数据异常", Toast.LENGTH_LONG).show();
                    return;
                }
                // Links the file name to the new cloud id so later rows show it as transferred and
                // taps open the detail page.
                LocalStore.markUploaded(appCtx, f.getName(), id);
                Toast.makeText(appCtx, "上传成功，开始转写", Toast.LENGTH_SHORT).show();
                // The detail page opens whether or not submitting transcription succeeds; on
                // failure a toast is shown first.
                Api.transcribe(appCtx, id, new Api.Callback() {
                    @Override public void onSuccess(JSONObject b) { openDetail(id); }
                    @Override public void onError(String m) {
                        Toast.makeText(appCtx, "转写提交失败：" + m, Toast.LENGTH_LONG).show();
                        openDetail(id);
                    }
                });
                // Refreshes right after transcription is submitted, without waiting for its
                // answer, and only while attached.
                if (isAdded()) load();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(appCtx, "上传失败：" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void openDetail(int recordingId) {
        // 异步回调时页面可能已离开
        if (!isAdded()) return;
        Intent it = new Intent(getContext(), RecordingDetailActivity.class);
        it.putExtra("recording_id", recordingId);
        startActivity(it);
    }

    private void showLocalActions(File f) {
        String[] opts = {"重命名", "删除"};
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle(LocalStore.title(f))
                .setItems(opts, (d, which) -> {
                    // Index 0 is 重命名; any other index goes to the delete confirmation.
                    if (which == 0) renameLocal(f);
                    else confirmDelete(f);
                })
                .show();
    }

    private void renameLocal(File f) {
        EditText input = new EditText(requireContext());
        input.setText(LocalStore.title(f));
        // Places the cursor after the current title.
        input.setSelection(input.getText().length());
        input.setSingleLine(true);
        int p = dp(16);
        input.setPadding(p, p, p, p);
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("修改文件名")
                .setView(input)
                .setPositiveButton("保存", (d, w) -> {
                    String name = input.getText().toString().trim();
                    if (name.isEmpty()) {
                        Toast.makeText(getContext(), "文件名不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The upload id is read under the old file name, before LocalStore.rename
                    // changes the name.
                    int upId = LocalStore.uploadedId(requireContext(), f.getName());
                    File nf = LocalStore.rename(requireContext(), f, name);
                    if (nf == null) {
                        Toast.makeText(getContext(), "重命名失败", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), "已改名为 " + nf.getName(), Toast.LENGTH_SHORT).show();
                        // Only uploaded files are renamed in the cloud, using the title derived
                        // from the new file; a cloud failure only shows a toast and the local
                        // rename stays.
                        if (upId > 0) {
                            Api.renameRecording(requireContext(), upId,
                                    LocalStore.title(nf), new Api.Callback() {
                                        @Override public void onSuccess(JSONObject body) {}
                                        @Override public void onError(String message) {
                                            // This callback may come after detachment, so the
                                            // toast is shown only while a context exists.
                                            if (getContext() != null)
                                                Toast.makeText(getContext(),
                                                        "云端改名失败：" + message, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }
                    }
                    // The list is rebuilt whether the rename worked or failed.
                    load();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showTranscriptDialog(File f, String text) {
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle(LocalStore.title(f))
                .setMessage(text)
                .setPositiveButton("复制", (d, w) -> {
                    ClipboardManager cb = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cb != null) cb.setPrimaryClip(ClipData.newPlainText("转写", text));
                    Toast.makeText(getContext(), "已复制", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    private void confirmDelete(File f) {
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("删除本地文件")
                .setMessage("确定删除「" + LocalStore.title(f) + "」？\n云端已上传的录音不受影响，仅删除手机上的副本。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (d, w) -> {
                    // Only the local file is removed, as the dialog text states; the list is
                    // refreshed either way.
                    if (LocalStore.delete(requireContext(), f)) {
                        Toast.makeText(getContext(), "已删除", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
                    }
                    load();
                })
                .show();
    }

    // ── 本地方法 ─────────────────────────────────────────────
    private String fmtWhen(String iso) {
        // Example: a value like yyyy-MM-ddTHH:mm:ss.SSSZ is cut to its first 19 characters, read
        // as UTC and shown as MM-dd HH:mm in the device's default time zone. Strings under 16
        // characters give "—"; 16 to 18 characters make substring(0, 19) throw, so the catch
        // returns the yyyy-MM-dd part.
        if (iso == null || iso.length() < 16) return "—";
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US);
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = in.parse(iso.substring(0, 19));
            SimpleDateFormat out = new SimpleDateFormat("MM-dd HH:mm", java.util.Locale.CHINA);
            return out.format(d);
        } catch (Exception e) {
            return iso.substring(0, 10);
        }
    }

    private String fmtLength(int seconds) {
        if (seconds <= 0) return "0:00";
        // Example: 3725 seconds gives h=1, m=2, s=5 and "1:02:05"; 125 gives "2:05"; zero or
        // negative gives "0:00".
        int h = seconds / 3600, m = (seconds % 3600) / 60, s = seconds % 60;
        return h > 0
                ? String.format(java.util.Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(java.util.Locale.US, "%d:%02d", m, s);
    }

    private String statusLabel(String status) {
        switch (status) {
            case "done": return "已完成";
            case "transcribing": return "转写中";
            case "pending": return "待转写";
            case "failed": return "失败";
            // Any other status, including the fallback uploaded, shows as 已传输.
            default: return "已传输";
        }
    }

    private void confirmDeleteCloud(int id, String title) {
        // Captured before the dialog so the success callback can still update LocalStore after the
        // page is left.
        final Context app = requireContext().getApplicationContext();
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("删除云端录音")
                .setMessage("确定删除「" + title
                        + "」？\n云端音频、转写和整理内容都会删除；手机上的本地副本不受影响。")
                .setPositiveButton("删除", (d, w) -> Api.deleteRecording(requireContext(), id, new Api.Callback() {
                    @Override
                    public void onSuccess(JSONObject body) {
                        // Clears the local link so local files no longer open or rename the
                        // deleted recording, even when the user has left this page.
                        LocalStore.clearUploadLinkByRecordingId(app, id);
                        // Views and the fragment context are used past this point, so a detached
                        // fragment stops here.
                        if (!isAdded()) return;
                        Toast.makeText(getContext(), "已删除", Toast.LENGTH_SHORT).show();
                        load();
                    }

                    @Override
                    public void onError(String message) {
                        if (isAdded()) Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }
                }))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Builds the grey text rows used for section headings, counts, hints and empty states.
     */
    private TextView empty(String text) {
        TextView t = new TextView(requireContext());
        t.setText(text);
        t.setTextColor(0xFF6B7A90);
        t.setTextSize(12);
        t.setPadding(dp(4), dp(40), dp(4), dp(20));
        return t;
    }

    private int dp(int v) {
        // Example: dp(14) at density 2.75 is 38.5, rounded to 39 pixels.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
