/*
 * Exercises RecordingDetailActivity's AI outputs against the test server. Screens.upload adds a
 * recording and a direct server call gives it a transcript, then the detail screen opens. The
 * generate helper picks a tab by label, starts generation and advances the clock until the
 * output's action row shows. The checks cover the tab order, copy, share, mind-map size, the PPT
 * export link and the ask dialog, and separately a generation that fails without a transcript.
 */
package cn.velsavio.airecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 8: the detail screen's AI outputs (tabs, generate until done, text / mind map / PPT) and "ask the recording". */
@RunWith(RobolectricTestRunner.class)
public class OutputsTest {
    private static String text(View v) { return ((TextView) v).getText().toString(); }

    /** Opens output tab `label`, generates it and waits until the content shows. */
    private static void generate(RecordingDetailActivity d, String label) {
        ViewGroup tabs = d.findViewById(R.id.tab_bar);
        // Clicks every tab whose text equals the label.
        for (int i = 0; i < tabs.getChildCount(); i++) if (text(tabs.getChildAt(i)).equals(label)) tabs.getChildAt(i).performClick();
        TextView gen = d.findViewById(R.id.btn_generate);
        // Before generating, both the status and the button name the chosen output.
        assertEquals("还没有生成" + label, text(d.findViewById(R.id.output_status)));
        assertEquals("生成" + label, text(gen));
        gen.performClick();
        assertEquals("正在生成" + label + "…", text(d.findViewById(R.id.output_status)));
        // Screens.until advances the clock in 500 ms steps so the screen's delayed polls run. The
        // action row turning visible marks a finished output.
        Screens.until(() -> d.findViewById(R.id.output_actions).getVisibility() == View.VISIBLE, 15000);
    }

    @Test public void outputsGenerateShowCopyShareExportAndAsk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String token = TestServer.login(app);
        int id = Screens.upload(app, "产品评审.m4a", 4000, 90);
        String said = "预算定为二十万\n下周三前交付原型\n张三负责测试";
        // The minutes, the mind map and the answer below are all checked against these three
        // lines.
        TestServer.call("POST", "/recordings/" + id + "/transcript", token, new JSONObject().put("text", said));
        RecordingDetailActivity d = DetailTest.open(app, id);
        TestServer.until(() -> "已完成".equals(text(d.findViewById(R.id.status))), 5000);

        // the tabs: the transcript, then the server's templates by name
        ViewGroup tabs = d.findViewById(R.id.tab_bar);
        JSONArray templates = TestServer.call("GET", "/templates", null, null).getJSONArray("data");
        // There is one tab more than the server's templates, because the transcript tab comes
        // first.
        assertEquals(templates.length() + 1, tabs.getChildCount());
        assertEquals("录音转写", text(tabs.getChildAt(0)));
        for (int i = 0; i < templates.length(); i++) assertEquals(templates.getJSONObject(i).getString("name"), text(tabs.getChildAt(i + 1)));

        // text output: generated, polled until done, copied and shared
        generate(d, "会议纪要");
        // The expected minutes are fetched from the server, so the screen is compared with what
        // was actually generated.
        String minutes = TestServer.call("GET", "/recordings/" + id + "/outputs", token, null)
                .getJSONObject("data").getJSONObject("minutes").getString("content");
        assertTrue(minutes.contains("下周三前交付原型"));
        assertEquals(minutes, text(d.findViewById(R.id.output_content)));
        // Export stays hidden for a text output and appears only on the PPT tab.
        assertEquals(View.GONE, d.findViewById(R.id.btn_export).getVisibility());
        d.findViewById(R.id.btn_copy).performClick();
        ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(minutes, cb.getPrimaryClip().getItemAt(0).getText().toString());
        d.findViewById(R.id.btn_share).performClick();
        // Sharing starts a chooser, and the real send intent is carried in its EXTRA_INTENT.
        Intent share = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(minutes, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("会议纪要 · 产品评审", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // mind map: MindMapView gets the markdown: root 产品评审, 概况 (3 facts) and 要点 (3 lines) = 6 leaves
        generate(d, "思维导图");
        assertEquals(View.GONE, d.findViewById(R.id.output_content).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.mindmap_scroll).getVisibility());
        MindMapView map = d.findViewById(R.id.mindmap_view);
        map.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        float dp = d.getResources().getDisplayMetrics().density;
        // The expected height is 24 + 6 × 42 = 276 dp, scaled by density and rounded up, with one
        // pixel of tolerance.
        assertEquals(Math.ceil((24 + 6 * 42) * dp), map.getMeasuredHeight(), 1);

        // PPT outline: the export opens the server's download link
        generate(d, "PPT 大纲");
        assertEquals(View.VISIBLE, d.findViewById(R.id.btn_export).getVisibility());
        d.findViewById(R.id.btn_export).performClick();
        Intent view = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith(TestServer.base() + "/download/ppt-" + id + "-"));

        // ask the recording: an empty question refused; an answer from the transcript shown
        d.findViewById(R.id.btn_ask).performClick();
        // Without idling, the positive button would not yet be wired.
        shadowOf(Looper.getMainLooper()).idle(); // the dialog's show listener arms its "ask" button
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The question field is the first EditText found depth first in the dialog's view tree.
        EditText question = Screens.find(ask.getWindow().getDecorView(), EditText.class);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("请输入问题", ShadowToast.getTextOfLatestToast());
        assertTrue(ask.isShowing());
        question.setText("预算是多少？");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The answer is the first child of the ScrollView that sits second beside the question
        // field.
        TextView answer = (TextView) ((ScrollView) ((ViewGroup) question.getParent()).getChildAt(1)).getChildAt(0);
        // The answer opens by quoting the question and must end with the transcript line it draws
        // on.
        TestServer.until(() -> text(answer).startsWith("关于「预算是多少？」"), 5000);
        assertTrue(text(answer).endsWith("预算定为二十万"));
    }

    @Test public void outputWithoutTranscriptFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.login(app);
        int id = Screens.upload(app, "未转写.m4a", 1000, 30);
        RecordingDetailActivity d = DetailTest.open(app, id);
        ViewGroup tabs = d.findViewById(R.id.tab_bar);
        // Child 1 is the first template's tab. No transcript was ever posted for this recording.
        tabs.getChildAt(1).performClick();
        d.findViewById(R.id.btn_generate).performClick();
        Screens.until(() -> text(d.findViewById(R.id.output_status)).startsWith("生成失败"), 15000);
        assertEquals("生成失败：录音还没有转写文本，请先完成转写", text(d.findViewById(R.id.output_status)));
        // After the failure the button stays visible and offers to generate again.
        assertEquals("重新生成会议纪要", text(d.findViewById(R.id.btn_generate)));
        assertEquals(View.VISIBLE, d.findViewById(R.id.btn_generate).getVisibility());
    }
}
