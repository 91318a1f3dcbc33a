/*
 * Extends ListView with a footer row and scroll-driven paging: when the visible rows come within
 * mBottomOffset of the end, it shows the footer and asks its OnLoadNextListener for more. The
 * owner must finish each load with onLoadNextSuccess, onLoadNextFailed or setHasNext(false). These
 * set or clear the mIsLoading, mLoadFailed and mHasNext flags that gate the next trigger. Because
 * the view registers itself as its own OnScrollListener, other scroll observers use
 * setDelegateOnScrollListener, which receives each event after this view's handling.
 */
package cn.m15.demo.wpalbum.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.gomo.alock.theme.galaxy.R;

public class LoadNextListView extends ListView implements AbsListView.OnScrollListener {

    private View mLoadNextFooter;
    private TextView mFooterTv;
    private View mLoadingPb;

    private boolean mHasNext = true;
    private boolean mIsLoading;
    /**
     * How many rows before the last one loading starts.
     */
    private int mBottomOffset = 2;
    private boolean mLoadFailed;
    /**
     * Set once the end has been reached and the footer removed, so that onNoNext does not run
     * again on later scrolls.
     */
    private boolean mFirstHint;
    private boolean mLoadNextEnable = true;

    private OnLoadNextListener mOnLoadNextListener;
    private DelegateOnScrollListener mDelegateOnScrollListener;

    public LoadNextListView(Context context) {
        super(context);
        init();
    }

    public LoadNextListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadNextListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LoadNextListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // An outside setOnScrollListener call would replace this handler and stop paging. The
        // footer is added here in the constructor, ahead of any setAdapter call.
        setOnScrollListener(this);
        mLoadNextFooter = LayoutInflater.from(getContext())
                .inflate(R.layout.item_load_next_footer, this, false);
        mLoadingPb = mLoadNextFooter.findViewById(R.id.progressbar);
        mFooterTv = mLoadNextFooter.findViewById(R.id.tv_footer);
        mLoadNextFooter.setVisibility(GONE);
        addFooterView(mLoadNextFooter);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        if (mDelegateOnScrollListener != null) {
            mDelegateOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Example: with 20 items in total, 15 as the first visible and 4 visible, 15 + 4 + 2 = 21
        // >= 20, so loading starts. With 13 as the first visible, the sum is 19 and nothing
        // happens.
        if (mLoadNextEnable && firstVisibleItem >= 0 && totalItemCount > 0
                && firstVisibleItem + visibleItemCount + mBottomOffset >= totalItemCount) {
            // After a failure no retry starts at the bottom; the user must first scroll back above
            // the threshold.
            if (mLoadFailed) {
                return;
            }

            if (mHasNext && !mIsLoading) {
                onLoadNextStart();
            } else if (!mHasNext && !mFirstHint) {
                onNoNext();
            }
        } else if (firstVisibleItem + visibleItemCount + mBottomOffset < totalItemCount && mLoadFailed) {
            mLoadFailed = false;
            mLoadingPb.setVisibility(VISIBLE);
            mFooterTv.setText(R.string.wpa_load_next_page);
        }

        if (mDelegateOnScrollListener != null) {
            mDelegateOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    private void onLoadNextStart() {
        // onScroll fires repeatedly while near the end, and this flag limits it to one request
        // until success or failure is reported.
        mIsLoading = true;
        mLoadNextFooter.setVisibility(VISIBLE);
        if (mOnLoadNextListener != null)
            mOnLoadNextListener.onLoadNextStart();
    }

    public void onLoadNextSuccess() {
        mIsLoading = false;
        mLoadNextFooter.setVisibility(GONE);
        if (mOnLoadNextListener != null)
            mOnLoadNextListener.onLoadNextSuccess();
    }

    /**
     * Unlike onLoadNextSuccess, nothing is relayed to the listener.
     */
    public void onLoadNextFailed() {
        mLoadFailed = true;
        mIsLoading = false;
        mLoadingPb.setVisibility(GONE);
        mFooterTv.setText(R.string.wpa_error_request_hint);
        mLoadNextFooter.setVisibility(VISIBLE);
    }

    private void onNoNext() {
        mFirstHint = true;
        removeFooterView(mLoadNextFooter);
    }

    /**
     * Passing false removes the footer at once and stops further triggers.
     */
    public void setHasNext(boolean hasNext) {
        mHasNext = hasNext;
        if (!hasNext) {
            onNoNext();
        }
    }

    public void setLoadNextEnable(boolean loadNextEnable) {
        mLoadNextEnable = loadNextEnable;
        if (mLoadNextFooter != null) {
            removeFooterView(mLoadNextFooter);
        }
    }

    public void setOnLoadNextListener(OnLoadNextListener onLoadNextListener) {
        mOnLoadNextListener = onLoadNextListener;
    }

    public void setDelegateOnScrollListener(DelegateOnScrollListener onScrollListener) {
        mDelegateOnScrollListener = onScrollListener;
    }

    public interface DelegateOnScrollListener {
        void onScrollStateChanged(AbsListView view, int scrollState);

        void onScroll(AbsListView view, int firstVisibleItem,
                      int visibleItemCount, int totalItemCount);
    }

    /**
     * onLoadNextSuccess is relayed from this view's public onLoadNextSuccess, after the footer is
     * hidden.
     */
    public interface OnLoadNextListener {
        void onLoadNextStart();
        void onLoadNextSuccess();
    }
}
