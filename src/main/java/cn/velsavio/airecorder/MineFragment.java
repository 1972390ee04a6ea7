/*
 * Shows the profile tab: login state from Session, quota figures from Api.getBenefits, a menu list
 * built in code, and the app's self-update flow. The update flow checks the server through
 * AppUpdater.check, enqueues an APK download, and follows it two ways: a main-thread poll every
 * 700 ms and a DOWNLOAD_COMPLETE receiver. Either path ends in installDownloaded. downloadId is
 * the state shared by the receiver, the poller and the click handlers. AppUpdater.savedId lets
 * onResume and onUpgradeClick pick up a download begun earlier. The receiver is registered in
 * onResume and removed in onPause.
 */
package cn.velsavio.airecorder;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Locale;

import org.json.JSONObject;

public class MineFragment extends Fragment {

    private TextView userName, userEmail, logout;
    private LinearLayout menuList;

    // 权益区：成员时长 / 通用时长 / 云存储 / VIP 状态
    private TextView statUtime, statVtime, statStorage, vipSub, btnVip;

    // 系统升级
    private TextView updateSub, updateNotes;
    /**
     * -1 means no download is tracked. The receiver, the poller and installDownloaded act only
     * when it is positive.
     */
    private long downloadId = -1;
    private String latestVersion = "";
    /**
     * Set by refreshUpdateStatus. latestCode stays 0 and latestUrl stays empty until a check
     * succeeds.
     */
    private int latestCode = 0;
    private String latestUrl = "";
    /**
     * Guards against registering twice on repeated resumes and against unregistering when nothing
     * is registered.
     */
    private boolean receiverRegistered = false;
    /**
     * Bound to the main looper so the poll runs on the UI thread, where it updates updateSub.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast arrives for finished downloads, so it is acted on only when the id
            // matches the tracked download and its status is successful.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id > 0 && id == downloadId
                    && AppUpdater.status(requireContext(), id) == DownloadManager.STATUS_SUCCESSFUL) {
                installDownloaded();
            }
        }
    };

    // 下载期间轮询进度
    private final Runnable pollDownload = new Runnable() {
        @Override
        public void run() {
            // Ends the loop once the download is cleared or the fragment is detached.
            if (downloadId <= 0 || !isAdded()) return;
            int st = AppUpdater.status(requireContext(), downloadId);
            if (st == DownloadManager.STATUS_SUCCESSFUL) {
                installDownloaded();
                return;
            }
            // Clearing the saved record and resetting downloadId lets the next tap on the upgrade
            // row check again instead of resuming a dead download.
            if (st == DownloadManager.STATUS_FAILED) {
                AppUpdater.clear(requireContext());
                downloadId = -1;
                updateSub.setText("下载失败，点击重试");
                return;
            }
            // A negative progress value is not shown, and the previous text stays.
            int p = AppUpdater.progress(requireContext(), downloadId);
            if (p >= 0) updateSub.setText("正在下载 " + p + "%");
            // Reschedules itself. The loop ends only through one of the returns above, or when
            // installDownloaded removes it.
            handler.postDelayed(this, 700);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mine, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        userName = v.findViewById(R.id.user_name);
        userEmail = v.findViewById(R.id.user_email);
        logout = v.findViewById(R.id.btn_logout);
        menuList = v.findViewById(R.id.menu_list);
        statUtime = v.findViewById(R.id.stat_utime);
        statVtime = v.findViewById(R.id.stat_vtime);
        statStorage = v.findViewById(R.id.stat_storage);
        vipSub = v.findViewById(R.id.vip_sub);
        btnVip = v.findViewById(R.id.btn_vip);

        // 头部点击：未登录进登录页，已登录无操作
        v.findViewById(R.id.profile_header).setOnClickListener(view -> {
            // Only the logged-out state opens the login screen.
            if (!Session.isLoggedIn(requireContext())) {
                startActivity(new Intent(getContext(), LoginActivity.class));
            }
        });

        // VIP 按钮点击 → 会员开通页
        v.findViewById(R.id.btn_vip).setOnClickListener(
                view -> startActivity(new Intent(getContext(), VipActivity.class)));

        // 菜单项
        addMenu(R.drawable.ic_device, "设备管理", "连接录音卡、固件升级", view ->
                startActivity(new Intent(getContext(), DeviceFlowActivity.class)));
        addMenu(R.drawable.ic_star, "我的订单", "VIP、时长购买记录", view ->
                startActivity(new Intent(getContext(), OrdersActivity.class)));
        addMenu(R.drawable.ic_translate, "语言预设", "转写语言、同传语言", view ->
                startActivity(new Intent(getContext(), LanguagePresetActivity.class)));
        addMenu(R.drawable.ic_settings, "系统设置", "字体、存储、版本", view ->
                startActivity(new Intent(getContext(), SystemSettingsActivity.class)));

        // 系统升级（版本号动态读取）
        View upgradeItem = addMenu(R.drawable.ic_info, "系统升级",
                "当前 v" + AppUpdater.versionName(requireContext()), view -> onUpgradeClick());
        // The upgrade row's subtitle is kept so that the check, the download and the install can
        // write their status into it.
        updateSub = upgradeItem.findViewById(R.id.sub);

        // 更新日志：插在"系统升级"项下方、默认隐藏，发现新版本时展示
        updateNotes = new TextView(requireContext());
        updateNotes.setTextSize(11f);
        updateNotes.setTextColor(getResources().getColor(R.color.muted));
        updateNotes.setLineSpacing(dp(3), 1f);
        updateNotes.setBackgroundResource(R.drawable.bg_card);
        int np = dp(14);
        updateNotes.setPadding(np, np, np, np);
        updateNotes.setVisibility(View.GONE);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nlp.setMargins(0, 0, 0, dp(8));
        updateNotes.setLayoutParams(nlp);
        // The notes view goes at the row's index + 1 so that it sits directly under the upgrade
        // row.
        int upgradeIndex = menuList.indexOfChild(upgradeItem);
        menuList.addView(updateNotes, upgradeIndex + 1);

        // Built once and shared by the subtitle and the toast.
        String aboutSub = "晓音AI录音卡 v" + AppUpdater.versionName(requireContext());
        addMenu(R.drawable.ic_info, "关于我们", aboutSub, view ->
                Toast.makeText(getContext(), aboutSub, Toast.LENGTH_SHORT).show());

        logout.setOnClickListener(view -> {
            // The session is cleared before the login screen opens, and the host activity is
            // finished.
            Session.clear(requireContext());
            startActivity(new Intent(getContext(), LoginActivity.class));
            requireActivity().finish();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause.
        registerDownloadReceiver();
        if (Session.isLoggedIn(requireContext())) {
            userName.setText(!Session.name(requireContext()).isEmpty()
                    ? Session.name(requireContext()) : "已登录");
            userEmail.setText(Session.email(requireContext()));
            logout.setText("退出登录");
            loadBenefits();
        } else {
            userName.setText("未登录");
            userEmail.setText("点击登录，同步云端文件");
            logout.setText("去登录");
            statUtime.setText("—");
            statVtime.setText("—");
            statStorage.setText("—");
        }
        // A passive check runs on every resume and only updates the row text.
        // resumePendingDownload then continues a download begun earlier.
        refreshUpdateStatus(false);
        resumePendingDownload();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterDownloadReceiver();
    }

    /** 拉取会员时长/云存储/VIP 状态并渲染 */
    private void loadBenefits() {
        // On error, all three quota figures fall back to a dash, just as they do when logged out.
        Api.getBenefits(requireContext(), new Api.Callback() {
            @Override public void onSuccess(JSONObject data) {
                long genSec = data.optLong("general_seconds", 0);
                long memSec = data.optLong("member_seconds", 0);
                long used = data.optLong("storage_used", 0);
                long quota = data.optLong("storage_quota", 0);
                statUtime.setText(fmtDuration(genSec));
                statVtime.setText(fmtDuration(memSec));
                statStorage.setText(fmtStorage(used, quota));

                boolean active = data.optBoolean("vip_active", false);
                String until = data.optString("vip_expires_at", "");
                // Only the first ten characters of vip_expires_at are shown. An inactive VIP, or
                // an expiry shorter than that, shows the not-subscribed text.
                if (active && until.length() >= 10) {
                    vipSub.setText("会员有效期至 " + until.substring(0, 10));
                    btnVip.setText("续费");
                } else {
                    vipSub.setText("未开通会员 · 无限转写 · 云存储 · 文档导出");
                    btnVip.setText("立即开通");
                }
            }
            @Override public void onError(String msg) {
                statUtime.setText("—");
                statVtime.setText("—");
                statStorage.setText("—");
            }
        });
    }

    /** 秒数 → "1.5h" / "30分" */
    private String fmtDuration(long sec) {
        // Examples: 0 gives "0分", 45 gives "1分" because of the max, 1800 gives "30分", 3600 gives
        // "1h", and 5400 gives "1.5h".
        if (sec <= 0) return "0分";
        if (sec < 3600) return Math.max(1, sec / 60) + "分";
        double h = sec / 3600.0;
        return h == Math.floor(h) ? (long) h + "h" : String.format(Locale.US, "%.1fh", h);
    }

    /** 字节 → "已用 / 配额" */
    private String fmtStorage(long used, long quota) {
        return compactBytes(used) + " / " + compactBytes(quota);
    }

    private String compactBytes(long b) {
        // Values are rounded to whole units, for example 2048 gives "2K" and 3145728 gives "3M". A
        // quota of 0 shows as "0".
        if (b <= 0) return "0";
        final long K = 1024, M = K * 1024, G = M * 1024;
        if (b < M) return String.format(Locale.US, "%.0fK", b / (double) K);
        if (b < G) return String.format(Locale.US, "%.0fM", b / (double) M);
        return String.format(Locale.US, "%.0fG", b / (double) G);
    }

    private View addMenu(int icon, String title, String sub, View.OnClickListener click) {
        // The view is inflated against menuList for its layout params but not attached. It is
        // appended below the existing items and returned so callers can reach its subviews.
        View item = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_menu, menuList, false);
        ((ImageView) item.findViewById(R.id.icon)).setImageResource(icon);
        ((TextView) item.findViewById(R.id.title)).setText(title);
        ((TextView) item.findViewById(R.id.sub)).setText(sub);
        item.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(8));
        item.setLayoutParams(lp);
        menuList.addView(item);
        return item;
    }

    /** 查询服务端版本。userInitiated=true 时无更新/失败都给 Toast；false 仅被动刷新状态 */
    private void refreshUpdateStatus(boolean userInitiated) {
        AppUpdater.check(requireContext(), new Api.Callback() {
            @Override public void onSuccess(JSONObject body) {
                JSONObject d = body.optJSONObject("data");
                // The response is ignored if the data object is missing or the fragment has left,
                // so no detached views are touched.
                if (d == null || !isAdded()) return;
                latestVersion = d.optString("version", "");
                latestCode = d.optInt("version_code", 0);
                latestUrl = d.optString("url", "");
                boolean hasUpdate = d.optBoolean("has_update", false);
                if (hasUpdate) {
                    updateSub.setText("发现新版本 v" + latestVersion + "，点击升级");
                    updateSub.setTextColor(0xFF2563EB);
                    String notes = d.optString("notes", "").trim();
                    if (!notes.isEmpty()) {
                        updateNotes.setText(notes);
                        updateNotes.setVisibility(View.VISIBLE);
                    } else {
                        updateNotes.setVisibility(View.GONE);
                    }
                    // A user-initiated check goes straight to the download when an update exists
                    // and has a download URL.
                    if (userInitiated && !latestUrl.isEmpty()) startUpgrade();   // 用户主动点击则直接进升级
                } else {
                    updateSub.setText("已是最新版本 v" + AppUpdater.versionName(requireContext()));
                    updateSub.setTextColor(getResources().getColor(R.color.muted));
                    updateNotes.setVisibility(View.GONE);
                    if (userInitiated) Toast.makeText(getContext(), "已是最新版本", Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onError(String msg) {
                if (!userInitiated || !isAdded()) return;
                Toast.makeText(getContext(), "检查更新失败：" + msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** 点"系统升级"：有新版本 → 下载；无新版本 → 重新检查（也可作为失败后的重试） */
    private void onUpgradeClick() {
        // Download only when a URL is known and the server's version code is newer than the
        // installed one. Otherwise re-check with toasts, which also acts as the retry after a
        // failure. A download already under way, or done and waiting to install, is picked up
        // again instead of starting a second one.
        if (AppUpdater.savedId(requireContext()) > 0) {
            resumePendingDownload();
        } else if (!latestUrl.isEmpty() && latestCode > AppUpdater.versionCode(requireContext())) {
            startUpgrade();
        } else {
            refreshUpdateStatus(true);
        }
    }

    private void startUpgrade() {
        // With no URL yet, a user-initiated check runs first, and it calls back into startUpgrade
        // only when has_update is true and a URL came with it.
        if (latestUrl.isEmpty()) {
            refreshUpdateStatus(true);
            return;
        }
        // The returned id is what the receiver and the poller match against.
        downloadId = AppUpdater.enqueue(requireContext(), latestUrl, latestVersion);
        updateSub.setText("正在下载 0%");
        updateSub.setTextColor(0xFF2563EB);
        startPolling();
    }

    private void startPolling() {
        // Removing any queued run first keeps repeated starts from running two poll loops at once.
        handler.removeCallbacks(pollDownload);
        handler.post(pollDownload);
    }

    private void installDownloaded() {
        // The receiver and the poller can both reach this point, so polling stops here first.
        handler.removeCallbacks(pollDownload);
        if (downloadId <= 0) return;
        boolean started = AppUpdater.install(requireContext(), downloadId);
        // On success, the saved record is cleared. Otherwise it is kept, so the next tap goes
        // through resumePendingDownload and tries the install again.
        if (started) {
            updateSub.setText("下载完成，正在安装…");
            AppUpdater.clear(requireContext());   // 清除下载记录
        } else {
            updateSub.setText("请允许「安装未知应用」后，再点一次升级");
        }
    }

    /** 恢复时若已有下载完成/进行中则处理 */
    private void resumePendingDownload() {
        long saved = AppUpdater.savedId(requireContext());
        if (saved <= 0) return;
        downloadId = saved;
        int st = AppUpdater.status(requireContext(), downloadId);
        if (st == DownloadManager.STATUS_SUCCESSFUL) {
            installDownloaded();
        } else if (st == DownloadManager.STATUS_RUNNING || st == DownloadManager.STATUS_PENDING) {
            startPolling();
        } else if (st == DownloadManager.STATUS_FAILED) {
            AppUpdater.clear(requireContext());
            downloadId = -1;
        }
    }

    private void registerDownloadReceiver() {
        if (receiverRegistered) return;
        ContextCompat.registerReceiver(requireContext(), downloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                ContextCompat.RECEIVER_EXPORTED);
        receiverRegistered = true;
    }

    private void unregisterDownloadReceiver() {
        if (!receiverRegistered) return;
        // Any exception from unregistering is swallowed, and the flag is reset either way.
        try { requireContext().unregisterReceiver(downloadReceiver); } catch (Exception ignored) {}
        receiverRegistered = false;
    }

    private int dp(int v) {
        // Rounds to whole pixels, so dp(14) at density 1.5 gives 21.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
