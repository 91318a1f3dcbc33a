/*
 * Shows the album list fragment as the whole screen content.
 */
package cn.m15.demo.wpalbum.activity;

import android.os.Bundle;

import cn.m15.demo.wpalbum.fragment.WpAlbumListFragment;

public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the old fragment, so adding one again would
        // stack a second list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new WpAlbumListFragment())
                    .commit();
        }
    }
}
