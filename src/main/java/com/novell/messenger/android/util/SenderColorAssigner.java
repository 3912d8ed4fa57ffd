package com.novell.messenger.android.util;

import com.novell.messenger.android.R;

import java.util.HashMap;

/**
 * Gives each sender a name colour: the next palette entry in the order senders first appear,
 * starting over when the palette runs out. The colour stays the same for this instance.
 */
public class SenderColorAssigner {

    private static final int[] PALETTE = {
            R.color.sender_color_1,
            R.color.sender_color_2,
            R.color.sender_color_3,
            R.color.sender_color_4,
            R.color.sender_color_5,
            R.color.sender_color_6
    };

    private final HashMap<Integer, Integer> colors = new HashMap<Integer, Integer>();

    /**
     * @return a colour resource id
     */
    public int getColorFor(int senderId) {
        Integer colorId = colors.get(senderId);
        if (colorId == null) {
            colorId = PALETTE[colors.size() % PALETTE.length];
            colors.put(senderId, colorId);
        }
        return colorId;
    }
}
