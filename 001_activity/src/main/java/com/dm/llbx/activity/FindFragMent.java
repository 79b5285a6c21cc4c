/*
 * Builds the "find" screen: a vertical list that first shows locally registered columns and then
 * fills in server data fetched on a pool thread. onCreateView inflates every view by resource name
 * through App.getIdByName, adds the local columns, and starts GetFindMainInfoThread with the
 * fragment's handler. When the handler gets message 1, it passes the JSON string to setInfo.
 * setInfo parses it into four category lists, one find list and four counts, adds the find list
 * items and then four category panels, and reports the shown entries to ADRecord. All added views
 * share index_addview, so they keep their call order at the top of lin_main.
 */
package com.dm.llbx.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dm.codelib.utils.ImageDownloader;
import com.dm.codelib.utils.ImageDownloader.OnImageDownload;
import com.dm.codelib.utils.TextUtil;
import com.dm.host.EntranceActivity;
import com.dm.llbx.common.ADInfoHelper;
import com.dm.llbx.common.ADRecord;
import com.dm.llbx.common.App;
import com.dm.llbx.common.OmAction;
import com.dm.llbx.common.ViewOm;
import com.dm.llbx.info.AppInfo;
import com.dm.llbx.info.ColumnInfo;
import com.dm.llbx.sdk.DMSDK;
import com.dm.llbx.thread.GetFindMainInfoThread;
import com.dm.llbx.thread.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that is its own click listener, used only for the back image; the view fields are bound
 * in onCreateView and then used by the builder methods that run later from the handler.
 */
public class FindFragMent extends Fragment implements OnClickListener {
	private LinearLayout lin_main;
	private ImageView img_back;
	private TextView tv_title;
	private RelativeLayout re_top;

	// Receives the find page JSON loaded by GetFindMainInfoThread
	private Handler handler = new Handler() {

		// Runs on the thread whose Looper the handler was created with; only what 1 is handled,
		// and other codes are ignored.
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 1:
				// The JSON can arrive after the fragment has been detached; setInfo calls
				// getActivity() and getString(), which need an attached fragment, so the result is
				// dropped in that case.
				if (FindFragMent.this != null && FindFragMent.this.isAdded()) {
					setInfo((String) msg.obj);
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the root gets no layout params from a container; every
		// resource id here is looked up by name at run time.
		View view = inflater.inflate(App.getIdByName(getActivity(), "layout",
				"dm_findcenter_fragment"), null);
		lin_main = (LinearLayout) view.findViewById(App.getIdByName(
				getActivity(), "id", "dm_findcenter_lin_main"));
		img_back = (ImageView) view.findViewById(App.getIdByName(getActivity(),
				"id", "dm_findcenter_img_back"));
		tv_title = (TextView) view.findViewById(App.getIdByName(getActivity(),
				"id", "dm_findcenter_tv_title"));
		re_top = (RelativeLayout) view.findViewById(App.getIdByName(
				getActivity(), "id", "dm_findcenter_re_top"));
		tv_title.setText(getString(App.getIdByName(getActivity(), "string",
				"dm_findcenter_title")));
		img_back.setOnClickListener(this);
		// A new view starts empty, so insertion starts again at its top.
		index_addview = 0;
		addLocalColumn();
		Bundle bundle = getArguments();
		// Without arguments, or when "type" is missing (getInt then gives 0), the top bar keeps
		// the visibility set in the layout; only type 1 forces it visible.
		if (bundle != null) {
			int type = bundle.getInt("type");
			if (type == 1) {
				re_top.setVisibility(View.VISIBLE);
			}
		}
		// Each onCreateView starts a new fetch; the views that setInfo builds go into the lin_main
		// bound just above.
		Map<String, String> maps = App.getUserBaseDeviceInfo(getActivity());
		GetFindMainInfoThread thread = new GetFindMainInfoThread(handler, maps,
				getActivity());
		ThreadPoolUtil.doThread(thread);
		return view;
	}

	/**
	 * Adds one row per entry in DMSDK.ColumnInfos_Find, in list order; a null or empty list adds
	 * nothing.
	 */
	private void addLocalColumn() {
		if (DMSDK.ColumnInfos_Find == null
				|| DMSDK.ColumnInfos_Find.size() <= 0) {
			return;
		}
		View view;
		for (int i = 0; i < DMSDK.ColumnInfos_Find.size(); i++) {
			final ColumnInfo info = DMSDK.ColumnInfos_Find.get(i);
			view = LayoutInflater.from(getActivity()).inflate(
					App.getIdByName(getActivity(), "layout",
							"dm_findcenter_fragment_item_js"), null);
			// A column needs an icon id other than 0, a non-empty title and a click listener; one
			// missing any of these is skipped without a row, so index_addview only advances for
			// rows that are added.
			if (info.getIconid() == 0 || !TextUtil.notNull(info.getTitle())
					|| info.getColumnOnclickListener() == null) {
				continue;
			}
			ImageView icon = (ImageView) view.findViewById(App.getIdByName(
					getActivity(), "id", "dm_findcenter_item_img_icon"));
			TextView title = (TextView) view.findViewById(App.getIdByName(
					getActivity(), "id", "dm_findcenter_item_tv_title"));
			LinearLayout lin = (LinearLayout) view.findViewById(App
					.getIdByName(getActivity(), "id",
							"dm_findcenter_item_lin_main"));
			icon.setImageResource(info.getIconid());
			title.setText(info.getTitle());
			// The listener is read again at click time, and is passed the clicked view and the
			// current activity.
			lin.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					info.getColumnOnclickListener().onclick(v, getActivity());
				}
			});
			// Server-built views are inserted from index_addview on, below the local columns.
			lin_main.addView(view, index_addview);
			index_addview++;
		}
	}

	/**
	 * Fills one app row with a name, a size line and a description, then loads the icon
	 * asynchronously.
	 */
	private void setOneView(AppInfo info, final ImageView icon, TextView name,
			TextView size, TextView ms) {
		name.setText(info.getAppName());
		// The size line combines what is present: category "Game" and size "12" give "Game·12MB",
		// size alone gives "12MB", and with neither the view is hidden.
		if (TextUtil.notNull(info.getAppCategory())
				&& TextUtil.notNull(info.getAppSize())) {
			size.setText(info.getAppCategory() + "·" + info.getAppSize() + "MB");
		} else if (TextUtil.notNull(info.getAppCategory())) {
			size.setText(info.getAppCategory());
		} else if (TextUtil.notNull(info.getAppSize())) {
			size.setText(info.getAppSize() + "MB");
		} else {
			size.setVisibility(View.GONE);
		}
		ms.setText(info.getAppMs());
		ImageDownloader.imageDownload(info.getAppIconUrl(), getActivity(),
				new OnImageDownload() {

					@Override
					public void onDownloadSucc(Bitmap imageBitmap,
							String imageUrl) {
						// A failed download leaves the layout's default icon in place.
						if (imageBitmap == null) {
							return;
						}

						icon.setImageBitmap(imageBitmap);
					}

				}, 200);
	}

	// Position in lin_main where the next view is inserted
	private int index_addview = 0;

	/**
	 * Adds one category panel; nums is the badge count and i picks which center a tap opens (0
	 * game, 1 app, 2 read, 3 shop).
	 */
	private void setOneClassView(int nums, ArrayList<AppInfo> infos,
			String name, int iconid, final int i) {
		// -1 means no panel at all, so nothing is inserted and index_addview does not move.
		if (nums == -1) {
			return;
		}
		View view = LayoutInflater.from(getActivity()).inflate(
				App.getIdByName(getActivity(), "layout",
						"dm_findcenter_fragment_item_class"), null);
		TextView tv_more = (TextView) view.findViewById(App.getIdByName(
				getActivity(), "id", "dm_find_shop_tv_more"));
		TextView tv_line_one = (TextView) view.findViewById(App.getIdByName(
				getActivity(), "id", "dm_find_shop_tv_line_one"));
		TextView tv_line_two = (TextView) view.findViewById(App.getIdByName(
				getActivity(), "id", "dm_find_shop_tv_line_two"));
		RelativeLayout re_one = (RelativeLayout) view.findViewById(App
				.getIdByName(getActivity(), "id", "dm_find_shop_re_one"));
		RelativeLayout re_two = (RelativeLayout) view.findViewById(App
				.getIdByName(getActivity(), "id", "dm_find_shop_re_two"));
		// A count of 0 hides the badge; any other value is shown as plain text, so 5 becomes "5".
		if (nums == 0) {
			tv_more.setVisibility(View.GONE);
		} else {
			tv_more.setVisibility(View.VISIBLE);
			tv_more.setText(nums + "");
		}

		// The header icon, name and tap handling are only set up when there is at least one entry;
		// a null or empty list leaves a panel with both rows and their lines hidden and no click
		// handling.
		if (infos != null && infos.size() > 0) {
			TextView tv_name_one = (TextView) view.findViewById(App
					.getIdByName(getActivity(), "id",
							"dm_find_shop_tv_name_one"));
			TextView tv_name_two = (TextView) view.findViewById(App
					.getIdByName(getActivity(), "id",
							"dm_find_shop_tv_name_two"));
			TextView tv_size_one = (TextView) view.findViewById(App
					.getIdByName(getActivity(), "id",
							"dm_find_shop_tv_size_one"));
			TextView tv_size_two = (TextView) view.findViewById(App
					.getIdByName(getActivity(), "id",
							"dm_find_shop_tv_size_two"));

			TextView tv_ms_one = (TextView) view.findViewById(App
					.getIdByName(getActivity(), "id", "dm_find_shop_tv_ms_one"));
			TextView tv_ms_two = (TextView) view.findViewById(App
					.getIdByName(getActivity(), "id", "dm_find_shop_tv_ms_two"));

			final ImageView img_icon_one = (ImageView) view.findViewById(App
					.getIdByName(getActivity(), "id",
							"dm_find_shop_img_icon_one"));
			final ImageView img_icon_two = (ImageView) view.findViewById(App
					.getIdByName(getActivity(), "id",
							"dm_find_shop_img_icon_two"));

			ImageView img_icon = (ImageView) view.findViewById(App.getIdByName(
					getActivity(), "id", "dm_findcenter_img_classicon"));
			TextView tv_name = (TextView) view.findViewById(App.getIdByName(
					getActivity(), "id", "dm_findcenter_tv_classname"));
			LinearLayout lin = (LinearLayout) view.findViewById(App
					.getIdByName(getActivity(), "id", "dm_findcenter_lin_shop"));
			lin.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (i) {
					case 0:
						OmAction.showGameCenter(getActivity());
						break;
					case 1:
						OmAction.showAppCenter(getActivity());
						break;
					case 2:
						OmAction.showReadCenter(getActivity());
						break;
					case 3:
						OmAction.showShopCenter(getActivity());
						break;
					}
				}
			});

			// An icon id of 0 or an empty name keeps what the layout shows.
			if (iconid != 0) {
				img_icon.setImageResource(iconid);
			}
			if (TextUtil.notNull(name)) {
				tv_name.setText(name);
			}

			// One entry fills only the first row; with two or more, only the first two are shown
			// and any further entries are not displayed.
			if (infos.size() == 1) {
				AppInfo info = infos.get(0);
				if (info != null) {
					re_one.setVisibility(View.VISIBLE);

					tv_line_one.setVisibility(View.VISIBLE);
					setOneView(info, img_icon_one, tv_name_one, tv_size_one,
							tv_ms_one);
					// ViewOm.setBaseView gets the row, its AppInfo and the value 2, the same value
					// used for every other row in this file.
					ViewOm.setBaseView(getActivity(), re_one, info, 2);
				}
			} else {
				AppInfo info_one = infos.get(0);
				if (info_one != null) {
					re_one.setVisibility(View.VISIBLE);
					tv_line_one.setVisibility(View.VISIBLE);
					setOneView(info_one, img_icon_one, tv_name_one, tv_size_one,
							tv_ms_one);
					ViewOm.setBaseView(getActivity(), re_one, info_one, 2);
				}
				AppInfo info_two = infos.get(1);
				if (info_two != null) {
					re_two.setVisibility(View.VISIBLE);
					tv_line_two.setVisibility(View.VISIBLE);
					setOneView(info_two, img_icon_two, tv_name_two,
							tv_size_two, tv_ms_two);
					ViewOm.setBaseView(getActivity(), re_two, info_two, 2);
				}
			}
		} else {
			tv_line_one.setVisibility(View.GONE);
			tv_line_two.setVisibility(View.GONE);
			re_one.setVisibility(View.GONE);
			re_two.setVisibility(View.GONE);
		}

		// Inserted even when it has no rows, so each panel that is not skipped by -1 takes its
		// place after what was added before.
		lin_main.addView(view, index_addview);
		index_addview++;
	}

	/**
	 * Counts start at 0 and lists at null, so a missing key, an empty string or a parse failure
	 * gives no badge and no rows for that part.
	 */
	private void setInfo(String json) {
		int game_newnums = 0;
		int app_newnums = 0;
		int read_newnums = 0;
		int shop_newnums = 0;

		ArrayList<AppInfo> infos_game = null; // 推荐游戏
		ArrayList<AppInfo> infos_app = null; // 推荐应用
		ArrayList<AppInfo> infos_read = null; // 推荐阅读
		ArrayList<AppInfo> infos_shop = null; // 推荐商品
		ArrayList<AppInfo> infos_list = null; // 发现列表

		if (TextUtil.notNull(json)) {
			// One try covers all keys; if a getter throws, the values read before it are kept, the
			// rest stay at their defaults, and the views are still built below.
			try {
				JSONObject job_main = new JSONObject(json);
				if (job_main.has("gameMateriainfo")) {
					JSONArray ja = job_main.getJSONArray("gameMateriainfo");
					infos_game = ADInfoHelper.getCanShowAppInfoArray(
							getActivity(), ja, 2);
				}
				if (job_main.has("applicationMateriainfo")) {
					JSONArray ja = job_main
							.getJSONArray("applicationMateriainfo");
					infos_app = ADInfoHelper.getCanShowAppInfoArray(
							getActivity(), ja, 2);
				}
				if (job_main.has("readMateriainfo")) {
					JSONArray ja = job_main.getJSONArray("readMateriainfo");
					infos_read = ADInfoHelper.getCanShowAppInfoArray(
							getActivity(), ja, 2);
				}
				if (job_main.has("shopMateriainfo")) {
					JSONArray ja = job_main.getJSONArray("shopMateriainfo");
					infos_shop = ADInfoHelper.getCanShowAppInfoArray(
							getActivity(), ja, 2);
				}

				// Unlike the four category arrays, the find list is read without the extra
				// argument 2.
				if (job_main.has("findInfos")) {
					JSONArray ja = job_main.getJSONArray("findInfos");
					infos_list = ADInfoHelper.getCanShowAppInfoArray(
							getActivity(), ja);
				}

				if (job_main.has("gamenumber")) {
					game_newnums = job_main.getInt("gamenumber");
				}

				if (job_main.has("applicationnumber")) {
					app_newnums = job_main.getInt("applicationnumber");
				}
				if (job_main.has("readnumber")) {
					read_newnums = job_main.getInt("readnumber");
				}
				if (job_main.has("dsnumber")) {
					shop_newnums = job_main.getInt("dsnumber");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The find list is added before the panels, so its items appear directly under the local
		// columns and above the four panels.
		setFindListView(infos_list);
		
		// The loop builds the four panels in a fixed order (game, app, read, shop), and i also
		// serves as each panel's click target.
		for (int i = 0; i < 4; i++) {
			if (i == 0) {
				setOneClassView(
						game_newnums,
						infos_game,
						getString(App.getIdByName(getActivity(), "string",
								"dm_gamecenter_title")),
						App.getIdByName(getActivity(), "drawable",
								"dm_icon_find_gamecenter"), i);
			} else if (i == 1) {
				setOneClassView(
						app_newnums,
						infos_app,
						getString(App.getIdByName(getActivity(), "string",
								"dm_appcenter_title")),
						App.getIdByName(getActivity(), "drawable",
								"dm_icon_find_appcenter"), i);
			} else if (i == 2) {
				setOneClassView(
						read_newnums,
						infos_read,
						getString(App.getIdByName(getActivity(), "string",
								"dm_readcenter_title")),
						App.getIdByName(getActivity(), "drawable",
								"dm_icon_find_readcenter"), i);
			} else if (i == 3) {
				setOneClassView(
						shop_newnums,
						infos_shop,
						getString(App.getIdByName(getActivity(), "string",
								"dm_shopcenter_title")),
						App.getIdByName(getActivity(), "drawable",
								"dm_icon_find_shop"), i);
			}
		}

		// The five lists go in the same order with nulls included, so ADRecord receives one slot
		// per part whether or not it had data.
		ArrayList<ArrayList<AppInfo>> infos_main = new ArrayList<ArrayList<AppInfo>>();
		infos_main.add(infos_game);
		infos_main.add(infos_app);
		infos_main.add(infos_read);
		infos_main.add(infos_shop);
		infos_main.add(infos_list);

		ADRecord.appShow(getActivity(), infos_main, 2);
	}

	/**
	 * Adds one row per find entry, using the same item layout as the local columns.
	 */
	private void setFindListView(ArrayList<AppInfo> infos_list) {
		if (infos_list == null || infos_list.size() <= 0) {
			return;
		}
		for (int i = 0; i < infos_list.size(); i++) {
			final AppInfo info = infos_list.get(i);
			View view = LayoutInflater.from(getActivity()).inflate(
					App.getIdByName(getActivity(), "layout",
							"dm_findcenter_fragment_item_js"), null);
			final ImageView icon = (ImageView) view.findViewById(App
					.getIdByName(getActivity(), "id",
							"dm_findcenter_item_img_icon"));
			final ImageView icon_more = (ImageView) view.findViewById(App
					.getIdByName(getActivity(), "id",
							"dm_findcenter_item_img_more"));
			TextView title = (TextView) view.findViewById(App.getIdByName(
					getActivity(), "id", "dm_findcenter_item_tv_title"));

			LinearLayout lin = (LinearLayout) view.findViewById(App
					.getIdByName(getActivity(), "id",
							"dm_findcenter_item_lin_main"));

			// The main picture goes into the icon view, while the description text from getAppMs
			// becomes the row title below.
			ImageDownloader.imageDownload(info.getAppPicUrl(), getActivity(),
					new OnImageDownload() {

						@Override
						public void onDownloadSucc(Bitmap imageBitmap,
								String imageUrl) {
							if (imageBitmap == null) {
								return;
							}

							icon.setImageBitmap(imageBitmap);
						}

					}, 200);

			// Only show type "2" also loads getPhotos() into the second image; other types leave
			// it as the layout defines.
			if (info.getShowType().equals("2")) {
				ImageDownloader.imageDownload(info.getPhotos(), getActivity(),
						new OnImageDownload() {

							@Override
							public void onDownloadSucc(Bitmap imageBitmap,
									String imageUrl) {
								if (imageBitmap == null) {
									return;
								}

								icon_more.setImageBitmap(imageBitmap);
							}

						}, 200);
			}

			title.setText(info.getAppMs());

			ViewOm.setBaseView(getActivity(), lin, info, 2);
			lin_main.addView(view, index_addview);
			index_addview++;
		}
	}

	@Override
	public void onClick(View v) {
		if (getActivity() instanceof EntranceActivity) {
			((EntranceActivity) getActivity()).backFragment();
		}
	}
}
