/*
 * Shows four guide pages in a ViewPager, inflated from separate layouts and paged through
 * GuideViewPagerAdapter. Every page has a button with the id btn_skip, and each of them opens
 * Ecare_HG_HomePage and finishes this activity, so Back does not return to the guide. initView
 * must run before initData because the adapter is built from the views list that initView fills.
 */
package hg.eht.com.ecarehg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 引导页
 */
public class Ecaer_HG_GuideActivity extends Activity {

	private ViewPager viewPager = null;
	private ArrayList<View> views;
	private GuideViewPagerAdapter gvpAdapter;
	private TextView btn_skip1,btn_skip2,btn_skip3,btn_start;// 跳过按钮及开始按钮
	/**
	 * Holds -1 until initData sets it to 0.
	 */
	private int currIndex = -1; // 当前页

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecare_hg_start);
		initView();
		initData();
	}

	private void initView() {
		viewPager = (ViewPager) findViewById(R.id.guide_viewpager);
		views = new ArrayList<View>();
		// 引入欢迎页和引导页的布局
		LayoutInflater mLi = LayoutInflater.from(this);
		View view1 = mLi.inflate(R.layout.activity_ecare_hg_guide01, null);
		btn_skip1 = (TextView) view1.findViewById(R.id.btn_skip);
		btn_skip1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each page's handler does the same thing: it starts the home page and then
				// finishes this activity.
				Intent intent = new Intent(Ecaer_HG_GuideActivity.this,
						Ecare_HG_HomePage.class);
				startActivity(intent);
				Ecaer_HG_GuideActivity.this.finish();
			}
		});
		View view2 = mLi.inflate(R.layout.activity_ecare_hg_guide02, null);
		btn_skip2 = (TextView) view2.findViewById(R.id.btn_skip);
		btn_skip2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Ecaer_HG_GuideActivity.this,
						Ecare_HG_HomePage.class);
				startActivity(intent);
				Ecaer_HG_GuideActivity.this.finish();
			}
		});
		View view3 = mLi.inflate(R.layout.activity_ecare_hg_guide03, null);
		btn_skip3 = (TextView) view3.findViewById(R.id.btn_skip);
		btn_skip3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Ecaer_HG_GuideActivity.this,
						Ecare_HG_HomePage.class);
				startActivity(intent);
				Ecaer_HG_GuideActivity.this.finish();
			}
		});
		View view4 = mLi.inflate(R.layout.activity_ecare_hg_guide04, null);
		// The last page's start button uses the same btn_skip id, so it is looked up the same way
		// as the skip buttons.
		btn_start = (TextView) view4.findViewById(R.id.btn_skip);
		btn_start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Ecaer_HG_GuideActivity.this,
						Ecare_HG_HomePage.class);
				startActivity(intent);
				Ecaer_HG_GuideActivity.this.finish();
			}
		});
		// 把需要的view装进容器
		views = new ArrayList<View>();
		views.add(view1);
		views.add(view2);
		views.add(view3);
		views.add(view4);

	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		gvpAdapter = new GuideViewPagerAdapter(views);
		viewPager.setAdapter(gvpAdapter);

		currIndex = 0;
		// Shows the first page once the adapter is in place.
		viewPager.setCurrentItem(currIndex);
	}

	

}
