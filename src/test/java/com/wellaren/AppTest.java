/*
 * Robolectric tests of the launcher's account screen, its options menu, theme handling and the
 * contrast colour helper. A ForumServer is started at the settings' module URL before each test
 * and stopped after it. start builds MainActivity and waits until both the account and forum cards
 * are visible. fragment finds the fragment placed in the content view. ForumTest reuses both
 * helpers.
 */
package com.wellaren;

import static com.wellaren.Screens.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.betabtech.cmodels.guide.lego.technic.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.fragment.forum.ForumAccountFragment;
import com.wellaren.model.forum.Account;
import com.wellaren.model.forum.User;
import com.wellaren.util.ColorUtils;

import forumserver.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private ForumServer server;

	@Before
	public void startForumServer() throws Exception {
		server = startServer();
	}

	@After
	public void stopForumServer() {
		server.stop();
	}

	static MainActivity start() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The cards fill in after background loads, so the main looper is run until both show; the
		// wait gives up after ten seconds.
		assertTrue(waitFor(() -> shown(activity, R.id.card_account) && shown(activity, R.id.card_forum)));
		return activity;
	}

	static Fragment fragment(AppCompatActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void startShowsTheAccountAndForumCardsOfAGuest() throws Exception {
		MainActivity activity = start();
		assertEquals("Forum", activity.getTitle());
		assertEquals("Account", header(activity, R.id.card_account));
		assertEquals(asList("Sign in", "Sign up"), rows(activity, R.id.card_account));
		assertEquals("Forum", header(activity, R.id.card_forum));
		assertEquals(asList("Statistics"), rows(activity, R.id.card_forum));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
	}

	@Test
	public void searchFollowsItsRuleAndHandsTheQueryToTheSearchScreen() throws Exception {
		MainActivity activity = start();
		Account account = app().moduleStore.getAccount(1);
		// menu builds a fresh menu from the fragment on each call, so each lookup reads the
		// account's state at that moment.
		MenuItem search = menu(activity, fragment(activity)).findItem(R.id.menu_search);
		assertTrue(search.isVisible() && search.getActionView() instanceof SearchView);
		// Turning guestSearch off hides search for a guest. A bare User with no session then makes
		// it visible again.
		account.forumConfig.guestSearch = "0";
		assertFalse(menu(activity, fragment(activity)).findItem(R.id.menu_search).isVisible());
		account.user = new User();
		assertTrue(menu(activity, fragment(activity)).findItem(R.id.menu_search).isVisible());

		// Android before 7.0 starts no activity from the application context without a new task
		app().getApplicationInfo().targetSdkVersion = 23;
		((ForumAccountFragment) fragment(activity)).onQueryTextSubmit("crane");
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
		assertEquals("crane", intent.getStringExtra("ARG_SEARCH_QUERY"));
	}

	@Test
	public void refreshAndResult111ReloadTheCards() throws Exception {
		MainActivity activity = start();
		Account account = app().moduleStore.getAccount(1);
		// Credentials stored for module 1 take effect on the next refresh, which should then list
		// the signed-in rows.
		app().credentialStore.setUserName(account, "bob");
		app().credentialStore.setPassword(account, "liftarm");
		Fragment fragment = fragment(activity);
		fragment.onOptionsItemSelected(menu(activity, fragment).findItem(R.id.menu_refresh));
		assertTrue(waitFor(() -> rows(activity, R.id.card_account).equals(asList("Messages", "Conversations", "Profile", "Sign out"))));

		// With the user cleared and a wrong password in the module store, the reload from request
		// code 111 cannot sign in again, so the guest rows return. A cancelled result still
		// reloads.
		account.user = null;
		app().moduleStore.setCredentials("bob", "wrong");
		fragment.onActivityResult(111, Activity.RESULT_CANCELED, null);
		assertTrue(waitFor(() -> rows(activity, R.id.card_account).equals(asList("Sign in", "Sign up"))));
	}

	@Test
	public void darkThemePicksTheDarkLayoutsOnBothScreens() throws Exception {
		// The theme is changed before start so the screens read DARK when they build their
		// layouts.
		app().themeManager.theme.PrimaryBgColor = "DARK";
		MainActivity activity = start();
		int dark = activity.getColor(R.color.theme_dark_bg);
		assertEquals(dark, ((ColorDrawable) fragment(activity).getView().getBackground()).getColor());
		// Child 0 of a card is its header, and the rows begin at child 1.
		View row = ((ViewGroup) activity.findViewById(R.id.card_account)).getChildAt(1);
		assertEquals(dark, ((ColorDrawable) row.getBackground()).getColor());
		TextView title = (TextView) activity.findViewById(R.id.card_header_title);
		assertEquals(activity.getColor(R.color.theme_dark_title), title.getCurrentTextColor());

		// The statistics screen is started directly, with module 1 given as a long extra.
		Intent intent = new Intent(app(), ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", 1L);
		ForumStatisticsActivity statistics = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
		assertEquals(dark, ((ColorDrawable) fragment(statistics).getView().getBackground()).getColor());
	}

	@Test
	public void contrastColorIsWhiteOnDarkAndBlackOnLight() {
		// Worked values: #212121 gives (33*299+33*587+33*114)/1000 = 33, #3F51B5 gives
		// (63*299+81*587+181*114)/1000 = 87, both below 128 and so white; #FFEB3B gives
		// (255*299+235*587+59*114)/1000 = 220, so black.
		assertEquals(Color.WHITE, ColorUtils.getContrastColor(Color.parseColor("#212121")));
		assertEquals(Color.WHITE, ColorUtils.getContrastColor(Color.parseColor("#3F51B5")));
		assertEquals(Color.BLACK, ColorUtils.getContrastColor(Color.parseColor("#FFEB3B")));
	}
}
