package com.wellaren.manager;

import org.json.JSONObject;

/**
 * Holds the theme of the settings: PrimaryBgColor "DARK" picks the dark layouts, any other value the
 * light ones; ActionBarBgColor ("#RRGGBB") decides the colour of the menu icons.
 */
public class ThemeManager {
	public Theme theme = new Theme();

	public ThemeManager(JSONObject settings) {
		theme.PrimaryBgColor = settings.optString("PrimaryBgColor");
		theme.ActionBarBgColor = settings.optString("ActionBarBgColor");
	}

	public static class Theme {
		public String PrimaryBgColor;
		public String ActionBarBgColor;
	}
}
