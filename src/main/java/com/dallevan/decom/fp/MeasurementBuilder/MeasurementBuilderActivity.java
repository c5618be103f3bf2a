/*
 * Hosts the measurement builder screen: a ViewPager2 with a single, non-swipeable tab that shows
 * MeasurementBuilderFragment. Leaving through toolbar navigation or the back key goes through
 * buildMeasurementContainers(false), which applies the fragment's selections and finishes with a
 * slide-out animation. The units button applies the selections with buttonPressed true, so this
 * screen stays open underneath, and then starts UnitSettingsActivity.
 * getMeasurementBuilderFragment finds the pager's fragment by the tag ViewPager2 assigns to it.
 */
package com.dallevan.decom.fp.MeasurementBuilder;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.NotImplementedFragment;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.UnitSettings.UnitSettingsActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public class MeasurementBuilderActivity extends AppCompatActivity {
    String LOG_TAG = "BUILDER LOG";
    /**
     * Tab count returned by SectionsPagerAdapter.getItemCount; with 1, only position 0 ever
     * exists.
     */
    private static final int NUMBER_OF_TABS = 1;
    private static final int TEET_BUILDER_TAB_INDEX = 0;

    private ViewPager2 viewPager;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Slide-in animation on entry, paired with the right-in/right-out transition used when
        // buildMeasurementContainers finishes.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        setContentView(R.layout.activity_measurement_builder);

        Button btnUnitsSettings = (Button) findViewById(R.id.units_btn);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.MB_setup);


        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this);

        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        // Swiping is turned off, so pages change only through the tabs or setCurrentItem.
        viewPager.setUserInputEnabled(false);
        tabLayout = findViewById(R.id.builder_tabs);

        toolbar.setNavigationOnClickListener(v -> buildMeasurementContainers(false));
        setupTabLayout();
        btnUnitsSettings.setOnClickListener(v -> {
            showUnitsSettingsScreen();
        });

    }

    /**
     * Matches the tag FragmentStateAdapter gives the fragments it adds: "f" followed by the item
     * id, which by default equals the position. Tab 0 is therefore "f0".
     */
    private String getFragmentTag(int position){
        return "f" + position;
    }
    private MeasurementBuilderFragment getMeasurementBuilderFragment(){
        MeasurementBuilderFragment mb;
        mb = (MeasurementBuilderFragment) getSupportFragmentManager().findFragmentByTag(getFragmentTag(TEET_BUILDER_TAB_INDEX));
        // When the pager has not yet added its fragment, a new, unattached instance is returned
        // instead.
        if(mb != null){
            return mb;
        }
        return new MeasurementBuilderFragment();
    }

    private void showUnitsSettingsScreen(){
        // true keeps this activity open, so finishing UnitSettingsActivity returns here.
        buildMeasurementContainers(true);
        Intent i = new Intent(this, UnitSettingsActivity.class);
        startActivity(i);
    }
    /**
     * Applies the builder's selected values and, unless buttonPressed is true, calls
     * removeBroadcast and finishes. The side tab's stored tools are cleared on this thread's looper
     * five seconds later. MeasurementsViewActivity.getmInstanceActivity() must be non-null by then.
     */
    public void buildMeasurementContainers(Boolean buttonPressed){
        MeasurementBuilderFragment mb = getMeasurementBuilderFragment();
        mb.applySelectedValues();

        new Handler().postDelayed(()->{
            MeasurementsViewActivity.getmInstanceActivity().getMeasurementsSideTab().clearStoredTools();
        }, 5000);
        if(!buttonPressed) {
            mb.removeBroadcast();
            this.finish();
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key takes the same path as toolbar navigation before the default handling runs.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            buildMeasurementContainers(false);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Position 0 gets a new MeasurementBuilderFragment, and any other position would get a
     * NotImplementedFragment. getItemCount allows only position 0.
     */
    public class SectionsPagerAdapter extends FragmentStateAdapter {

        public SectionsPagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case TEET_BUILDER_TAB_INDEX:
                    return new MeasurementBuilderFragment();
                default:
                    return new NotImplementedFragment();
            }
        }

        @Override
        public int getItemCount() {
            return NUMBER_OF_TABS;
        }

    }

    private void setupTabLayout() {
        // Both colours are looked up once here and captured by the listener below.
        final int selectedTabColor = getBaseContext().getResources().getColor(R.color.live_measurements_blue_cell);
        final int notSelectedTabColor = getBaseContext().getResources().getColor(R.color.k_black);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // attach links the tab strip to the pager; the mediator labels tab 0 with the teet_icon
        // string.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            switch (position) {
                case TEET_BUILDER_TAB_INDEX:
                    tab.setText(R.string.teet_icon);
                    break;
            }
        }).attach();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tabs without an icon are skipped. Icons are tinted with SRC_IN, which keeps
                // their shape and replaces their colour.
                Drawable drawable = tab.getIcon();
                if (drawable != null) {
                    drawable.setColorFilter(selectedTabColor, PorterDuff.Mode.SRC_IN);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Drawable drawable = tab.getIcon();
                if (drawable != null) {
                    drawable.setColorFilter(notSelectedTabColor, PorterDuff.Mode.SRC_IN);
                }

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // false selects the first page at once, without a scroll animation.
        viewPager.setCurrentItem(TEET_BUILDER_TAB_INDEX, false);
    }

}
