/*
 * Hosts one visible fragment at a time in a single FrameLayout. It mirrors the fragment manager's
 * back stack in fragmentStack so it can offer back presses to the top fragment. Animation id
 * arrays come from the launching intent or, failing that, from subclass hooks, and drive the
 * activity enter and exit and the per-transaction transitions. The stack is saved under indexed
 * keys and rebuilt on recreation, in which case no new first fragment is created.
 */
package jp.elbeza.ccnmsg.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import java.util.Stack;

import jp.elbeza.ccnmsg.R;

public abstract class CommonFragmentActivity extends CocoBaseActivities.CocoBaseFragmentActivity {
    public static final String ANIMATION_INIT = "animation_init";
    public static final String ANIMATION_END = "animation_end";
    public static final String ANIMATION_TRANS = "animation_trans";
    private static final String STATE_FRAGMENT_STACK = "fragment_stack_";

    /**
     * init and end hold two ids each (enter, exit); trans holds four (enter, exit, popEnter,
     * popExit).
     */
    private int[] initAnimation = null;
    private int[] endAnimation = null;
    private int[] transAnimation = null;

    /**
     * Bottom is the first fragment and top is the visible one. The first fragment is never added
     * to the back stack, so the size is normally one more than the back-stack count.
     */
    private Stack<CommonBaseFragment> fragmentStack=new Stack<CommonBaseFragment>();
    
    protected abstract int[] getInitialAnimationIds();

    protected abstract int[] getEndingAnimationIds();

    protected abstract int[] getTransitionAnimationIds();

    protected abstract Fragment createFirstFragment(Intent intent);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAnimation = getIntent().getIntArrayExtra(ANIMATION_INIT);
        endAnimation = getIntent().getIntArrayExtra(ANIMATION_END);
        transAnimation = getIntent().getIntArrayExtra(ANIMATION_TRANS);
        // Only the initial animation falls back here; end and transition ids are resolved lazily
        // when first needed.
        if(initAnimation == null)
        {
        	initAnimation = getInitialAnimationIds();
        }
        if (initAnimation != null) {
            overridePendingTransition(initAnimation[0], initAnimation[1]);
        }
        // Its id is the container every replace targets.
        FrameLayout ll = new FrameLayout(getBaseContext());
        ll.setId(R.id.i_lay_background);
        setContentView(ll);

        // On recreation this stays null, so the restored fragments are reused rather than a new
        // first one being created.
        Fragment fragment = savedInstanceState == null ? createFirstFragment(getIntent()) : null;
        if (savedInstanceState != null) {
            // Reads fragment_stack_0, fragment_stack_1 and so on until the first missing key,
            // keeping bottom-to-top order.
            for (int i = 0; ; i++) {
                Fragment restored = getSupportFragmentManager().getFragment(savedInstanceState, STATE_FRAGMENT_STACK + i);
                if (restored == null) {
                    break;
                }
                fragmentStack.push((CommonBaseFragment)restored);
            }
        }
        
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.i_lay_background, fragment).commit();
            fragmentStack.push((CommonBaseFragment)fragment);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Index 0 is the bottom, matching the order the restore loop pushes them back in.
        for (int i = 0; i < fragmentStack.size(); i++) {
            getSupportFragmentManager().putFragment(outState, STATE_FRAGMENT_STACK + i, fragmentStack.get(i));
        }
    }

    public void startFragment(CommonBaseFragment fragment, Bundle args) {
        if (args != null) {
            fragment.setArguments(args);
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        setCustomAnimations(ft);
        // Adding to the back stack lets back return to the previous fragment; the push keeps the
        // mirror in step.
        ft.replace(R.id.i_lay_background, fragment).addToBackStack(null).commit();
        fragmentStack.push((CommonBaseFragment)fragment);

    }

    public void finishFragment() {
        // An empty back stack means only the first fragment remains, so closing it closes the
        // activity.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
            fragmentStack.pop();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish, since overridePendingTransition must follow finish to apply.
        setEndingTransition();
    }

    @Override
    public void onBackPressed() {
        // The top fragment gets the first chance to consume the press.
        if (fragmentStack.size() > 0) {
            CommonBaseFragment frag = fragmentStack.peek();
            if(frag != null)
            {
            	if (frag.onBackPressed()) {
            		return;
            	}
            }
        }
        // The count is read before super pops. A count of 0 means the activity is closing and gets
        // the ending transition; otherwise one entry was popped and the mirror drops its top.
        int cnt = getSupportFragmentManager().getBackStackEntryCount();
        super.onBackPressed();
        if (cnt == 0) {
            setEndingTransition();
        } else {
            fragmentStack.pop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fragmentStack != null) {
            fragmentStack.clear();
        }
    }

    private void setEndingTransition() {
        if (endAnimation == null) {
            endAnimation = getEndingAnimationIds();
        }
        if (endAnimation != null) {
            overridePendingTransition(endAnimation[0], endAnimation[1]);
        }
    }

    private void setCustomAnimations(FragmentTransaction ft) {
        if (transAnimation == null) {
            transAnimation = getTransitionAnimationIds();
        }
        if (transAnimation != null) {
            // A transition array must hold at least four ids, or this throws
            // ArrayIndexOutOfBoundsException.
            ft.setCustomAnimations(transAnimation[0], transAnimation[1], transAnimation[2], transAnimation[3]);
        }
    }
}
