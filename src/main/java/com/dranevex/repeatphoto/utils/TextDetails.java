/*
 * A plain mutable data holder with public fields and no methods, so unset fields keep Java
 * defaults.
 */
package com.dranevex.repeatphoto.utils;

public class TextDetails {

    public float opacity;
    public int pattern;
    public String tag;
    public String text;
    public int style;
    public int font_size;
    public String color_status;
    public int color;
    public float space;
    public int gradient;
    public int shadow_color;
}
