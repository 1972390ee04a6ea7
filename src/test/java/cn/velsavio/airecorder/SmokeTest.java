package cn.velsavio.airecorder;

import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void launches() {
        ShellActivity a = Robolectric.buildActivity(ShellActivity.class).setup().get();
        assertNotNull(a.findViewById(R.id.bottom_nav));
        a.selectTab(R.id.nav_files);
        a.selectTab(R.id.nav_mine);
        com.selmetix.pnote.ui.MainActivity m = Robolectric.buildActivity(com.selmetix.pnote.ui.MainActivity.class).setup().get();
        assertNotNull(m.findViewById(com.selmetix.pnote.R.id.logText));
    }
}
