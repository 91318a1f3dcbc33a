/*
 * Shows a paged list of albums fetched through GetAlbumsRequest and, when a row is tapped, opens
 * the download for that album's package. The fragment and its LoadNextListView pass control back
 * and forth: the list calls onLoadNextStart when scrolled near its end, and the fragment sends a
 * request for mNextPage. onResult then either appends the page and calls the list's
 * onLoadNextSuccess, which calls back into this fragment's onLoadNextSuccess to advance the page
 * counter, or marks the end with setHasNext(false). The fragment and its adapter share one
 * mAlbumList, and the list and page number survive recreation through the saved-instance Bundle.
 */
package cn.m15.demo.wpalbum.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m15.demo.wpalbum.activity.BaseActivity;
import cn.m15.demo.wpalbum.api.GetAlbumsRequest;
import cn.m15.demo.wpalbum.api.base.ApiError;
import cn.m15.demo.wpalbum.api.base.ParseJsonResponseListener;
import cn.m15.demo.wpalbum.model.WpAlbum;
import cn.m15.demo.wpalbum.utils.AppUtil;
import cn.m15.demo.wpalbum.utils.ViewUtil;
import cn.m15.demo.wpalbum.views.LoadNextListView;

import com.gomo.alock.theme.galaxy.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class WpAlbumListFragment extends Fragment implements
        ParseJsonResponseListener.ResultListener<ArrayList<WpAlbum>>,
        ParseJsonResponseListener.ApiErrorListener,
        LoadNextListView.OnLoadNextListener {

    private static final String KEY_ALBUMS = "albums";
    private static final String KEY_NEXT_PAGE = "next_page";

    private GetAlbumsRequest mGetAlbumsRequest;

    private LoadNextListView mListView;
    private ArrayList<WpAlbum> mAlbumList;
    private AlbumListAdapter mListAdapter;
    private ProgressBar mProgressBar;
    /**
     * Page number sent with the next request. It starts at 0 and grows only after a non-empty page
     * arrives, so a failed response leaves it unchanged and a retry asks for the same page.
     */
    private int mNextPage = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_album_list, container, false);

        // A new list is made on each view creation. The adapter later holds this same object, so
        // appending to it and calling setData refreshes the rows.
        mAlbumList = new ArrayList<>();
        mProgressBar = ViewUtil.findView(contentView, R.id.progress_bar);
        mListView = ViewUtil.findView(contentView, R.id.rv_album);

        // The spinner covers the list until the first page arrives, either from the network or
        // from saved state, or its request fails.
        mProgressBar.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);

        mListAdapter = new AlbumListAdapter(getActivity());
        mListView.setAdapter(mListAdapter);
        mListView.setOnLoadNextListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer view also reports clicks, with a position past the data
                WpAlbum album = position < mListAdapter.getCount() ? mListAdapter.getItem(position) : null;
                if (album != null && !TextUtils.isEmpty(album.mPackageName)) {
                    AppUtil.gotoDownloadApk(getActivity(), album.mPackageName);
                }
            }
        });

        // With no saved state the first page (mNextPage 0) is fetched. A saved list that is absent
        // or empty also falls back to a request, since there is nothing to show.
        if (savedInstanceState == null) {
            requestGetAlbums();
        } else {
            ArrayList<WpAlbum> data = savedInstanceState.getParcelableArrayList(KEY_ALBUMS);
            if (data != null && !data.isEmpty()) {
                mAlbumList.addAll(data);
                // The page number is restored only together with a non-empty list, which keeps it
                // in step with the rows already shown.
                mNextPage = savedInstanceState.getInt(KEY_NEXT_PAGE);
                mListAdapter.setData(mAlbumList);
                mProgressBar.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            } else {
                requestGetAlbums();
            }
        }

        return contentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back in onCreateView under the same keys.
        outState.putParcelableArrayList(KEY_ALBUMS, mAlbumList);
        outState.putInt(KEY_NEXT_PAGE, mNextPage);
    }

    private void requestGetAlbums() {
        // Each call replaces the held request, so cancelRequest can only reach the latest one.
        mGetAlbumsRequest = new GetAlbumsRequest(getActivity(), this, this);
        mGetAlbumsRequest.setRequestParams(mNextPage).execute();
    }

    @Override
    public void onResult(ArrayList<WpAlbum> data) {
        // The cast requires the host to be a BaseActivity. Responses that arrive while isAvailable
        // reports false are dropped.
        if (BaseActivity.isAvailable((BaseActivity) getActivity())) {

            // A non-empty page is appended, and the list's onLoadNextSuccess clears its loading
            // flag and calls back into onLoadNextSuccess here. An empty or null page means there
            // is no more data. The spinner is hidden in this branch because onLoadNextSuccess,
            // which normally hides it for the first page, is not reached.
            if (data != null && !data.isEmpty()) {
                mAlbumList.addAll(data);
                mListAdapter.setData(mAlbumList);
                mListView.onLoadNextSuccess();
            } else {
                mListView.setHasNext(false);
                mProgressBar.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onError(String tag, ApiError error) {
        if (BaseActivity.isAvailable((BaseActivity) getActivity())) {
            // Puts the footer into its error state. mNextPage is not advanced, so the next load
            // after the user scrolls away and back requests the same page. The spinner is hidden
            // so that a first-page failure still shows the list area.
            mListView.onLoadNextFailed();
            mProgressBar.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadNextStart() {
        requestGetAlbums();
    }

    @Override
    public void onLoadNextSuccess() {
        // 第一页loading转换
        if (mNextPage == 0) {
            mProgressBar.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }

        mNextPage++;
    }

    @Override
    public void onDestroyView() {
        // Asks the latest request to cancel before the view hierarchy goes away, since its
        // callbacks update mListView and mProgressBar.
        cancelRequest();
        super.onDestroyView();
    }

    private void cancelRequest() {
        if (mGetAlbumsRequest != null) {
            mGetAlbumsRequest.cancel();
        }
    }

    private static class AlbumListAdapter extends BaseAdapter {

        private Context mContext;
        private ArrayList<WpAlbum> mData;
        private int mImgWidth;
        private int mImgHeight;

        public AlbumListAdapter(Context context) {
            mContext = context;

            // Images fill the screen width, and the height for that width comes from
            // WpAlbumDetailFragment.getImageHeight.
            mImgWidth = context.getResources().getDisplayMetrics().widthPixels;
            mImgHeight = WpAlbumDetailFragment.getImageHeight(mImgWidth);
        }

        public void setData(ArrayList<WpAlbum> data) {
            // Keeps a reference rather than a copy, so the caller's later changes appear after the
            // next notify.
            mData = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public WpAlbum getItem(int position) {
            // Callers must pass a position below getCount. While no data has been set, mData is
            // null.
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_album_list, parent, false);
                holder = new ViewHolder();
                holder.mImageView = convertView.findViewById(R.id.iv_album_main);
                holder.mTitleView = convertView.findViewById(R.id.tv_album_title);
                holder.mSizeView = convertView.findViewById(R.id.tv_album_size);
                holder.mCountView = convertView.findViewById(R.id.tv_album_count);
                holder.mLikeView = convertView.findViewById(R.id.iv_album_like);
                convertView.setTag(holder);

                // The fixed height is set only when a row is first inflated; recycled rows keep
                // it.
                holder.mImageView.getLayoutParams().height = mImgHeight;
                holder.mImageView.requestLayout();
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            WpAlbum album = mData.get(position);

            // 显示大图
            if (mImgWidth > 0 && mImgHeight > 0) {
                // Picks a pre-sized image for the screen width, then resize and centerCrop fill
                // the fixed row box.
                String source = getBigThumbUrl(album.mSource, mImgWidth);
                Picasso.with(mContext).load(source).resize(mImgWidth, mImgHeight).centerCrop().into(holder.mImageView);
            }

            holder.mTitleView.setText(album.mName);
            holder.mSizeView.setText(album.mSize);
            holder.mCountView.setText(album.mCount);

            return convertView;
        }

        public static String getBigThumbUrl(String source, int width) {
            // Chooses the smallest listed size at or above the width, capped at 1080. For example,
            // width 600 gives source + "_720x.webp", and width 1440 gives "_1080x.webp".
            if (width <= 480) {
                return source + "_480x.webp";
            } else if (width <= 720) {
                return source + "_720x.webp";
            } else {
                return source + "_1080x.webp";
            }
        }

        private static class ViewHolder {
            public ImageView mImageView;
            public ImageView mLikeView;
            public TextView mTitleView;
            public TextView mSizeView;
            public TextView mCountView;
        }
    }
}
