// Stand-in for a device: starts the forum server stand-in where the settings point, then the app in
// Robolectric at its launcher activity, as a person would, and prints what the screens show.
// Run: mvn -q test -Dtest=AppLauncher [-Dforum.user=NAME -Dforum.password=PASSWORD]
package launcher;

import static com.wellaren.Screens.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.betabtech.cmodels.guide.lego.technic.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.model.forum.Account;

import forumserver.ForumServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void start() throws Exception {
		ForumServer server = startServer();
		try {
			// What the sign-in screen would have stored
			Account account = app().moduleStore.getAccount(1);
			app().credentialStore.setUserName(account, System.getProperty("forum.user"));
			app().credentialStore.setPassword(account, System.getProperty("forum.password"));

			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			waitFor(() -> shown(main, R.id.card_account) && shown(main, R.id.card_forum));
			System.out.println("== " + main.getTitle());
			print(main, R.id.card_account);
			print(main, R.id.card_forum);

			tap(main, R.id.card_forum, "Statistics");
			Intent intent = shadowOf(app()).getNextStartedActivity();
			ForumStatisticsActivity statistics = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
			waitFor(() -> shown(statistics, R.id.card_statistics_stats) || shown(statistics, R.id.empty));
			System.out.println("== Statistics screen");
			if (shown(statistics, R.id.empty)) {
				System.out.println("(empty) " + ShadowToast.getTextOfLatestToast());
			} else {
				print(statistics, R.id.card_statistics_stats);
			}
		} finally {
			server.stop();
		}
	}

	private static void print(Activity activity, int cardId) {
		System.out.println("[" + header(activity, cardId) + "]");
		for (String row : rows(activity, cardId)) {
			System.out.println("  " + row);
		}
	}
}
