package com.weltevan.jsy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.evvemex.jsbridge.JsBridge;
import com.evvemex.jsbridge.page.BottomTabTemplatePage;
import com.weltevan.jsy.backend.BackendStub;
import com.weltevan.jsy.bean.Advert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The start (README): runs the app in its host here, Robolectric, against the backend stand-in of
 * stubs/backend, and prints what each screen shows. Robolectric creates App from the manifest; the
 * run points JsBridge.url at the backend, grants READ_PHONE_STATE as a user would, starts the
 * launcher activity, lets its countdown run and taps the guide's jump. Not in the plain test run:
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Runs the main looper, as the device's would, until done holds. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (!done.getAsBoolean());
    }

    @Test
    public void start() throws Exception {
        try (BackendStub backend = new BackendStub()) {
            Application app = RuntimeEnvironment.getApplication();
            JsBridge.url = backend.base;
            System.out.println("app " + app.getClass().getName() + " up, backend at " + backend.base);
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            View advert = splash.findViewById(R.id.ivAdvert);
            TextView jump = splash.findViewById(R.id.tvJump);
            runUntil(() -> advert.getTag(Integer.MAX_VALUE) != null);
            System.out.println("splash: advert " + ((Advert) advert.getTag(Integer.MAX_VALUE)).getBannerPicture());
            String shown = "";
            while (!splash.isFinishing()) {
                String text = jump.getVisibility() == View.VISIBLE ? jump.getText().toString() : "";
                if (!text.equals(shown)) System.out.println("splash: " + (shown = text));
                runUntil(() -> true);
            }

            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next.getComponent().getClassName().equals(GuideActivity.class.getName())) {
                GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
                ArrayList<Advert> pages = next.getParcelableArrayListExtra("adverts");
                for (Advert page : pages) System.out.println("guide: page " + page.getBannerPicture());
                ((ViewPager) guide.findViewById(R.id.vp)).setCurrentItem(pages.size() - 1);
                TextView guideJump = guide.findViewById(R.id.tvJump);
                System.out.println("guide: last page, tapping \"" + guideJump.getText() + "\"");
                guideJump.performClick();
                next = shadowOf(guide).getNextStartedActivity();
            }

            BottomTabTemplatePage tabs = Robolectric.buildActivity(BottomTabTemplatePage.class, next).setup().get();
            ViewPager2 vp = tabs.findViewById(R.id.vp);
            RecyclerView pages = (RecyclerView) vp.getChildAt(0);
            for (int id : new int[]{R.id.llIndex, R.id.llArrange, R.id.llPrice, R.id.llMine}) {
                ViewGroup tab = tabs.findViewById(id);
                tab.performClick();
                runUntil(() -> pages.findViewHolderForAdapterPosition(vp.getCurrentItem()) != null);
                ViewGroup page = (ViewGroup) pages.findViewHolderForAdapterPosition(vp.getCurrentItem()).itemView;
                System.out.println("tab page: tab \"" + ((TextView) tab.getChildAt(1)).getText() + "\" selected, page "
                        + vp.getCurrentItem() + " loads " + shadowOf((WebView) page.getChildAt(1)).getLastLoadedUrl());
            }
            Glide.tearDown();
        }
    }
}
