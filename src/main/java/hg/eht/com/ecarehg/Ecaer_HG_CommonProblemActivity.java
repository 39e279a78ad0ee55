/*
 * Shows a collapsible FAQ list: each of five question titles in a ListView can open to reveal an
 * HTML-formatted answer below it. MyAdapter builds every row, refilling its answer panel and
 * deciding from mPosition whether the panel is open or hidden. The item click handler sets
 * mPosition, collapses the previously clicked row through its ViewHolder tag, and starts a
 * ViewExpandAnimation on the clicked row. The back button just finishes the activity.
 */
package hg.eht.com.ecarehg;

import android.app.ListActivity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import factory.ViewExpandAnimation;

public class Ecaer_HG_CommonProblemActivity extends ListActivity {
	ListView listView;
	MyAdapter myAdapter;
	/**
	 * Titles of the list rows; the array length sets the row count (5), and index i pairs with
	 * answer(i+1) in getView.
	 */
	String[] item = { "注册/退出账户", "登录/修改密码", "订单/退款", "报酬服务", "服务人员审核"};
	/** 上一次点击的条目标签，用于收起已展开的条目 */
	private ViewHolder mLastViewTag = null;
	RelativeLayout back_button;
	/**
	 * Arrow image of the previously clicked row, reassigned whenever that row is found again on a
	 * later click.
	 */
	ImageView img_arrTag = null;
	/**
	 * Each answer is HTML rendered by Html.fromHtml, made of question and answer blocks separated
	 * by <br/> tags.
	 */
	String answer1 = "<font size=\"3\" ><b>Q：</b></font>\n"
			+ "                        <font size=\\\"3\\\" ><b>如何使用手机注册账户？</b></font>\n"
			+ "                        <p>第一步，进入E护通首页，点击“用户注册”或左上角“注册”；<br/>第二步，输入手机号码，点击“发送验证码”填写短信验证码、设置密码、填写验证后点击注册；<br/>第三步，按照页面提示，填写相关信息，点击“提交”即可完成注册。</p>\n"
			+ "<br/>"
			+ "                        <font size=\\\"3\\\" ><b>Q：</b></font>\n"
			+ "                        <font size=\\\"3\\\" ><b>如何使用手机退出账户？</b></font>\n"
			+ "                        <p>可以进入：【个人中心】-【设置】-【退出账户】，点击退出即可。</p>"
			+ "<br/>"
			+ "            <font size=\\\\\\\"3\\\\\\\" ><b>Q：</b></font>\n"
			+ "                                    <font size=\\\\\\\"3\\\\\\\" ><b>一个手机号能注册多个账户吗？</b></font>\n"
			+ "<br/><br/>"
			+ "                                    不能，一个手机号只能注册一个用户。"
			+ "<br/>";

	String answer2 = "<font size=\"3\" ><b>Q：</b></font>\n"
			+ "                        <font size=\\\"3\\\" ><b>同一台手机能登录两个账号吗？</b></font>\n"
			+ "                        <p>不能，同一台手机只能登录一个有效账号。</p>\n"
			+ "<br/>"
			+ "                        <font size=\\\"3\\\" ><b>Q：</b></font>\n"
			+ "                        <font size=\\\"3\\\" ><b>为什么点击登录或找回密码时提示“无此用户”？</b></font>\n"
			+ "                        <p>登录名一般是常用邮箱地址或手机号，请您确认登录名填写是否正确。如还是有问题，请您说明问题，提供用户姓名、身份证号码、手机号，并提供错误页面截图，联系网站在线客服或发送到邮箱：service@helpdesk.example，我们会为您核实处理。</p>"
			+ "<br/>"
			+ "            <font size=\\\\\\\"3\\\\\\\" ><b>Q：</b></font>\n"
			+ "                                    <font size=\\\\\\\"3\\\\\\\" ><b>如何修改密码？</b></font>\n"
			+ "<br/>"
			+ "                                    <br/>登录APP后，点击“个人中心“>”账号设置“>”修改密码” ，输入新旧密码即可。"
			+ "<br/>";

	String answer3 = "<font size=\"3\" ><b>Q：</b></font>\n"
			+ "                        <font size=\\\"3\\\" ><b>用户下单后，我可以随时电话联系用户吗？</b></font>\n"
			+ "<br/>"
			+ "                        <br/>可以的，具体事项需与您的用户协商，包括退款、订单服务时间。"
			+ "<br/>";

	String answer4 = "<font size=\"3\" ><b>Q：</b></font>\n"
			+ "                        <font size=\\\"3\\\" ><b>如何获得服务报酬？</b></font>\n"
			+ "<br/>"
			+ "                        <br/>登录APP，点击“个人中心”绑定支付宝账号或银行卡号，每次服务完成后，系统将自动结算您所获得的报酬，\n"
			+ "每周二为固定提现日，您可以通过账户申请提现，系统将及时把相关报酬打入您所提供的支付宝账号或银行卡号。"
			+ "<br/>";
	String answer5 = "<font size=\"3\" ><b>Q：</b></font>\n"
			+ "                        <font size=\\\"3\\\" ><b>注册后，是否需要审核？需要多久才能审核完毕？</b></font>\n"
			+ "                        <p>注册后，我们的工作人员需要1-5个工作日完成审核，请耐心等待。</p>\n"
			+ "<br/>"
			+ "                        <font size=\\\"3\\\" ><b>Q：</b></font>\n"
			+ "                        <font size=\\\"3\\\" ><b>需要审核哪些信息？如何审核？</b></font>\n"
			+ "                        <p>需要护理人员上传相关身份信息、资质证书信息等，后台工作人员会根据提供的相关证件和国家部门核查，验证无误后即通过审核。</p>"
			+ "<br/>"
			+ "            <font size=\\\\\\\"3\\\\\\\" ><b>Q：</b></font>\n"
			+ "                                    <font size=\\\\\\\"3\\\\\\\" ><b>如果不审核，能不能接单服务？</b></font>\n"
			+ "<br/>"
			+ "                                    <br/>不能，为了保证服务质量及用户的安全，如服务人员审核未通过，将不能上线接单、抢单、提供服务等"
			+ "<br/>";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecaer__hg__common_problem);

		// ListActivity requires the content layout to contain a ListView with the id
		// android:id/list, so setContentView must come first.
		listView = getListView();
		myAdapter = new MyAdapter();
		listView.setAdapter(myAdapter);

		back_button = (RelativeLayout) findViewById(R.id.back_button);

		back_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 设置acitvity中，item的点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Answer panel of the clicked row; it is the view the expand animation runs on at
				// the end of this handler.
				View childrenLayout = view.findViewById(R.id.Pchild_layout);
				ImageView img_arrows = (ImageView) view
						.findViewById(R.id.img_arrows);
				img_arrows
						.setBackgroundResource(R.drawable.arrows_bottom_green_icon);
				// The adapter is not notified here, so the new position only affects rows when
				// getView binds them again, for example while scrolling.
				myAdapter.setPosition(position);// 设置当前item的position

				if (mLastViewTag != null) {
					// Recycled rows keep their holder tag, so the view found may now be showing a
					// different position; it is null if no child in the list carries that tag.
					View lastView = parent.findViewWithTag(mLastViewTag);
					if (lastView != null) {
						View layout = lastView
								.findViewById(R.id.Pchild_layout);
						img_arrTag = (ImageView) lastView
								.findViewById(R.id.img_arrows);
						if (layout != null) {
							// getView hides every unselected row with GONE, so only a panel that
							// is showing gets the collapse animation and the plain arrow.
							if (layout.getVisibility() != View.GONE) {
								ViewExpandAnimation animation = new ViewExpandAnimation(
										layout);
								layout.startAnimation(animation);
								img_arrTag
										.setBackgroundResource(R.drawable.arrows_down_icon);
							}
						}
					}
				}

				// Remembered for the next click; clicking the same row twice runs the collapse
				// step above on this very view before it is animated again.
				mLastViewTag = (ViewHolder) view.getTag();

				ViewExpandAnimation animation = new ViewExpandAnimation(
						childrenLayout);

				// All three callbacks are empty, so nothing runs when the animation starts,
				// repeats or ends.
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				childrenLayout.startAnimation(animation);
			}
		});

	}

	/**
	 * Stored as each row view's tag; it caches the answer panel and doubles as the key
	 * findViewWithTag uses to locate the last clicked row.
	 */
	public static class ViewHolder {
		LinearLayout childrenLayout;

		public LinearLayout getChildrenLayout() {
			return childrenLayout;
		}

		public void setChildrenLayout(LinearLayout childrenLayout) {
			this.childrenLayout = childrenLayout;
		}
	}

	class MyAdapter extends BaseAdapter {

		/**
		 * -1 means no row is selected, so every row starts collapsed.
		 */
		private int mPosition = -1;

		public void setPosition(int p) {
			mPosition = p;
		}

		public int getPosition() {
			return mPosition;
		}

		@Override
		public int getCount() {
			return item.length;
		}

		@Override
		public Object getItem(int position) {
			return item[position];
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the id passed to the click handler carries no
			// information.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			try {
				ViewHolder holder = null;
				// A recycled convertView already carries its holder from an earlier bind, so only
				// new rows are inflated and tagged.
				if (convertView == null) {
					convertView = LayoutInflater.from(getApplicationContext())
							.inflate(R.layout.problem, null);
					holder = new ViewHolder();

					holder.setChildrenLayout((LinearLayout) convertView
							.findViewById(R.id.Pchild_layout));
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// Clearing the panel keeps a recycled row from stacking an old answer on top of
				// the new one.
				if (holder.getChildrenLayout().getChildCount() > 0) {
					holder.getChildrenLayout().removeAllViews();
				}
				LinearLayout.LayoutParams layoutParams;

				TextView textView;

				ImageView img_arrows = null;

				img_arrows = (ImageView) convertView
						.findViewById(R.id.img_arrows);
				textView = (TextView) convertView.findViewById(R.id.problem_text);
				textView.setText(item[position]);

				// A new answer view is inflated on every bind and placed in the emptied panel.
				View childrenView = LayoutInflater
						.from(getApplication()).inflate(
								R.layout.problem_text, null);
				TextView text = (TextView) childrenView.findViewById(R.id.text);
				
				// Positions 0 to 4 map to answer1 to answer5, which covers every position because
				// getCount returns 5.
				if(position==0){
					text.setText(Html.fromHtml(answer1));
				}else if(position==1){
					text.setText(Html.fromHtml(answer2));
				}else if(position==2){
					text.setText(Html.fromHtml(answer3));
				}else if(position==3){
					text.setText(Html.fromHtml(answer4));
				}else if(position==4){
					text.setText(Html.fromHtml(answer5));
				}
				holder.getChildrenLayout().addView(childrenView);

				LinearLayout pcChild = (LinearLayout) convertView
						.findViewById(R.id.Pchild_layout);

				final int width = 470;
				final int height = 0;

				// The raw ints are read as MeasureSpecs whose mode bits are zero, meaning
				// UNSPECIFIED; this gives the panel's natural height for the margin below.
				pcChild.measure(width, height);

				layoutParams = (LinearLayout.LayoutParams) pcChild
						.getLayoutParams();

				// 当前选中的条目展开，其余条目通过负的底部边距收起
				if (mPosition == position) {
					layoutParams.bottomMargin = 0;
					pcChild.setVisibility(View.VISIBLE);
					img_arrows
							.setBackgroundResource(R.drawable.arrows_bottom_green_icon);
				} else {
					// For example, a measured height of 300 px gives a bottom margin of -300,
					// which pulls the next content up over the hidden panel.
					layoutParams.bottomMargin = -pcChild.getMeasuredHeight();
					pcChild.setVisibility(View.GONE);
					img_arrows.setBackgroundResource(R.drawable.arrows_down_icon);
				}
			} catch (Exception e) {
				// Any failure is only logged; convertView is still returned and may be null if
				// inflation itself failed.
				e.printStackTrace();
			}
			return convertView;
		}
	}
}
