package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.betabtech.cmodels.guide.lego.technic.R;
import com.wellaren.context.ApplicationContext;

import forumserver.ForumServer;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Reads and drives the screens as a person would, for the tests and the launcher. */
public final class Screens {
	public static ApplicationContext app() {
		return (ApplicationContext) RuntimeEnvironment.getApplication();
	}

	/** Starts the forum server stand-in where the settings' forum module points. */
	public static ForumServer startServer() throws Exception {
		return ForumServer.start(app().settings.getJSONArray("modules").getJSONObject(0).getString("url"));
	}

	/** Runs the main thread's queue until the condition holds, for ten seconds at most. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	public static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	public static String header(Activity activity, int cardId) {
		return text(((ViewGroup) activity.findViewById(cardId)).getChildAt(0), R.id.card_header_title);
	}

	/** The card's rows, each as "label" or "label: value". */
	public static List<String> rows(Activity activity, int cardId) {
		ViewGroup card = (ViewGroup) activity.findViewById(cardId);
		List<String> rows = new ArrayList<String>();
		for (int i = 1; i < card.getChildCount(); i++) {
			String value = text(card.getChildAt(i), R.id.row_value);
			rows.add(text(card.getChildAt(i), R.id.row_label) + (value.isEmpty() ? "" : ": " + value));
		}
		return rows;
	}

	public static void tap(Activity activity, int cardId, String label) {
		ViewGroup card = (ViewGroup) activity.findViewById(cardId);
		for (int i = 1; i < card.getChildCount(); i++) {
			if (text(card.getChildAt(i), R.id.row_label).equals(label)) {
				card.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no row " + label + " in " + rows(activity, cardId));
	}

	/** The options menu that the screen's fragment builds. */
	public static Menu menu(Activity activity, Fragment fragment) {
		Menu menu = new MenuBuilder(activity);
		fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
		return menu;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
