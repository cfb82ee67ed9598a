/*
 * Checks the app's resources against the code that uses them. layoutsHoldTheViewsTheCodeLooksUp
 * builds each layout in the LAYOUTS table, expands aliases from SHARED, and finds each listed id
 * under its expected class. It then requires the table to cover exactly the layouts the source
 * names. everyResourceTheCodeNamesResolves scans the source for R references, checks each
 * committed id against the packaged name, and loads the value.
 */
package com.garrato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

/**
 * The resources every screen is built from: each layout the code inflates holds the views the code
 * looks up in it, of the classes it casts them to, and every resource the code names resolves by its committed id.
 */
public class ResourcesTest extends AppTest {

	/** Title bar, offline box, a coupon row and a row of the More screen, as the layouts share them. */
	private static final Map<String, String> SHARED = Map.of("T",
			"title_with_back_title_btn_left:Button title_with_back_title_btn_mid:TextView"
					+ " title_with_back_title_btn_right:Button", "N", "tv_error_box:LinearLayout bt_refresh_coupon_list:Button",
			"ITEM", "list_item_image:ImageView tv_list_item_name:TextView list_item_limit_description:TextView"
					+ " list_item_available_period:TextView list_item_price:TextView list_item_price_image:TextView"
					+ " list_item_right_collect:ImageView linearlayout_list_item_clickable:LinearLayout",
			"ROW", "tv:TextView img_left_more_listitem:ImageView");

	/**
	 * layout: id:Class ...; "@id:Class" looks the view up in the layout and the ids after it inside that view (an
	 * include the code looks up by its own id); ":Class" is the root.
	 */
	private static final String[] LAYOUTS = { "about: tv_software_version:TextView @tv_more_about_topline:RelativeLayout T",
			"app_download: app_download_title:TextView progressBar:ProgressBar tip:TextView",
			"appitem: more_appitem_img:ImageView more_appitem_tvname:TextView",
			"citylist: T citylist_tv_locate:TextView citylist_tv_hot:TextView citylist_list_hot:ListView"
					+ " citylist_tv_province:TextView citylist_list_province:ListView",
			"citylist_city_in_one_province: T citylist_city_in_one_province_lv_city:ListView",
			"citylist_listitem: citylist_item_name:TextView citylist_item_rightarrow:ImageView",
			"collect_main: collect_layout:RelativeLayout T no_collect_tips:ImageView collect_list:ListView",
			"coupon_couponlist: iv_pmh_advertise:ImageView T coupon_listview:ListView N tv_no_data:TextView",
			"coupon_customer: iv_pmh_advertise:ImageView T coupon_customer_electronic:GridView N tv_no_data:TextView",
			"coupon_list_item: ITEM", "coupon_list_item_add: ITEM iv_divide_coupon:TextView tv_customer_name_head:TextView",
			"coupondetail: T galleryprev:ImageView gallerynext:ImageView viewflow:FlingView collectbutton:Button",
			"customer_info_item: :LinearLayout tv_chain_shop_name:TextView tv_customer_address:TextView"
					+ " tv_customer_telephone:TextView tv_distance_mk:TextView relative_tel:View",
			"customer_wanted: customer_wanted_et_content:EditText customer_wanted_et_contact_way:EditText"
					+ " @tv_customer_wanted_topline:RelativeLayout T",
			"down_appdlg: more_app_dlg_img:ImageView more_app_dlg_tvname:TextView more_app_dlg_tvsize:TextView"
					+ " more_app_dlg_tvdescription:TextView btn_more_app_dlg_download:Button btn_more_app_dlg_cancel:Button",
			"download: iv_pmh_advertise:ImageView T coupon_customer_electronic:GridView N tv_no_data:TextView",
			"download_listitem: logo:ImageView im_checked:ImageView im_nochecked:ImageView",
			"feedback: more_advice_et_content:EditText more_advice_et_contact_info:EditText"
					+ " @tv_more_advice_topline:RelativeLayout T",
			"galleryitem: gallery_image:ImageView detail_gallery_text:LinearLayout coupon_name:TextView"
					+ " coupon_price:TextView coupon_detail:TextView ivLine:ImageView",
			"loading:", "map_layout: T mapViewDemo:MapView",
			"more: @system_setting:RelativeLayout ROW @more_about:RelativeLayout ROW @more_advice_feedback:RelativeLayout ROW"
					+ " @more_applications:RelativeLayout ROW @more_check_version:RelativeLayout ROW @tv_more:RelativeLayout T",
			"more_applications: more_apps_grid:GridView @tv_more_applications_topline:RelativeLayout T",
			"nearby_branch_shop: T N ll_customer_info:LinearLayout ll_chain_shop_parent:LinearLayout"
					+ " ll_chain_shop_detail_info:LinearLayout tv_coupon_supply_shop:TextView customer:ImageView"
					+ " customer_detail:TextView",
			"new_version: new_version_id_tv_version_id:TextView new_version_tv_version_size:TextView"
					+ " more_check_newversion_dlg_descript:TextView btn_new_version_update_pdw_update:Button"
					+ " btn_new_version_update_pdw_update_later:Button dlg_title_text:TextView",
			"notification: progressBar:ProgressBar tip:TextView", "popup: tv_popup:TextView",
			"system_setting: btn_right_auto_download:SlipButton btn_right_show_pattern:SlipButton"
					+ " @topline_system_setting:RelativeLayout T",
			"tabhost_custom: :TabHost mLayout:AbsoluteLayout", "tabwidget_custom: widget_img:ImageView widget_tv:TextView",
			"telephone_dialog_item: telephone_number_lv:ListView" };

	private static int id(String type, String name) throws Exception {
		// Reads the constant from the committed R's nested class: id("layout", "popup") reads
		// R$layout.popup, and a name absent there fails with NoSuchFieldException.
		return Class.forName("com.garrato.R$" + type).getField(name).getInt(null);
	}

	private static Class<?> viewClass(String name) {
		// Packages are tried in order and the first match wins, so "Button" resolves to
		// android.widget.Button, "View" falls through to android.view, and "FlingView" resolves to
		// the framework widget. A name found nowhere throws IllegalArgumentException.
		for (String pkg : new String[] { "android.widget.", "android.view.", "com.rallefen.framework.widget.",
				"com.mapbar.android.maps." })
			try {
				return Class.forName(pkg + name);
			} catch (ClassNotFoundException e) {
			}
		throw new IllegalArgumentException(name);
	}

	@Test
	public void layoutsHoldTheViewsTheCodeLooksUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Set<String> layouts = new TreeSet<String>();
		for (String row : LAYOUTS) {
			// The layout name is the text before the first colon; "loading:" lists nothing, so
			// only its inflation is checked.
			String layout = row.substring(0, row.indexOf(':'));
			layouts.add(layout);
			int res = id("layout", layout);
			// the notification layouts are shown through RemoteViews, which take only their own widget classes
			View root = layout.equals("app_download") || layout.equals("notification")
					? new RemoteViews(app.getPackageName(), res).apply(app, new FrameLayout(app))
					: LayoutInflater.from(app).inflate(res, null);
			// Plain ids are searched inside scope, which starts at the root and moves to each "@"
			// view in turn.
			View scope = root;
			StringBuilder spec = new StringBuilder();
			// Aliases expand in place, so "coupon_list_item: ITEM" checks the eight coupon-row
			// views; tokens that are not aliases pass through unchanged.
			for (String token : row.substring(row.indexOf(':') + 1).trim().split(" "))
				spec.append(' ').append(SHARED.getOrDefault(token, token));
			for (String token : spec.toString().trim().split(" ")) {
				// Needed for rows with nothing after the colon, where the split yields one empty
				// token.
				if (token.isEmpty())
					continue;
				// A token such as ":LinearLayout" gives an empty name, meaning the root itself is
				// checked.
				String name = token.substring(0, token.indexOf(':')).replace("@", "");
				// "@" ids are always looked up from the root. In "about", for example,
				// tv_more_about_topline is found in the whole layout, and the title-bar ids from T
				// are then sought only inside it.
				View v = name.isEmpty() ? root : (token.startsWith("@") ? root : scope).findViewById(id("id", name));
				assertNotNull(layout + " " + token, v);
				// isInstance lets a subclass pass, so the check catches a cast that would fail
				// rather than requiring an exact class.
				assertTrue(layout + " " + token + " is " + v.getClass().getName(),
						viewClass(token.substring(token.indexOf(':') + 1)).isInstance(v));
				if (token.startsWith("@"))
					scope = v;
			}
		}
		Set<String> named = new TreeSet<String>(); // every layout the code inflates is in the table
		for (String ref : codeResources())
			if (ref.startsWith("layout."))
				named.add(ref.substring("layout.".length()));
		// The comparison runs both ways: a layout the code names but the table lacks fails, and so
		// does a table row for a layout the code never names.
		assertEquals(named, layouts);
	}

	/** type.name of each R.type.name the app's and the framework's code names (android.R's left out). */
	private static Set<String> codeResources() throws Exception {
		Set<String> refs = new TreeSet<String>();
		// The lookbehind rejects an R preceded by a word character or a dot, so
		// "android.R.id.list" and identifiers ending in R are skipped, while "R.layout.popup"
		// gives "layout.popup".
		Pattern p = Pattern.compile("(?<![\\w.])R\\.(\\w+)\\.(\\w+)");
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path f : (Iterable<Path>) files::iterator) {
				// R.java is skipped so that only uses count; matching runs on raw text, so
				// references inside comments and strings count too.
				if (!f.toString().endsWith(".java") || f.getFileName().toString().equals("R.java"))
					continue;
				Matcher m = p.matcher(new String(Files.readAllBytes(f), "UTF-8"));
				// The TreeSet keeps each reference once, however often it appears.
				while (m.find())
					refs.add(m.group(1) + "." + m.group(2));
			}
		}
		return refs;
	}

	/** Each resource the code names is packaged under the name it has in the committed R, and its value loads. */
	@Test
	public void everyResourceTheCodeNamesResolves() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (String ref : codeResources()) {
			String type = ref.substring(0, ref.indexOf('.')), name = ref.substring(ref.indexOf('.') + 1);
			// The committed id number is what gets checked, so a renumbered resource fails here
			// even if its name still exists.
			int id = id(type, name);
			// The packaged name at that id must be exactly this type and name under the app's
			// package.
			assertEquals(ref, "com.garrato:" + type + "/" + name, res.getResourceName(id));
			// Values are loaded by type: strings must be non-empty, drawables non-null, colors
			// must load without throwing, and dimensions must come out as a positive pixel size.
			// Other types get only the name check.
			if (type.equals("string"))
				assertTrue(ref, res.getString(id).length() > 0);
			else if (type.equals("drawable"))
				assertNotNull(ref, res.getDrawable(id, null));
			else if (type.equals("color"))
				res.getColor(id, null);
			else if (type.equals("dimen"))
				assertTrue(ref, res.getDimensionPixelSize(id) > 0);
		}
	}
}
