/*
 * Supplies the login screen's two tab fragments and wires one shared listener into whichever
 * instances the pager ends up showing. getItem creates bare fragments and never sets the listener.
 * Wiring happens only in instantiateItem, which also records the login tab that getLoginFragment
 * returns.
 */
package adapter;

import account.LoginTabFragment;
import account.SignupTabFragment;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pages of the login screen: position 0 is the login tab, 1 the signup tab. Both tabs report to
 * the same listener.
 */
public class LoginPagerAdapter extends FragmentPagerAdapter {

    private final int tabCount;
    /**
     * Passed to a tab on every instantiateItem, so a fragment the manager recreates gets it again.
     */
    private final LoginTabFragment.LoginListener listener;

    /**
     * Overwritten each time position 0 is instantiated, and stays null until then.
     */
    @Nullable
    private LoginTabFragment loginFragment;

    public LoginPagerAdapter(FragmentManager fm, Context context, int tabCount, LoginTabFragment.LoginListener listener) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.tabCount = tabCount;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Every position other than 0, including positions past 1, gives a signup tab.
        if (position == 0) {
            return new LoginTabFragment();
        }
        return new SignupTabFragment();
    }

    /**
     * Also runs for fragments the FragmentManager restored after a recreation, so the listener
     * and the login tab reference are set on the instances actually shown.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // super returns the fragment the FragmentManager already holds for this position, or else
        // one made by getItem.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if (fragment instanceof LoginTabFragment) {
            loginFragment = (LoginTabFragment) fragment;
            loginFragment.setListener(listener);
        } else if (fragment instanceof SignupTabFragment) {
            ((SignupTabFragment) fragment).setListener(listener);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    /** The login tab, or null before it has been created. */
    @Nullable
    public LoginTabFragment getLoginFragment() {
        return loginFragment;
    }
}
