/*
 * Robolectric tests of signing in and out, the rows the config controls, row navigation and the
 * statistics screen, all against module 1's ForumServer. Before each test the server is started
 * and module 1's Account is held. Tests can then read and set its user, session and config
 * directly, and read the server's sessions map to see what the server holds. startAs stores
 * credentials in the CredentialStore before start. next checks the next started activity's class
 * and module id.
 */
package com.wellaren;

import static com.wellaren.AppTest.fragment;
import static com.wellaren.AppTest.start;
import static com.wellaren.Screens.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.betabtech.cmodels.guide.lego.technic.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.fragment.forum.ForumAccountFragment;
import com.wellaren.model.forum.Account;
import com.wellaren.model.forum.ForumConfig;

import forumserver.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForumTest {
	private ForumServer server;
	private Account account;

	@Before
	public void startForumServer() throws Exception {
		server = startServer();
		// This is the same Account object the screens use, so changes made here are seen by them.
		account = app().moduleStore.getAccount(1);
	}

	@After
	public void stopForumServer() {
		server.stop();
	}

	private MainActivity startAs(String userName, String password) throws Exception {
		// Credentials go in before start, so the screen finds them on its first load.
		app().credentialStore.setUserName(account, userName);
		app().credentialStore.setPassword(account, password);
		return start();
	}

	private Intent next(Class<? extends Activity> screen) {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// A missing extra reads as 0, so a screen started without the module id fails here.
		assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
		return intent;
	}

	@Test
	public void aMemberWithStoredCredentialsIsSignedIn() throws Exception {
		MainActivity activity = startAs("alice", "gear-train");
		assertEquals("alice", header(activity, R.id.card_account));
		assertEquals(asList("Messages", "Conversations", "Profile", "Sign out"), rows(activity, R.id.card_account));
		assertEquals(asList("People", "Statistics"), rows(activity, R.id.card_forum));
	}

	@Test
	public void aWrongPasswordStaysSignedOut() throws Exception {
		// After the refused password the server holds no session at all.
		MainActivity activity = startAs("alice", "wrong");
		assertEquals("Account", header(activity, R.id.card_account));
		assertEquals(asList("Sign in", "Sign up"), rows(activity, R.id.card_account));
		assertTrue(server.sessions.isEmpty());
	}

	@Test
	public void signUpAndPeopleFollowTheConfig() throws Exception {
		// Config is set before start, with flags as strings. Sign-up off removes Sign up, and
		// guestMemberList "1" shows People to a guest.
		account.forumConfig = new ForumConfig();
		account.forumConfig.signUpEnabled = "0";
		account.forumConfig.guestMemberList = "1";
		MainActivity activity = start();
		assertEquals(asList("Sign in"), rows(activity, R.id.card_account));
		assertEquals(asList("People", "Statistics"), rows(activity, R.id.card_forum));

		// After the reload from result 111, peopleDisabled "1" removes People even with the guest
		// member list on.
		account.forumConfig.peopleDisabled = "1";
		fragment(activity).onActivityResult(111, Activity.RESULT_OK, null);
		assertTrue(waitFor(() -> rows(activity, R.id.card_forum).equals(asList("Statistics"))));
	}

	@Test
	public void rowTapsOpenTheirScreens() throws Exception {
		MainActivity activity = start();
		ShadowActivity shadow = shadowOf(activity);
		app().getApplicationInfo().targetSdkVersion = 23; // as Android before 7.0 starts activities
		tap(activity, R.id.card_account, "Sign in");
		// Sign in is started for a result with request code 3 and Sign up with 7. Both are read
		// from the activity's shadow, not the application's.
		assertEquals(3, shadow.getNextStartedActivityForResult().requestCode);
		tap(activity, R.id.card_account, "Sign up");
		ShadowActivity.IntentForResult signUp = shadow.getNextStartedActivityForResult();
		assertEquals(7, signUp.requestCode);
		assertEquals(ForumSignUpActivity.class.getName(), signUp.intent.getComponent().getClassName());
		assertEquals(1L, signUp.intent.getLongExtra("ARG_MODULE_ID", 0));

		// A second activity for a signed-in member. next reads its taps from the application's
		// queue.
		activity = startAs("alice", "gear-train");
		tap(activity, R.id.card_account, "Messages");
		next(ForumMessageActivity.class);
		tap(activity, R.id.card_account, "Conversations");
		next(ForumConversationActivity.class);
		tap(activity, R.id.card_account, "Profile");
		Intent profile = next(ForumProfileActivity.class);
		assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
		// "11" is the user id the server gave for alice, passed to the profile together with her
		// name.
		assertEquals("11", profile.getStringExtra("ARG_USER_ID"));
		tap(activity, R.id.card_forum, "People");
		next(ForumPeopleActivity.class);
		tap(activity, R.id.card_forum, "Statistics");
		next(ForumStatisticsActivity.class);
	}

	@Test
	public void signOutAsksThenClearsTheUserAndEndsTheSession() throws Exception {
		MainActivity activity = startAs("alice", "gear-train");
		// Signing in opened exactly one session on the server.
		assertEquals(1, server.sessions.size());
		tap(activity, R.id.card_account, "Sign out");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sign out of this forum?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The user is cleared and both stored credentials are removed. The server closing the
		// session and the module store dropping its userName are awaited separately.
		assertTrue(waitFor(() -> account.user == null));
		assertNull(app().credentialStore.getUserName(account));
		assertNull(app().credentialStore.getPassword(account));
		assertTrue(waitFor(() -> server.sessions.isEmpty() && app().moduleStore.userName == null));

		// Another screen may host the account screen too
		app().credentialStore.setUserName(account, "bob");
		app().credentialStore.setPassword(account, "liftarm");
		// A plain AppCompatActivity, not MainActivity, hosts the fragment here. commitNow adds it
		// before the wait begins.
		AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		Bundle arguments = new Bundle();
		arguments.putLong("ARG_MODULE_ID", 1);
		Fragment screen = new ForumAccountFragment();
		screen.setArguments(arguments);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
		assertTrue(waitFor(() -> shown(host, R.id.card_account)));
		tap(host, R.id.card_account, "Sign out");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Signed in as bob from the stored credentials, signing out again clears them and empties
		// the server's sessions.
		assertTrue(waitFor(() -> app().credentialStore.getUserName(account) == null && server.sessions.isEmpty()));
	}

	private static ForumStatisticsActivity statistics() {
		// Module 1's id is passed as a long, as MainActivity puts it with putLong.
		Intent intent = new Intent(app(), ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", 1L);
		return Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
	}

	@Test
	public void statisticsConnectShowTheFiguresAndReload() throws Exception {
		ForumStatisticsActivity activity = statistics();
		// The figures load off the main thread, so the card is awaited.
		assertTrue(waitFor(() -> shown(activity, R.id.card_statistics_stats)));
		assertEquals("Statistics", header(activity, R.id.card_statistics_stats));
		// Six rows in the order of ForumStatistics' fields, each label followed by its figure.
		assertEquals(asList("Threads: 3", "Posts: 5", "Members: 3", "Active members: 2", "Online: 1", "Guests online: 1"),
				rows(activity, R.id.card_statistics_stats));
		// Tapping a row shows its bare value as a toast.
		tap(activity, R.id.card_statistics_stats, "Posts");
		assertEquals("5", ShadowToast.getTextOfLatestToast());

		// An extra session on the server raises the online count from 1 to 2, and the refresh menu
		// item reloads to show it.
		server.sessions.put("another guest", "");
		fragment(activity).onOptionsItemSelected(menu(activity, fragment(activity)).findItem(R.id.menu_refresh));
		assertTrue(waitFor(() -> rows(activity, R.id.card_statistics_stats).contains("Online: 2")));
		// A third session gives 3 guests online, reloaded by request code 111 even though the
		// result was cancelled.
		server.sessions.put("a third guest", "");
		fragment(activity).onActivityResult(111, Activity.RESULT_CANCELED, null);
		assertTrue(waitFor(() -> rows(activity, R.id.card_statistics_stats).contains("Guests online: 3")));
	}

	@Test
	public void aRefusedSessionShowsTheEmptyViewAndTheServersMessage() throws Exception {
		// The session is set before the screen starts, so the statistics request goes out with a
		// session the server refuses. The server's message then shows as a toast over the empty
		// view.
		account.session = "expired";
		ForumStatisticsActivity activity = statistics();
		assertTrue(waitFor(() -> shown(activity, R.id.empty)));
		assertFalse(shown(activity, R.id.card_statistics_stats));
		assertEquals("Your session has expired", ShadowToast.getTextOfLatestToast());
	}
}
