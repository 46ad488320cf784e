/*
 * Tests the splash screen, MainActivity's pages and the providers' JSON parsers against data
 * served by ShopServer. Most tests build MainActivity after initialize has loaded cities and
 * defaults. They then wait in rows or slides until a list or pager holds the expected count, read
 * its TextViews, click, and check which fragment sits in fragmentContainer. The helpers all poll
 * through waitFor with settle inside, so each poll moves the looper clock on by one second. The
 * texts helpers return null for a view that is not visible, so the expected lists tell hidden
 * fields apart from shown ones.
 */
package com.drarevan.golgift;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.drarevan.golgift.menuitems.fragments.LoginFragment;
import com.drarevan.golgift.model.Category;
import com.drarevan.golgift.model.MainProduct;
import com.drarevan.golgift.model.SlideShow;
import com.drarevan.golgift.showingproduct.fragments.AProductFragment;
import com.drarevan.golgift.showingproduct.fragments.CategoryFragment;
import com.drarevan.golgift.showingproduct.fragments.FeaturedFragment;
import com.drarevan.golgift.showingproduct.fragments.OccasionFragment;
import com.drarevan.golgift.showingproduct.fragments.ProductFragment;
import com.drarevan.golgift.showingproduct.fragments.SlidingProductsFragment;
import com.drarevan.golgift.showingproduct.provider.CategoryProvider;
import com.drarevan.golgift.showingproduct.provider.ProductProvider;
import com.drarevan.golgift.showingproduct.provider.SlideshowProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import at.blogc.android.views.ExpandableTextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing the shop: splash, featured page, bottom tabs, slides, product details and the buy button. */
public class BrowsingTest extends AppTestSupport {
    /**
     * Suffix on the toman price views; expected values are written as, for example, "840" + TOMAN.
     */
    private static final String TOMAN = " هزار تومان";

    @Test
    public void splashLoadsCitiesAndDefaultsThenOpensMainAfterThreeSeconds() {
        // Clearing both statics makes the wait below meaningful: they are filled again only once
        // the splash's initializer has loaded them.
        ThisApp.citiesList = null;
        ThisApp.defaults = null;
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create();
        // The time is taken right after create, and the 3 s are counted from this point.
        long created = SystemClock.uptimeMillis();
        SplashActivity splash = controller.start().resume().visible().get();
        ImageView gif = (ImageView) splash.findViewById(R.id.activity_splash_simple_loading);
        waitFor(() -> ThisApp.defaults != null && gif.getDrawable() != null);
        assertEquals(3, ThisApp.citiesList.size());
        assertEquals(420000, ThisApp.defaults.getDollarExchangeRate(), 0);
        assertTrue(gif.getDrawable() instanceof GifDrawable);
        // Moves the clock to 1 ms short of 3 s after create. Since idle in waitFor does not
        // advance time, this normally idles about 2999 ms; then one more millisecond must start
        // MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 2999 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // A later report of the initializer (it stays Authentication's listener) starts nothing.
        splash.initializeFinished();
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Back on the splash screen closes it: nothing opens after the 3 s.
        ThisApp.defaults = null;
        SplashActivity closed = Robolectric.buildActivity(SplashActivity.class).setup().get();
        closed.onBackPressed();
        // The full 3 s pass after back is pressed, and the next assertion requires that nothing
        // was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        waitFor(() -> ThisApp.defaults != null);
        assertNull(shadowOf(closed).getNextStartedActivity());
    }

    @Test
    public void featuredPageShowsSlidesAndFeaturedProductsWithPrices() {
        MainActivity main = main();
        assertTrue(top(main) instanceof FeaturedFragment);
        ViewPager slides = slides(main);
        // Waits for exactly four laid-out rows; any other count times out.
        List<View> rows = rows(main, R.id.fragment_featured_recycler_view, 4);
        assertEquals(3, slides.getAdapter().getCount());
        assertEquals(Arrays.asList("Red Rose Bouquet", "Dark Chocolate Box", "Truffle Collection", "Bunny Plush"), titles(rows));
        // offer: struck initial prices, offer prices, ribbon
        assertEquals(Arrays.asList("20% OFF", "25.00", "$20.00", "1050", "840" + TOMAN, null), texts(rows.get(0)));
        // no offer: one dollar and one toman price, no ribbon
        assertEquals(Arrays.asList(null, "$15.00", null, "630" + TOMAN, null, null), texts(rows.get(1)));
        assertEquals(Arrays.asList("20% OFF", "40.00", "$32.00", "1680", "1344" + TOMAN, null), texts(rows.get(2)));
        // 22.00 less 10% is 19.80, and 19.80 × 42 is 831.6. The expected 831 shows the fraction is
        // dropped rather than rounded.
        assertEquals(Arrays.asList("10% OFF", "22.00", "$19.80", "924", "831" + TOMAN, null), texts(rows.get(3)));
        // The page opens at its top: no row takes the window's first focus, which would scroll the page to it.
        assertFalse(main.findViewById(R.id.fragment_featured_recycler_view).requestFocus());
        // The view three levels above the slides pager is taken to be the page's scrolling
        // container; a scrollY of 0 means the page is at its top.
        assertEquals(0, ((View) slides.getParent().getParent().getParent()).getScrollY());
        assertEquals(View.GONE, main.findViewById(R.id.loading_layout).getVisibility());
    }

    @Test
    public void categoriesTabListsCategoriesAndARowListsItsProductsOnly() {
        MainActivity main = main();
        // Child 0 of the bottom bar opens the categories page; child 2 opens the occasions page
        // further down.
        bar(main).getChildAt(0).performClick();
        assertTrue(top(main) instanceof CategoryFragment);
        List<View> cats = rows(main, R.id.categories_recycler_view, 3);
        assertEquals("Toys", ((TextView) cats.get(2).findViewById(R.id.category_item_title)).getText().toString());
        assertEquals(3, texts(cats, R.id.category_item_title).size());
        // The third category row, "Toys", opens a product list with only that category's two
        // products.
        cats.get(2).performClick();
        List<View> rows = rows(main, R.id.products_recycler_view, 2);
        assertTrue(top(main) instanceof ProductFragment);
        assertEquals(Arrays.asList("Teddy Bear", "Bunny Plush"), titles(rows));
        // unavailable: prices and ribbon hidden, the note shown
        assertEquals(Arrays.asList(null, null, null, null, null, "not available"), texts(rows.get(0)));
    }

    @Test
    public void occasionsTabListsOccasionTagsAndARowListsProductsOfThatCode() {
        MainActivity main = main();
        bar(main).getChildAt(2).performClick();
        assertTrue(top(main) instanceof OccasionFragment);
        List<View> tags = rows(main, R.id.occasions_recycler_view, 2);
        assertEquals(Arrays.asList("Birthday", "Anniversary"), texts(tags, R.id.occasion_item_title));
        // Clicking the second tag, "Anniversary", opens a product list with that occasion's two
        // products.
        tags.get(1).performClick();
        assertEquals(Arrays.asList("Tulip Basket", "Truffle Collection"), titles(rows(main, R.id.products_recycler_view, 2)));
    }

    @Test
    public void slidesOpenTheirTagProductOrCategory() {
        MainActivity main = main();
        rows(main, R.id.fragment_featured_recycler_view, 4);
        ViewPager slides = slides(main);
        // The first slide opens a list of three products. The second slide, further down, opens
        // the product pager with a single page.
        slides.getChildAt(0).findViewById(R.id.image_slide).performClick();
        assertEquals(Arrays.asList("Red Rose Bouquet", "Dark Chocolate Box", "Teddy Bear"),
                titles(rows(main, R.id.products_recycler_view, 3)));

        main.onBackPressed();
        rows(main, R.id.fragment_featured_recycler_view, 4);
        slides(main).getChildAt(1).findViewById(R.id.image_slide).performClick();
        // settle lets the fragment transaction and pager setup run before the top fragment is
        // checked.
        settle();
        assertTrue(top(main) instanceof SlidingProductsFragment);
        waitFor(() -> pager(main).getAdapter() != null);
        assertEquals(1, pager(main).getAdapter().getCount());
        assertEquals("Truffle Collection", text(page(main).getView(), R.id.aproduct_title));
        assertEquals("Assorted truffles in a gift box.", text(main.findViewById(android.R.id.content), R.id.aproduct_en_desc));

        // The slideshow parser never makes CATEGORY slides; the host handles the type anyway.
        main.onSlideSelected("2", SlideShow.Type.CATEGORY);
        // Category "2" lists its two products.
        assertEquals(Arrays.asList("Dark Chocolate Box", "Truffle Collection"), titles(rows(main, R.id.products_recycler_view, 2)));
    }

    @Test
    public void productDetailsPageThroughProductsAndBackReturnsToTheLastPage() {
        MainActivity main = main();
        rows(main, R.id.fragment_featured_recycler_view, 4).get(1).performClick();
        settle();
        ViewPager pager = pager(main);
        // Clicking the second featured row opens a pager over all four featured products,
        // positioned at index 1.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Dark Chocolate Box", text(page(main).getView(), R.id.aproduct_title));
        assertEquals("$15.00", text(page(main).getView(), R.id.aproduct_first_price));
        ExpandableTextView desc = (ExpandableTextView) main.findViewById(R.id.aproduct_en_desc);
        assertEquals("Twenty pieces of dark chocolate.", desc.getText().toString());
        // Each click toggles the description; settle lets the expand or collapse animation finish
        // before isExpanded is read.
        desc.performClick();
        settle();
        assertTrue(desc.isExpanded());
        desc.performClick();
        settle();
        assertFalse(desc.isExpanded());

        pager.setCurrentItem(2);
        settle();
        assertEquals("Assorted truffles in a gift box.", desc.getText().toString());
        // Opening menu item 0 puts LoginFragment on top. The back press that follows must restore
        // the pager at position 2, not at the position it was opened with.
        main.onMenuItemClick(0, false);
        settle();
        assertTrue(top(main) instanceof LoginFragment);
        main.onBackPressed();
        settle();
        assertTrue(top(main) instanceof SlidingProductsFragment);
        assertEquals(2, pager(main).getCurrentItem());
        assertEquals("Truffle Collection", text(page(main).getView(), R.id.aproduct_title));
        assertEquals("Assorted truffles in a gift box.", text(main.findViewById(android.R.id.content), R.id.aproduct_en_desc));
    }

    @Test
    public void buyAsksForLoginThenStartsTheBuyingProcess() {
        MainActivity main = main();
        rows(main, R.id.fragment_featured_recycler_view, 4).get(0).performClick();
        settle();
        main.findViewById(R.id.buy_this_product).performClick();
        settle();
        FragmentManager fm = main.getSupportFragmentManager();
        assertTrue(top(main) instanceof LoginFragment);
        // The login screen is on the back stack under the name "LoginToBuy", and the order already
        // holds the product before any login.
        assertEquals("LoginToBuy", fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
        assertEquals("Red Rose Bouquet", ThisApp.order.getProduct().getTitle());
        assertNull(shadowOf(main).getNextStartedActivity());

        login();
        // After login, back returns to the product page. This time the buy button starts
        // BuyingProcessActivity directly, so no settle is needed before reading the started
        // intent.
        main.onBackPressed();
        settle();
        main.findViewById(R.id.buy_this_product).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BuyingProcessActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Red Rose Bouquet", ThisApp.order.getProduct().getTitle());
    }

    @Test
    public void unavailableProductShowsNoteAndCannotBeBought() {
        MainActivity main = main();
        login();
        // Category "3" is the Toys category; its first product, Teddy Bear, is unavailable.
        main.onCategorySelected("3");
        rows(main, R.id.products_recycler_view, 2).get(0).performClick();
        settle();
        View page = page(main).getView();
        assertEquals("Teddy Bear", text(page, R.id.aproduct_title));
        assertEquals("not available", text(page, R.id.aproduct_availability));
        assertEquals(View.GONE, page.findViewById(R.id.aproduct_first_price).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.aproduct_second_price).getVisibility());
        // The order is cleared first, so the assertNull below shows that pressing buy did not set
        // it.
        ThisApp.order = null;
        main.findViewById(R.id.buy_this_product).performClick();
        assertEquals("Sorry, not available", ShadowToast.getTextOfLatestToast());
        assertNull(ThisApp.order);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(top(main) instanceof SlidingProductsFragment);
    }

    @Test
    public void pagesMadeAgainFromTheirSavedStateShowTheirProducts() {
        // initialize is called here directly because the controller must be kept for recreate.
        initialize();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        rows(controller.get(), R.id.fragment_featured_recycler_view, 4).get(1).performClick();
        settle();
        // A turned screen makes the activity again with the details open: it shows the featured
        // page, and the details' product pages went with the details.
        controller.recreate();
        MainActivity main = controller.get();
        assertTrue(top(main) instanceof FeaturedFragment);
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.sliding_products_fragment_pager));

        // The system makes a category's list, the details and a product page again.
        main.onCategorySelected("3");
        rows(main, R.id.products_recycler_view, 2);
        // again replaces the shown list with a fresh instance built only from its class and
        // arguments. The rows call that follows proves it reloads its two products from those
        // arguments alone.
        again(main, top(main));
        rows(main, R.id.products_recycler_view, 2).get(1).performClick();
        settle();
        // The same check is run for the details fragment. Then the current product page is
        // rebuilt, and at index 1 it must still show Bunny Plush.
        again(main, top(main));
        settle();
        assertEquals("Bunny Plush", text(again(main, page(main)).getView(), R.id.aproduct_title));
    }

    @Test
    public void categoriesTabEndsLoadingWhenTheServerCannotBeReached() {
        MainActivity main = main();
        rows(main, R.id.fragment_featured_recycler_view, 4);
        // The server is stopped only after the featured page has loaded, so only the categories
        // request fails. The loading layout must still end up hidden.
        server.stop();
        bar(main).getChildAt(0).performClick();
        waitFor(() -> main.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        assertTrue(top(main) instanceof CategoryFragment);
    }

    @Test
    public void parsersStopAtAMalformedEntryAndDeliverTheEarlierOnes() throws Exception {
        final List<Object> got = new ArrayList<>();
        ProductProvider products = new ProductProvider();
        products.setListener(new ProductProvider.ProductProviderListener() {
            public void proDataProvidedList(ArrayList<MainProduct> list) { got.add(list); }
            public void proDataProvidedItem(MainProduct pro) { got.add(pro); }
        });
        // org.json's parser accepts unquoted keys and single-quoted strings. An offer_price of -1
        // with an empty offer_text describes a product without an offer.
        JSONObject good = new JSONObject("{id:7,title:'Vase',descriptionEn:'e',descriptionFa:'f',initial_price:'12.5',"
                + "offer_price:-1,offer_text:'',available:'true',quantity:2,image_name:'v.png'}");
        // The entries are good, bad, good. Only one product is delivered, so parsing stops at the
        // bad entry even though the third is valid, and a toast starting "Error: " is shown.
        products.proJsonArrayParser(new JSONArray().put(good).put(new JSONObject("{id:8,title:'No price'}")).put(good));
        ArrayList<?> list = (ArrayList<?>) got.get(0);
        assertEquals(1, list.size());
        assertEquals(12.5, ((MainProduct) list.get(0)).getInitialPrice(), 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        // A bad single object still calls back, with null, so got grows to two entries.
        products.proJsonObjectParser(new JSONObject("{id:8,title:'No price'}"));
        assertEquals(2, got.size());
        assertNull(got.get(1));
        products.proJsonObjectParser(good);
        assertEquals("Vase", ((MainProduct) got.get(2)).getTitle());

        CategoryProvider categories = new CategoryProvider();
        categories.setListener(catList -> got.add(catList));
        // The second category has no color_code, so only the first is delivered. Its 'FF0000'
        // becomes 0xFFFF0000, which means the parser adds full alpha.
        categories.catJsonArrayParser(new JSONArray()
                .put(new JSONObject("{id:1,name:'Cakes',desc:'d',color_code:'FF0000',image_name:'c.png'}"))
                .put(new JSONObject("{id:2,name:'No colour',desc:'d',image_name:'c.png'}")));
        ArrayList<?> cats = (ArrayList<?>) got.get(3);
        assertEquals(1, cats.size());
        assertEquals(0xFFFF0000, ((Category) cats.get(0)).getColor());

        SlideshowProvider slideshow = new SlideshowProvider();
        slideshow.setListener(slideList -> got.add(slideList));
        // Slides 1 to 3 give TAG "5", PRODUCT "9" and NONE "" respectively. Slide 4 has no tag key
        // at all, so parsing stops there, and slide 5 is never reached, leaving three slides.
        slideshow.slideJsonArrayParser(new JSONArray()
                .put(new JSONObject("{id:1,image_name:'a.png',tag:5,product:null}"))
                .put(new JSONObject("{id:2,image_name:'b.png',tag:null,product:9}"))
                .put(new JSONObject("{id:3,image_name:'c.png',tag:null,product:null}"))
                .put(new JSONObject("{id:4,image_name:'d.png',product:9}"))
                .put(new JSONObject("{id:5,image_name:'e.png',tag:6,product:null}")));
        @SuppressWarnings("unchecked")
        ArrayList<SlideShow> slides = (ArrayList<SlideShow>) got.get(4);
        assertEquals(3, slides.size());
        assertEquals(Arrays.asList(SlideShow.Type.TAG, SlideShow.Type.PRODUCT, SlideShow.Type.NONE),
                Arrays.asList(slides.get(0).getType(), slides.get(1).getType(), slides.get(2).getType()));
        assertEquals(Arrays.asList("5", "9", ""),
                Arrays.asList(slides.get(0).getTargetId(), slides.get(1).getTargetId(), slides.get(2).getTargetId()));
    }

    // --- helpers ---

    private static MainActivity main() {
        // Every test that uses this helper first loads cities and defaults, then sets up a fresh
        // MainActivity.
        initialize();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Fragment top(MainActivity main) {
        // The fragment currently shown in the main container, which is what the tests treat as the
        // top page.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static ViewGroup bar(MainActivity main) {
        return (ViewGroup) main.findViewById(R.id.bottom_navigation);
    }

    private static ViewPager slides(MainActivity main) {
        ViewPager pager = (ViewPager) ((ViewGroup) main.findViewById(R.id.fragment_featured_carouselview)).getChildAt(0);
        // The carousel's first child is cast to a ViewPager, and the wait ends once it has an
        // adapter and more than one attached page. settle inside each poll moves the clock on, so
        // the carousel's setup work runs.
        waitFor(() -> { settle(); return pager.getAdapter() != null && pager.getChildCount() > 1; });
        return pager;
    }

    private static ViewPager pager(MainActivity main) {
        return (ViewPager) main.findViewById(R.id.sliding_products_fragment_pager);
    }

    /** The product page the slider shows. */
    private static AProductFragment page(MainActivity main) {
        ViewPager pager = pager(main);
        // Gets the fragment at the current position from the adapter; the cast assumes every page
        // is an AProductFragment.
        return (AProductFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    /** Makes the fragment again from its class and arguments, as the system does, and shows it. */
    private static Fragment again(MainActivity main, Fragment shown) {
        // Fragment.instantiate builds the fragment with its no-argument constructor and sets the
        // given arguments, so only what is kept in the arguments survives.
        Fragment again = Fragment.instantiate(main, shown.getClass().getName(), shown.getArguments());
        // commitNow runs the replace at once and adds no back stack entry, so the new fragment is
        // on top as soon as this returns.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, again).commitNow();
        return again;
    }

    /** Lets the main looper run frames (layout, animations) for a while. */
    private static void settle() {
        // idleFor moves the looper clock on by one second, so delayed posts such as animation
        // frames and timers also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** Waits until the list in the shown fragment has laid out n rows and returns them. */
    private static List<View> rows(MainActivity main, int listId, int n) {
        waitFor(() -> {
            settle();
            RecyclerView list = (RecyclerView) main.findViewById(listId);
            // Both the adapter count and the number of attached children must equal n. A list
            // whose rows do not all fit on screen never matches and times out.
            return list != null && list.getAdapter().getItemCount() == n && list.getChildCount() == n;
        });
        RecyclerView list = (RecyclerView) main.findViewById(listId);
        List<View> rows = new ArrayList<>();
        // Returns the first n attached children in layout order.
        for (int i = 0; i < n; i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static List<String> titles(List<View> rows) {
        return texts(rows, R.id.product_item_title);
    }

    private static List<String> texts(List<View> rows, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows) texts.add(text(row, id));
        return texts;
    }

    /** Ribbon, initial and second dollar price, initial and second toman price, availability; null when hidden. */
    private static List<String> texts(View row) {
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.product_offer_text, R.id.product_item_initial_price, R.id.product_item_second_price,
                R.id.product_item_initial_price_rial, R.id.product_item_second_price_rial, R.id.product_item_availability}) {
            texts.add(text(row, id));
        }
        return texts;
    }

    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // Returns null for both INVISIBLE and GONE views; otherwise it returns the view's text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
