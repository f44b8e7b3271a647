/*
 * Supplies the account centre's mail page as a fragment. Each onCreateView builds a new
 * MailNotificationView from the fragment's context and attaches it to a HelpCenterDialog made from
 * the fragment's activity with a null second argument. The view is returned directly, so no layout
 * is inflated. MailBoxListener declares a callback that receives an unread count as a String.
 */
package account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import account.ui.MailNotificationView;

import sdk.vlplay.vn.fab.HelpCenterDialog;

/**
 * Mail tab of the account centre. It shows the same mailbox as the help centre's mail panel:
 * the list, mark as read, delete one and delete all.
 */
public class AccountMailBoxFragment extends Fragment {

    /** Implemented by the hosting activity, which shows the given count in its toolbar. */
    public interface MailBoxListener {
        void onUnreadCountChanged(String count);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MailNotificationView mailView = new MailNotificationView(requireContext());
        // The panel asks its host only for the activity its requests run on, so a help centre
        // that is never shown stands as the host here.
        mailView.onAttached(new HelpCenterDialog(requireActivity(), null));
        return mailView;
    }
}
