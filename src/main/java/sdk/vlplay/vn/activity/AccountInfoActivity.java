/*
 * Builds a three-tab account screen in which each tab has a custom view with an icon, a title, a
 * background and a badge, and a pager whose page follows the selected tab. onCreate creates the
 * tab views, calls setupTabs and then opens the tab named in the intent extra. Between onStart and
 * onStop, EventBus mail events show or hide a count badge on tab 1. Unread-count callbacks from
 * the mailbox fragment switch the toolbar into a selection header. The home and delete menu items
 * hide the toolbar and are passed to whatever OnAccountActionListener setListener installed.
 */
package sdk.vlplay.vn.activity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import res.ColorRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;
import res.MenuRes;
import res.StyleIds;

import account.AccountInfoFragment;
import account.AccountMailBoxFragment;

import adapter.AccountPagerAdapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;

import app.util.LocaleUtil;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

import sdk.vlplay.vn.adapter.CustomViewpager;
import sdk.vlplay.vn.model.MailEvent;
import sdk.vlplay.vn.tracking.VLPlaySDKManager;

/**
 * Activity hosting the account tabs.
 */


public class AccountInfoActivity extends AppCompatActivity implements AccountMailBoxFragment.MailBoxListener {

    private TabLayout tabLayout;

    /**
     * Parallel lists in which index i of tabTitles and of tabIcons describes tab i, so both must
     * grow together; setupTabs expects at least three tabs.
     */
    private ArrayList<String> tabTitles = new ArrayList<>();
    private ArrayList<Integer> tabIcons = new ArrayList<>();
    private CustomViewpager viewPager;

    /**
     * Receives the home and delete menu actions; it stays null until setListener is called, and
     * onOptionsItemSelected skips the call while it is null.
     */
    OnAccountActionListener listener;
    private Toolbar toolbar;
    /**
     * Must run after the tabs are added in onCreate, because the adapter is sized from getTabCount
     * and the final lines reach tabs 0 to 2 by index.
     */
    private void setupTabs() {
        AccountPagerAdapter adapter = new AccountPagerAdapter(getSupportFragmentManager(), this, tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        viewPager.setPagingEnabled(false);
        viewPager.setOffscreenPageLimit(1);
        // Keeps the tab strip in step when the pager's current page changes, including changes
        // made through setCurrentItem.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // The first tab was selected as it was added, before this listener existed, so no
        // onTabSelected call styles it; the lines after the listener give it the selected look by
        // hand and hide the titles of tabs 1 and 2.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                // Position 0 gets the tabSelectedFirst background and every other position gets
                // tabSelected; the title becomes visible and takes the selected text colour.
                if(tab.getPosition()==0) {
                    tab.getCustomView().findViewById(IdRes.tabBackground).setBackgroundResource(DrawableRes.tabSelectedFirst);
                } else if(tab.getPosition()==1){
                    tab.getCustomView().findViewById(IdRes.tabBackground).setBackgroundResource(DrawableRes.tabSelected);
                }else{
                    tab.getCustomView().findViewById(IdRes.tabBackground).setBackgroundResource(DrawableRes.tabSelected);
                }

                TextView label = tab.getCustomView().findViewById(IdRes.tabTitle);
                label.setVisibility(View.VISIBLE);
                label.setTextColor(ContextCompat.getColor(AccountInfoActivity.this, ColorRes.tabTextSelected));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // An unselected tab shows only its icon: the title is hidden and the background is
                // cleared to transparent.
                tab.getCustomView().findViewById(IdRes.tabTitle).setVisibility(View.GONE);
                tab.getCustomView().findViewById(IdRes.tabBackground).setBackgroundResource(android.R.color.transparent);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        ((TextView) tabLayout.getTabAt(0).getCustomView().findViewById(IdRes.tabTitle)).setTextColor(ContextCompat.getColor(this, ColorRes.tabTextSelected));
        tabLayout.getTabAt(0).getCustomView().findViewById(IdRes.tabBackground).setBackgroundResource(DrawableRes.tabSelectedFirst);
        tabLayout.getTabAt(1).getCustomView().findViewById(IdRes.tabTitle).setVisibility(View.GONE);
        tabLayout.getTabAt(2).getCustomView().findViewById(IdRes.tabTitle).setVisibility(View.GONE);
    }

    @Override
    public void onUnreadCountChanged(String count) {
        // The mailbox count drives the toolbar's selection header, not the tab badge;
        // onMessageEvent sets the badge.
        showSelection(count);
    }

    /**
     * Static accessor that lets code in the same package reach the pager of a given activity
     * instance.
     */
    static CustomViewpager getViewPager(AccountInfoActivity activity) {
        return activity.viewPager;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // All resource lookups in this activity go through the context that LocaleUtil.wrapContext
        // returns.
        super.attachBaseContext(LocaleUtil.wrapContext(base));
    }

    @Override
    public void onBackPressed() {
        // The first AccountInfoFragment among the attached fragments takes the back press through
        // navigateBack and consumes it; if there is none, the default back handling runs.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof AccountInfoFragment) {
                ((AccountInfoFragment) f).navigateBack();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the window and inflated views take it up.
        setTheme(StyleIds.accountInfoTheme);
        super.onCreate(savedInstanceState);
        VLPlaySDKManager.applyOrientation(this);
        // Draws edge to edge: content extends under the status and navigation bars, which are made
        // transparent.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // ✅ Android 10+ mới có method này
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and later the system would otherwise add contrast scrims behind the
            // bars, which would undo the transparency.
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On Android 9 and later, content may also extend into display cutout areas along the
            // short edges.
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        setContentView(LayoutRes.activityAccountInfo);
        // Forces the window to fill the screen in both directions after the content view is set.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        tabLayout = findViewById(IdRes.tabLayout);
        viewPager = findViewById(IdRes.viewPager);

        toolbar = findViewById(IdRes.toolbar);
        toolbar.setNavigationIcon(DrawableRes.navigationIcon);
        setSupportActionBar(toolbar);
        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Tab order here fixes the positions that the rest of the class relies on: 0 personal, 1
        // mail (carries the badge), 2 support.
        tabTitles.add("Cá nhân");
        tabTitles.add("Hộp thư");
        tabTitles.add("Hỗ trợ");
        tabIcons.add(DrawableRes.tabIconPersonal);
        tabIcons.add(DrawableRes.tabIconMail);
        tabIcons.add(DrawableRes.tabIconSupport);
        for (int i = 0; i < tabTitles.size(); i++) {
            // Inflated with attachToRoot set to false because addTab attaches the view through the
            // new tab.
            View customView = LayoutInflater.from(this).inflate(LayoutRes.tabItem, tabLayout, false);
            ImageView tabIcon = customView.findViewById(IdRes.tabIcon);
            TextView tabText = customView.findViewById(IdRes.tabTitle);
            tabIcon.setImageResource(tabIcons.get(i));
            tabText.setText(tabTitles.get(i));
            tabLayout.addTab(tabLayout.newTab().setCustomView(customView));
        }
        setupTabs();
        int tabToOpen = 0;
        if(getIntent()!=null){
            // The caller can choose the starting tab with the "vlplay.account.initial_tab" int
            // extra; if it is absent, the value is 0.
            tabToOpen = getIntent().getIntExtra("vlplay.account.initial_tab", 0);
        }
        // Out-of-range values are ignored: with three tabs, 5 or -1 leaves tab 0 open.
        if (tabToOpen >= 0 && tabToOpen < tabLayout.getTabCount()) {
            TabLayout.Tab tab = tabLayout.getTabAt(tabToOpen);
            if (tab != null) {
                tab.select();
            }
            // Jumps straight to the page without a scroll animation.
            viewPager.setCurrentItem(tabToOpen, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.accountInfo, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MailEvent event) {
        // A count of 4 shows the badge on the mail tab with the text "4"; zero or a negative count
        // hides it.
        if(event.getMailCount()>0){
            tabLayout.getTabAt(1).getCustomView().findViewById(IdRes.tabBadge).setVisibility(View.VISIBLE);
            ((TextView)tabLayout.getTabAt(1).getCustomView().findViewById(IdRes.tabBadge)).setText(String.valueOf(event.getMailCount()));
        }else{
            tabLayout.getTabAt(1).getCustomView().findViewById(IdRes.tabBadge).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both actions hide the toolbar before notifying the listener, so the selection header
        // disappears even when no listener is set.
        if (item.getItemId() == android.R.id.home) {
            toolbar.setVisibility(View.GONE);
            if (listener != null) listener.onHomePressed();
        }else  if (item.getItemId() == IdRes.actionDelete) {
            toolbar.setVisibility(View.GONE);
            if (listener != null) listener.onDelete();
        }
        // The super result is returned, so these items are not marked as consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so mail events reach onMessageEvent only while the
        // activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    public void setListener(OnAccountActionListener listener) {
        this.listener = listener;
    }

    public void showSelection(String count){
        // Only the exact string "0" clears and hides the header; for example, "3" shows the prefix
        // followed by 3 and makes the toolbar visible.
        if(count.equals("0")){
            toolbar.setTitle("");
            toolbar.setVisibility(View.GONE);
        }else{
            toolbar.setTitle("Đã chọn: "+count);
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Callbacks for the toolbar's home and delete menu actions, delivered after the toolbar is
     * hidden.
     */
    public interface OnAccountActionListener {
        void onHomePressed();
        void onDelete();
    }
}
