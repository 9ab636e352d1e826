package com.lanvedex.app.helper;

import android.content.SharedPreferences;
import android.graphics.Color;

/**
 * The bar colour choices of the "primario" setting. Each choice is five colours: [0] the bars,
 * [1] the list rows, [2] the accent, [3] light text on the bars, [4] the status bar.
 */
public class ThemeColors {
    public static final String[] NAMES = {"Синий", "Зелёный", "Красный", "Фиолетовый", "Серый"};
    private static final String[][] PALETTES = {
            {"#3F51B5", "#283593", "#FF9800", "#FFFFFF", "#303F9F"},
            {"#388E3C", "#1B5E20", "#FFC107", "#FFFFFF", "#2E7D32"},
            {"#D32F2F", "#B71C1C", "#FFEB3B", "#FFFFFF", "#C62828"},
            {"#7B1FA2", "#4A148C", "#00BCD4", "#FFFFFF", "#6A1B9A"},
            {"#546E7A", "#37474F", "#FF7043", "#FFFFFF", "#455A64"},
    };

    /** The stored choice, or the first one when it is missing or not a choice. */
    public static int getChoice(SharedPreferences prefs) {
        try {
            int choice = Integer.parseInt(prefs.getString("primario", "0"));
            return choice >= 0 && choice < PALETTES.length ? choice : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static int[] getColors(SharedPreferences prefs) {
        String[] palette = PALETTES[getChoice(prefs)];
        int[] colors = new int[palette.length];
        for (int i = 0; i < palette.length; i++) {
            colors[i] = Color.parseColor(palette[i]);
        }
        return colors;
    }
}
