/*
 * Pages through full-screen guide images taken from the adverts passed in the intent, with a row
 * of dots marking the current page. The pager adapter builds one ImageView per advert, while the
 * page listener widens the selected dot and, on the last page, swaps the dots for the jump button.
 * Tapping jump records that the guide was seen, opens the tab page with the menubar items passed
 * on unchanged, and closes this screen.
 */
package com.weltevan.jsy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evvemex.jsbridge.GlideApp;
import com.evvemex.jsbridge.bean.ConfigItem;
import com.evvemex.jsbridge.page.BottomTabTemplatePage;
import com.evvemex.jsbridge.util.Sps;
import com.weltevan.jsy.bean.Advert;

import java.util.ArrayList;

public class GuideActivity extends AppCompatActivity {

    /**
     * Set once in onCreate from the intent and read by the adapter and the dot loop, so it must be
     * non-null; SplashActivity.nextPage starts this screen only with a list.
     */
    private ArrayList<Advert> adverts;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        adverts = getIntent().getParcelableArrayListExtra("adverts");
        final ArrayList<ConfigItem> menubar = getIntent().getParcelableArrayListExtra("menubar");

        ViewPager vp = findViewById(R.id.vp);
        final LinearLayout llDots = findViewById(R.id.llDots);
        final View tvJump = findViewById(R.id.tvJump);

        vp.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return adverts.size();
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView imageView = new ImageView(container.getContext());
                imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                GlideApp.with(imageView)
                        .load(adverts.get(position).getBannerPicture())
                        .into(imageView);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        });

        // Dot sizes in pixels from dp, rounded by adding 0.5 before the cast: at density 3, normal
        // is (int) 21.5 = 21 and selected is (int) 105.5 = 105.
        float density = getResources().getDisplayMetrics().density;
        final int normalWidth = (int) (7 * density + 0.5f);
        final int selectWidth = (int) (35 * density + 0.5f);
        ViewPager.OnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                int childCount = llDots.getChildCount();
                // There is one dot per advert, so the last page hides the dots and shows jump;
                // with a single advert this holds already for page 0.
                if (position == childCount - 1) {
                    tvJump.setVisibility(View.VISIBLE);
                    llDots.setVisibility(View.GONE);
                } else {
                    tvJump.setVisibility(View.GONE);
                    llDots.setVisibility(View.VISIBLE);
                    for (int i = 0; i < childCount; i++) {
                        View tv = llDots.getChildAt(i);
                        if (position == i) {
                            tv.setSelected(true);
                            tv.getLayoutParams().width = selectWidth;
                        } else {
                            tv.setSelected(false);
                            tv.getLayoutParams().width = normalWidth;
                        }
                        // Setting the params object again makes the view lay out with the new
                        // width; only changing the field would not request a layout.
                        tv.setLayoutParams(tv.getLayoutParams());
                    }
                }
            }
        };
        vp.addOnPageChangeListener(listener);

        // One square dot per advert, spaced by a left margin equal to its width; the dots are
        // added before the first onPageSelected call, which reads the child count.
        for (Advert advert : adverts) {
            TextView tvDot = new TextView(this);
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(normalWidth, normalWidth);
            lp.leftMargin = normalWidth;
            tvDot.setLayoutParams(lp);
            tvDot.setBackgroundResource(R.drawable.selector_guide_dot);
            llDots.addView(tvDot);
        }

        vp.getAdapter().notifyDataSetChanged();
        vp.setCurrentItem(0);
        // setCurrentItem tells no listener of the page it is already on
        listener.onPageSelected(0);

        tvJump.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marking the guide as shown stops SplashActivity.nextPage from opening this
                // screen on later launches.
                Sps.setGuide(v.getContext());
                Intent intent = new Intent(GuideActivity.this, BottomTabTemplatePage.class);
                intent.putParcelableArrayListExtra("menubar", menubar);
                startActivity(intent);
                finish();
            }
        });
    }
}
