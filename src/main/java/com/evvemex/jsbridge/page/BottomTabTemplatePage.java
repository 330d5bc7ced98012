/*
 * Activity that shows a bottom tab bar over a ViewPager2 in which each menu item gets its own web
 * container loading that item's value as a URL. The menu comes from the "menubar" intent extra, or
 * from the stored menu in Sps if that extra is absent. Swiping is turned off, so pages change only
 * when a tab is clicked, and the tabs array maps each tab's view id to a page index. On every page
 * change, the tab labels are rewritten and the selected tab is highlighted. The center button
 * sends "viewWillAppear" to the current page's container, and activity results are forwarded to
 * containers found in the pager.
 */
package com.evvemex.jsbridge.page;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.R;
import com.evvemex.jsbridge.WebViewContainer;
import com.evvemex.jsbridge.bean.ConfigItem;
import com.evvemex.jsbridge.util.Sps;

import java.util.List;

public class BottomTabTemplatePage extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_bottom_tab_template);
        // Starting position requested by the caller, 0 when absent.
        int initItem = getIntent().getIntExtra("index", 0);
        List<ConfigItem> menu = getIntent().getParcelableArrayListExtra("menubar");
        if (menu == null) menu = Sps.getMenu(this);
        final ViewPager2 vp = findViewById(R.id.vp);
        // Stops swiping, so tab clicks are the only way to change page.
        vp.setUserInputEnabled(false);
        final ViewGroup llBottomTabBar = findViewById(R.id.llBottomTabBar);
        int tabCount = llBottomTabBar.getChildCount();
        // Maps tab view id to page index; page-change handling walks this same map.
        final SparseIntArray tabs = new SparseIntArray();
        tabs.put(R.id.llIndex, 0);
        tabs.put(R.id.llArrange, 1);
        tabs.put(R.id.llPrice, 2);
        tabs.put(R.id.llMine, 3);
        for (int pos = 0; pos < tabCount; pos++) {
            View view = llBottomTabBar.getChildAt(pos);
            // Only children holding at least an icon and a label get a tab click listener.
            if ((view instanceof ViewGroup) && ((ViewGroup) view).getChildCount() > 1) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // SparseIntArray.get returns 0 for an id it lacks, so such a view would
                        // select page 0.
                        int index = tabs.get(v.getId());
                        vp.setCurrentItem(index, false);
                    }
                });
            }
        }

        // A final copy is needed because menu was reassigned and the anonymous callback can only
        // capture final locals.
        final List<ConfigItem> menuItems = menu;
        vp.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // On every page change, each mapped tab present in the layout is relabelled from
                // menuItems and only the selected one is highlighted. menuItems needs an entry for
                // every such index from 0 to 3.
                for (int pos = 0; pos < tabs.size(); pos++) {
                    int id = tabs.keyAt(pos);
                    int index = tabs.get(id);
                    View tab = llBottomTabBar.findViewById(id);
                    if (tab instanceof ViewGroup && ((ViewGroup) tab).getChildCount() > 1) {
                        ViewGroup container = (ViewGroup) tab;
                        View icon = container.getChildAt(0);
                        TextView label = (TextView) container.getChildAt(1);
                        label.setText(menuItems.get(index).getName());
                        if (index == position) {
                            icon.setSelected(true);
                            label.setTextColor(Color.parseColor("#333230"));
                        } else {
                            icon.setSelected(false);
                            label.setTextColor(Color.parseColor("#959595"));
                        }
                    }
                }
            }
        });

        VpAdapter adapter = new VpAdapter(menu);
        vp.setAdapter(adapter);
        // Values above 2 are shifted down by one: index 3 opens page 2 and index 4 opens page 3,
        // while 0 to 2 are used as given.
        vp.setCurrentItem(initItem > 2 ? initItem - 1 : initItem, false);
        findViewById(R.id.llCenter).setOnClickListener(v -> {
            int pos = vp.getCurrentItem();
            // Null if the current page has never been bound, since webViews is filled only in
            // onBindViewHolder.
            WebViewContainer wv = adapter.getWebView(pos);
            wv.callHandler("viewWillAppear", null, new CallBackFunction() {
                @Override
                public void onCallBack(String data) {

                }
            });
        });
    }

    /**
     * One page per menu item, each a WebViewContainer filling the pager. Bound containers are
     * recorded by position so the center button can reach the current page.
     */
    class VpAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private SparseArray<WebViewContainer> webViews = new SparseArray<>();
        private List<ConfigItem> menu;

        public VpAdapter(List<ConfigItem> menu) {
            this.menu = menu;
        }

        public WebViewContainer getWebView(int pos) {
            return webViews.get(pos);
        }

        @Override
        public int getItemCount() {
            return menu.size();
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            WebViewContainer webView = new WebViewContainer(parent.getContext());
            // This id is what onActivityResult searches for to find a page's container.
            webView.setId(android.R.id.home);
            webView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new RecyclerView.ViewHolder(webView) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((WebViewContainer) holder.itemView).loadUrl(menu.get(position).getValue());
            // Replaces any container recorded earlier for the same position.
            webViews.put(position, (WebViewContainer) holder.itemView);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ViewPager2 vp = findViewById(R.id.vp);
        // For each pager child, the result goes to the first container with android.R.id.home
        // found in that child's subtree.
        int count = vp.getChildCount();
        for (int pos = 0; pos < count; pos++) {
            View view = vp.getChildAt(pos);
            WebViewContainer webView = view.findViewById(android.R.id.home);
            if (webView != null)
                webView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
