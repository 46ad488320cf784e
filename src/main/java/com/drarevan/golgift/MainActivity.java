/*
 * Runs the app's main screen: a side drawer menu, a bottom navigation bar and a single fragment
 * container whose contents change in response to callbacks from the hosted fragments. The bottom
 * bar and the after-login, after-logout and premium callbacks clear the back stack and install a
 * root fragment, while product, category, occasion and menu selections push fragments on top of
 * it. The product pager's dataset, position or target id is kept in fields so that the pager can
 * be rebuilt after a login-to-buy detour or after a back press from a screen stacked over it. It
 * also shows an offline overlay driven by InternetMonitor between onStart and onStop, shows a
 * loading overlay that fragments toggle, downloads feedback media to external storage, and
 * confirms premium purchases.
 */
package com.drarevan.golgift;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.kobakei.ratethisapp.RateThisApp;
import com.luseen.spacenavigation.SpaceItem;
import com.luseen.spacenavigation.SpaceNavigationView;
import com.luseen.spacenavigation.SpaceOnClickListener;
import com.drarevan.golgift.menuitems.adapters.MenuItemsAdapter;
import com.drarevan.golgift.menuitems.fragments.AboutDialog;
import com.drarevan.golgift.menuitems.fragments.FeedbackFragment;
import com.drarevan.golgift.menuitems.fragments.HelpDialog;
import com.drarevan.golgift.menuitems.fragments.LoginFragment;
import com.drarevan.golgift.menuitems.fragments.OrdersFragment;
import com.drarevan.golgift.menuitems.fragments.PremiumFragment;
import com.drarevan.golgift.menuitems.fragments.ProfileFragment;
import com.drarevan.golgift.menuitems.handlers.Authentication;
import com.drarevan.golgift.menuitems.handlers.DownloadFeedbackSync;
import com.drarevan.golgift.model.Feedback;
import com.drarevan.golgift.model.MainProduct;
import com.drarevan.golgift.model.SlideShow;
import com.drarevan.golgift.showingproduct.fragments.AProductFragment;
import com.drarevan.golgift.showingproduct.fragments.CategoryFragment;
import com.drarevan.golgift.showingproduct.fragments.FeaturedFragment;
import com.drarevan.golgift.showingproduct.fragments.OccasionFragment;
import com.drarevan.golgift.showingproduct.fragments.ProductFragment;
import com.drarevan.golgift.showingproduct.fragments.SlidingProductsFragment;
import com.drarevan.golgift.util.InternetMonitor;
import com.tsengvn.typekit.TypekitContextWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends AppCompatActivity
        implements CategoryFragment.OnCategoryFragmentInteractionListener,
        OccasionFragment.OnOccasionFragmentInteractionListener,
        ProductFragment.OnProductFragmentInteractionListener,
        FeaturedFragment.OnProductOrSlideClickListener,
        SlidingProductsFragment.OnSlidingProductsFragmentInteractionListener,
        AProductFragment.OnOneProductFragmentInteractionListener,
        MenuItemsAdapter.OnMenuItemClickListener,
        LoginFragment.OnLoginFragmentInteractionListener,
        ProfileFragment.OnProfileFragmentInteractionListener,
        OrdersFragment.OnOrdersFragmentInteractionListener,
        FeedbackFragment.OnFeedbackFragmentInteractionListener,
        PremiumFragment.OnPremiumFragmentInteractionListener,
        InternetMonitor.InternetMonitorListener{

    private DrawerLayout drawer;
    private RecyclerView menuItemsRecycler;
    private FragmentManager fragmentManager;
    /**
     * The three bottom-navigation root fragments are created once in onCreate, and the same
     * instances are reused every time their tab is selected.
     */
    private CategoryFragment catFragment;
    private OccasionFragment occFragment;
    private FeaturedFragment feaFragment;
    /**
     * Holds the most recent product-list fragment; each category, occasion or tag selection
     * replaces it with a new instance.
     */
    private ProductFragment proFragment;
    private SlidingProductsFragment slideProFragment;
    private MenuItemsAdapter menuItemsAdapter;
    /**
     * State for rebuilding SlidingProductsFragment. When savedMainProducts is non-null, the pager
     * is rebuilt from that list at savedPosition. When it is null, the pager is rebuilt from
     * savedTargetId. onProductSelected fills the list fields, and a PRODUCT slide clears the list
     * and sets the id.
     */
    private ArrayList<MainProduct> savedMainProducts;
    private int savedPosition;
    private String savedTargetId;
    /**
     * Read from the launching intent's "order_state" extra. initHomepage checks it to open the
     * orders screen ("1") or the feedback screen ("2") straight away.
     */
    private String orderState;
    /**
     * Full-screen overlay shown while offline. onNetStatusChanged toggles it together with
     * openDrawerButton.
     */
    private RelativeLayout noInternetLayout;
    private FloatingActionButton openDrawerButton;
    /**
     * Loading overlay with an animated GIF, toggled by startLoading and finishLoading.
     */
    private RelativeLayout loadingLayout;
    private TextView loadingTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The extra is read before initHomepage runs at the end of onCreate, because initHomepage
        // branches on it.
        orderState = intent.getStringExtra("order_state");
        setContentView(R.layout.activity_main);
        // Forces the US locale as the JVM default and for this context's resources, so formatting
        // and resource lookup do not follow the device language.
        Locale locale = Locale.US;
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        fragmentManager = getSupportFragmentManager();

        noInternetLayout = (RelativeLayout) findViewById(R.id.no_internet_layout);
        // The empty listener makes the overlay clickable, so it consumes taps instead of letting
        // them reach the views beneath it while offline.
        noInternetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        invalidateOptionsMenu();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar stays attached as the action bar and feeds the drawer toggle but is never
        // shown. The floating openDrawerButton opens the drawer instead.
        toolbar.setVisibility(View.GONE);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        TextView menuAppTitle = (TextView) findViewById(R.id.menu_app_title);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "QanelasSoftDEMO-UltraLight.otf");
        menuAppTitle.setTypeface(typeface);

        menuItemsRecycler = (RecyclerView) findViewById(R.id.menu_items_recycler);
        menuItemsRecycler.setHasFixedSize(true);
        RecyclerView.LayoutManager menuItemsLayoutManager = new LinearLayoutManager(this);
        menuItemsRecycler.setLayoutManager(menuItemsLayoutManager);

        // initHomepage replaces this adapter with a new instance moments later. Both attach this
        // activity as the listener for drawer item clicks.
        menuItemsAdapter = new MenuItemsAdapter();
        menuItemsAdapter.setListener(this);
        menuItemsRecycler.setAdapter(menuItemsAdapter);

        openDrawerButton = (FloatingActionButton) findViewById(R.id.open_drawer_menu);
        openDrawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(Gravity.START);
            }
        });

        // Initializing the fragments (bottom navigation selectable fragments)
        catFragment = CategoryFragment.newInstance();
        occFragment = OccasionFragment.newInstance();
        feaFragment = FeaturedFragment.newInstance();

        // Bottom navigation
        SpaceNavigationView spaceNavigationView = (SpaceNavigationView) findViewById(R.id.bottom_navigation);
        // Only the two side items are added. The centre button is separate and reports through
        // onCentreButtonClick, which is mapped to index -1, the featured page.
        spaceNavigationView.addSpaceItem(new SpaceItem("", R.drawable.ic_categories));
        spaceNavigationView.addSpaceItem(new SpaceItem("", R.drawable.ic_event_available_black_36dp));
        spaceNavigationView.setCentreButtonIconColorFilterEnabled(false);
        spaceNavigationView.setSpaceOnClickListener(new SpaceOnClickListener() {
            @Override
            public void onCentreButtonClick() {
                onBottomNavigationSelected(-1);
            }

            @Override
            public void onItemClick(int itemIndex, String itemName) {
                onBottomNavigationSelected(itemIndex);
            }

            @Override
            public void onItemReselected(int itemIndex, String itemName) {
                onBottomNavigationSelected(itemIndex);
            }
        });

        // Loading screen
        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        // As with the offline overlay, the empty listener makes the loading screen swallow taps
        // while it is visible.
        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        ImageView loadingImageView = (ImageView) findViewById(R.id.loading_image);
        Glide.with(this).load(R.drawable.golgift_loading).asGif().into(loadingImageView);
        loadingTitle = (TextView) findViewById(R.id.loading_text);

        // Runs last, because it needs menuItemsRecycler, feaFragment and fragmentManager, which
        // are all set above.
        initHomepage();
    }

    /**
     * Installs a fresh drawer adapter, shows the featured page as the root, and then, if
     * orderState is "1" or "2", pushes the orders or feedback fragment over it when the user is
     * logged in. Otherwise it only shows a toast. Any other orderState value leaves the featured
     * page alone.
     */
    private void initHomepage() {

        menuItemsAdapter = new MenuItemsAdapter();
        menuItemsAdapter.setListener(this);
        menuItemsRecycler.setAdapter(menuItemsAdapter);

        onBottomNavigationSelected(-1);

        if (orderState != null){
            switch (orderState){
                case "1":
                    if (Authentication.instance.isLoggedIn()) {
                        OrdersFragment ordersFragment = OrdersFragment.newInstance();
                        // This is pushed on the back stack above the featured root, so Back
                        // returns to the featured page.
                        fragmentManager.beginTransaction().replace(R.id.fragmentContainer, ordersFragment).addToBackStack("").commit();
                    } else {
                        Toast.makeText(this, getString(R.string.must_login_to_see_after_notif), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "2":
                    if (Authentication.instance.isLoggedIn()) {
                        FeedbackFragment feedbackFragment = FeedbackFragment.newInstance();
                        fragmentManager.beginTransaction().replace(R.id.fragmentContainer, feedbackFragment).addToBackStack("").commit();
                    } else {
                        Toast.makeText(this, getString(R.string.must_login_to_see_after_notif), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }


    // Setting font for title
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with TypekitContextWrapper lets that library apply its
        // configured fonts to views inflated through this activity.
        super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on every start, as onStop unregisters, so the offline overlay keeps working
        // after the activity comes back. The monitor reports only changes, so the current state
        // is shown here.
        InternetMonitor.get().addListener(this);
        onNetStatusChanged(InternetMonitor.get().checkNetStatus());
        // RateThisApp.onStart is called before showRateDialogIfNeeded on each start, so the
        // library can update its own counters before deciding whether to prompt.
        RateThisApp.onStart(this);
        // Show a dialog if meets conditions
        RateThisApp.showRateDialogIfNeeded(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with addListener in onStart, so the monitor does not call back into a stopped
        // activity.
        InternetMonitor.get().removeListener(this);
    }

    /**
     * Besides refreshing the options menu, this rebuilds the product pager when the user returns
     * from BuyingProcessActivity after a login-to-buy detour. On a first launch the back stack is
     * empty and the check is skipped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Check if we came back from the login-to-buy flow
        if(fragmentManager.getBackStackEntryCount() > 1 && fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount()-1).getName().equals("LoginToBuy")) {
            // Remove current empty sliding fragment and start a new one from beginning (so data will be reloaded)
            fragmentManager.popBackStackImmediate();
            // The first pop removes the login fragment and the second removes the old pager. In
            // the example above, only the product list is left, and a new pager is pushed over it
            // from the saved fields.
            fragmentManager.popBackStackImmediate();
            if (savedMainProducts != null) {
                slideProFragment = SlidingProductsFragment.newInstance(savedMainProducts, savedPosition, false, "");
                fragmentManager.beginTransaction().replace(R.id.fragmentContainer, slideProFragment).addToBackStack("SlidingProductsFragment").commit();
            } else {
                slideProFragment = SlidingProductsFragment.newInstance(null, 0, true, savedTargetId);
                fragmentManager.beginTransaction().replace(R.id.fragmentContainer, slideProFragment).addToBackStack("SlidingProductsFragment").commit();
            }
        }
        invalidateOptionsMenu();
    }

    // Managing back pressed event
    @Override
    public void onBackPressed() {
        // If drawer layout is open, and we have back press, so we close drawer layout
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            // Check if backstack has SlidingFragment
        } else if (fragmentManager.getBackStackEntryCount() > 1 && fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount()-2).getName().equals("SlidingProductsFragment")) {
            // Removing the top fragment from the backstack
            fragmentManager.popBackStackImmediate();
            // Removing current SlidingProductsFragment to catch its current position incrementation
            fragmentManager.popBackStackImmediate();
            // Recreating SlidingFragment form previous states
            if (savedMainProducts != null) {
                slideProFragment = SlidingProductsFragment.newInstance(savedMainProducts, savedPosition, false, "");
                fragmentManager.beginTransaction().replace(R.id.fragmentContainer, slideProFragment).addToBackStack("SlidingProductsFragment").commit();
            } else {
                slideProFragment = SlidingProductsFragment.newInstance(null, 0, true, savedTargetId);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, slideProFragment).addToBackStack("SlidingProductsFragment").commit();
            }
        } else {
            // Any other stack shape uses the default behaviour: pop one entry, or finish the
            // activity when the stack is empty.
            super.onBackPressed();
        }
    }

    /**
     * Shows one of the three root fragments: -1 (centre button) for featured, 0 for categories and
     * 1 for occasions. Any other index only clears the drawer highlight. Each case first pops the
     * whole back stack so that the chosen root stands alone.
     */
    public void onBottomNavigationSelected(int itemIndex) {
        menuItemsAdapter.deactivateItem();
        switch (itemIndex) {
            case 0:
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // commitNow cannot be combined with addToBackStack, so the root is never a
                // back-stack entry. Back from the root therefore finishes the activity.
                fragmentManager.beginTransaction().replace(R.id.fragmentContainer, catFragment).commitNow();
                break;
            case 1:
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.beginTransaction().replace(R.id.fragmentContainer, occFragment).commitNow();
                break;
            case -1:
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.beginTransaction().replace(R.id.fragmentContainer, feaFragment).commitNow();
                break;
        }
    }

    @Override
    public void onCategorySelected(String id) {
        menuItemsAdapter.deactivateItem();
        // Mode 2 is the same value onSlideSelected uses for CATEGORY slides, so a category tile
        // and a category slide open the same list.
        proFragment = ProductFragment.newInstance(2, id);
        fragmentManager.beginTransaction().replace(R.id.fragmentContainer, proFragment).addToBackStack("").commit();
    }

    @Override
    public void onOccasionSelected(String code) {
        menuItemsAdapter.deactivateItem();
        // Occasions use mode 3 and their code string. The list is pushed with an empty name, so
        // onBackPressed and onResume treat it as an ordinary entry.
        proFragment = ProductFragment.newInstance(3, code);
        fragmentManager.beginTransaction().replace(R.id.fragmentContainer, proFragment).addToBackStack("").commit();
    }

    @Override
    public void onProductSelected(ArrayList<MainProduct> dataset, int position) {
        menuItemsAdapter.deactivateItem();
        // The list and index are stored before pushing, so onResume and onBackPressed can rebuild
        // the pager from the list branch. A non-null savedMainProducts is what selects that
        // branch.
        savedMainProducts = dataset;
        savedPosition = position;
        slideProFragment = SlidingProductsFragment.newInstance(dataset, position, false, "");
        fragmentManager.beginTransaction().replace(R.id.fragmentContainer, slideProFragment).addToBackStack("SlidingProductsFragment").commit();
    }

    @Override
    public void onSlideSelected(String targetId, SlideShow.Type type) {
        menuItemsAdapter.deactivateItem();
        // TAG and CATEGORY slides open a product list in modes 4 and 2. PRODUCT slides open the
        // pager for a single target id. Any other type does nothing beyond clearing the drawer
        // highlight.
        if (type == SlideShow.Type.TAG) {
            proFragment = ProductFragment.newInstance(4, targetId);
            fragmentManager.beginTransaction().replace(R.id.fragmentContainer, proFragment).addToBackStack("").commit();
        } else if (type == SlideShow.Type.CATEGORY){
            proFragment = ProductFragment.newInstance(2, targetId);
            fragmentManager.beginTransaction().replace(R.id.fragmentContainer, proFragment).addToBackStack("").commit();
        } else if (type == SlideShow.Type.PRODUCT) {
            // The list is cleared so that later rebuilds take the targetId branch instead of
            // reusing a list left over from an earlier product selection.
            savedMainProducts = null;
            savedPosition = 0;
            savedTargetId = targetId;
            slideProFragment = SlidingProductsFragment.newInstance(null, 0, true, targetId);
            fragmentManager.beginTransaction().replace(R.id.fragmentContainer, slideProFragment).addToBackStack("SlidingProductsFragment").commit();
        }
    }

    @Override
    public void onOneProductFragmentInteraction() {

    }

    @Override
    public void buyProduct(MainProduct mProduct, boolean isAvailable) {
        if (isAvailable) {
            ThisApp.orderThisItem(mProduct);
            if (Authentication.instance.isLoggedIn()) {
                Intent intent = new Intent(getApplicationContext(), BuyingProcessActivity.class);
                startActivity(intent);
            } else {
                LoginFragment loginFragment = LoginFragment.newInstance(1);
                // The entry name "LoginToBuy" is what onResume looks for to rebuild the pager on
                // return. Index 1 matches the branch in onLoginFragmentAfterLogin that starts
                // BuyingProcessActivity.
                fragmentManager.beginTransaction().replace(R.id.fragmentContainer, loginFragment).addToBackStack("LoginToBuy").commit();
            }
        } else {
            Toast.makeText(this, "Sorry, "+getString(R.string.not_available_text), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void updatePositionForBackPress(int position) {
        // The pager reports its current page here, so rebuilding it after Back or a login detour
        // resumes on that page instead of the one originally tapped.
        savedPosition = position;
    }

    @Override
    public void onMenuItemClick(int position, boolean loginStatus) {
        switch (position) {
            case 0:
                if (loginStatus) {
                    ProfileFragment profileFragment = ProfileFragment.newInstance();
                    fragmentManager.beginTransaction().replace(R.id.fragmentContainer, profileFragment).addToBackStack("").commit();
                } else {
                    // Unlike the buy flow, this login uses index 0 and an empty entry name, so
                    // onResume does not treat it as a login-to-buy detour.
                    LoginFragment loginFragment = LoginFragment.newInstance(0);
                    fragmentManager.beginTransaction().replace(R.id.fragmentContainer, loginFragment).addToBackStack("").commit();
                }
                break;
            case 1:
                if (loginStatus) {
                    OrdersFragment ordersFragment = OrdersFragment.newInstance();
                    fragmentManager.beginTransaction().replace(R.id.fragmentContainer, ordersFragment).addToBackStack("").commit();
                } else {
                    Toast.makeText(this, getString(R.string.must_login_to_see), Toast.LENGTH_SHORT).show();
                }
                break;
            case 2:
                // Feedbacks
                if (loginStatus) {
                    FeedbackFragment feedbackFragment = FeedbackFragment.newInstance();
                    fragmentManager.beginTransaction().replace(R.id.fragmentContainer, feedbackFragment).addToBackStack("").commit();
                } else {
                    Toast.makeText(this, getString(R.string.must_login_to_see), Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                // Become premium
                if (loginStatus) {
                    PremiumFragment premiumFragment = PremiumFragment.newInstance();
                    fragmentManager.beginTransaction().replace(R.id.fragmentContainer, premiumFragment).addToBackStack("").commit();
                } else {
                    Toast.makeText(this, getString(R.string.must_login_to_see), Toast.LENGTH_SHORT).show();
                }
                break;
            case 4:
                // Help
                HelpDialog helpDialog = HelpDialog.newInstance();
                helpDialog.setCancelable(true);
                // Dialogs are not back-stack entries, so the highlighted menu item is cleared only
                // when the dialog reports that it was dismissed.
                helpDialog.setHelpDialogInteraction(new HelpDialog.HelpDialogInteraction() {
                    @Override
                    public void onDismiss() {
                        menuItemsAdapter.deactivateItem();
                    }
                });
                helpDialog.show(fragmentManager, "dialog");
                break;
            case 5:
                // About
                AboutDialog aboutDialog = AboutDialog.newInstance();
                aboutDialog.setCancelable(true);
                aboutDialog.setAboutDialogInteraction(new AboutDialog.AboutDialogInteraction() {
                    @Override
                    public void onDismiss() {
                        menuItemsAdapter.deactivateItem();
                    }
                });
                aboutDialog.show(fragmentManager, "dialog");
                break;
            case 6:
                // Rate us
                RateThisApp.Config config = new RateThisApp.Config(0, 0);
                config.setTitle(R.string.rate_us_title);
                config.setMessage(R.string.rate_us_message);
                // The configuration is set just before showRateDialog, so this manual prompt uses
                // the rate-us title and message from resources.
                RateThisApp.init(config);
                RateThisApp.showRateDialog(this, R.style.RateUsDialogStyle);
                break;
        }
        // Close drawer layout
        drawer.closeDrawer(GravityCompat.START);
    }

    @Override
    public void onLoginFragmentAfterLogin(int whereToGoIndex) {
        menuItemsAdapter = new MenuItemsAdapter();
        menuItemsAdapter.setListener(this);
        menuItemsRecycler.setAdapter(menuItemsAdapter);

        if (whereToGoIndex == 0) {
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.beginTransaction().replace(R.id.fragmentContainer, feaFragment).commitNow();
        } else if (whereToGoIndex == 1) {
            Intent intent = new Intent(getApplicationContext(), BuyingProcessActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onProfileFragmentAfterLogout() {
        // Mirrors the login callback: the menu is rebuilt for the logged-out state and the back
        // stack is cleared back to the featured page.
        menuItemsAdapter = new MenuItemsAdapter();
        menuItemsAdapter.setListener(this);
        menuItemsRecycler.setAdapter(menuItemsAdapter);

        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().replace(R.id.fragmentContainer, feaFragment).commitNow();
    }

    @Override
    public void onOrdersFragmentInteraction() {

    }

    @Override
    public void onFeedbackFragmentSelected(final int id, final Feedback.Type type) {
        new TedPermission(this)
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        // Checking our dir
                        File feedbackFolder = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.fragment_feedback_folder));
                        // Creates only the last folder level, directly under external storage, and
                        // ignores the result.
                        if (!feedbackFolder.exists()) {
                            feedbackFolder.mkdir();
                        }
                        // Setting up url
                        String url = getString(R.string.feedbacks_folder_address)+id+"/"+type.getValue();
                        // Setting up file
                        String filename = id+"_"+type.toString().toLowerCase();
                        switch (type) {
                            case IMAGE:
                                filename += ".jpg";
                                break;
                            case AUDIO:
                                filename += ".mp3";
                                break;
                            case VIDEO:
                                filename += ".mp4";
                                break;
                        }
                        final String feedbackItem = Environment.getExternalStorageDirectory().toString() + File.separator + getString(R.string.fragment_feedback_folder) + File.separator + filename;
                        // Checking if it already exists
                        File feedback = new File(feedbackItem);
                        if (feedback.exists()) {
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse("file://" + feedbackItem), type.toString().toLowerCase() + "/*");
                            startActivity(intent);
                        } else {
                            final ProgressDialog mProgressDialog = new ProgressDialog(MainActivity.this);
                            mProgressDialog.setMessage("Downloading Feedback");
                            mProgressDialog.setIndeterminate(true);
                            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            mProgressDialog.setCancelable(true);

                            final AsyncTask<String, Void, File> task = new AsyncTask<String, Void, File>() {

                                // Written in doInBackground and read in onPostExecute. It stays
                                // false when the output file cannot be created, so that case is
                                // also shown as a failure.
                                boolean result;

                                @Override
                                protected void onPreExecute() {
                                    mProgressDialog.show();
                                }

                                @Override
                                protected File doInBackground(String... params) {
                                    File file;
                                    try {
                                        DownloadFeedbackSync downloadFeedbackSync = new DownloadFeedbackSync();
                                        // params[0] is the URL and params[1] is the local path, in
                                        // the order passed to execute below.
                                        file = new File(params[1]);
                                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                                        result = downloadFeedbackSync.download(params[0], fileOutputStream);
                                        if (!result) {
                                            // A failed download removes the partial file. Without
                                            // this, the next tap would find the file and open it
                                            // as if it were cached.
                                            file.delete();
                                        }
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                        file = null;
                                    }
                                    return file;
                                }

                                @Override
                                protected void onPostExecute(File file) {
                                    mProgressDialog.dismiss();
                                    // The outcome depends only on result. Any failure shows the
                                    // premium alert text rather than a generic error.
                                    if (!result) {
                                        Toast.makeText(MainActivity.this, R.string.fragment_feedback_premium_alert, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Intent intent = new Intent();
                                        intent.setAction(android.content.Intent.ACTION_VIEW);
                                        intent.setDataAndType(Uri.parse("file://" + feedbackItem), type.toString().toLowerCase() + "/*");
                                        startActivity(intent);
                                    }
                                }

                                @Override
                                protected void onCancelled() {
                                    mProgressDialog.dismiss();
                                }
                            };

                            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Cancelling interrupts the task. onCancelled then runs in
                                    // place of onPostExecute and only dismisses the dialog.
                                    task.cancel(true);
                                }
                            });

                            // Runs on the AsyncTask executor. onPreExecute shows the dialog on the
                            // UI thread before the download starts.
                            task.execute(url, feedbackItem);
                        }
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                        Toast.makeText(ThisApp.getContext(),
                                getString(R.string.permission_not_allow) + "\n" + deniedPermissions.toString(),
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .check();
    }

    /**
     * Called when the premium purchase completes. The stack is reset to the featured page first,
     * so the alert appears over the home screen.
     */
    @Override
    public void premiumProcessFinished(String transactionId) {
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().replace(R.id.fragmentContainer, feaFragment).commitNow();
        // Showing alert dialog for success
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(getString(R.string.fragment_premium_message_purchase_success)+"\n"+transactionId);
        // Not cancelable, so only the OK button closes the message that shows the transaction id.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onNetStatusChanged(int newStatus) {
        // Both online statuses hide the offline overlay. Offline shows it and hides the drawer
        // button. Any other value leaves both views as they are.
        switch (newStatus) {
            case InternetMonitor.STATUS_ONLINE_WIFI:
                noInternetLayout.setVisibility(View.GONE);
                openDrawerButton.setVisibility(View.VISIBLE);
                break;
            case InternetMonitor.STATUS_ONLINE_DATA:
                noInternetLayout.setVisibility(View.GONE);
                openDrawerButton.setVisibility(View.VISIBLE);
                break;
            case InternetMonitor.STATUS_OFFLINE:
                noInternetLayout.setVisibility(View.VISIBLE);
                openDrawerButton.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void startLoading(String title) {
        loadingLayout.setVisibility(View.VISIBLE);
        loadingTitle.setText(title);
    }

    @Override
    public void finishLoading() {
        loadingLayout.setVisibility(View.GONE);
    }
}
