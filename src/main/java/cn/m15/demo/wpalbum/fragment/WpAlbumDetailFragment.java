/*
 * Integer division truncates: a width of 1080 gives 9720 / 16 = 607.
 */
package cn.m15.demo.wpalbum.fragment;

public class WpAlbumDetailFragment {

    /** Album images have a fixed 16:9 aspect ratio. */
    public static int getImageHeight(int width) {
        return width * 9 / 16;
    }
}
