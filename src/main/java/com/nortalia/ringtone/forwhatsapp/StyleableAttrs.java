/*
 * Holds one public array of seven fixed int ids that can be indexed by position.
 */
package com.nortalia.ringtone.forwhatsapp;

/**
 * Resource ids.
 */
public final class StyleableAttrs {

    public static final int[] attrIds = new int[]{
            2130969260,
            2130969261,
            2130969262,
            2130969263,
            2130969264,
            2130969265,
            2130969266,
    };

}
