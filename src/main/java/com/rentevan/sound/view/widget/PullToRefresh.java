/*
 * ListView that adds a pull-down header for refreshing and a footer that appears at the end of the
 * list for loading more. The constructor inflates and measures both, then hides each with a
 * negative top padding. onScroll records the first visible position and whether the end is shown;
 * onTouchEvent and onScrollStateChanged read these. A downward drag at the top moves the header
 * through the pull, release and refreshing states, and releasing past the threshold calls
 * onDownPullRefresh. Reaching the end calls onLoadingMore, and the caller ends each phase with
 * hideHeaderView or hideFooterView.
 */
package com.rentevan.sound.view.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentevan.sound.R;
import com.rentevan.sound.view.loading.DotsTextView;

public class PullToRefresh extends ListView implements AbsListView.OnScrollListener {

    private static final String TAG = "RefreshListView";

    private final Context context;

    private View headerView;

    private View footerView;

    private TextView mTv_state;

    private ImageView mArrow;
    private ImageView mLoading1;
    private ImageView mLoading2;

    private ImageView mFinish;
    private DotsTextView mDost;

    private ImageView mFootFinish;
    private DotsTextView mFooterDost;
    private ProgressBar mProgressBar;
    private TextView mFooterState;

    /**
     * 下拉刷新
     */
    private final int DOWN_PULL_REFRESH = 0;

    /**
     * 松开刷新
     */
    private final int RELEASE_REFRESH = 1;

    /**
     * 刷新中
     */
    private final int REFRESHING = 2;


    /**
     * 当前状态
     */
    private int currentState = DOWN_PULL_REFRESH;

    /**
     * 如果ListView显示到了最后一条
     */
    private boolean isScrollToBottom;

    /**
     * 按下时的Y坐标
     */
    private int downY;

    /**
     * 第一个可见条目的位置,仅在onScroll方法赋值的时候有用
     */
    private int firstVisibleItemPosition;

    /**
     * 头布局高度
     */
    private int headerViewHeight;

    /**
     * 尾布局的高度
     */
    private int footerViewHeight;

    /**
     * Arrow rotation from 0 to 180 degrees, started on entering the release state; downAnimation
     * turns it from 180 to 360 when the pull falls back.
     */
    private Animation upAnimation;

    private Animation downAnimation;

    private OnRefreshListener mOnRefershListener;

    /**
     * Two endless spinners for the header's loading images, turning in opposite directions;
     * playingAnimator starts them and hideHeaderView clears them.
     */
    private RotateAnimation mLoading1Animator;
    private RotateAnimation mLoading2Animator;

    /**
     * Set when onLoadingMore fires and cleared by hideFooterView; while it is true, reaching the
     * bottom again does not fire another load.
     */
    private boolean isLoadingMore = false;


    public PullToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // 设置头布局
        addHeaderView();

        // 设置脚布局
        addFooterView();

        // The list is its own scroll listener, so onScroll keeps firstVisibleItemPosition and
        // isScrollToBottom current for the touch and load-more logic.
        setOnScrollListener(this);
    }

    /**
     * 添加脚布局
     */
    private void addFooterView() {

        footerView = View.inflate(context, R.layout.list_foot_loading, null);

        /** 主动通知系统去测量 */
        footerView.measure(0, 0);

        // measure(0, 0) passes an UNSPECIFIED spec for both sizes, so this is the footer's natural
        // height. Padding the top by its negative collapses the footer until load-more sets the
        // padding back to 0.
        footerViewHeight = footerView.getMeasuredHeight();

        /** 默认隐藏尾布局 */
        footerView.setPadding(0, -footerViewHeight, 0, 0);

        addFooterView(footerView);

        mFooterState = (TextView) findViewById(R.id.foot_state);

        mFooterDost = (DotsTextView) findViewById(R.id.footdost);

        mProgressBar = (ProgressBar) findViewById(R.id.probar);

        mFootFinish = (ImageView) findViewById(R.id.footfinish);

        // The footer dots start hidden and stopped; onScrollStateChanged shows them when a load
        // begins.
        mFooterDost.hideAndStop();
    }

    /**
     * 添加头布局
     */
    private void addHeaderView() {

        headerView = View.inflate(context, R.layout.list_header_loading, null);

        /** 主动通知系统去测量 */
        headerView.measure(0, 0);

        // Same measuring as the footer: the natural height, used both to hide the header and as
        // the base for the drag offset in onTouchEvent.
        headerViewHeight = headerView.getMeasuredHeight();

        /** 默认隐藏头布局 */
        headerView.setPadding(0, -headerViewHeight, 0, 0);

        addHeaderView(headerView);

        mTv_state = (TextView) headerView.findViewById(R.id.tv_state);
        mArrow = (ImageView) headerView.findViewById(R.id.arrow);
        mLoading1 = (ImageView) headerView.findViewById(R.id.iv_loading1);
        mLoading2 = (ImageView) headerView.findViewById(R.id.iv_loading2);
        mFinish = (ImageView) headerView.findViewById(R.id.finish);

        mDost = (DotsTextView) headerView.findViewById(R.id.dots);
        mDost.hideAndStop();

        // The arrow and spinner animations are built once here and reused for every pull.
        initAnimation();
    }

    /**
     * 初始化动画
     */
    private void initAnimation() {

        upAnimation = new RotateAnimation(0f, 180f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        upAnimation.setDuration(500);
        upAnimation.setFillAfter(true);

        downAnimation = new RotateAnimation(180f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        downAnimation.setDuration(500);
        downAnimation.setFillAfter(true);

        mLoading1Animator = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        // One full turn per second with a linear interpolator gives an even spin with no easing at
        // each repeat.
        mLoading1Animator.setDuration(1000);
        // 重复次数: -1无限循环
        mLoading1Animator.setRepeatCount(Animation.INFINITE);
        mLoading1Animator.setInterpolator(new LinearInterpolator());
        mLoading1Animator.setFillAfter(true);

        // Runs from 360 to 0, the reverse direction of the first spinner.
        mLoading2Animator = new RotateAnimation(360f, 0,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        mLoading2Animator.setDuration(1000);
        // 重复次数: -1无限循环
        mLoading2Animator.setRepeatCount(Animation.INFINITE);
        mLoading2Animator.setInterpolator(new LinearInterpolator());
        mLoading2Animator.setFillAfter(true);
    }

    /**
     * 播放动画
     */
    private void playingAnimator() {
        // Swaps the arrow for the two spinners and the dots. The arrow's animation is cleared
        // first, which drops its fill-after rotation before it is hidden.
        mTv_state.setText(context.getResources().getString(R.string.tv_is_the_refresh_data));
        mArrow.clearAnimation();
        mArrow.setVisibility(View.GONE);
        mLoading1.setVisibility(View.VISIBLE);
        mLoading2.setVisibility(View.VISIBLE);
        mLoading1.startAnimation(mLoading1Animator);
        mLoading2.startAnimation(mLoading2Animator);
        mDost.showAndPlay();
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // 坐标系: 相对于手机屏幕左上角而言
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // Only the Y of the down event is kept, so each move is measured against the start
                // of the gesture, not against the previous move.
                downY = (int) ev.getY();

                break;
            case MotionEvent.ACTION_MOVE:

                // The header moves half as far as the finger. With a 120 px header, a 300 px drag
                // gives offset 150 and paddingTop 30, so the header is fully out and the state
                // becomes release. Shrinking the drag to 200 px gives paddingTop -20 and returns
                // the state to pull.
                int moveY = (int) ev.getY();

                // 手机滑动的距离
                // 偏移量
                int offset = (moveY - downY) / 2;

                // 当前paddingTop +　偏移量
                int paddingTop = -headerViewHeight + offset;

                // 当如果当前显示的ListView第一个条目 , 并且 paddingTop > -headerViewHeight ,
                // 就让头部可滑动
                if (firstVisibleItemPosition == 0
                        && -headerViewHeight < paddingTop) {

                    // State changes only when paddingTop crosses zero, and each branch also checks
                    // the current state, so the text and arrow update once per crossing. While
                    // refreshing, neither branch runs, but the padding still follows the finger.
                    if (paddingTop > 0 && currentState == DOWN_PULL_REFRESH) {
                        Log.i(TAG, "松开刷新");

                        // 改变当前状态,切换到松开刷新
                        currentState = RELEASE_REFRESH;
                        // 刷新头部
                        refreshHeaderView();

                    } else if (paddingTop < 0
                            && currentState == RELEASE_REFRESH) {
                        Log.i(TAG, "下拉刷新");

                        // 改变当前状态,切换到默认刷新
                        currentState = DOWN_PULL_REFRESH;
                        // 刷新头部
                        refreshHeaderView();
                    }

                    headerView.setPadding(0, paddingTop, 0, 0);

                    // Consuming the move keeps the list from scrolling while the header is pulled.
                    // Upward drags, or drags that start away from the top, fall through to normal
                    // scrolling.
                    return true;
                }

                break;
            case MotionEvent.ACTION_UP:
                // On release past the threshold the header is pinned fully open and the refresh
                // callback fires. A short pull snaps the header back out of view. In the
                // refreshing state the padding is left where the last move put it.
                if (currentState == RELEASE_REFRESH) {
                    headerView.setPadding(0, 0, 0, 0);

                    // 改变当前状态,切换到刷新中
                    currentState = REFRESHING;

                    refreshHeaderView();

                    // 执行下拉刷新逻辑
                    if (mOnRefershListener != null) {
                        mOnRefershListener.onDownPullRefresh();
                    }

                } else if (currentState == DOWN_PULL_REFRESH) {
                    headerView.setPadding(0, -headerViewHeight, 0, 0);
                }
                break;
            default:
                break;
        }

        // Down and up events, and moves not used for the header, still reach ListView, so taps and
        // ordinary scrolling keep working.
        return super.onTouchEvent(ev);
    }

    /**
     * Updates the header views for currentState, so callers must set the new state before calling
     * it.
     */
    private void refreshHeaderView() {

        switch (currentState) {
            case DOWN_PULL_REFRESH:
                mTv_state.setText(context.getResources().getString(R.string.tv_referesh));
                mArrow.startAnimation(downAnimation);
                break;
            case RELEASE_REFRESH:
                mTv_state.setText(context.getResources().getString(R.string.tv_release_the_refresh));
                mArrow.startAnimation(upAnimation);
                break;
            case REFRESHING:
                playingAnimator();
                break;
            default:
                break;
        }

    }

    /**
     * Load-more fires when scrolling stops or flings while the last position is visible, and only
     * if no load is pending. The footer is opened and its progress views started.
     * setSelection(getCount()) scrolls to the end so the footer is in view before onLoadingMore
     * runs.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // 当前状态为停止滚动时 或者 惯性滚动时 , && 滚动到了最后一个条目
        if ((scrollState == OnScrollListener.SCROLL_STATE_IDLE || scrollState == OnScrollListener.SCROLL_STATE_FLING)
                && isScrollToBottom
                && !isLoadingMore) {

            isLoadingMore = true;

            Log.i(TAG, "加载更多数据");

            footerView.setPadding(0, 0, 0, 0);

            mProgressBar.setVisibility(VISIBLE);

            mFooterDost.showAndPlay();

            mFooterState.setText(context.getResources().getString(R.string.tv_access_to_more_resources));

            // 跳转到listView的某一个条目(跳转到加载更多)
            setSelection(getCount()); // 跳转的目标条目的位置

            // 执行加载更多逻辑
            if (mOnRefershListener != null) {
                mOnRefershListener.onLoadingMore();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // onTouchEvent reads this and pulls the header only while position 0, the header view
        // itself, is the first visible item.
        firstVisibleItemPosition = firstVisibleItem;

        // 如果最后一个可见条目的索引值是listView所有条目总数-1
        if (getLastVisiblePosition() == totalItemCount - 1) {
            // 表示显示到了最后一条
            isScrollToBottom = true;
        } else {
            // totalItemCount includes the header and footer views, so the end counts as reached
            // only when the footer's position is visible.
            isScrollToBottom = false;
        }
    }

    /**
     * Callbacks for the two loads. Each should be followed by hideHeaderView or hideFooterView, or
     * the list will not fire that load again.
     */
    public interface OnRefreshListener {
        public void onLoadingMore();

        public void onDownPullRefresh();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.mOnRefershListener = listener;
    }

    /**
     * Ends a refresh. The spinners stop and the finish icon and text show at once; 800 ms later
     * the header is hidden, the arrow restored and the state reset to pull. Until that delay
     * passes the state stays refreshing, so a new release cannot start another refresh.
     */
    public void hideHeaderView() {
        mLoading1.clearAnimation();
        mLoading2.clearAnimation();
        mLoading1.setVisibility(View.GONE);
        mLoading2.setVisibility(View.GONE);
        mDost.hideAndStop();
        mFinish.setVisibility(View.VISIBLE);
        mTv_state.setText(context.getResources().getString(R.string.tv_Refresh_to_complete));

            sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    headerView.setPadding(0, -headerViewHeight, 0, 0);

                    mArrow.setVisibility(View.VISIBLE);
                    mFinish.setVisibility(View.GONE);
                    mTv_state.setText(context.getResources().getString(R.string.tv_referesh));
                    currentState = DOWN_PULL_REFRESH;
                }
            }, 800);
    }

    /**
     * Ends a load-more. Progress stops, a finished mark shows, and the footer collapses 2 seconds
     * later. isLoadingMore is cleared right away rather than after the delay, so reaching the end
     * again can fire a new load while the finished footer is still visible.
     */
    public void hideFooterView() {
        mProgressBar.clearAnimation();
        mProgressBar.setVisibility(View.GONE);
        mFooterState.setText(context.getResources().getString(R.string.tv_loaded));
        mFooterDost.hideAndStop();
        mFootFinish.setVisibility(View.VISIBLE);
        sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    footerView.setPadding(0, -footerViewHeight, 0, 0);
                    mFooterState.setText("");
                    mFootFinish.setVisibility(View.GONE);
                }
            }, 2000);

        isLoadingMore = false;
    }

    /**
     * A single handler shared by every instance, used only to run the delayed header and footer
     * resets.
     */
    private static Handler sHandler = new Handler();
}
