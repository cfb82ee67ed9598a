/*
 * Checks the More screen's About, feedback and merchant-wanted screens against the test server.
 * opened, also used by other tests, takes the next started intent, checks its target class and
 * builds that screen. Both posting tests count the Sys/RecordFeedback posts first. They submit
 * once with empty content to see the refusal toast, then submit real content and use lastPosted to
 * wait for exactly one new post and read its params. The feedback screen stays open with its
 * content cleared, while the merchant-wanted screen finishes.
 */
package com.garrato.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.garrato.AppTest;
import com.garrato.R;
import com.google.gson.JsonObject;

/** Jobs 15 and 16: the version name in About; feedback and "merchant wanted" posted to the server. */
public class MoreTest extends AppTest {

	/** The screen the last click started, as the user sees it. */
	static Activity opened(Class<? extends Activity> screen) {
		// The intent is taken off the queue, so each started screen can be opened only once; if no
		// screen was started, intent is null and the next line throws.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// setup runs the screen through creation to visible, so its views and loads start as they
		// would for a user.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static void submit(Activity screen, int topline) {
		// The submit button is the right button of the title bar included under topline; both
		// screens use the same button id, so the bar is looked up first.
		screen.findViewById(topline).findViewById(R.id.title_with_back_title_btn_right).performClick();
	}

	private static JsonObject lastPosted(int before) throws Exception {
		// before is counted ahead of the empty submit, so the refused submit must add no post for
		// the count check below to hold.
		waitFor("the feedback post", () -> server().posted("Sys/RecordFeedback").size() > before);
		List<JsonObject> posted = server().posted("Sys/RecordFeedback");
		// Exactly one new post is allowed; a doubled submit would fail here.
		assertEquals(before + 1, posted.size());
		return posted.get(before).getAsJsonObject("params");
	}

	private static void waitForToast(String text) throws Exception {
		waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aboutShowsTheVersionName() {
		Robolectric.buildActivity(MoreActivity.class).setup().get().findViewById(R.id.more_about).performClick();
		Activity about = opened(MoreAboutUsActivity.class);
		// The version name follows a tab after the label.
		assertEquals("当前版本：\t1.1", ((TextView) about.findViewById(R.id.tv_software_version)).getText().toString());
	}

	@Test
	public void feedbackIsPostedAndEmptyContentRefused() throws Exception {
		Robolectric.buildActivity(MoreActivity.class).setup().get().findViewById(R.id.more_advice_feedback)
				.performClick();
		Activity feedback = opened(FeedbackActivity.class);
		int before = server().posted("Sys/RecordFeedback").size();
		EditText content = (EditText) feedback.findViewById(R.id.more_advice_et_content);
		EditText contact = (EditText) feedback.findViewById(R.id.more_advice_et_contact_info);
		// Content of spaces only must be refused as empty, so the app trims before it checks.
		content.setText("   ");
		submit(feedback, R.id.tv_more_advice_topline);
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());

		content.setText(" 优惠券能否按距离排序？ ");
		contact.setText("13800138000");
		submit(feedback, R.id.tv_more_advice_topline);
		JsonObject p = lastPosted(before);
		// The spaces around the content are trimmed before posting.
		assertEquals("优惠券能否按距离排序？", p.get("Content").getAsString());
		assertEquals("13800138000", p.get("ContactInfo").getAsString());
		assertEquals("1", p.get("FeedbackType").getAsString());
		assertEquals("PYH", p.get("AppSign").getAsString());
		// TerminalSign depends on the device, so only that it is not empty is checked.
		assertFalse(p.get("TerminalSign").getAsString().isEmpty());
		waitForToast("发送成功，感谢您的支持");
		// After a successful send the content field is cleared and the screen stays open.
		assertEquals("", content.getText().toString());
		assertFalse(feedback.isFinishing());
	}

	@Test
	public void merchantWantedFromTheLastTileIsPosted() throws Exception {
		Activity coupons = Robolectric.buildActivity(CouponActivity.class).setup().get();
		GridView grid = (GridView) coupons.findViewById(R.id.coupon_customer_electronic);
		// The last tile is expected to open the merchant-wanted screen, as the next lines check,
		// so the wait asks for more tiles than that one.
		waitFor("the merchants", () -> grid.getAdapter().getCount() > 1);
		int last = grid.getAdapter().getCount() - 1;
		grid.performItemClick(null, last, last);
		Activity wanted = opened(CustomerWantedActivity.class);
		int before = server().posted("Sys/RecordFeedback").size();
		submit(wanted, R.id.tv_customer_wanted_topline);
		assertEquals("请输入您想要的商家", ShadowToast.getTextOfLatestToast());

		((EditText) wanted.findViewById(R.id.customer_wanted_et_content)).setText("海底捞");
		submit(wanted, R.id.tv_customer_wanted_topline);
		JsonObject p = lastPosted(before);
		assertEquals("海底捞", p.get("Content").getAsString());
		// This screen has no contact field, so an empty contact is posted.
		assertEquals("", p.get("ContactInfo").getAsString());
		// FeedbackType tells the two kinds apart: 1 for feedback, 2 for a merchant wanted.
		assertEquals("2", p.get("FeedbackType").getAsString());
		waitForToast("发送成功，感谢您的支持");
		assertTrue(wanted.isFinishing());
	}
}
