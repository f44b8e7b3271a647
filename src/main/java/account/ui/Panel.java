/*
 * Declares what a help-center page gives its dialog: a root view, an attach step that receives the
 * dialog, and an entry point for reloading.
 */
package account.ui;

import android.view.View;

import sdk.vlplay.vn.fab.HelpCenterDialog;

/**
 * A page of the help-center dialog. The dialog adds getView() to its content area, then calls
 * onAttached with itself; a tap on the tab that is already selected calls refresh().
 */
public interface Panel {

    View getView();

    /**
     * Called once the view is attached, with the dialog that hosts the page. Pages build their
     * content here.
     */
    void onAttached(HelpCenterDialog dialog);

    void refresh();
}
