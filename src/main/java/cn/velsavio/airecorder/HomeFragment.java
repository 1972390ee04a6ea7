/*
 * Builds the home tab: a device-status line that follows DeviceManager changes, a grid of six
 * function cards, and a list of up to three recent recordings fetched from the server when logged
 * in. The import card opens a system document picker. The picked audio is copied on a background
 * thread into LocalStore and size-checked, then handed back to the main thread. There it is
 * uploaded through Api, marked as uploaded, submitted for transcription, and opened in the detail
 * screen. The fragment registers as a DeviceManager listener in onViewCreated and unregisters in
 * onDestroyView; updateDeviceStatus and loadRecent return early when their view fields are null.
 */
package cn.velsavio.airecorder;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements DeviceManager.Listener {

    /**
     * Set to null in onDestroyView so that a device callback arriving later skips updating a
     * detached view.
     */
    private TextView deviceStatus;
    private LinearLayout recentList;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        GridLayout grid = view.findViewById(R.id.function_grid);
        recentList = view.findViewById(R.id.recent_list);
        deviceStatus = view.findViewById(R.id.device_status);
        // 点击设备状态区进入设备连接
        deviceStatus.setOnClickListener(v -> openDevice());

        // Paired with removeListener in onDestroyView; the immediate updateDeviceStatus call fills
        // in the text before any change event arrives.
        DeviceManager.get(requireContext()).addListener(this);
        updateDeviceStatus();

        // Each row holds title, subtitle, drawable id and the action code that onAction switches
        // on; the loop reads them by index with casts, so the column order matters.
        Object[][] items = {
            {"实时转写", "录转同步 实时核校", R.drawable.ic_mic, 1},
            {"导入音视频", "批量导入 快速提取", R.drawable.ic_import, 2},
            {"录音卡转写", "连接设备 实时转写", R.drawable.ic_pen, 3},
            {"录音卡文件", "录音文件 随时导出", R.drawable.ic_files, 4},
            {"同声传译", "多国互译 准确率高", R.drawable.ic_translate, 5},
            {"实时翻译", "沟通无界 世界同频", R.drawable.ic_chat, 6},
        };
        for (Object[] it : items) {
            View card = inflateCard(LayoutInflater.from(view.getContext()));
            ImageView icon = card.findViewById(R.id.icon);
            TextView title = card.findViewById(R.id.title);
            TextView desc = card.findViewById(R.id.desc);
            icon.setImageResource((int) it[2]);
            title.setText((String) it[0]);
            desc.setText((String) it[1]);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            // A zero width with the 1f column weight lets GridLayout split each row's width evenly
            // among its cards.
            lp.width = 0;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            lp.rowSpec = GridLayout.spec(GridLayout.UNDEFINED);
            int m = dp(4);
            lp.setMargins(m, m, m, m);
            card.setLayoutParams(lp);
            // Copied into a local so that each card's lambda captures its own action code.
            int action = (int) it[3];
            card.setOnClickListener(v -> onAction(action));
            grid.addView(card);
        }

        view.findViewById(R.id.btn_connect).setOnClickListener(v -> openDevice());
        view.findViewById(R.id.btn_record).setOnClickListener(v -> openDevice());
        view.findViewById(R.id.btn_more_files).setOnClickListener(v -> {
            // The tab is switched only when the host is ShellActivity; under any other host the
            // click does nothing.
            if (getActivity() instanceof ShellActivity) {
                ((ShellActivity) getActivity()).selectTab(R.id.nav_files);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDeviceStatus();
        // 登录态可能已变化，刷新最近转写列表
        loadRecent();
    }

    @Override
    public void onDestroyView() {
        // Unregistered before super.onDestroyView, while requireContext still has a context to
        // return.
        DeviceManager.get(requireContext()).removeListener(this);
        deviceStatus = null;
        super.onDestroyView();
    }

    @Override
    public void onDeviceStateChanged() {
        // A callback can arrive after detach; isAdded keeps requireContext inside
        // updateDeviceStatus from throwing.
        if (isAdded()) {
            updateDeviceStatus();
        }
    }

    private void updateDeviceStatus() {
        if (deviceStatus == null) return;
        DeviceManager dm = DeviceManager.get(requireContext());
        deviceStatus.setText(dm.getSummary());
        // 已连接用绿色，否则用蓝色
        deviceStatus.setTextColor(dm.isConnected() ? 0xFF16A34A : 0xFF2563EB);
    }

    private View inflateCard(LayoutInflater inflater) {
        // Inflated with no parent, so it gets no generated layout params; onViewCreated assigns
        // GridLayout.LayoutParams itself.
        return inflater.inflate(R.layout.item_function, null, false);
    }

    private void onAction(int action) {
        // Codes 1, 3 and 4 open the device flow and 2 starts an import; 5 and 6 fall through to
        // the not-yet-available toast.
        switch (action) {
            case 1: // 实时转写 / 录音卡转写：直接进设备连接
            case 3:
            case 4: // 录音卡文件
                openDevice();
                break;
            case 2: // 导入音视频
                importMedia();
                break;
            default:
                Toast.makeText(getContext(), "该功能正在接入，下一步上线", Toast.LENGTH_SHORT).show();
        }
    }

    private void openDevice() {
        startActivity(new Intent(getContext(), DeviceFlowActivity.class));
    }

    /**
     * Matched in onActivityResult to recognise the picker's result.
     */
    private static final int REQ_IMPORT = 2001;

    private void importMedia() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        // The wildcard type combined with this extra limits the picker's choices to audio.
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"audio/*"});
        startActivityForResult(i, REQ_IMPORT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The import runs only for this request code and only when the result carries a URI.
        if (requestCode == REQ_IMPORT && data != null && data.getData() != null) {
            importFromUri(data.getData());
        }
    }

    /** 把用户选的音频文件纳管：复制进本地库 → 上传 → 提交转写 → 跳详情 */
    private void importFromUri(Uri uri) {
        if (!Session.isLoggedIn(requireContext())) {
            Toast.makeText(getContext(), "请先登录后再导入", Toast.LENGTH_SHORT).show();
            return;
        }
        // The application context is captured because the worker thread and its posted toasts can
        // outlive the fragment.
        final Context ctx = requireContext().getApplicationContext();
        final String name = displayName(uri);
        final String type = ctx.getContentResolver().getType(uri);
        // Falls back to audio/mpeg when the resolver reports no type; video types are rejected
        // before anything is copied.
        final String mime = (type != null && !type.isEmpty()) ? type : "audio/mpeg";
        if (mime.startsWith("video/")) {
            Toast.makeText(getContext(), "暂只支持音频文件，视频请先提取音轨", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(getContext(), "正在导入…", Toast.LENGTH_SHORT).show();
        // Posts the toasts and the upload step from the worker thread back to the main thread.
        final Handler ui = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // The destination is chosen before the stream opens, so the catch block can delete a
            // partly written copy.
            File out = LocalStore.uniqueFile(ctx, name);
            try (InputStream in = ctx.getContentResolver().openInputStream(uri);
                 FileOutputStream os = new FileOutputStream(out)) {
                // openInputStream may return null; throwing sends that case through the same
                // delete-and-toast path.
                if (in == null) throw new IllegalStateException("无法读取所选文件");
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            } catch (Exception e) {
                out.delete();
                ui.post(() -> Toast.makeText(ctx, "导入失败：" + e.getMessage(), Toast.LENGTH_LONG).show());
                return;
            }
            // 200L * 1024 * 1024 = 209,715,200 bytes, computed in long arithmetic. The check runs
            // after the full copy, so an oversize file is written first and then removed.
            if (out.length() > 200L * 1024 * 1024) {
                out.delete();
                ui.post(() -> Toast.makeText(ctx, "文件超过 200MB，请先压缩或分段", Toast.LENGTH_LONG).show());
                return;
            }
            // Uploading continues on the main thread, where the fragment's state can be checked.
            ui.post(() -> uploadImported(out, name, mime));
        }).start();
    }

    private void uploadImported(File file, String title, String mime) {
        // If the fragment left while the copy ran, the local copy is removed and nothing is
        // uploaded.
        if (!isAdded()) { file.delete(); return; }
        Toast.makeText(getContext(), "上传中：" + title, Toast.LENGTH_SHORT).show();
        // The callbacks use the application context, since the user may leave this tab meanwhile.
        final Context ctx = requireContext().getApplicationContext();
        Api.uploadRecording(ctx, file, null, 0, title, mime, new Api.Callback() {
            @Override public void onSuccess(JSONObject body) {
                JSONObject d = body.optJSONObject("data");
                // A missing data object or id yields 0, which is treated as a failure while the
                // local file stays.
                final int id = d == null ? 0 : d.optInt("id", 0);
                if (id <= 0) {
                    Toast.makeText(ctx, "上传失败：返回数据异常（文件已存到本地）", Toast.LENGTH_LONG).show();
                    return;
                }
                // Records the server id against the local file name.
                LocalStore.markUploaded(ctx, file.getName(), id);
                Toast.makeText(ctx, "上传成功，开始转写", Toast.LENGTH_SHORT).show();
                // The detail screen opens whether submission succeeds or fails; openDetail returns
                // early once the fragment has left.
                Api.transcribe(ctx, id, new Api.Callback() {
                    @Override public void onSuccess(JSONObject b) { openDetail(id); }
                    @Override public void onError(String m) {
                        Toast.makeText(ctx, "转写提交失败：" + m, Toast.LENGTH_LONG).show();
                        openDetail(id);
                    }
                });
                // Runs right after transcription is requested, without waiting for its reply, so
                // the new row may still show its pre-transcription status.
                if (isAdded()) loadRecent();
            }
            @Override public void onError(String m) {
                Toast.makeText(ctx, "上传失败：" + m + "\n文件已存到本地，可在「文件 → 本地」重试", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void openDetail(int id) {
        if (!isAdded()) return;
        Intent i = new Intent(getContext(), RecordingDetailActivity.class);
        i.putExtra("recording_id", id);
        startActivity(i);
    }

    private String displayName(Uri uri) {
        // The name is taken from the provider's DISPLAY_NAME, then from the URI's last path
        // segment, then from a timestamped default; query errors are ignored.
        String n = null;
        ContentResolver cr = requireContext().getContentResolver();
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) n = c.getString(idx);
            }
        } catch (Exception ignored) {}
        if (n == null || n.trim().isEmpty()) n = uri.getLastPathSegment();
        if (n == null || n.trim().isEmpty()) n = "录音-" + System.currentTimeMillis() + ".m4a";
        // Slashes become underscores so the name stays a single path component, e.g. "a/b.mp3"
        // becomes "a_b.mp3".
        return n.replace("/", "_");
    }

    private void loadRecent() {
        if (recentList == null) return;
        // Cleared at once so old rows don't linger while the request is pending.
        recentList.removeAllViews();
        if (!Session.isLoggedIn(requireContext())) {
            recentList.addView(empty("登录后同步录音与转写结果"));
            return;
        }
        Api.get(requireContext(), "/recordings", new Api.Callback() {
            @Override public void onSuccess(JSONObject body) {
                if (!isAdded() || getView() == null) return;   // 已切到别的标签页
                // Cleared again here, so overlapping requests leave one set of rows.
                recentList.removeAllViews();
                JSONArray arr = body.optJSONArray("data");
                if (arr == null || arr.length() == 0) {
                    recentList.addView(empty("还没有录音，连接录音卡开始第一段录音"));
                    return;
                }
                int show = Math.min(arr.length(), 3); // 主页最近最多展示 3 条
                for (int i = 0; i < show; i++) {
                    JSONObject r = arr.optJSONObject(i);
                    // Non-object entries are skipped but still count toward the three, so fewer
                    // rows can appear.
                    if (r == null) continue;
                    View item = LayoutInflater.from(requireContext()).inflate(R.layout.item_file, recentList, false);
                    ((TextView) item.findViewById(R.id.title)).setText(r.optString("title", "未命名录音"));
                    String st = r.optString("status", "uploaded");
                    String meta = "状态：" + statusLabel(st) + " · " + r.optString("created_at", "");
                    ((TextView) item.findViewById(R.id.meta)).setText(meta);
                    final int rid = r.optInt("id", 0);
                    item.setOnClickListener(v -> {
                        Intent intent = new Intent(getContext(), RecordingDetailActivity.class);
                        intent.putExtra("recording_id", rid);
                        startActivity(intent);
                    });
                    recentList.addView(item);
                }
            }
            @Override public void onError(String m) {
                if (!isAdded() || getView() == null) return;
                recentList.removeAllViews();
                // The error text itself is shown as the placeholder row.
                recentList.addView(empty(m));
            }
        });
    }

    /**
     * Shared placeholder style for the login prompt, the empty list and request errors.
     */
    private TextView empty(String text) {
        TextView tv = new TextView(requireContext());
        tv.setText(text);
        tv.setTextColor(0xFF6B7A90);
        tv.setTextSize(12);
        tv.setPadding(dp(4), dp(18), dp(4), dp(18));
        return tv;
    }

    /**
     * Any unlisted or missing status shows the uploaded label, matching the "uploaded" default
     * read in loadRecent.
     */
    private String statusLabel(String s) {
        switch (s) {
            case "pending": return "待转写";
            case "transcribing": return "转写中";
            case "done": return "已完成";
            case "failed": return "失败";
            default: return "已上传";
        }
    }

    /**
     * Converts dp to pixels by rounding, e.g. at density 2.75, dp(4) = 11 and dp(18) = round(49.5)
     * = 50.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
