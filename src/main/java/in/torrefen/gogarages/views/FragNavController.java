// One fragment stack per bottom tab in a single container.
package in.torrefen.gogarages.views;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the top fragment of the current tab is attached; the others stay in the FragmentManager
 * detached, under the tags kept in each tab's stack. A tab's root is made on its first switchTab.
 */
public class FragNavController {

    /**
     * This key and the two below are read back in the constructor, so the saving and the restoring
     * must use the same keys.
     */
    private static final String KEY_CURRENT_TAB = "FragNavController.currentTab";
    private static final String KEY_TAG_COUNT = "FragNavController.tagCount";
    /**
     * The tab index is appended to this key. Tab 2, for example, is saved under
     * FragNavController.stack2.
     */
    private static final String KEY_STACK = "FragNavController.stack";

    /**
     * Tells onFragmentTransaction whether a fragment went on or came off the current tab.
     */
    public enum TransactionType {
        PUSH,
        POP
    }

    public interface TransactionListener {
        void onTabTransaction(Fragment fragment, int index);

        void onFragmentTransaction(Fragment fragment, TransactionType transactionType);
    }

    public interface RootFragmentListener {
        /**
         * Called for a tab on its first switchTab, and again whenever that tab's stack is empty or
         * its top no longer resolves.
         */
        Fragment getRootFragment(int index);
    }

    private final FragmentManager fragmentManager;
    private final int containerId;
    private final TransactionListener transactionListener;
    private final RootFragmentListener rootFragmentListener;
    /** Per tab, the tags of its fragments, root first. */
    private final List<ArrayList<String>> stacks = new ArrayList<>();
    /**
     * The value is -1 until the first switchTab or a restored state. pushFragment, popFragments,
     * clearStack and isRootFragment index stacks with it, so they need a switchTab first.
     */
    private int currentTab = -1;
    /**
     * The count runs across all tabs and is saved, so a restored controller never reuses a tag the
     * FragmentManager still holds.
     */
    private int tagCount;

    private FragNavController(Builder builder) {
        fragmentManager = builder.fragmentManager;
        containerId = builder.containerId;
        transactionListener = builder.transactionListener;
        rootFragmentListener = builder.rootFragmentListener;
        for (int i = 0; i < builder.numberOfTabs; i++) {
            stacks.add(new ArrayList<String>());
        }
        // The FragmentManager restores the fragments themselves; this restores which tag is where.
        Bundle saved = builder.savedInstanceState;
        if (saved != null) {
            currentTab = saved.getInt(KEY_CURRENT_TAB, -1);
            tagCount = saved.getInt(KEY_TAG_COUNT);
            for (int i = 0; i < stacks.size(); i++) {
                ArrayList<String> tags = saved.getStringArrayList(KEY_STACK + i);
                if (tags != null) {
                    // A restored list replaces the empty one. A tab with nothing saved stays empty
                    // and gets a new root on its first switch.
                    stacks.set(i, tags);
                }
            }
        }
    }

    public static Builder newBuilder(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
        return new Builder(savedInstanceState, fragmentManager, containerId);
    }

    /**
     * Shows the top of tab index, making its root the first time. The listener is told even when
     * the tab was already shown.
     */
    public void switchTab(int index) {
        Fragment current = getCurrentFragment();
        // The branch also runs for the tab already shown when its top fragment can't be found,
        // which rebuilds that tab from a new root.
        if (index != currentTab || current == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (current != null) {
                // Detach destroys the view but keeps the fragment and its state in the
                // FragmentManager, so the tab can come back as it was.
                transaction.detach(current);
            }
            currentTab = index;
            Fragment top = getCurrentFragment();
            if (top != null) {
                transaction.attach(top);
            } else {
                ArrayList<String> stack = stacks.get(index);
                // Drops any tags that no longer find a fragment, so the tab restarts from a single
                // new root.
                stack.clear();
                String tag = newTag();
                stack.add(tag);
                transaction.add(containerId, rootFragmentListener.getRootFragment(index), tag);
            }
            commit(transaction);
        }
        if (transactionListener != null) {
            // getCurrentFragment is read after the commit has run, so the listener gets the
            // fragment now on screen.
            transactionListener.onTabTransaction(getCurrentFragment(), index);
        }
    }

    public void pushFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // There must already be a current fragment, so switchTab has to come first.
        transaction.detach(getCurrentFragment());
        String tag = newTag();
        // The tag goes on the current tab's stack only, and the other tabs' stacks are not
        // touched.
        stacks.get(currentTab).add(tag);
        transaction.add(containerId, fragment, tag);
        commit(transaction);
        if (transactionListener != null) {
            transactionListener.onFragmentTransaction(fragment, TransactionType.PUSH);
        }
    }

    public void popFragment() {
        popFragments(1);
    }

    /**
     * Removes up to depth fragments from the current tab; its root always stays.
     */
    public void popFragments(int depth) {
        ArrayList<String> stack = stacks.get(currentTab);
        // Capping the count at size - 1 keeps the root. With 4 entries, popFragments(10) removes
        // 3. With only the root, count is 0 and nothing happens, and the listener is not called.
        int count = Math.min(depth, stack.size() - 1);
        if (count <= 0) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < count; i++) {
            // Each pass takes the tag off the stack as it removes the fragment, so
            // getCurrentFragment after the loop sees the new top.
            transaction.remove(fragmentManager.findFragmentByTag(stack.remove(stack.size() - 1)));
        }
        Fragment top = getCurrentFragment();
        // The new top was detached when something was pushed over it, so it is attached again to
        // rebuild its view.
        transaction.attach(top);
        commit(transaction);
        if (transactionListener != null) {
            transactionListener.onFragmentTransaction(top, TransactionType.POP);
        }
    }

    /**
     * Pops the current tab down to its root.
     */
    public void clearStack() {
        // size - 1 is the number of fragments above the root, so the pop leaves only the root. On
        // a tab holding only its root it does nothing.
        popFragments(stacks.get(currentTab).size() - 1);
    }

    public boolean isRootFragment() {
        // Also true for a tab with an empty stack.
        return stacks.get(currentTab).size() <= 1;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_CURRENT_TAB, currentTab);
        outState.putInt(KEY_TAG_COUNT, tagCount);
        for (int i = 0; i < stacks.size(); i++) {
            // Writes one key per tab, matching the constructor's reading loop.
            outState.putStringArrayList(KEY_STACK + i, stacks.get(i));
        }
    }

    /**
     * The top fragment of the current tab, or null before the first switchTab.
     */
    private Fragment getCurrentFragment() {
        if (currentTab < 0 || stacks.get(currentTab).isEmpty()) {
            return null;
        }
        ArrayList<String> stack = stacks.get(currentTab);
        return fragmentManager.findFragmentByTag(stack.get(stack.size() - 1));
    }

    private String newTag() {
        // The tag uses the value before the increment, so the first tag is FragNavController.0,
        // then FragNavController.1.
        return "FragNavController." + tagCount++;
    }

    /**
     * Runs the transaction at once, so the new fragment is current when the listener is told.
     */
    private void commit(FragmentTransaction transaction) {
        // commit throws IllegalStateException once the host's state is saved, so navigation must
        // happen before then.
        transaction.commit();
        // This call runs the queued transaction synchronously. It must not be made while the
        // FragmentManager is already running transactions.
        fragmentManager.executePendingTransactions();
    }

    public static class Builder {
        private final Bundle savedInstanceState;
        private final FragmentManager fragmentManager;
        private final int containerId;
        private TransactionListener transactionListener;
        private RootFragmentListener rootFragmentListener;
        /**
         * This stays 0 unless rootFragmentListener is called, and then the controller has no
         * stacks at all.
         */
        private int numberOfTabs;

        private Builder(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
            this.savedInstanceState = savedInstanceState;
            this.fragmentManager = fragmentManager;
            this.containerId = containerId;
        }

        public Builder transactionListener(TransactionListener transactionListener) {
            this.transactionListener = transactionListener;
            return this;
        }

        /**
         * numberOfTabs sets how many stacks are made, so every index given to switchTab must be
         * below it.
         */
        public Builder rootFragmentListener(RootFragmentListener rootFragmentListener, int numberOfTabs) {
            this.rootFragmentListener = rootFragmentListener;
            this.numberOfTabs = numberOfTabs;
            return this;
        }

        public FragNavController build() {
            return new FragNavController(this);
        }
    }
}
