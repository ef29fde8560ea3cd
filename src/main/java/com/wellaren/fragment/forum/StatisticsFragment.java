/*
 * Shows a forum account's statistics in one card, with a row for each figure the server returns,
 * and loads them with a background task. Once its activity exists, the fragment reads the module
 * id from its arguments and looks up the account. It then hides the card and the empty message and
 * starts a load. The refresh menu item and an activity result for request code 111 start further
 * loads. The task connects when the account has no session and fetches the statistics. On the main
 * thread it builds a StatisticsCard from the non-null figures or shows the empty view, then fades
 * out the progress bar.
 */
package com.wellaren.fragment.forum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.StatisticsItem;
import com.wellaren.model.forum.Account;
import com.wellaren.data.forum.ForumStatistics;
import com.wellaren.manager.ModuleStore;
import com.wellaren.task.BaseTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.betabtech.cmodels.guide.lego.technic.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class StatisticsFragment extends Fragment {

	/**
	 * Cast from the activity's application context in onCreate. It supplies the theme, module
	 * store and resources used here and in the nested card classes.
	 */
	protected ApplicationContext app;

	// Parameters
	protected long moduleId;

	// Data
	private TextView emptyView;
	/**
	 * Hidden until a load yields at least one row.
	 */
	private CardViewNative statisticsCard;
	/**
	 * Looked up once in onActivityCreated; fetchStatistics reads its session to decide whether to
	 * connect before fetching.
	 */
	private Account forumModule;

	// Tasks
	private StatisticsLoadTask loadTask;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, the refresh item inflated in onCreateOptionsMenu would not be added to the
		// menu.
		setHasOptionsMenu(true);
		app = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		// The theme's primary background string decides the layout: exactly DARK picks the dark
		// variant, and any other value picks the light one.
		if (app.themeManager.theme.PrimaryBgColor.equals("DARK")) {
			return inflater.inflate(R.layout.forum_statistics_dark, null);
		}
		return inflater.inflate(R.layout.forum_statistics_light, null);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Parameters
		moduleId = getArguments().getLong("ARG_MODULE_ID");

		forumModule = app.moduleStore.getAccount(moduleId);

		// Views are found through the activity, not this fragment's root. Both start hidden, so
		// neither shows before the first load decides which one applies.
		statisticsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
		statisticsCard.setVisibility(View.GONE);
		emptyView = (TextView) getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

		// Load data
		loadTask = new StatisticsLoadTask();
		// First load; later loads come from the refresh item or onActivityResult.
		loadTask.execute();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_statistics_option_menu, menu);
		try {
			final MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
			// parseColor throws on a malformed color string. The catch only logs it, which leaves
			// the icon defined in the menu resource.
			final int backgroundColor = Color.parseColor(app.themeManager.theme.ActionBarBgColor);
			// A white contrast color means the action bar background suits the white icon; any
			// other contrast color selects the black one.
			if (ColorUtils.getContrastColor(backgroundColor) == Color.WHITE) {
				refreshMenuItem.setIcon(R.drawable.ic_refresh_white_24dp);
			} else {
				refreshMenuItem.setIcon(R.drawable.ic_refresh_black_24dp);
			}
		} catch (final Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_refresh:
				// A new load starts only when none exists or the last one has finished, so
				// repeated taps don't stack loads while one is still running.
				if (loadTask == null || loadTask.status == BaseTask.Status.FINISHED) {
					// Load data
					loadTask = new StatisticsLoadTask();
					loadTask.execute();
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result for request code 111 reloads, whatever resultCode is, and without the
		// running-task check the refresh item makes.
		if (requestCode == 111) {
			// Reload data
			loadTask = new StatisticsLoadTask();
			loadTask.execute();
		}
	}

	private final class StatisticsLoadTask extends BaseTask {

		@Override
		protected Object doInBackground() {
			return fetchStatistics();
		}

		@Override
		protected void onPostExecute(Object result) {
			// Unchecked cast; a null from fetchStatistics stays null and falls through to the
			// error branch.
			ModuleStore.ServiceResult<ForumStatistics> serviceResult = (ModuleStore.ServiceResult<ForumStatistics>) result;
			// If the fragment was detached during the load, getString and the views can no longer
			// be used, so the result is dropped.
			if (!isAdded()) {
				return;
			}
			if (serviceResult != null && serviceResult.success && serviceResult.data != null) {
				// No error, bind data
				DecimalFormat formatter = new DecimalFormat();

				// Each non-null figure becomes one row, in a fixed order. DecimalFormat's default
				// pattern adds the locale's grouping, e.g. 1234567 becomes 1,234,567 in an English
				// locale.
				List<StatisticsItem> stats = new ArrayList<StatisticsItem>();

				if (serviceResult.data.totalThreads != null) {
					StatisticsItem statsItem = new StatisticsItem();
					statsItem.label = getString(R.string.total_threads);
					statsItem.value = formatter.format(serviceResult.data.totalThreads);
					stats.add(statsItem);
				}

				if (serviceResult.data.totalPosts != null) {
					StatisticsItem statsItem = new StatisticsItem();
					statsItem.label = getString(R.string.total_posts);
					statsItem.value = formatter.format(serviceResult.data.totalPosts);
					stats.add(statsItem);
				}

				if (serviceResult.data.totalMembers != null) {
					StatisticsItem statsItem = new StatisticsItem();
					statsItem.label = getString(R.string.total_members);
					statsItem.value = formatter.format(serviceResult.data.totalMembers);
					stats.add(statsItem);
				}

				if (serviceResult.data.activeMembers != null) {
					StatisticsItem statsItem = new StatisticsItem();
					statsItem.label = getString(R.string.active_members);
					statsItem.value = formatter.format(serviceResult.data.activeMembers);
					stats.add(statsItem);
				}

				if (serviceResult.data.totalOnline != null) {
					StatisticsItem statsItem = new StatisticsItem();
					statsItem.label = getString(R.string.total_online);
					statsItem.value = formatter.format(serviceResult.data.totalOnline);
					stats.add(statsItem);
				}

				if (serviceResult.data.guestOnline != null) {
					StatisticsItem statsItem = new StatisticsItem();
					statsItem.label = getString(R.string.guest_online);
					statsItem.value = formatter.format(serviceResult.data.guestOnline);
					stats.add(statsItem);
				}

				// A result whose figures are all null shows the empty view, the same as a failure,
				// but without a toast.
				if (stats.size() > 0) {
					StatisticsCard card = new StatisticsCard(app);
					card.items = stats;
					card.init();
					// The first successful load attaches the card to the view; later loads replace
					// the card on the existing view.
					if (statisticsCard.getCard() == null) {
						statisticsCard.setCard(card);
					} else {
						statisticsCard.replaceCard(card);
					}
					statisticsCard.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					statisticsCard.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			} else {
				// Error, clear current data
				statisticsCard.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				// A toast appears only when the service gave a non-empty message. A null result
				// from an exception shows the empty view silently.
				if (serviceResult != null && serviceResult.message != null && serviceResult.message.length() > 0) {
					String error = serviceResult.message;
					Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
				}
			}

			try {
				// The progress bar fades out whatever the outcome. ProgressHider sets it GONE when
				// the fade ends, because the animation alone leaves its visibility unchanged.
				View rootView = getView();
				if (rootView != null) {
					ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
					Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
					fadeOutAnimation.setAnimationListener(new ProgressHider(progressBar));
					progressBar.startAnimation(fadeOutAnimation);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPreExecute() {
			// getView is null before the view exists; the resulting exception is only logged, and
			// the load still runs.
			try {
				getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		/**
		 * Returns null instead of throwing, so onPostExecute treats any connect or fetch failure
		 * as an error with no message.
		 */
		private ModuleStore.ServiceResult<ForumStatistics> fetchStatistics() {
			ModuleStore.ServiceResult<ForumStatistics> result = null;
			try {
				// Connect first when the module has no session yet
				if (forumModule.session == null) {
					app.moduleStore.connect(moduleId);
				}
				result = app.moduleStore.getStatistics(moduleId);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				result = null;
			}
			return result;
		}
	}

	/**
	 * Hides the given progress bar when the fade-out ends; start and repeat need no action.
	 */
	final class ProgressHider implements Animation.AnimationListener {

		private ProgressBar progressBar;

		public ProgressHider(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds one list row per StatisticsItem. The items field must be assigned before init, as
	 * onPostExecute does, because initChildren iterates over it.
	 */
	public final class StatisticsCard extends CardWithList {
		List<StatisticsItem> items;

		public StatisticsCard(Context context) {
			super(context);
		}

		@Override
		protected CardHeader initCardHeader() {
			StatisticsHeader header = new StatisticsHeader(mContext);
			// Only the title is set here, so the header's iconUrl stays null.
			header.mTitle = getString(R.string.statistics);
			return header;
		}

		@Override
		protected void initCard() {
			setSwipeable(false);
		}

		private List<ListObject> rows;

		@Override
		protected List<ListObject> initChildren() {
			rows = new ArrayList<ListObject>();
			for (StatisticsItem statisticsItem : items) {
				StatisticsRow row = new StatisticsRow(this);
				row.label = statisticsItem.label;
				row.value = statisticsItem.value;
				// Every row gets the same icon; only the label and value come from the item.
				row.iconRes = R.drawable.ic_view_list_grey600_18dp;
				rows.add(row);
			}

			return rows;
		}

		@Override
		public View setupChildView(ListObject object, View convertView) {
			TextView labelView = (TextView) convertView.findViewById(R.id.row_label);
			TextView valueView = (TextView) convertView.findViewById(R.id.row_value);
			ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
			StatisticsRow row = (StatisticsRow) object;
			labelView.setText(row.label);
			// Shorten long values
			if (row.value.length() > 20) {
				// A value over 20 characters keeps its first 19 and gains an ellipsis, e.g. a
				// 25-character value shows as 22 characters. A value of exactly 20 is shown whole.
				valueView.setText(row.value.substring(0, 19) + "...");
			} else {
				valueView.setText(row.value);
			}
			iconView.setImageResource(row.iconRes);
			// All row icons get one fixed translucent tint, whichever theme is active.
			iconView.setColorFilter(Color.argb(200, 60, 178, 239));
			return convertView;
		}

		@Override
		public int getChildLayoutId() {
			// Uses the same DARK check as onCreateView, so the rows match the fragment's layout
			// variant.
			if (app.themeManager.theme.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_statistics_cardwithlist_item_dark;
			}
			return R.layout.forum_statistics_cardwithlist_item_light;
		}

		public final class StatisticsHeader extends CardHeader {
			// Informations
			public String iconUrl;

			public StatisticsHeader(Context context) {
				super(context, R.layout.forum_statistics_cardwithlist_header_info);
			}

			@Override
			public void setupInnerViewElements(View view) {
				if (view != null) {
					// Set icon
					SimpleDraweeView iconView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
					if (iconView != null) {
						// An empty or null URL hides the icon view. Otherwise the image loads
						// through Fresco, handing over the view's previous controller.
						if (TextUtils.isEmpty(iconUrl)) {
							iconView.setVisibility(View.GONE);
						} else {
							try {
								DraweeController ctrl = Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build())
										.setAutoPlayAnimations(false)
										.setOldController(iconView.getController())
										.build();
								iconView.setController(ctrl);
							} catch (Exception ex) {
								ErrorLogger.log(ex);
							}
						}
					}

					// Set title
					TextView tvTitle = (TextView) view.findViewById(R.id.card_header_title);
					if (tvTitle != null) {
						tvTitle.setText(mTitle);
						// The title color follows the same DARK check as the layouts.
						if (app.themeManager.theme.PrimaryBgColor.equals("DARK")) {
							tvTitle.setTextColor(app.getResources().getColor(R.color.theme_dark_title));
						} else {
							tvTitle.setTextColor(app.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}

		public final class StatisticsRow extends DefaultListObject {
			public String label;
			public String value;
			public int iconRes;

			public StatisticsRow(Card parentCard) {
				super(parentCard);
				// Tapping a row toasts its full value, which reveals text that the 20-character
				// limit cut short in the card.
				setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(ListObject object) {
						StatisticsRow theClickedRow = (StatisticsRow) object;
						// The toast uses the application context held in app, not the activity.
						Toast.makeText(app, theClickedRow.value, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}
}
