package com.prisario.photoeditor.view.sticker;

/**
 * Callbacks of the collage's photo stickers.
 */
public class StickerHelper {

    public interface Listener {
        void onStickerClick();

        void onStickerRemove();
    }
}
