/*
 * Presents a help center as a modal dialog over the host activity: a dimmed backdrop and a white
 * sheet. On narrow screens the sheet slides up from the bottom; on wide screens it scales in as a
 * centered card. The sheet holds a scrollable tab row with a sliding red indicator, a close
 * control and a content area. setTabs picks the tabs and the starting tab, and show() builds the
 * views, shows the dialog, creates one button per tab and loads the selected tab's page. Each
 * content change goes through refreshContent, which shows placeholder bars and creates the page on
 * a later main-thread message, guarded by navGeneration so only the newest request lands. Callers
 * can cover the content with showOverlay, whose back control reloads the tab and runs a stored
 * action.
 */
package sdk.vlplay.vn.fab;

import app.sdk.SdkConfig;
import res.StringRes;
import tabs.AccountTab;
import tabs.IdentityTab;
import app.support.SupportTab;
import account.ui.Panel;
import account.ui.PanelType;
import account.ui.UiFactory;
import account.ui.UiUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Every method here builds or changes views, which Android permits only on the UI thread, and
 * mainHandler posts to the main looper, so all calls belong on that thread.
 */
public final class HelpCenterDialog {

    /**
     * onTabSelected fires only when a tab other than the current one is tapped, after restyling
     * and before the page reloads. onClose comes from the backdrop, the close control, or a
     * dismissal of the still-current dialog.
     */
    public interface HelpCenterListener {
        void onTabSelected(PanelType type);
        void onClose();
    }

    private final Activity activity;
    private final HelpCenterListener listener;
    /**
     * Carries the deferred page loads of refreshContent to the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Dialog dialog;
    private FrameLayout rootLayout;
    private View backdrop;
    private View sheet;
    private View handle;
    private LinearLayout tabContainer;
    private HorizontalScrollView tabScroll;
    private FrameLayout tabRow;
    /**
     * Lives in a host layered over tabScroll rather than inside it, so it does not move when the
     * row scrolls; updateIndicator subtracts the scroll position itself.
     */
    private View indicator;
    /** The indicator update still waiting for layout; a newer one replaces it. */
    private Runnable indicatorUpdate;
    private View closeButton;

    private FrameLayout contentContainer;
    /**
     * Set only once a page's view is in contentContainer; it is null while placeholders or an
     * overlay show, so reselecting a tab then does nothing.
     */
    private Panel currentPage;
    private View overlayView;
    /**
     * Set together with overlayView by showOverlay and cleared together with it by removeOverlay.
     */
    private Runnable pendingAction;
    /**
     * Button of currentTab, or null when currentTab has no button, for example with an empty tab
     * list.
     */
    private Button selectedButton;
    /**
     * Decided anew on each show(); buildLayout and animateIn both read it.
     */
    private boolean isWideLayout;

    /**
     * Button order in tabContainer follows this list, and updateTabStyles pairs them by index.
     */
    private List<PanelType> tabs = new ArrayList<>();
    private PanelType currentTab = PanelType.ACCOUNT;
    // Bumped on every content change so that stale posted page loads are skipped.
    private int navGeneration = 0;

    public HelpCenterDialog(Activity activity, HelpCenterListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Copies the list, so later changes to the caller's list have no effect. The list is used only
     * by the next show(), since nothing here rebuilds the row. Example: tabs [SUPPORT, IDENTITY]
     * with current ACCOUNT start on SUPPORT; a null list gives no tabs and ACCOUNT.
     */
    public void setTabs(List<PanelType> tabs, PanelType currentTab) {
        this.tabs = tabs != null ? new ArrayList<>(tabs) : new ArrayList<>();
        if (currentTab == null || !this.tabs.contains(currentTab)) {
            currentTab = this.tabs.isEmpty() ? PanelType.ACCOUNT : this.tabs.get(0);
        }
        this.currentTab = currentTab;
    }

    /**
     * Does nothing while the dialog is showing. After dismiss() it builds every view anew, and
     * because tabs and currentTab survive dismiss(), it reopens on the same tab.
     */
    public void show() {
        if (dialog != null && dialog.isShowing()) return;

        // The width threshold is 481dp, one more than the 480dp maximum card width used in
        // buildLayout.
        isWideLayout = activity.getResources().getDisplayMetrics().widthPixels >= UiUtils.dp(activity, 481);

        buildLayout();
        // buildLayout must run first because createDialog sets rootLayout as the dialog's content.
        createDialog();
        dialog.show();

        // Creates the buttons and starts the first content load through refreshContent.
        rebuildTabs();
        animateIn();
    }

    /**
     * The dialog is cleared here, so its dismiss listener, which runs later, does not report
     * onClose for this call. View fields are nulled, and clearContent() and removeOverlay() already
     * skip a null container.
     */
    public void dismiss() {
        clearContent();
        removeOverlay();
        if (dialog != null) {
            try { dialog.dismiss(); } catch (Throwable ignored) {}
            dialog = null;
        }
        rootLayout = null;
        backdrop = null;
        sheet = null;
        handle = null;
        tabContainer = null;
        tabScroll = null;
        indicator = null;
        closeButton = null;
        contentContainer = null;
        selectedButton = null;
    }

    public Activity getHostActivity() { return activity; }

    /**
     * Requires show() to have built contentContainer. The content view must have no parent, since
     * ViewGroup.addView throws for a view that already has one.
     */
    public void showOverlay(View content, String title, Runnable action) {
        // Bumping the counter makes any page load still posted by refreshContent return without
        // replacing this overlay.
        navGeneration++;

        // The current page is removed and currentPage cleared, so a tab reselect cannot refresh a
        // page hidden under the overlay.
        clearContent();
        removeOverlay();

        LinearLayout overlay = new LinearLayout(activity);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setBackgroundColor(Color.WHITE);

        FrameLayout header = new FrameLayout(activity);
        overlay.addView(header, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                UiUtils.dp(activity, 44)));

        TextView closeBtn = new TextView(activity);
        closeBtn.setText(activity.getString(StringRes.back));
        closeBtn.setTextColor(0xFFE8192C);
        closeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        closeBtn.setTypeface(Typeface.DEFAULT_BOLD);
        closeBtn.setIncludeFontPadding(false);
        closeBtn.setPadding(UiUtils.dp(activity, 16), 0, UiUtils.dp(activity, 16), 0);
        closeBtn.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.START | Gravity.CENTER_VERTICAL);
        header.addView(closeBtn, closeLp);
        // The back control does not close the dialog; it restores the tab and runs the stored
        // action.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { hideOverlayAndRun(); }
        });

        TextView titleText = new TextView(activity);
        titleText.setText(title == null ? "" : title);
        titleText.setTextColor(0xFF1A1A2E);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        titleText.setIncludeFontPadding(false);
        titleText.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        header.addView(titleText, titleLp);

        // A zero height with weight 1 makes the content fill everything below the 44dp header.
        overlay.addView(content, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1f));

        contentContainer.addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        overlayView = overlay;
        pendingAction = action;
    }

    /**
     * Restoring the tab creates a fresh page through refreshContent, because createPage builds a
     * new instance each time; state in the page shown before the overlay is not kept.
     */
    public void hideOverlay() {
        if (overlayView == null) return;
        removeOverlay();
        refreshContent();
    }

    private void hideOverlayAndRun() {
        // Read before hideOverlay because removeOverlay nulls pendingAction. The action then runs
        // once the reload is posted, before the new page exists.
        Runnable action = pendingAction;
        hideOverlay();
        if (action != null) action.run();
    }

    private void buildLayout() {
        rootLayout = new FrameLayout(activity);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        backdrop = new View(activity);
        backdrop.setBackgroundColor(0x73000000);
        rootLayout.addView(backdrop, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Only reports to the listener; the dialog stays open unless the listener closes it.
        backdrop.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (listener != null) listener.onClose();
            }
        });

        sheet = new FrameLayout(activity);
        // A clickable sheet consumes taps on itself, so they do not fall through to the backdrop
        // beneath and report a close.
        sheet.setClickable(true);
        GradientDrawable sheetBg = new GradientDrawable();
        sheetBg.setColor(Color.WHITE);
        float radius = UiUtils.dp(activity, 24);
        if (isWideLayout) {
            sheetBg.setCornerRadius(radius);
        } else {
            // Radii come as x,y pairs for the top-left, top-right, bottom-right and bottom-left
            // corners, so only the top two corners of the bottom sheet are rounded.
            sheetBg.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        }
        sheet.setBackground(sheetBg);
        // Only the card clips its children to the rounded outline.
        sheet.setClipToOutline(isWideLayout);

        int screenW = activity.getResources().getDisplayMetrics().widthPixels;
        int screenH = activity.getResources().getDisplayMetrics().heightPixels;
        FrameLayout.LayoutParams sheetLp;
        if (isWideLayout) {
            // Example: a 2000-pixel-tall screen gives a card 1560 pixels tall (78%) or a bottom
            // sheet 1640 pixels tall (82%).
            int sheetW = Math.min(UiUtils.dp(activity, 480), screenW);
            sheetLp = new FrameLayout.LayoutParams(sheetW, (int) (screenH * 0.78f), Gravity.CENTER);
        } else {
            sheetLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (screenH * 0.82f),
                    Gravity.BOTTOM);
        }
        rootLayout.addView(sheet, sheetLp);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        ((FrameLayout) sheet).addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Added to the sheet after the content column, so it draws on top in the sheet's
        // bottom-end corner.
        TextView versionText = new TextView(activity);
        versionText.setText("v" + SdkConfig.SDK_VERSION);
        versionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        versionText.setTextColor(0xFFBDBDBD);
        versionText.setAlpha(0.55f);
        versionText.setIncludeFontPadding(false);
        FrameLayout.LayoutParams vLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        vLp.rightMargin = UiUtils.dp(activity, 12);
        vLp.bottomMargin = UiUtils.dp(activity, 6);
        ((FrameLayout) sheet).addView(versionText, vLp);

        FrameLayout handleRow = new FrameLayout(activity);
        content.addView(handleRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                UiUtils.dp(activity, isWideLayout ? 8 : 16)));

        // The drag handle appears only on the bottom sheet; the card keeps a shorter 8dp top row.
        if (!isWideLayout) {
            handle = new View(activity);
            GradientDrawable handleBg = new GradientDrawable();
            handleBg.setShape(GradientDrawable.RECTANGLE);
            handleBg.setColor(0xFFF0F0F0);
            handleBg.setCornerRadius(UiUtils.dp(activity, 2));
            handle.setBackground(handleBg);
            FrameLayout.LayoutParams handleLp = new FrameLayout.LayoutParams(
                    UiUtils.dp(activity, 36),
                    UiUtils.dp(activity, 4),
                    Gravity.CENTER);
            handleLp.topMargin = UiUtils.dp(activity, 8);
            handleRow.addView(handle, handleLp);
        }

        tabRow = new FrameLayout(activity);
        LinearLayout.LayoutParams tabRowLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                UiUtils.dp(activity, 45));
        content.addView(tabRow, tabRowLp);

        tabScroll = new HorizontalScrollView(activity);
        tabScroll.setHorizontalScrollBarEnabled(false);
        // Stretches tabContainer to the viewport width when the tabs together are narrower than
        // the row.
        tabScroll.setFillViewport(true);
        FrameLayout.LayoutParams scrollLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                UiUtils.dp(activity, 44));
        // Leaves room for the close control, which is 32dp wide with a 12dp end margin, 44dp in
        // total.
        scrollLp.rightMargin = UiUtils.dp(activity, 48);
        tabRow.addView(tabScroll, scrollLp);

        tabContainer = new LinearLayout(activity);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabContainer.setPadding(UiUtils.dp(activity, 20), 0, UiUtils.dp(activity, 8), 0);
        tabScroll.addView(tabContainer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        indicator = new View(activity);
        GradientDrawable indicatorBg = new GradientDrawable();
        indicatorBg.setShape(GradientDrawable.RECTANGLE);
        indicatorBg.setColor(0xFFE8192C);
        indicatorBg.setCornerRadius(UiUtils.dp(activity, 1.5f));
        indicator.setBackground(indicatorBg);
        // Starts at zero width and hidden; updateIndicator sizes and shows it after layout.
        indicator.setVisibility(View.INVISIBLE);
        FrameLayout indicatorHost = new FrameLayout(activity);
        FrameLayout.LayoutParams hostLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                UiUtils.dp(activity, 44));
        // Added after tabScroll, so it draws above the buttons. It sets no click handling, so
        // touches still reach the buttons beneath.
        tabRow.addView(indicatorHost, hostLp);
        indicatorHost.addView(indicator, new FrameLayout.LayoutParams(
                0,
                UiUtils.dp(activity, 3),
                Gravity.BOTTOM | Gravity.START));

        TextView close = new TextView(activity);
        close.setText("✕");
        close.setTextColor(0xFF999999);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        close.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(
                UiUtils.dp(activity, 32),
                UiUtils.dp(activity, 32),
                Gravity.END | Gravity.CENTER_VERTICAL);
        closeLp.rightMargin = UiUtils.dp(activity, 12);
        tabRow.addView(close, closeLp);
        // Like the backdrop, this only reports onClose.
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (listener != null) listener.onClose();
            }
        });
        closeButton = close;

        View divider = new View(activity);
        divider.setBackgroundColor(0xFFF0F0F0);
        // The divider is one pixel high, not one dp.
        content.addView(divider, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1));

        contentContainer = new FrameLayout(activity);
        content.addView(contentContainer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    private void createDialog() {
        // A translucent full-screen theme lets the backdrop and sheet draw their own dimming and
        // shape.
        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // This fires later than the dismissal. Only a dismissal of the dialog still current, such
        // as the back key, reports onClose; after dismiss() it no longer is.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface d) {
                if (listener != null && d == dialog) listener.onClose();
            }
        });

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Keeps the keyboard hidden when the dialog opens, and resizes the window when it does
            // appear, so the sheet is not covered.
            window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dialog.setContentView(rootLayout);
    }

    /**
     * The backdrop fades in over 220ms in both layouts.
     */
    private void animateIn() {
        backdrop.setAlpha(0f);
        backdrop.animate().alpha(1f).setDuration(220).start();

        if (isWideLayout) {
            sheet.setAlpha(0f);
            sheet.setScaleX(0.92f);
            sheet.setScaleY(0.92f);
            sheet.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(220)
                    .setInterpolator(new OvershootInterpolator(0.6f))
                    .start();
            return;
        }

        // Posted because the sheet has no height before layout. If the height is still 0, a
        // 600-pixel start offset is used instead.
        sheet.post(new Runnable() {
            @Override public void run() {
                int h = sheet.getHeight();
                sheet.setTranslationY(h > 0 ? h : 600f);
                sheet.animate()
                        .translationY(0f)
                        .setDuration(250)
                        .setInterpolator(new OvershootInterpolator(0.4f))
                        .start();
            }
        });
    }

    /**
     * Returns before show() has built the row. With an empty tab list currentTab is left as it is,
     * no buttons are made, and refreshContent still loads that tab.
     */
    private void rebuildTabs() {
        if (tabContainer == null) return;
        tabContainer.removeAllViews();

        if (!tabs.contains(currentTab) && !tabs.isEmpty()) {
            currentTab = tabs.get(0);
        }

        for (final PanelType tab : tabs) {
            Button button = new Button(activity);
            button.setAllCaps(false);
            button.setText(getTabTitle(tab));
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            button.setIncludeFontPadding(false);
            button.setBackgroundColor(Color.TRANSPARENT);
            // Removes the default pressed-state elevation animation so the tabs stay flat.
            button.setStateListAnimator(null);
            // Both the TextView and the View minimum height are set to 44dp.
            button.setMinHeight(UiUtils.dp(activity, 44));
            button.setMinimumHeight(UiUtils.dp(activity, 44));
            button.setPadding(UiUtils.dp(activity, 12), 0, UiUtils.dp(activity, 12), 0);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            tabContainer.addView(button, lp);
            // Each listener captures its own tab constant, so a tap selects that tab even after
            // the list is copied again by setTabs.
            button.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { selectTab(tab); }
            });
        }

        // Styles and indicator go first, so the row is settled before placeholders replace the
        // content.
        updateTabStyles();
        refreshContent();
    }

    /**
     * Colors the selected tab red and the others grey, records selectedButton, and snaps the
     * indicator without animation.
     */
    private void updateTabStyles() {
        selectedButton = null;
        // Bounded by both counts, so a mismatch between buttons and tabs cannot index past either.
        for (int i = 0; i < tabContainer.getChildCount() && i < tabs.size(); i++) {
            View child = tabContainer.getChildAt(i);
            if (!(child instanceof Button)) continue;
            Button button = (Button) child;
            boolean selected = tabs.get(i) == currentTab;
            button.setTextColor(selected ? 0xFFE8192C : 0xFF999999);
            if (selected) selectedButton = button;
        }
        updateIndicator(false);
    }

    /**
     * Hides the indicator when no button is selected; otherwise it posts the sizing and
     * positioning work.
     */
    private void updateIndicator(final boolean animate) {
        if (selectedButton == null) {
            indicator.setVisibility(View.INVISIBLE);
            return;
        }
        // Posted because the button has no width or position until layout has run. Calling it
        // straight after adding the buttons would read 0. Only the newest update runs, so an
        // animated one is not preceded by a jump to the same place.
        tabContainer.removeCallbacks(indicatorUpdate);
        tabContainer.post(indicatorUpdate = new Runnable() {
            @Override public void run() {
                // A restyle with no selected tab, or dismiss(), can clear selectedButton before
                // this runs.
                if (selectedButton == null) return;
                int width = selectedButton.getWidth();
                // The bar is the button width less 24dp, but at least 20dp. Example with 1dp as 1
                // pixel: width 100 gives 76; width 40 gives max(20, 16) = 20.
                int indicatorWidth = Math.max(UiUtils.dp(activity, 20), width - UiUtils.dp(activity, 24));
                // The row scrolls so the selected tab sits 24dp from the left edge, clamped to
                // the row's scroll range.
                int scrollX = Math.max(0, Math.min(selectedButton.getLeft() - UiUtils.dp(activity, 24),
                        tabContainer.getWidth() - tabScroll.getWidth()));
                // Center of the button in indicatorHost coordinates, allowing for the container
                // padding and the scroll the row ends at. Example: left 20, container left 0,
                // scroll 0 and width 100 give 70, so the bar starts at 70 - 38 = 32.
                int centerX = selectedButton.getLeft()
                        + tabContainer.getLeft()
                        - scrollX
                        + (width / 2);

                ViewGroup.LayoutParams lp = indicator.getLayoutParams();
                lp.width = indicatorWidth;
                // Reassigning the params makes the view lay out again with the new width.
                indicator.setLayoutParams(lp);
                indicator.setVisibility(View.VISIBLE);

                // The bar is centered under the button: half its width is subtracted from the
                // center.
                float target = centerX - indicatorWidth / 2f;
                if (animate) {
                    indicator.animate().translationX(target).setDuration(180).start();
                } else {
                    indicator.setTranslationX(target);
                }
                // Example with 1dp as 1 pixel: button left 300, container width 600 and row width
                // 400 give min(276, 200) = 200, the farthest the row can scroll.
                tabScroll.smoothScrollTo(scrollX, 0);
            }
        });
    }

    /**
     * Tapping the current tab only refreshes its page in place; if placeholders or an overlay are
     * showing, currentPage is null and nothing happens.
     */
    private void selectTab(PanelType tab) {
        if (tab == currentTab) {
            if (currentPage != null) currentPage.refresh();
            return;
        }
        currentTab = tab;
        updateTabStyles();
        // Replaces the snap update posted by updateTabStyles with an animated one.
        updateIndicator(true);
        if (listener != null) listener.onTabSelected(tab);
        refreshContent();
    }

    /**
     * Each call takes a new generation, swaps in placeholders, and loads currentTab as read when
     * the posted load runs.
     */
    private void refreshContent() {
        final int gen = ++navGeneration;
        clearContent();
        removeOverlay();
        showLoadingPlaceholders();
        mainHandler.post(new Runnable() {
            @Override public void run() {
                // Example: tapping tab A and then B before either load runs posts loads for
                // generations 5 and 6; A's load sees 6 and returns, so only B's page appears.
                if (navGeneration != gen) return;
                showTab(currentTab);
            }
        });
    }

    /**
     * Clearing the container also removes the placeholders. When no page or view is produced, the
     * content area stays empty and currentPage stays null.
     */
    private void showTab(PanelType tab) {
        contentContainer.removeAllViews();
        Panel page = createPage(tab);
        if (page == null) return;
        View view = page.getView();
        if (view == null) return;
        contentContainer.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        currentPage = page;
        // The page receives this dialog only after its view is in place and currentPage points to
        // it.
        page.onAttached(this);
    }

    /**
     * Builds a new page on each call. A type without a case here, PAYMENT among them, gives null,
     * although getTabTitle still titles it.
     */
    private Panel createPage(PanelType type) {
        Context ctx = UiUtils.contextFor(activity);
        switch (type) {
            case ACCOUNT: return new AccountTab(ctx);
            case SUPPORT: return new SupportTab(ctx);
            case IDENTITY: return new IdentityTab(ctx);
            default: return null;
        }
    }

    /**
     * Four 12dp bars with 14dp gaps between them, and none above the first, take 90dp below a 24dp
     * top padding.
     */
    private void showLoadingPlaceholders() {
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(UiUtils.dp(activity, 20), UiUtils.dp(activity, 24),
                UiUtils.dp(activity, 20), 0);
        for (int i = 0; i < 4; i++) {
            View line = UiFactory.createPlaceholderBar(activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    UiUtils.dp(activity, 12));
            // Skipping the first bar keeps the gap only between bars.
            if (i > 0) lp.topMargin = UiUtils.dp(activity, 14);
            wrap.addView(line, lp);
        }
        contentContainer.addView(wrap, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Skips a container already released by dismiss() or not yet built.
     */
    private void clearContent() {
        if (contentContainer == null) return;
        contentContainer.removeAllViews();
        currentPage = null;
    }

    /**
     * Clears the overlay fields even when the container is gone, so a stale pendingAction never
     * runs.
     */
    private void removeOverlay() {
        if (overlayView != null && contentContainer != null) {
            contentContainer.removeView(overlayView);
        }
        overlayView = null;
        pendingAction = null;
    }

    /**
     * Falls back to an empty title when there is no activity or no case for the type.
     */
    private String getTabTitle(PanelType type) {
        if (activity == null) return "";
        switch (type) {
            case ACCOUNT: return activity.getString(StringRes.tab_account);
            case SUPPORT: return activity.getString(StringRes.tab_support);
            case IDENTITY: return activity.getString(StringRes.tab_identity);
            case PAYMENT: return activity.getString(StringRes.tab_payment);
            default: return "";
        }
    }
}
