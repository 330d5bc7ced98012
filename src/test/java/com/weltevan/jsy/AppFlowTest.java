/*
 * Follows the app from launch to its pages: the splash asks a permission, shows an advert, counts
 * down and opens the guide or the tab page, which open WebPages in turn. A local BackendStub
 * answers the splash, and setUp points JsBridge.url at it before each test. RxJava's computation
 * scheduler is replaced by a TestScheduler, so time-based steps move only when a test advances the
 * clock. tearDown closes the stub, resets RxJava and tears Glide down, so no scheduler, server or
 * image loader is shared with the next test.
 */
package com.weltevan.jsy;

import static com.evvemex.jsbridge.H5.answer;
import static com.evvemex.jsbridge.H5.await;
import static com.evvemex.jsbridge.H5.evaluated;
import static com.evvemex.jsbridge.H5.open;
import static com.evvemex.jsbridge.H5.post;
import static com.evvemex.jsbridge.H5.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.evvemex.jsbridge.BaseApp;
import com.evvemex.jsbridge.JsBridge;
import com.evvemex.jsbridge.bean.ConfigItem;
import com.evvemex.jsbridge.page.BottomTabTemplatePage;
import com.evvemex.jsbridge.page.WebPage;
import com.evvemex.jsbridge.util.Sps;
import com.google.gson.Gson;
import com.weltevan.jsy.backend.BackendStub;
import com.weltevan.jsy.bean.Advert;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {
    /**
     * Five menu entries; a position in this list is the index that a tab page intent and deep link
     * use.
     */
    static final String MENU = "[{\"code\":\"index\",\"name\":\"首页\",\"value\":\"http://127.0.0.1/h5/index.html\"},"
            + "{\"code\":\"arrange\",\"name\":\"分类\",\"value\":\"http://127.0.0.1/h5/arrange.html\"},"
            + "{\"code\":\"camera\",\"name\":\"拍照\",\"value\":\"http://127.0.0.1/h5/camera.html\"},"
            + "{\"code\":\"price\",\"name\":\"报价\",\"value\":\"http://127.0.0.1/h5/price.html\"},"
            + "{\"code\":\"mine\",\"name\":\"我的\",\"value\":\"http://127.0.0.1/h5/mine.html\"}]";
    /** The menu's names without the "camera" entry. */
    static final List<String> TABS = Arrays.asList("首页", "分类", "报价", "我的");

    /**
     * Robolectric's application, where permissions are granted and Sps values are stored.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stands in for every computation scheduler, so the splash countdown moves only through
     * advanceTimeBy.
     */
    private final TestScheduler clock = new TestScheduler();
    private BackendStub backend;

    @Before
    public void setUp() throws IOException {
        // Installed before any activity is built, so each Rx timer made with the computation
        // scheduler uses this clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        backend = new BackendStub();
        // A static field, so each test points the bridge at its own stub before the app reads it.
        JsBridge.url = backend.base;
    }

    @After
    public void tearDown() {
        backend.close();
        RxJavaPlugins.reset();
        Glide.tearDown();
    }

    /** The next activity that this one started, checked to be of the given class. */
    private static Intent next(Activity activity, Class<?> expected) {
        // getNextStartedActivity removes the entry it returns, so two calls in a row read two
        // different starts.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static List<String> names(List<ConfigItem> menu) {
        List<String> names = new ArrayList<>();
        for (ConfigItem item : menu) names.add(item.getName());
        return names;
    }

    /** The splash, started with READ_PHONE_STATE granted, once the backend has answered. */
    private SplashActivity splash() {
        // Granting first lets the splash skip its permission request and go straight to the
        // backend.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The jump button appears once the backend has answered, so later steps can count on the
        // advert and menu.
        await(() -> splash.findViewById(R.id.tvJump).getVisibility() == View.VISIBLE);
        return splash;
    }

    @Test
    public void appStartTracksStartedActivities() {
        assertTrue(BaseApp.getApp() instanceof App);
        ActivityController<WebPage> first = Robolectric.buildActivity(WebPage.class, new Intent().putExtra("url", "http://127.0.0.1/")).setup();
        ActivityController<WebPage> second = Robolectric.buildActivity(WebPage.class, new Intent().putExtra("url", "http://127.0.0.1/")).setup();
        // The app tracks the activity most recently started as top, and stopping it hands top back
        // to the one below.
        assertSame(second.get(), BaseApp.getApp().getTopActivity());
        second.pause().stop();
        assertSame(first.get(), BaseApp.getApp().getTopActivity());
    }

    @Test
    public void splashAsksPermissionShowsAdvertCountsDownAndOpensGuide() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Without the grant the splash asks for READ_PHONE_STATE; the request is made after looper
        // work, hence the wait.
        await(() -> shadowOf(splash).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);
        // refused, the splash goes on without asking again
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        await(() -> splash.findViewById(R.id.tvJump).getVisibility() == View.VISIBLE);
        // The same request object means no second request was made after the refusal.
        assertSame(asked, shadowOf(splash).getLastRequestedPermission());

        ImageView advert = splash.findViewById(R.id.ivAdvert);
        // The advert is kept on the view as a tag under key Integer.MAX_VALUE; its picture url
        // comes from the stub.
        assertEquals(backend.base + "splash.png", ((Advert) advert.getTag(Integer.MAX_VALUE)).getBannerPicture());
        // Glide loads the picture from the stub over the looper, so the drawable arrives only
        // after waiting.
        await(() -> advert.getDrawable() != null);
        TextView jump = splash.findViewById(R.id.tvJump);
        // Advancing the clock fires the countdown only when the looper is idled as well; after one
        // second the button shows "5 跳过".
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5 跳过", jump.getText().toString());
        // Five more seconds end the countdown, and the splash then starts the guide and finishes.
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        Intent guide = next(splash, GuideActivity.class);
        // The stub's three adverts become the guide's pages, and its menu reaches the guide
        // without the camera entry and is also stored.
        assertEquals(3, guide.getParcelableArrayListExtra("adverts").size());
        assertEquals(TABS, names(guide.getParcelableArrayListExtra("menubar")));
        assertEquals(TABS, names(Sps.getMenu(app)));
        // The sign key that the stub returns is stored for later signing.
        assertEquals("local-ensignkey", Sps.getEnsignkey(app));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void skipOpensTabPageOnceGuideWasShown() {
        // With the guide marked as shown, the splash goes to the tab page instead of the guide.
        Sps.setGuide(app);
        SplashActivity splash = splash();
        splash.findViewById(R.id.tvJump).performClick();
        assertEquals(TABS, names(next(splash, BottomTabTemplatePage.class).getParcelableArrayListExtra("menubar")));
    }

    @Test
    public void advertClickOpensItsPageWithTitle() {
        SplashActivity splash = splash();
        // Clicking the advert opens its page with show_title=true added and backToPage set to
        // main, and the splash finishes.
        splash.findViewById(R.id.ivAdvert).performClick();
        Intent page = next(splash, WebPage.class);
        assertEquals(backend.base + "h5/activity.html?show_title=true", page.getStringExtra("url"));
        assertEquals("main", page.getStringExtra("backToPage"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void errorAnswerOpensTabPageWithStoredMenu() {
        // A path the stub does not serve makes the splash request fail.
        JsBridge.url = backend.base + "missing/";
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await(splash::isFinishing);
        Intent tabs = next(splash, BottomTabTemplatePage.class);
        // On failure the tab page gets no menubar extra, so it has to fall back on the stored
        // menu.
        assertNull(tabs.getParcelableArrayListExtra("menubar"));
    }

    @Test
    public void guideJumpMarksGuideShownAndOpensTabs() {
        Sps.putMenu(app, MENU);
        ArrayList<Advert> adverts = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            adverts.add(new Gson().fromJson("{\"bannerPicture\":\"" + backend.base + "guide-" + i + ".png\"}", Advert.class));
        }
        // Three adverts give three pages and three dots in the guide.
        Intent intent = new Intent().putParcelableArrayListExtra("adverts", adverts)
                .putParcelableArrayListExtra("menubar", Sps.getMenu(app));
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        ViewPager vp = guide.findViewById(R.id.vp);
        ViewGroup dots = guide.findViewById(R.id.llDots);
        assertEquals(3, dots.getChildCount());
        vp.setCurrentItem(1);
        // Each dot follows the current page: the one for page 1 is selected and the others are
        // not.
        assertTrue(dots.getChildAt(1).isSelected());
        assertFalse(dots.getChildAt(0).isSelected());
        vp.setCurrentItem(2);
        View jump = guide.findViewById(R.id.tvJump);
        // The jump button shows only on the last page, index 2.
        assertEquals(View.VISIBLE, jump.getVisibility());
        assertFalse(Sps.isGuideShown(app));
        jump.performClick();
        // Clicking it stores that the guide was shown, so the next launch skips it, and opens the
        // tab page.
        assertTrue(Sps.isGuideShown(app));
        assertEquals(TABS, names(next(guide, BottomTabTemplatePage.class).getParcelableArrayListExtra("menubar")));
    }

    @Test
    public void deepLinks() {
        String target = "http://127.0.0.1/h5/detail.html?id=1&show_title=true";
        // The target url goes in encoded as urlString, and the navigate activity passes it on
        // decoded.
        Uri link = Uri.parse("jsy://x?urlString=" + Uri.encode(target));
        NavigateActivity navigate = Robolectric.buildActivity(NavigateActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        assertEquals(target, next(navigate, WebPage.class).getStringExtra("url"));
        assertTrue(navigate.isFinishing());

        // A tabbar link carries its tab as tabbarIndex, which arrives as the index extra of the
        // tab page.
        link = Uri.parse("jsy://tabbar?tabbarIndex=3");
        navigate = Robolectric.buildActivity(NavigateActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        assertEquals(3, next(navigate, BottomTabTemplatePage.class).getIntExtra("index", 0));
    }

    @Test
    public void tabPageFromStoredMenu() {
        Sps.putMenu(app, MENU);
        // Index 3 is the price entry of MENU; the camera entry at index 2 has no page, so price is
        // page 2.
        BottomTabTemplatePage tabs = Robolectric.buildActivity(BottomTabTemplatePage.class, new Intent().putExtra("index", 3)).setup().get();
        ViewPager2 vp = tabs.findViewById(R.id.vp);
        assertEquals(2, vp.getCurrentItem());
        ViewGroup price = tabs.findViewById(R.id.llPrice);
        assertEquals("报价", ((TextView) price.getChildAt(1)).getText().toString());
        // The selected tab's label is drawn in this color and its icon is selected.
        assertEquals(Color.parseColor("#333230"), ((TextView) price.getChildAt(1)).getCurrentTextColor());
        assertTrue(price.getChildAt(0).isSelected());

        tabs.findViewById(R.id.llIndex).performClick();
        assertEquals(0, vp.getCurrentItem());
        assertFalse(price.getChildAt(0).isSelected());
        // ViewPager2's first child is its RecyclerView, and the page exists only once its holder
        // is bound, so the test waits for it.
        await(() -> ((RecyclerView) vp.getChildAt(0)).findViewHolderForAdapterPosition(0) != null);
        View page = ((RecyclerView) vp.getChildAt(0)).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("http://127.0.0.1/h5/index.html", shadowOf(web(page)).getLastLoadedUrl());
        // After the center button is clicked, the index page's WebView is sent a viewWillAppear
        // handler call.
        tabs.findViewById(R.id.llCenter).performClick();
        await(() -> evaluated(page).contains("\"handlerName\":\"viewWillAppear\""));

        String id = post(page, "page.push", "{\"url\":\"http://127.0.0.1/h5/detail.html\"}");
        await(() -> shadowOf(tabs).peekNextStartedActivityForResult() != null);
        Intent pushed = shadowOf(tabs).getNextStartedActivityForResult().intent;
        // The pushed page's result carries its JSON under the result extra, which becomes the push
        // answer's data.
        shadowOf(tabs).receiveResult(pushed, Activity.RESULT_OK, new Intent().putExtra("result", "{\"n\":1}"));
        assertEquals(1, answer(page, id).getAsJsonObject("data").get("n").getAsInt());
    }

    @Test
    public void webPageTitleBarAndBack() {
        View shown = open("http://127.0.0.1/h5/a.html?show_title=true").findViewById(R.id.webView);
        // Child 0 of the container is the title bar, shown when the url has show_title=true.
        assertEquals(View.VISIBLE, ((ViewGroup) shown).getChildAt(0).getVisibility());
        // The title the WebView reports is copied into the title bar.
        shadowOf(web(shown)).getWebChromeClient().onReceivedTitle(web(shown), "活动");
        assertEquals("活动", ((TextView) shown.findViewById(R.id.tvTitle)).getText().toString());

        WebPage hidden = open("http://127.0.0.1/h5/b.html");
        View container = hidden.findViewById(R.id.webView);
        assertEquals(View.GONE, ((ViewGroup) container).getChildAt(0).getVisibility());
        // While the WebView has history, back goes back in it and the page stays open.
        shadowOf(web(container)).setCanGoBack(true);
        hidden.onBackPressed();
        assertEquals(1, shadowOf(web(container)).getGoBackInvocations());
        assertFalse(hidden.isFinishing());

        Sps.putMenu(app, MENU);
        Intent intent = new Intent().putExtra("url", "http://127.0.0.1/h5/c.html").putExtra("backToPage", "main");
        WebPage toMain = Robolectric.buildActivity(WebPage.class, intent).setup().get();
        // With backToPage main, back opens the tab page with the stored menu and finishes this
        // page.
        toMain.onBackPressed();
        assertEquals(TABS, names(next(toMain, BottomTabTemplatePage.class).getParcelableArrayListExtra("menubar")));
        assertTrue(toMain.isFinishing());
    }
}
