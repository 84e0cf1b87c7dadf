package com.prisario.photoeditor.model.download;

/**
 * Download addresses of the editor's stickers and fonts. Stickers 0 to 6 ship in the assets, so
 * their entries are empty.
 */
public class DownloadConfig {

    private static final String HOST = "http://assets.example/";

    public static final String[] STICKER_URLS = new String[27];

    static {
        for (int i = 0; i < STICKER_URLS.length; i++) {
            STICKER_URLS[i] = i < 7 ? "" : HOST + "sticker/sticker" + i + ".png";
        }
    }

    public static final String FONT_CRAFTY_GIRLS = HOST + "font/CraftyGirls.ttf";
    public static final String FONT_ZEYADA = HOST + "font/Zeyada.ttf";
}
