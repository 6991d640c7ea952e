/*
 * Builds a looping tour with one TourPageFragment per entry of the tour image and message arrays,
 * shown through a pager whose adapter is wrapped in InfinitePagerAdapter. The indicator cannot
 * follow the looping positions, so it is bound to an off-screen pager that has exactly the real
 * page count. Every page selection in the visible pager is reduced modulo that count and forwarded
 * to the off-screen pager.
 */
package be.mt.corelib.activity;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import be.mt.cherry.R;
import be.mt.corelib.adapter.InfinitePagerAdapter;
import be.mt.corelib.fragment.TourPageFragment;

import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * This Activity will start the app tour
 */
public class TourActivity extends BaseActivity {

    private ViewPager mInfiniteViewPager;
    /**
     * Created in code and never added to the layout; it only holds the current index that the
     * indicator draws.
     */
    private ViewPager mDummieViewPager;

    private PageIndicator mPageIndicator;

    private InfinitePagerAdapter mInfinitePagerAdapter;

    /**
     * Owned here and served by index through the FragmentPagerAdapter, so the list order is the
     * tour order.
     */
    private List<Fragment> mFragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tour_activity);

        mInfiniteViewPager = (ViewPager)findViewById(R.id.viewpager);
        mPageIndicator = (PageIndicator)findViewById(R.id.titleIndicator);

        iniPager();
    }

    private void iniPager(){
        mFragments = new ArrayList<>();
        //Make sure the images & messages have equal length

        TypedArray images = getResources().obtainTypedArray(R.array.tour_images);
        String[] messages = getResources().getStringArray(R.array.tour_messages);

        // The page count follows the longer of the two arrays; getResourceId(i, 0) yields 0 when
        // an index has no image resource.
        int length = Math.max(images.length(),messages.length);

        for(int i = 0; i < length; i++){
            TourPageFragment tpf = new TourPageFragment(messages[i],images.getResourceId(i,0));
            mFragments.add(tpf);
        }

        //Recycle the TypedArray
        images.recycle();

        //Create the fragment adapter
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int pos) {
                return mFragments.get(pos);
            }

            @Override
            public int getCount() {
                return mFragments.size();
            }
        };

        //Wrap the adapter with the a infinitePagerAdapter
        //this will allow us to infinitly swipe
        mInfinitePagerAdapter = new InfinitePagerAdapter(adapter);
        mInfiniteViewPager.setAdapter(mInfinitePagerAdapter);
        mDummieViewPager = new ViewPager(this);
        mDummieViewPager.setAdapter(new DummiePageAdapter());

        //Binding the PageIndicator to the infiniteViewPager won't work
        //since that works on a circular list (it will hide pages out of range)
        //So create a dummie adapter with enough pages to make it work.
        //and create a dummie pager with this dummie adapter
        mPageIndicator.setViewPager(mDummieViewPager);

        //And bind the listener to this dummie
        //Make sure the dummie can handle the page changes in the infinite
        mInfiniteViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Maps looping positions onto real ones; for example, with 4 real pages, position
                // 9 selects indicator page 1, and the indicator change is animated.
                mDummieViewPager.setCurrentItem(i % mInfinitePagerAdapter.getRealCount(),true);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

    }

    /**
     * Supplies only a page count and an icon to the indicator; isViewFromObject returns false
     * because this adapter never backs real page views.
     */
    private class DummiePageAdapter extends PagerAdapter implements IconPagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return false;
        }

        @Override
        public int getCount() {
            // Reads the real count from the wrapper, so it must only be queried after
            // mInfinitePagerAdapter is set in iniPager.
            return mInfinitePagerAdapter.getRealCount();
        }

        @Override
        public int getIconResId(int i) {
            //We don't care about the int
            //this always points to the actual icon
            return R.drawable.tour_progress_circles;
        }
    }

}
