/*
 * Feeds the account centre's ViewPager. getItem creates a fresh fragment for a position, and
 * getCount returns the count given at construction. Every position past 1 yields a support
 * fragment, so a count above 3 repeats that page and a count below 3 leaves later pages out.
 * SupportFragment builds a SupportTab in code and attaches it the same way the mail fragment does.
 */
package adapter;

import account.AccountInfoFragment;
import account.AccountMailBoxFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.support.SupportTab;

import sdk.vlplay.vn.fab.HelpCenterDialog;

/**
 * Pages of the account centre, in tab order: personal (0), mail (1) and support (2).
 */
public class AccountPagerAdapter extends FragmentPagerAdapter {

    private final int tabCount;

    public AccountPagerAdapter(FragmentManager fm, Context context, int tabCount) {
        // Only the visible page reaches RESUMED. The other created pages stop at STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.tabCount = tabCount;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when its FragmentManager holds no fragment for the
        // position, so a page is not rebuilt on every swipe.
        switch (position) {
            case 0:
                return new AccountInfoFragment();
            case 1:
                return new AccountMailBoxFragment();
            default:
                return new SupportFragment();
        }
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    /**
     * Support tab: the help centre's support panel (ticket list, ticket detail, new ticket).
     */
    public static class SupportFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            SupportTab supportView = new SupportTab(requireContext());
            // As in the mail tab, the panel only takes its host's activity, so a help centre that
            // is never shown stands as the host.
            supportView.onAttached(new HelpCenterDialog(requireActivity(), null));
            return supportView;
        }
    }
}
