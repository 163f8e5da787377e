package com.qualaro.widget.gridview;

/**
 * Sizes shared by the product grids.
 */
public class GridHelper {

    /** Width of one grid item in px (half the screen width, set at start-up). */
    public static int itemWidth;
}
