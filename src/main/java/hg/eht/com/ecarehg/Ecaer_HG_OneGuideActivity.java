/*
 * Shows a two-page guide in a ViewPager. init decodes two drawables with ImageFactory.readBitMap
 * and inflates two page layouts. It sets each bitmap on that page's headPhoto ImageView and hands
 * the views to GuideViewPagerAdapter. Once the pager scrolls while on its last page, a touch
 * listener is attached that opens the home page when the user touches far enough right. Any
 * exception during setup is printed, and the guide stays as far as it was built.
 */
package hg.eht.com.ecarehg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import ui.ImageFactory;

public class Ecaer_HG_OneGuideActivity extends Activity {
    // 引导页 ViewPager
    ViewPager main_ViewPager = null;

    // 引导页 ArrayList<View>
     ArrayList<View> views;
    // 可以装载引导页 的bitmap集合
    List<Bitmap> bitmaps = new ArrayList<Bitmap>();
    // 引导页 的adapter
    GuideViewPagerAdapter main_ViewPagerAdapter;
    /**
     * The guide is built once, here, with no saved state used.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecare_hg_oneguide);
        init();
    }

    private void init() {
        try {
            // 找到 引导页 的ViewPager
            main_ViewPager = (ViewPager) findViewById(R.id.guide_viewpager);
            // 创建一个View类型对象的数组
            views = new ArrayList<View>();

            LayoutInflater mLi = LayoutInflater.from(this);
            // 创建图片对象集合
            bitmaps.add(0,
                    ImageFactory.readBitMap(getApplicationContext(),
                            R.drawable.main_guid1));
            // Bitmap indices 0 and 1 are paired with the first and second page views below.
            bitmaps.add(1,
                    ImageFactory.readBitMap(getApplicationContext(),
                            R.drawable.main_guid2));


            // The pages are inflated with no parent; the adapter places them in the pager.
            View view1 = mLi.inflate(R.layout.activity_ecare_hg_main_guide01,
                    null);
            View view2 = mLi.inflate(R.layout.activity_ecare_hg_main_guide02,
                    null);


            ImageView img1 = (ImageView)view1.findViewById(R.id.headPhoto);

            ImageView img2 = (ImageView)view2.findViewById(R.id.headPhoto);

            // 给ImageView 放置图片
            img1.setImageBitmap(bitmaps.get(0));
            img2.setImageBitmap(bitmaps.get(1));

            // 将view 添加到ViewPager集合
            views.add(view1);
            views.add(view2);

            // The adapter gets the same list of views that the scroll check below reads.
            main_ViewPagerAdapter = new GuideViewPagerAdapter(views);
            main_ViewPager.setAdapter(main_ViewPagerAdapter);
            // ViewPager 默认选择第一个
            main_ViewPager.setCurrentItem(0);
            // 为ViewPager 增加滑动监听事件
            main_ViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // 当页卡被选择的时候调用
                @Override
                public void onPageSelected(int position) {
                }

                // 当页卡滚动状态改变的时候调用
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                // 当页卡滚动的时候调用
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    // With two pages this is position 1; the callback fires many times during a
                    // scroll, and each call replaces the previous touch listener with a new one.
                    if (position == views.size()-1) {
                        main_ViewPager
                                .setOnTouchListener(new View.OnTouchListener() {

                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {

                                        // 300 is in screen pixels, measured from the pager's left
                                        // edge. A touch to its right opens the home page and
                                        // closes the guide, once: its later events find it finishing.
                                        if (event.getX() > 300 && !isFinishing()) {
                                            Intent intent = new Intent(Ecaer_HG_OneGuideActivity.this, Ecare_HG_HomePage.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                        // Returning false leaves the touch to the pager, so
                                        // swiping still works.
                                        return false;
                                    }
                                });

                    }

                }
            });

        } catch (Exception e) {
            // Setup stops at the failing step; the screen shows whatever was set before it.
            e.printStackTrace();
        }
    }
}
