/*
 * Hosts the app's drawer-driven screens. Each drawer item maps to a top-level fragment that is
 * created once, cached by menu id, and then hidden or shown rather than recreated, while detail
 * screens are pushed above it on the fragment back stack. currentFragment is the shared state
 * every path changes through updateCurrentFragment, and back, toolbar, options-menu and permission
 * events go to that fragment first. Startup runs in this order: session and GPS contexts, drawer,
 * then home or a deep link, then splash, daily background work and the upload receiver. Later deep
 * links arrive through onNewIntent and use the same handler.
 */
package pap.appli.navilium3;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.maps.model.LatLng;

import net.gotev.uploadservice.UploadService;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ActivityMain extends SuperActivity
        implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Set at the very start of onCreate, before super.onCreate; this class never clears it.
     */
    static ActivityMain
        instance;

    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    public NavigationView navigation;
    public FloatingActionButton fab_1, fab_2;
    /**
     * Either a cached top-level fragment or a pushed one. It stays null until the first selectItem
     * or push succeeds.
     */
    public MainFragmentBase currentFragment = null;
    /**
     * Keyed by navigation menu item id. Each entry stays attached to the FragmentManager once
     * added and is hidden while another fragment is current.
     */
    public SparseArray<MainFragmentBase>
        mainFragments = new SparseArray<>();
    public View splashView;
    /**
     * Gets the upload service's broadcasts while this activity lives.
     */
    UploadReceiver uploadReceiver = new UploadReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Assigned before super.onCreate, so anything reached during creation can already use it.
        instance = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setupToolbar();
        // Must run before regenerateDrawer and the startup branch below, which read
        // SessionManager.instance.
        SessionManager.setAppContext(getApplicationContext());
        GPSManager.setAppContext(getApplicationContext());

        fab_1 = findViewById(R.id.fab_1);
        fab_2 = findViewById(R.id.fab_2);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        {
            // Any drawer state change hides the soft keyboard, so it is not left over the drawer.
            @Override public void onDrawerStateChanged(int newState)
            {
                super.onDrawerStateChanged(newState);
                Utils.hideKeyboard(drawerLayout);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        navigation = findViewById(R.id.nav_view);
        navigation.setNavigationItemSelectedListener(this);
        // While a pushed fragment is current, updateCurrentFragment disables the drawer indicator,
        // and tapping the toolbar's navigation icon pops that fragment.
        drawerToggle.setToolbarNavigationClickListener(v -> popFragment());

        // Built before any fragment is selected, so the session-only items already match the
        // stored login state.
        regenerateDrawer();

        Intent startupIntent = getIntent();
        // Without a deep link, home is shown and a session recovery is tried with no callback.
        if(startupIntent == null || startupIntent.getData() == null)
        {
            Log.d("Navilium", "[D] No startup intent - launching home");
            selectItem(R.id.nav_home);
            SessionManager.instance.tryRecoverSession(getApplicationContext(), null);
        }
        else handleDeepLink(startupIntent.getData());

        // The welcome screen opens on top of the start screen chosen above.
        if(SessionManager.instance.bFirstLaunchEver)
            startActivity(new Intent(this, ActivityWelcome.class));

        splashView = findViewById(R.id.splash_view);
        // The splash appears instantly. If the current fragment's handleSplashScreen returns true,
        // the splash stays up for that fragment; otherwise it fades out over 600 ms.
        toggleSplash(true, false);
        if(currentFragment == null || !currentFragment.handleSplashScreen())
            toggleSplash(false, true);

        setupBackgroundFetch();

        // The upload service broadcasts under its namespace, which must be the app's package.
        UploadService.NAMESPACE = getPackageName();
        // Registered only after NAMESPACE is set, and unregistered in onDestroy.
        uploadReceiver.register(this);
    }

    @Override
    protected void onDestroy()
    {
        uploadReceiver.unregister(this);
        super.onDestroy();
    }

    /**
     * Animated changes fade alpha over 600 ms. An animated hide sets GONE only in the end
     * listener, so the view stays VISIBLE until the fade finishes. An animated show fades from
     * whatever alpha the view has at that moment.
     */
    public void toggleSplash(boolean show, boolean animate)
    {
        if(show)
        {
            splashView.setVisibility(View.VISIBLE);
            if(animate)
                splashView.animate().alpha(1f).setDuration(600);
            else splashView.setAlpha(1f);
        }
        else
        {
            if(animate)
                splashView.animate().alpha(0f).setDuration(600).setListener(new AnimatorListenerAdapter()
                    {
                        @Override
                          public void onAnimationEnd(Animator animation)
                        { splashView.setVisibility(View.GONE); }
                    });
            else { splashView.setAlpha(0f);
                    splashView.setVisibility(View.GONE); }
        }
    }

    /**
     * Rebuilds the header and menu from the session state at the time of the call, so the drawer
     * only reflects a login or logout when this runs again.
     */
    public void regenerateDrawer()
    {
        View headerLayout = navigation.getHeaderView(0);
        View headerLogin = headerLayout.findViewById(R.id.drawer_header_login);
        View headerUser = headerLayout.findViewById(R.id.drawer_header_profile);
        Menu navMenu = navigation.getMenu();
        Utils.applyFontToAll(headerLogin, Utils.getFontNavilium(this));
        Utils.applyFontToAll(headerUser, Utils.getFontNavilium(this));
        // Fonts go to every top-level item and to one level of submenu items.
        for(int i = 0; i < navMenu.size(); ++i)
        {
            MenuItem mitem = navMenu.getItem(i);
            SubMenu submenu = mitem.getSubMenu();
            if(submenu != null && submenu.size() > 0)
            {
                for(int j = 0, count = submenu.size(); j < count; ++j)
                Utils.applyFontToMenuItem(submenu.getItem(j), Utils.getFontNavilium(this));
            }
            Utils.applyFontToMenuItem(mitem, Utils.getFontNavilium(this));
        }

        // Logged in: cover and profile images load by user id. The name is formatted with
        // user_full_name, first name then last, with the stored login shown below it.
        if(SessionManager.instance.isLoggedIn())
        {
            CustomNetworkImageView
                imgCover = headerLayout.findViewById(R.id.img_cover),
                imgProfile = headerUser.findViewById(R.id.img_profile);
            Utils.loadCoverImageInto(imgCover, SessionManager.instance.getUserId(), SessionManager.instance.getUserCoverImageId());
            Utils.loadProfilePicInto(imgProfile, SessionManager.instance.getUserId(), SessionManager.instance.getUserProfilePicId());
            ((TextView)headerUser.findViewById(R.id.lbl_user)).setText(String.format(
                    getString(R.string.user_full_name),
                        SessionManager.instance.getUserFirstName(),
                        SessionManager.instance.getUserLastName()));
            ((TextView)headerUser.findViewById(R.id.lbl_userInfo)).setText(SessionManager.instance.getStoredLogin());

            headerLogin.setVisibility(View.GONE);
            headerUser.setVisibility(View.VISIBLE);
            // The same six session-only items are shown here and hidden in the logged-out branch.
            navMenu.findItem(R.id.nav_gallery).setVisible(true);
            navMenu.findItem(R.id.nav_favorites).setVisible(true);
            navMenu.findItem(R.id.nav_trajets).setVisible(true);
            navMenu.findItem(R.id.nav_messages).setVisible(true);
            navMenu.findItem(R.id.nav_account).setVisible(true);
            navMenu.findItem(R.id.nav_logout).setVisible(true);
        }
        else
        {
            // Closes the drawer and pushes the login screen above the current fragment.
            // pushFragment does nothing while no fragment is current.
            headerLogin.findViewById(R.id.btn_login).setOnClickListener(
                v -> { drawerLayout.closeDrawer(GravityCompat.START);
                       pushFragment(new FragmentLogin()); });

            headerUser.setVisibility(View.GONE);
            headerLogin.setVisibility(View.VISIBLE);
            navMenu.findItem(R.id.nav_gallery).setVisible(false);
            navMenu.findItem(R.id.nav_favorites).setVisible(false);
            navMenu.findItem(R.id.nav_trajets).setVisible(false);
            navMenu.findItem(R.id.nav_messages).setVisible(false);
            navMenu.findItem(R.id.nav_account).setVisible(false);
            navMenu.findItem(R.id.nav_logout).setVisible(false);
        }
    }

    /**
     * On a pushed fragment, a title tap acts as back; otherwise it toggles the drawer.
     */
    @Override
    protected void onToolbarTitleClicked()
    {
        if(currentFragment instanceof PushedFragment)
        {
            popFragment();
            return;
        }

        if(drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Checks run in order: an open drawer closes, then the fragment may consume the press, then
     * any current fragment other than FragmentHome, pushed ones included, switches to home through
     * selectItem. Only on home, or with no fragment, does it ask to quit.
     */
    @Override
    public void onBackPressed()
    {
        if(drawerLayout.isDrawerOpen(GravityCompat.START))
        {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        if(currentFragment != null)
            if(currentFragment.backButtonPressed())
                return;

        if(currentFragment != null &&
           !(currentFragment instanceof FragmentHome))
        {
            selectItem(R.id.nav_home);
            return;
        }

        Utils.confirmDialog(this, "Voulez-vous quitter l'application?", this::finish);
    }

    /**
     * The current fragment adds its own items. updateCurrentFragment calls invalidateOptionsMenu,
     * so this runs again after every switch.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if(currentFragment != null)
            currentFragment.inflateOptionsMenu(menu, getMenuInflater());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The fragment gets the item first. The home/up item then pops a pushed fragment, and if
        // nothing is pushed, popFragment returns false and the item falls through to super.
        if(currentFragment != null)
            if(currentFragment.menuItemSelected(item))
                return true;

        if(item.getItemId() == android.R.id.home)
            if(popFragment())
                return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item)
    {
        // Returning false keeps the logout item unchecked. Logout happens only after confirmation,
        // and then any of the five session-only screens is replaced by home.
        if(item.getItemId() == R.id.nav_logout)
        {
            drawerLayout.closeDrawer(GravityCompat.START);
            Utils.confirmDialog(this, "Êtes-vous sûr de vouloir vous déconnecter?", () -> {
                SessionManager.instance.logOut(getApplicationContext());
                Toast.makeText(this, "Déconnexion réussie!", Toast.LENGTH_LONG).show();
                if(currentFragment instanceof FragmentMyGallery || currentFragment instanceof FragmentMessages
                   || currentFragment instanceof FragmentAccount || currentFragment instanceof FragmentFavorites
                   || currentFragment instanceof FragmentTrajets)
                    selectItem(R.id.nav_home);
                });
            return false;
        }
        // Returning true lets the navigation view mark the item as checked.
        selectItem(item);
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Ids missing from the navigation menu are ignored.
     */
    public void selectItem(int itemId)
    {
        MenuItem navItem = navigation.getMenu().findItem(itemId);
        if(navItem != null)
            selectItem(navItem);
    }

    /**
     * Reuses the cached fragment for the id or creates and caches one, then hides the current
     * fragment and shows the target in one transaction.
     */
    public void selectItem(MenuItem item)
    {
        int itemId = item.getItemId();
        // Checked before the fragment lookup, so an id with no fragment still moves the checkmark
        // while the screen stays as it is.
        navigation.setCheckedItem(itemId);

        boolean isNew = false;
        MainFragmentBase target = mainFragments.get(itemId);
        if(target == null)
        {
            // Ids without a fragment return here with nothing cached.
            if((target = createNewFragmentFor(itemId)) == null)
                return;

            // main is set before the fragment is added, so it can reach the activity.
            target.main = this;
            mainFragments.put(itemId, target);
            isNew = true;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The current fragment is hidden, not removed, so a top-level screen keeps its state. A
        // pushed fragment is also only hidden here, not popped. Selecting the current item again
        // hides and re-shows the same fragment: it gets onFragmentHiding, then
        // onFragmentAppearing.
        if(currentFragment != null)
        {
            currentFragment.onFragmentHiding();
            ft.hide(currentFragment);
        }

        if(isNew)
             ft.add(R.id.content_frame, target);
        else ft.show(target);

        // commit schedules the transaction, so currentFragment is updated before the
        // FragmentManager applies it.
        ft.commit();
        updateCurrentFragment(target);
        // a freshly added fragment is not notified here
        if(!isNew)
            currentFragment.onFragmentAppearing();
    }

    /**
     * Maps the eleven fragment-bearing navigation ids to new instances. Any other id, nav_logout
     * for one, gives null.
     */
    public MainFragmentBase createNewFragmentFor(int fragmentId)
    {
        switch(fragmentId)
        {
            case R.id.nav_home:
                return new FragmentHome();
            case R.id.nav_gallery:
                return new FragmentMyGallery();
            case R.id.nav_messages:
                return new FragmentMessages();
            case R.id.nav_account:
                return new FragmentAccount();
            case R.id.nav_favorites:
                return new FragmentFavorites();
            case R.id.nav_identify:
                return new FragmentIdentify();
            case R.id.nav_search:
                return new FragmentSearch();
            case R.id.nav_map:
                return new FragmentMap();
            case R.id.nav_upload:
                return new FragmentUpload();
            case R.id.nav_search_user:
                return new FragmentSearchUser();
            case R.id.nav_trajets:
                return new FragmentTrajets();
            default:
                return null;
        }
    }

    /**
     * Ignored when no fragment is current or nf is null. nf.parent records the screen that
     * popFragment returns to.
     */
    public void pushFragment(PushedFragment nf)
    {
        if(currentFragment == null || nf == null)
            return;

        currentFragment.onFragmentHiding();
        nf.main = this;
        nf.parent = currentFragment;
        String cfid = currentFragment.getClass().getName();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.hide(currentFragment);
        ft.add(R.id.content_frame, nf);
        // The entry is named after the hidden fragment's class, which popFragment uses to pop back
        // to it by name.
        ft.addToBackStack(cfid);
        ft.commit();
        updateCurrentFragment(nf);
    }

    /**
     * Returns false when no pushed fragment is current. Example: home, push A (entry
     * "FragmentHome"), replace A with C (entry named A's class, C.parent = home). Popping C first
     * pops back to the "FragmentHome" entry, which restores A and removes C. popBackStackImmediate
     * then pops that entry too, removing A and showing home.
     */
    public boolean popFragment()
    {
        if(!(currentFragment instanceof PushedFragment))
            return false;
        PushedFragment pushed = (PushedFragment)currentFragment;

        MainFragmentBase parent = pushed.parent;
        // With flags 0, this pops every entry above the newest one named after the parent's class
        // and leaves that entry in place.
        getSupportFragmentManager().popBackStack(parent.getClass().getName(), 0);
        // This pops the named entry itself. If nothing is left to pop, the activity is closed.
        if(!getSupportFragmentManager().popBackStackImmediate())
            supportFinishAfterTransition();

        // The parent is notified that it appears again; it was told it was hiding when the child
        // was pushed.
        updateCurrentFragment(parent);
        currentFragment.onFragmentAppearing();
        return true;
    }

    /**
     * Swaps the current pushed fragment for nf at the same depth. nf inherits the replaced
     * fragment's parent, so popping nf returns past it.
     */
    public void replaceFragment(PushedFragment nf)
    {
        // Precondition: the current fragment must be a PushedFragment, or this cast throws
        // ClassCastException.
        PushedFragment pushed = (PushedFragment)currentFragment;
        if(pushed == null || nf == null)
            return;

        pushed.onFragmentHiding();
        nf.main = this;
        nf.parent = pushed.parent;
        String cfid = pushed.getClass().getName();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(pushed);
        ft.add(R.id.content_frame, nf);
        // The entry is named after the removed fragment's class, as in popFragment's example.
        ft.addToBackStack(cfid);
        ft.commit();
        updateCurrentFragment(nf);
    }

    /**
     * The only method here that sets currentFragment. Title, fabs and options menu all follow the
     * new fragment.
     */
    public void updateCurrentFragment(MainFragmentBase nf)
    {
        Utils.hideKeyboard(drawerLayout);
        currentFragment = nf;
        setTitle(getString(currentFragment.getTitle()));
        currentFragment.setFabs();
        invalidateOptionsMenu();
        // With the indicator off, the toolbar shows navigation that pops the fragment, as set in
        // onCreate.
        if(currentFragment instanceof PushedFragment)
             drawerToggle.setDrawerIndicatorEnabled(false);
        else drawerToggle.setDrawerIndicatorEnabled(true);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // With no support action bar the title is dropped.
        if(getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the file-permission request code is forwarded to the current fragment.
        if(requestCode == CONST.REQUEST_CODE_FILE_PERMISSION)
        {
            if(currentFragment != null)
                currentFragment.requestPermissionsResult(permissions, grantResults);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Intents without data are ignored, and the current screen stays as it is.
        if(intent.getData() != null)
            handleDeepLink(intent.getData());
    }

    /**
     * Dispatches on the URI host: photo/{userId}/{imgId}, user/{userId}[?self],
     * loc/{lat}/{lon}/{radius}. Anything else, or segments that are not numbers, opens home.
     */
    private void handleDeepLink(Uri startupData)
    {
        Log.d("Navilium", "Handling deep-link " + startupData.toString());

        String path = startupData.getHost();
        List<String> params = startupData.getPathSegments();
        try {
        // Home is selected first, so the photo is pushed with home as its parent. Segments 12 and
        // 34 become refUser 12 and id 34.
        if(path != null && path.equalsIgnoreCase("photo") && params.size() >= 2)
        {
            selectItem(R.id.nav_home);
            FragmentPhoto fp = new FragmentPhoto();
            int userId = Integer.parseInt(params.get(0)), imgId = Integer.parseInt(params.get(1));
            fp.passedImageData = js.make("refUser", userId, "id", imgId);
            pushFragment(fp);
        }
        else if(path != null && path.equalsIgnoreCase("user") && params.size() >= 1)
        {
            // With ?self, the id segment is not read, and the gallery opens only when session
            // recovery calls back.
            if(startupData.getQueryParameter("self") != null)
            {
                SessionManager.instance.tryRecoverSession(getApplicationContext(), (c) -> selectItem(R.id.nav_gallery));
            }
            else {
                // Home first, so the user gallery pops back to home.
                selectItem(R.id.nav_home);
                SessionManager.instance.tryRecoverSession(getApplicationContext(), null);
                FragmentUserGallery ug = new FragmentUserGallery();
                ug.passedUserId = Integer.parseInt(params.get(0));
                pushFragment(ug);
            }
        }
        else if(path != null && path.equalsIgnoreCase("loc") && params.size() >= 3)
        {
            // open the map centered on the given coordinates and radius
            SearchParams tempParams = new SearchParams();
            // Coordinates are parsed before any state changes, so a bad lat or lon reaches the
            // catch with SearchParams.global untouched.
            double lat = Double.parseDouble(params.get(0)), lon = Double.parseDouble(params.get(1));
            tempParams.coords = new LatLng(lat, lon);
            // Only coords is set on the fresh params, and copyFrom puts them into the shared
            // global instance.
            SearchParams.global.copyFrom(tempParams);
            SearchParams.bFromSearch = true;

            selectItem(R.id.nav_map);
            // Relies on nav_map always creating a FragmentMap. The radius is set only after
            // selectItem has shown it; links from region alerts give it as a decimal ("500.0").
            FragmentMap map = (FragmentMap)currentFragment;
            if(map != null)
                map.radius = (int)Double.parseDouble(params.get(2));
        }
        else // unknown deep-link: launch home
        {
            selectItem(R.id.nav_home);
            SessionManager.instance.tryRecoverSession(getApplicationContext(), null);
        }
        } catch(NumberFormatException e) { // a segment is not a number: launch home
            selectItem(R.id.nav_home);
            SessionManager.instance.tryRecoverSession(getApplicationContext(), null);
        }
    }

    /**
     * Schedules BackgroundFetch every 24 hours whenever the device is connected, and creates the
     * notification channel for region alerts.
     */
    void setupBackgroundFetch()
    {
        // Create a Constraints object that defines when the task should run
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();

        PeriodicWorkRequest fetchRefresh = new PeriodicWorkRequest.Builder(
                BackgroundFetch.class, 24, TimeUnit.HOURS)
                .setConstraints(constraints).build();

        // Because the work name is unique and the policy is REPLACE, each onCreate replaces the
        // existing schedule instead of adding another.
        WorkManager.getInstance().enqueueUniquePeriodicWork("BACKGROUND_FETCH",
                ExistingPeriodicWorkPolicy.REPLACE, fetchRefresh);

        // Notification channels exist only from Android O; on every start this one is created
        // under the geofencing id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notifChannel = new NotificationChannel(
                    CONST.NOTIF_CHANNEL.GEOFENCING, "Régions actives à proximité",
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManager systemService = this.getSystemService(NotificationManager.class);
            if(systemService != null)
                systemService.createNotificationChannel(notifChannel);
        }
    }
}
