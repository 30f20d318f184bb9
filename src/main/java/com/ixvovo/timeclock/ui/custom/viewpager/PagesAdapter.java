/*
 * Keeps two parallel lists, pages and tags, which must stay the same length and order: every add
 * and remove changes both at one index. ViewPager asks instantiateItem for a fragment, which is
 * found by its tag or created and added to the pager's container. destroyItem detaches or removes
 * it, and getItemPosition maps a fragment back to its new index after a change. setPrimaryItem
 * tracks the shown fragment and moves options-menu visibility to it. Both lists are saved and
 * restored as one Bundle, so fragments the FragmentManager restores under their tags are found
 * again.
 */
package com.ixvovo.timeclock.ui.custom.viewpager;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import com.ixvovo.timeclock.model.WebPage;
import com.ixvovo.timeclock.ui.home.HomeFragment;
import com.ixvovo.timeclock.ui.page.PageFragment;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Pager adapter of WebPages, one fragment a page. Each fragment is tagged with its page's own tag,
 * not its position, so inserting or removing a page leaves every other page its fragment.
 */
public class PagesAdapter extends PagerAdapter {

    private static final String KEY_PAGES = "pages";
    private static final String KEY_TAGS = "tags";

    private final FragmentManager fragmentManager;
    private Fragment currentFragment;

    /**
     * Protected so the subclass can look pages up by position; index i here always pairs with
     * index i in tags.
     */
    protected ArrayList<WebPage> pages = new ArrayList<>();
    private ArrayList<String> tags = new ArrayList<>();

    public PagesAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    protected int addPage(int position, WebPage webPage) {
        pages.add(position, webPage);
        // A fresh random tag names the page's fragment, so it stays with the page however many
        // pages are later inserted before it.
        tags.add(position, UUID.randomUUID().toString());
        notifyDataSetChanged();
        return position;
    }

    /**
     * Returns the position the page had, or -1 when it is not here.
     */
    public int removePage(WebPage webPage) {
        // indexOf relies on WebPage equality; if two equal pages are held, only the first is
        // removed, along with its tag.
        int position = pages.indexOf(webPage);
        if (position >= 0) {
            pages.remove(position);
            tags.remove(position);
            notifyDataSetChanged();
        }
        return position;
    }

    /**
     * Returns the page's position, or -1 when it is not here.
     */
    public int getPosition(WebPage webPage) {
        return pages.indexOf(webPage);
    }

    public Fragment getFragment(int position) {
        // Out-of-range positions, including any position on an empty adapter, give null rather
        // than an exception.
        if (position < 0 || position >= tags.size()) {
            return null;
        }
        // Also null when no fragment has been added under that tag yet, which is what makes
        // instantiateItem create one.
        return fragmentManager.findFragmentByTag(tags.get(position));
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment fragment = getFragment(position);
        if (fragment == null) {
            WebPage webPage = pages.get(position);
            fragment = webPage.isHome() ? HomeFragment.newInstance() : PageFragment.newInstance(webPage);
            // Committed at once, so the fragment is in the manager when this returns; the
            // AllowingStateLoss form does not throw if the activity's state was already saved.
            fragmentManager.beginTransaction().add(container.getId(), fragment, tags.get(position)).commitNowAllowingStateLoss();
        } else if (fragment.isDetached()) {
            // A detached fragment still holds its state; attaching rebuilds its view instead of
            // making a new fragment.
            fragmentManager.beginTransaction().attach(fragment).commitNowAllowingStateLoss();
        }
        // Only the shown page adds to the options menu.
        fragment.setMenuVisibility(fragment == currentFragment);
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Fragment fragment = (Fragment) object;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // A page still here keeps its fragment for when it comes back; a removed page's goes.
        if (tags.contains(fragment.getTag())) {
            transaction.detach(fragment);
        } else {
            transaction.remove(fragment);
        }
        transaction.commitNowAllowingStateLoss();
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The pager calls this repeatedly with the same object, so the check limits menu
        // visibility changes to real switches of the shown page.
        if (object != currentFragment) {
            if (currentFragment != null) {
                currentFragment.setMenuVisibility(false);
            }
            currentFragment = (Fragment) object;
            currentFragment.setMenuVisibility(true);
        }
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // For example, after a page is inserted at 0, a fragment whose tag was at 2 now reports 3
        // and the pager moves it; a removed page's tag is gone, so POSITION_NONE makes the pager
        // destroy its fragment.
        int position = tags.indexOf(((Fragment) object).getTag());
        return position < 0 ? POSITION_NONE : position;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        // putParcelableArrayList needs Parcelable elements, so WebPage must stay Parcelable for
        // state saving to compile.
        state.putParcelableArrayList(KEY_PAGES, pages);
        state.putStringArrayList(KEY_TAGS, tags);
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // The class loader is set before any read so the Bundle can unparcel WebPage, an app
            // class.
            bundle.setClassLoader(loader);
            // The restored lists replace the current ones whole; their tags are the ones restored
            // fragments carry, so getFragment finds those fragments again.
            pages = bundle.getParcelableArrayList(KEY_PAGES);
            tags = bundle.getStringArrayList(KEY_TAGS);
            notifyDataSetChanged();
        }
    }
}
