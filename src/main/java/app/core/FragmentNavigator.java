/*
 * Routes the app's fragments by string tag into two containers: a main container whose history is
 * kept in a private list, and a message container for app-message tags. Public show, hide and pop
 * requests spin until MyApplication reports a current activity, then run performShow, performHide
 * or performPop on the UI thread. Tags are ranked into levels from resource arrays, and the level
 * decides the step: going deeper pushes the current fragment, going shallower pops back, and the
 * search fragment resets the history. Fragments are cached by tag, with saved state kept for
 * rebuilding, and navigations advance a stored interstitial counter.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.app.lifecycle.FragmentLifecycleListener;
import app.findroute.AboutFragment;
import app.findroute.AppDataUpdatingFragment;
import app.findroute.FindRouteFragment;
import app.findroute.LinesMainFragment;
import app.findroute.ServiceAlertsFragment;

import com.fenvozo.android.libraries.model.android.MyApplication;
import com.fenvozo.android.libraries.utils.ads.admob.AdManager;
import com.fenvozo.orariGTT.OrariGTT;
import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.View.BipCardFragment;
import com.fenvozo.orariGTT.View.MapFragment;
import com.fenvozo.orariGTT.View.SearchFragment;
import com.google.android.gms.ads.AdListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("ALL")
public class FragmentNavigator implements FragmentLifecycleListener
{
    /**
     * Tags shown in the message container instead of the main one; their branch in performShow
     * skips levels, back stack and ad counter, and they are the only tags performHide acts on.
     */
    private String[] appMessageTags = null;
    /**
     * Static, so these monitors are shared by every navigator instance; show, hide, pop and state
     * saving each use their own.
     */
    private static final Object showLock = new Object();
    private static final Object hideLock = new Object();
    private static final Object saveStateLock = new Object();
    private static final Object popLock = new Object();

    /**
     * Level lists read from resources: zero is shallowest, then first and second, and
     * compareFragmentLevels ranks top-level tags above all as 100. A tag in several lists takes
     * the first match in zero, first, second, top order.
     */
    private String[] zeroLevelTags = null;
    private String[] firstLevelTags = null;
    private String[] secondLevelTags = null;
    private String[] topLevelTags = null;


    /**
     * Start time of the latest spin for an activity, used only to build the elapsed-time text.
     */
    private double lockStartTime;
    private FragmentActivity activity = null;

    /**
     * App-message tags go into the second container; all other tags replace the main one.
     */
    private int mainContainerId = R.id.main_fragment_container;
    private int appMessageContainerId = R.id.app_message_fragment_container;
    private SharedPreferences preferences = null;

    /**
     * Fetched again from the activity at the start of each perform method and of state saving, so
     * transactions use the current activity's manager.
     */
    private FragmentManager fragmentManager = null;
    /**
     * Tag to live fragment, filled by createFragment and showSpecialFragment; an entry is removed
     * only when that same instance is destroyed.
     */
    private HashMap fragmentCache = new HashMap<String, Fragment>();
    /**
     * Tag to the state captured by saveCurrentFragmentState; createFragment applies it when a
     * fragment has to be rebuilt. Entries are overwritten, never removed.
     */
    private HashMap savedStates = new HashMap<String, Fragment.SavedState>();
    /**
     * History of BackStackEntry objects with the last one on top; transactions are committed
     * without the framework back stack, so this list is the only record.
     */
    private List backStack = new ArrayList<BackStackEntry>();
    /**
     * Tag of the fragment in the main container, null until one is shown; the message branch of
     * performShow does not change it.
     */
    private String currentTag = null;

    /**
     * Null until initAds runs, and every ad step checks it first.
     */
    private AdManager adManager = null;
    private boolean adsEnabled = true;

    /**
     * Reads tag arrays and preferences through MyApplication.getInstance(), so the application
     * must exist before a navigator is built.
     */
    public FragmentNavigator()
    {
            appMessageTags = MyApplication.getInstance().getResources().getStringArray(R.array.app_message_fragment_tags);
            zeroLevelTags = MyApplication.getInstance().getResources().getStringArray(R.array.zero_level_fragment_tags);
            firstLevelTags = MyApplication.getInstance().getResources().getStringArray(R.array.first_level_fragment_tags);
            secondLevelTags = MyApplication.getInstance().getResources().getStringArray(R.array.second_level_fragment_tags);
            topLevelTags = MyApplication.getInstance().getResources().getStringArray(R.array.top_level_fragment_tags);

            // Private preferences file whose int entry keeps the interstitial counter between
            // runs.
            preferences = MyApplication.getInstance().getSharedPreferences(MyApplication.getInstance().getResources().getString(R.string.USER_INTERFACE_PREFERENCES), Context.MODE_PRIVATE);
    }

    /**
     * Captures the state of the current tag's cached fragment, but only while the fragment manager
     * still holds a fragment under that tag; on failure the older state in savedStates stays.
     */
    private void saveCurrentFragmentState()
    {
        synchronized (saveStateLock)
        {
            if (activity == null)
                return;

            fragmentManager = activity.getSupportFragmentManager();

            if (fragmentManager == null)
                return;

            Fragment cachedFragment = (Fragment) fragmentCache.get(currentTag);
            if(cachedFragment != null) //did we even had one?
            {
                    Fragment currentFragment = null;
                    if(fragmentManager != null)
                        currentFragment = fragmentManager.findFragmentByTag(currentTag);

                    if (currentFragment != null)
                    {
                        try
                        {
                            // saveFragmentInstanceState throws when the fragment is not added to
                            // this manager, and the catch absorbs that.
                            Fragment.SavedState fragState = fragmentManager.saveFragmentInstanceState(cachedFragment);
                            savedStates.put(currentTag, fragState);
                        }
                        catch(Exception ex)
                        {
                            ex.toString();
                        }
                    }
            }
            saveStateLock.notify();
        }
    }

    /**
     * Applies one show request on the UI thread, its only caller being the runOnUiThread lambda in
     * showFragment. Message tags and search fragments take their own branches; for the rest the
     * level comparison chooses push, replace or pop.
     */
    private void performShow(String tag, Fragment fragment) {

        synchronized (showLock)
        {
            if(activity == null)
                return;

            fragmentManager = activity.getSupportFragmentManager();

            if (fragmentManager == null)
                return;

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Default animations for the main container; the message branch overrides them with
            // top slides unless the activity is finishing.
            transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

            if(isAppMessageTag(tag) && (activity != null))
            {
                if(!activity.isFinishing())
                {
                    transaction.setCustomAnimations(androidx.appcompat.R.anim.abc_slide_in_top, androidx.appcompat.R.anim.abc_slide_out_top,androidx.appcompat.R.anim.abc_slide_in_top, androidx.appcompat.R.anim.abc_slide_out_top);
                    try
                    {
                        transaction.replace(appMessageContainerId, fragment, tag).commitAllowingStateLoss();
                    }
                    catch(Exception ex)
                    {
                        ex.toString();
                    }
                    return;
                }
            }
            // SearchFragment always replaces the main container, even under the same tag. It skips
            // the level rules and the ad counter, and empties the back stack.
            if (fragment instanceof SearchFragment)
            {
                if (activity != null) {
                    if (!activity.isFinishing())
                    {
                        try {
                            transaction.replace(mainContainerId, fragment, tag).commitAllowingStateLoss();
                            currentTag = tag;
                            // Home is the bottom level: going there drops every stored entry.
                            clearBackStack();
                        } catch (Exception ex) {
                            ex.toString();
                        }
                        return;
                    }
                }
            }

            if(currentTag != null && currentTag.equals(tag)) //avoid filling backstack of
                //the same object
                return;

            // Counted before the level decision, so a request counts even when it ends in a pop or
            // no transaction; a shallower request also counts once per pop, since performPop
            // updates the counter too.
            updateInterstitialCounter(tag);

            boolean dynamicAdd = false;
            // Example: a first-level current tag and a second-level new tag give -1 (push), equal
            // levels give 0 (replace), and a zero-level new tag gives 1 (pop).
            int levelDifference = compareFragmentLevels(currentTag, tag);

            // Only -1 and 0 set dynamicAdd, and only 0 checks for a live, non-finishing activity;
            // 1 is handled after the transaction block.
            switch(levelDifference)
            {
                case -1:
                    dynamicAdd = true;
                    break;
                case 0:
                    //check if is allowed to change state of activity
                    if(activity == null)
                        break;

                    else if(activity.isFinishing())
                        break;

                    else
                        dynamicAdd = true;
            }

            if(dynamicAdd)
                {
                try
                {
                    // Committed outside the framework back stack and allowing state loss, so the
                    // replace can run after the activity has saved its state.
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit).replace(mainContainerId, fragment, tag).commitAllowingStateLoss();

                    // The pushed fragment is null when the cache has none for currentTag;
                    // performPop then rebuilds it from savedStates. An exception in the commit
                    // skips both the push and the tag change.
                    if(levelDifference == -1) // new fragment is deeper: push the current one onto the back stack
                        backStack.add(new BackStackEntry((Fragment)fragmentCache.get(currentTag), currentTag));

                    currentTag = tag;
                }
                catch(Exception ex)
                {
                    ex.toString();
                }

            }

            if(levelDifference == 1) // new fragment is shallower: pop back to its level
            {
                // Example: current level 2 and new level 0 give 2 pops. The pops land on stored
                // entries; when that is not tag, tag then replaces it at the same level. A
                // top-level current tag counts as -1 here, so nothing is popped. With currentTag
                // null, the comparison gives 1 and this gives -1, so nothing is added or popped.
                int levelDiff = levelDifference(currentTag, tag);
                // Being on the UI thread, each popBackStack runs performPop at once, so currentTag
                // already reflects the pops at the check below.
                for(int i = 0; i < levelDiff; i++)
                    popBackStack();

                // If the pops land on a different tag, a fresh show request then shows the wanted
                // one.
                if (levelDiff > 0 && !tag.equals(currentTag))
                    showFragment(tag);
                return;
            }
            else if((currentTag != null) && (currentTag.equals(activity.getString(R.string.mainFragmentTag))))
            {
                clearBackStack();
            }

            showLock.notify();
        }
    }


    /**
     * Acts only once something has been shown: spins for an activity, then asks the UI thread to
     * save the current fragment's state. On the UI thread the save runs at once; from another
     * thread it is posted ahead of the show that showFragment posts next.
     */
    private void waitForActivity()
    {

        if (currentTag != null)
        {
            lockStartTime = System.currentTimeMillis();
            // busy-wait until the application has a current activity
            while((activity = MyApplication.getInstance().getActivity()) == null) {}

            StringBuilder sb = new StringBuilder();
            sb.append("I was locked for: ").append(System.currentTimeMillis() - lockStartTime).append("ms.");

            if (activity != null)
            {

                synchronized (saveStateLock)
                {
                    activity.runOnUiThread(() -> {

                        saveCurrentFragmentState();
                    });

                    saveStateLock.notify();
                }
            }
        }
    }

    /**
     * Advances the stored navigation counter and shows the interstitial once it has reached 5, ads
     * are enabled, one is loaded, the target is not the about screen and something is already
     * current. Example: 5 with the ad shown becomes -1 then 0; 5 without an ad becomes 6 and keeps
     * rising until one can show.
     */
    private void updateInterstitialCounter(String tag)
    {
        // A missing value reads as 0, so five counted navigations pass before the sixth can show
        // the first ad.
        int currentVal = preferences.getInt(MyApplication.getInstance().getResources().getString(R.string.InterstitialAdIntervalCurrentValue), 0);
        StringBuilder sb = new StringBuilder();
        sb.append("CurrentVal (Interstitial Ad): ").append(currentVal);

        if(currentVal >= 5 && adsEnabled) // interstitial is shown once the counter reaches 5
        {
            if(adManager != null)
            {
                if(adManager.getInterstitialAd() != null)
                {
                    if (adManager.getInterstitialAd().isLoaded())
                    {
                        if((tag != null) && (!tag.equals(MyApplication.getInstance().getString(R.string.aboutFragmentTag))))
                        {
                            if(currentTag != null)
                            {
                                adManager.getInterstitialAd().show(activity);

                                // counter restarts from 0 after the ad is shown
                                currentVal = -1;
                            }
                        }
                    }

                }
            }
        }

        // Caps growth while no ad can show: 101 resets to 6 and is stored as 7, still above the
        // threshold.
        if(currentVal > 100)
            currentVal = 6;

        ++currentVal;

        preferences.edit().putInt(MyApplication.getInstance().getResources().getString(R.string.InterstitialAdIntervalCurrentValue), currentVal).apply();
    }


    // -1: new tag is deeper than the current one, 0: same level, 1: new tag is shallower
    private int compareFragmentLevels(String currentTag, String newTag)
    {

        // No current tag counts as shallower, sending performShow to its pop branch; a null new
        // tag counts as deeper.
        if(currentTag == null)
            return 1;

        if(newTag == null)
            return -1;

                // Unlisted tags keep level -1, below zero level.
                int currentLevel = -1;
                if(isZeroLevelTag(currentTag))
                {
                    currentLevel = 0;
                }
                else if(isFirstLevelTag(currentTag))
                {
                    currentLevel = 1;
                }
                else if(isSecondLevelTag(currentTag))
                {
                    currentLevel = 2;
                }
                else if(isTopLevelTag(currentTag))
                {
                    currentLevel = 100;
                }


                int newLevel = -1;
                if(isZeroLevelTag(newTag))
                {
                    newLevel = 0;
                }
                else if(isFirstLevelTag(newTag))
                {
                    newLevel = 1;
                }
                else if(isSecondLevelTag(newTag))
                {
                    newLevel = 2;
                }
                else if(isTopLevelTag(newTag))
                {
                    newLevel = 100;
                }

                    if(currentLevel < newLevel)
                        return -1; //meaning currentLevel lower than new level, so its pushed to the backstack
                    else if (currentLevel == newLevel)
                        return 0; // same level
                    else
                        return 1; // new level is shallower

    }

    /**
     * Number of levels to pop for performShow: current level minus new level, with top-level and
     * unlisted tags both at -1. Example: current second-level, new zero-level gives 2; the reverse
     * gives -2, which the pop loop treats as no pops.
     */
    private int levelDifference(String currentTag, String newTag)
    {
        if(currentTag == null)
            return -1;

        if(newTag == null)
            return 1;

        int currentLevel = isZeroLevelTag(currentTag) ? 0 : isFirstLevelTag(currentTag) ? 1 : isSecondLevelTag(currentTag) ? 2 : -1;



        int newLevel = -1;
        if(isZeroLevelTag(newTag))
        {
            newLevel = 0;
        }
        else if(isFirstLevelTag(newTag))
        {
            newLevel = 1;
        }
        else if(isSecondLevelTag(newTag))
        {
            newLevel = 2;
        }



        return currentLevel - newLevel;

    }


    /**
     * Builds the fragment for a known tag through its factory, passing this navigator, applies any
     * saved state and caches it under the tag. Unknown or null tags return null and cache nothing,
     * so showFragment and performPop then do nothing.
     */
    private Fragment createFragment(String tag, Fragment.SavedState fragState)
    {
        Fragment result = null;


        if(tag == null)
            return null;

            if (tag.equals(MyApplication.getInstance().getString(R.string.mainFragmentTag))) {
                Fragment fragment = SearchFragment.Companion.newInstance(this);

                // Initial saved state has to be set before the fragment is added, so it is applied
                // here at creation.
                if (fragState != null)
                    fragment.setInitialSavedState(fragState);

                fragmentCache.put(tag, fragment);
                result = fragment;
            } else if (tag.equals(MyApplication.getInstance().getString(R.string.linesMainFragmentTag))) {
                Fragment fragment = LinesMainFragment.newInstance(this);

                if (fragState != null)
                    fragment.setInitialSavedState(fragState);

                fragmentCache.put(tag, fragment);
                result = fragment;
            } else if (tag.equals(MyApplication.getInstance().getString(R.string.mapFragmentTag))) {
                Fragment fragment = MapFragment.newInstance(this);
                if (fragState != null)
                    fragment.setInitialSavedState(fragState);

                fragmentCache.put(tag, fragment);
                result = fragment;
            } else if (tag.equals(MyApplication.getInstance().getString(R.string.findRouteMainFragmentTag))) {
                Fragment fragment = FindRouteFragment.newInstance(this);

                if (fragState != null)
                    fragment.setInitialSavedState(fragState);

                fragmentCache.put(tag, fragment);
                result = fragment;
            }else if (tag.equals(MyApplication.getInstance().getString(R.string.serviceAlertsFragmentTag))) {
                Fragment fragment = ServiceAlertsFragment.newInstance(this);

                if (fragState != null)
                    fragment.setInitialSavedState(fragState);

                fragmentCache.put(tag, fragment);
                result = fragment;
            } else if (tag.equals(MyApplication.getInstance().getString(R.string.aboutFragmentTag))) {
                Fragment fragment = AboutFragment.newInstance(this);

                if (fragState != null)
                    fragment.setInitialSavedState(fragState);

                fragmentCache.put(tag, fragment);
                result = fragment;
            } else if (tag.equals(MyApplication.getInstance().getString(R.string.bipCardFragmentTag))) {
                Fragment fragment = BipCardFragment.Companion.newInstance(this, null);

                if (fragState != null)
                    fragment.setInitialSavedState(fragState);

                fragmentCache.put(tag, fragment);
                result = fragment;
            } else if (tag.equals(MyApplication.getInstance().getString(R.string.loadAppDataMessageFragmentTag))) {
                Fragment fragment = AppDataUpdatingFragment.newInstance(this);

                if (fragState != null)
                    fragment.setInitialSavedState(fragState);

                fragmentCache.put(tag, fragment);
                result = fragment;
            }


        return result;
    }

    /**
     * Removes from the end so indices stay valid; an empty list is left as is.
     */
    private void clearBackStack()
    {
        for(int i = backStackSize() - 1; i >= 0; --i)
        {
            backStack.remove(i);
        }
    }

    /**
     * Linear scan; a null tag matches nothing because equals is called on the array entry. The
     * level checks below work the same way on their own lists.
     */
    private boolean isAppMessageTag(String tag)
    {
        for(String appMessageTag : appMessageTags)
        {
            if(appMessageTag.equals(tag))
                return true;
        }

        return false;
    }

    private boolean isFirstLevelTag(String tag)
    {
        for(String firstLevelTag : firstLevelTags)
        {
            if(firstLevelTag.equals(tag))
                return true;
        }

        return false;
    }

    private boolean isSecondLevelTag(String tag)
    {
        for(String secondLevelTag : secondLevelTags)
        {
            if(secondLevelTag.equals(tag))
                return true;
        }

        return false;
    }

    private boolean isTopLevelTag(String tag)
    {
        for(String topLevelTag : topLevelTags)
        {
            if(topLevelTag.equals(tag))
                return true;
        }

        return false;
    }

    private boolean isZeroLevelTag(String tag)
    {
        for(String zeroLevelTag : zeroLevelTags)
        {
            if(zeroLevelTag.equals(tag))
                return true;
        }

        return false;
    }

    /**
     * Acts only on message tags: a fragment with a view slides out and HideAnimationListener
     * commits its removal when the animation ends, while one with no view is removed at once.
     * Other tags, or a tag with no cached fragment, leave the transaction uncommitted.
     */
    private void performHide(String tag) {
        synchronized (hideLock) {
            if (activity == null)
                return;

            fragmentManager = activity.getSupportFragmentManager();

            if (fragmentManager == null)
                return;

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment fragment = (Fragment) fragmentCache.get(tag);

            if (isAppMessageTag(tag)) {

                Animation slideOut = AnimationUtils.loadAnimation(activity, androidx.appcompat.R.anim.abc_slide_out_top);
                // Replaces the animation resource's own duration with the platform's short
                // animation time.
                int animationDuration = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
                slideOut.setDuration(animationDuration);
                slideOut.setAnimationListener(new HideAnimationListener(this, fragment, transaction));
                if(fragment != null && fragment.getView() != null)
                {
                    fragment.getView().startAnimation(slideOut);
                }
                else if(fragment != null)
                    {
                    try
                    {
                        transaction.remove((Fragment)fragmentCache.get(tag)).commitAllowingStateLoss();
                    }
                    catch(Exception ex)
                    {
                        ex.toString();
                    }
                }
            }

            hideLock.notify();
        }
    }

    /**
     * Replaces the main container with the top stored entry, then drops that entry and makes its
     * tag current. An empty list gives a null tag, createFragment returns null and nothing
     * happens.
     */
    private void performPop(){

        synchronized (popLock) {
            if (activity == null)
                return;

            Fragment fragment = null;
            String tag = null;

            fragmentManager = activity.getSupportFragmentManager();

            if (fragmentManager == null)
                return;

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // Saves the current fragment's state before it is replaced; on the UI thread this runs
            // at once.
            waitForActivity();

            if (backStackSize() - 1 >= 0)
            {
                fragment = ((BackStackEntry) backStack.get(backStackSize() - 1)).fragment;
                tag = ((BackStackEntry) backStack.get(backStackSize() - 1)).tag;
            }

            // An entry stored without a fragment is rebuilt from the state saved for its tag.
            if(fragment == null)
                fragment = createFragment(tag, (Fragment.SavedState)savedStates.get(tag));

            if(fragment != null) //fragment could be null on error or when no more backstack.
            {
                if (!backStack.isEmpty()) {
                    if (activity != null) {
                        if (!activity.isFinishing())
                        {
                            try
                            {
                                transaction.setCustomAnimations
                                        (R.anim.pop_enter, R.anim.pop_exit)
                                        .replace(mainContainerId, fragment, tag).commitAllowingStateLoss();

                                // Runs the replace now so the entry is removed only after it took
                                // effect; if anything throws, the entry and currentTag stay as
                                // they were.
                                fragmentManager.executePendingTransactions();
                                if (backStackSize() - 1 >= 0)
                                    backStack.remove(backStack.size() - 1);

                                StringBuilder sb = new StringBuilder();
                                sb.append("popMyBackStack request executed ").append(tag).append(" was popped.");

                                currentTag = tag;

                                // Each successful pop counts toward the interstitial like any
                                // other navigation.
                                updateInterstitialCounter(tag);
                            } catch (Exception ex) {
                                ex.toString();
                            }
                        }
                    }
                }
            }

            popLock.notify();
        }
    }

    /**
     * Builds the ad manager from the application's current activity, not the parameter, with a
     * teen content rating, not under the age of consent, not child directed, and the app
     * analytics. Until this runs adManager is null and no interstitial can be shown.
     */
    public void initAds(Activity activity) {
        adManager = (new AdManager(MyApplication.getInstance().getActivity())).configure(AdManager.MaxAdContentRating.RATING_T,
                                                                                                                                                AdManager.UnderAgeOfConsent.FALSE,
                                                                                                                                                AdManager.ChildDirectedTag.FALSE,
                                                                                                                                                ((OrariGTT)MyApplication.getInstance()).getAnalytics());

        if (adsEnabled) {
            String adUnitId = MyApplication.getInstance().getString(R.string.admob_interstitial_ad_unit_id);

                // Interstitial Ad; reloaded every time it is closed
                adManager.loadInterstitial(adUnitId, new AdListener() {

                    // Reloads with the same listener after each close, so a fresh ad can be ready
                    // when the counter next reaches the threshold.
                    @Override
                    public void onAdClosed() {

                        if(adManager != null)
                        adManager.loadInterstitial(adUnitId, this);
                    }
                });

            }
        }

    /**
     * These hooks ignore their activity parameter and do nothing before initAds; resuming calls
     * load on the manager, while the interstitial reload is left to the close listener.
     */
    public void pauseAds(Activity activity) {
       if(adManager != null)
        adManager.pause();
    }

    public void resumeAds(Activity activity) {
        if(adManager != null)
        adManager.load();
    }

    public void destroyAds(Activity activity) {
        if(adManager != null)
            adManager.destroy();
    }

    /**
     * One history record: a tag and the fragment instance that was current when a deeper tag
     * replaced it.
     */
    private class BackStackEntry 
    {                        
        public Fragment fragment;
        private String tag;

        private BackStackEntry(Fragment fragment, String tag)
        {
            this.fragment = fragment;
            this.tag = tag;
        }
    }

    /**
     * Only destruction matters to the navigator; the other lifecycle callbacks are empty.
     */
    @Override
    public void onFragmentAttached(Fragment fragment)
    {
        //nothing
    }

    @Override
    public void onFragmentDetached(Fragment fragment) {
        //nothing
    }

    @Override
    public void onFragmentPaused(Fragment fragment) {
        //nothing
    }

    @Override
    public void onFragmentResumed(Fragment fragment) {
        //nothing
    }

    @Override
    public void onFragmentStarted(Fragment fragment) {
        //nothing
    }

    @Override
    public void onFragmentDestroyed(Fragment fragment) {

        // The identity check keeps a newer fragment under the same tag, such as one put by
        // showSpecialFragment, from being dropped when the old one is destroyed. Its saved state
        // stays for rebuilding.
        if(fragmentCache.get(fragment.getTag()) == fragment)
            fragmentCache.remove(fragment.getTag());
    }

    @Override
    public void onFragmentStopped(Fragment fragment) {
            //nothing
    }

    @Override
    public void onFragmentViewDestroyed(Fragment fragment)
    {
        //nothing
    }

    /**
     * Spins until an activity exists, then runs performPop on the UI thread: at once when already
     * on it, otherwise posted.
     */
    public void popBackStack()
    {
        Looper.myLooper();
        Looper.getMainLooper();

        lockStartTime = System.currentTimeMillis();
        // busy-wait until the application has a current activity
        while((activity = MyApplication.getInstance().getActivity()) == null) {}

        StringBuilder sb = new StringBuilder();
        sb.append("I was locked for: ").append(System.currentTimeMillis() - lockStartTime).append("ms.");

        if (activity != null)
        {
            synchronized (popLock)
            {
                activity.runOnUiThread(() -> {

                    performPop();
                });

                    popLock.notify();
            }
        }
    }

    /**
     * Lets a caller supply its own instance, overwriting any cached fragment for the tag, so
     * showFragment uses it instead of createFragment.
     */
    public void showSpecialFragment(Fragment fragment, String tag)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Show new special Fragment request received: ").append(tag);

        // Synchronization is done by inner calls
        if(fragmentCache != null)
            fragmentCache.put(tag, fragment);

        showFragment(tag);
    }

    /**
     * Navigation entry usable from any thread: spins until an activity exists, takes the fragment
     * from the cache or createFragment, saves the current state, then runs performShow on the UI
     * thread with that fragment.
     */
    public void showFragment(String tag) {
        StringBuilder sb = new StringBuilder();
        sb.append("Show new Fragment request received: ").append(tag).append(" Last added fragment was: ").append(currentTag);

        // The thread check only builds message text; both paths continue the same way.
        if(Looper.myLooper() != Looper.getMainLooper())
        {
            sb = new StringBuilder();
            sb.append("Request to show ").append(tag).append(" is NOT coming from UI Thread!!!");
        }
        else
        {
            sb = new StringBuilder();
            sb.append("Request to show ").append(tag).append(" is coming from UI Thread!!!");
        }


            lockStartTime = System.currentTimeMillis();
        // busy-wait until the application has a current activity
        while((activity = MyApplication.getInstance().getActivity()) == null) {}

        sb = new StringBuilder();
        sb.append("I was locked for: ").append(System.currentTimeMillis() - lockStartTime).append("ms.");

        if (activity != null)
        {
            Fragment fragment = (Fragment) fragmentCache.get(tag);
            if (fragment == null)
                fragment = createFragment(tag, (Fragment.SavedState) savedStates.get(tag));

            // With no cached fragment and an unknown tag, the request ends without touching the
            // UI.
            if (fragment == null)
                return;

            waitForActivity();

            synchronized (showLock)
                {
                    // Copied into an effectively final local so the lambda can capture it.
                    Fragment finalFragment = fragment;
                    activity.runOnUiThread(() -> {
                    performShow(tag, finalFragment);
                });

                showLock.notify();
            }

        }
    }

    /**
     * Count of stored entries in the private history, not of the framework back stack.
     */
    public int backStackSize() { return backStack.size(); }

    public Fragment getFragment(String tag)
    {
        return (Fragment) fragmentCache.get(tag);
    }

    /**
     * Null when nothing is current or the cache dropped the fragment after its destruction.
     */
    public Fragment getCurrentFragment()
    {
        return getFragment(currentTag);
    }

    /**
     * Empty string in place of null, so callers can compare without a null check.
     */
    public String getCurrentTag()
    {
        return currentTag == null ? "" : currentTag;
    }



    /**
     * Same flow as showFragment without resolving a fragment: spin for an activity, then run
     * performHide on the UI thread.
     */
    public void hideFragment(String tag) {
        StringBuilder sb = new StringBuilder();

        if(Looper.myLooper() != Looper.getMainLooper())
        {
           sb = new StringBuilder();
            sb.append("Request to hide ").append(tag).append(" is NOT coming from UI Thread!!!");
        }
        else
        {
            sb = new StringBuilder();
            sb.append("Request to hide ").append(tag).append(" is coming from UI Thread!!!");
        }

        lockStartTime = System.currentTimeMillis();
        // busy-wait until the application has a current activity
        while((activity = MyApplication.getInstance().getActivity()) == null) {}

        sb = new StringBuilder();
        sb.append("I was locked for: ").append(System.currentTimeMillis() - lockStartTime).append("ms.");

        if (activity != null)
        {
            synchronized (hideLock)
            {

                activity.runOnUiThread(() -> {

                    performHide(tag);
                });

                hideLock.notify();
            }
        }
    }
}
