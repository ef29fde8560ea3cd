/*
 * Builds the app-wide state once at start. Fresco is set up first, then the settings are parsed,
 * and the theme and the per-module forum client are built from them. The credential store comes
 * last. Screens reach these public fields by casting getApplication().
 */
package com.wellaren.context;

import android.app.Application;

import com.betabtech.cmodels.guide.lego.technic.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.wellaren.manager.CredentialStore;
import com.wellaren.manager.ModuleStore;
import com.wellaren.manager.ThemeManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Scanner;

/**
 * The application: reads the settings (res/raw/settings.json) once and holds the theme, the forum
 * modules and the stored credentials for every screen.
 */
public class ApplicationContext extends Application {
	public JSONObject settings;
	public ThemeManager themeManager;
	public ModuleStore moduleStore;
	public CredentialStore credentialStore;

	@Override
	public void onCreate() {
		super.onCreate();
		Fresco.initialize(this);
		try {
			// The \A delimiter makes next() return the whole resource as one token.
			settings = new JSONObject(new Scanner(getResources().openRawResource(R.raw.settings), "UTF-8").useDelimiter("\\A").next());
			themeManager = new ThemeManager(settings.getJSONObject("theme"));
			moduleStore = new ModuleStore(settings.getJSONArray("modules"));
		} catch (JSONException ex) {
			// A missing theme or modules entry, or a bad module in ModuleStore, also ends up here
			// and stops start-up.
			throw new IllegalStateException("res/raw/settings.json is not valid", ex);
		}
		credentialStore = new CredentialStore(this);
	}
}
