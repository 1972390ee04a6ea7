/*
 * Hosts one page at a time in fragment_container; each bottom-navigation selection replaces it
 * with a freshly created fragment, and selectTab drives the same path from code.
 */
package cn.velsavio.airecorder;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * 启动页和主框架：底部导航切换 首页 / 文件 / 我的。
 * 每次切换换上新的页面，所以文件列表和登录状态在切回来时都会重新加载。
 */
public class ShellActivity extends AppCompatActivity {

    private BottomNavigationView bottomNav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shell);
        bottomNav = findViewById(R.id.bottom_nav);
        bottomNav.setOnItemSelectedListener(item -> {
            show(item.getItemId());
            return true;
        });
        // 重建时页面由 FragmentManager 恢复，选中项由导航栏自己恢复
        if (savedInstanceState == null) show(R.id.nav_home);
    }

    /** 选中底部某个标签（R.id.nav_home / nav_files / nav_mine），页面随之切换。 */
    public void selectTab(int itemId) {
        // This goes through the navigation bar rather than show, so the highlighted item and the
        // page stay in step.
        bottomNav.setSelectedItemId(itemId);
    }

    private void show(int itemId) {
        // R.id 的字段不是常量，不能用 switch
        Fragment f;
        // Any unknown id falls back to the home page.
        if (itemId == R.id.nav_files) f = new FilesFragment();
        else if (itemId == R.id.nav_mine) f = new MineFragment();
        else f = new HomeFragment();
        // replace drops the previous page, and nothing is added to the back stack.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, f).commit();
    }
}
