/*
 * Checks the launcher shell under Robolectric. After a fresh account is logged in on the test
 * server, the activity opens on the home page, and both a home button and the bottom navigation
 * swap the fragment in the shared container.
 */
package cn.velsavio.airecorder;

import static org.junit.Assert.*;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    @Test public void launcherShowsHomeAndSwitchesTabs() throws Exception {
        TestServer.login(RuntimeEnvironment.getApplication());
        ShellActivity a = Robolectric.buildActivity(ShellActivity.class).setup().get();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);
        a.findViewById(R.id.btn_more_files).performClick();
        // The fragment swap may land after later looper work, so the check polls the container for
        // up to 5 seconds instead of asserting at once.
        TestServer.until(() -> a.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FilesFragment, 5000);
        a.selectTab(R.id.nav_mine);
        TestServer.until(() -> a.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MineFragment, 5000);
    }
}
