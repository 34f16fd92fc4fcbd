/*
 * Wraps a single ListView and adds pull-to-refresh at the top and pull-to-load-more at the bottom
 * by scrolling this layout itself. A header laid out above the top edge and a footer below the
 * bottom edge come into view as getScrollY goes negative or positive. dispatchTouchEvent classes
 * each gesture, and once it is vertical, performRefreshEvent moves the offset while the list sits
 * at its top or bottom. updateStatus walks the fresh and fetch state machines by offset, and
 * onCancleOrUp flings or snaps on release, calling the listener. The owner answers each callback
 * with noticeRefreshDone or noticeGetmoreDone so the offset can return to zero.
 */
package com.obvador.tianyuan.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.tianyuan.R;

import java.lang.reflect.Method;

/*下拉刷新布局，只能addView(ListView)或其子类，否则抛异常*/
public class FreshLayout extends FrameLayout {

    /**
     * The fresh states go from pull to release once the offset passes the header height, back to
     * pull if it shrinks, and to loading on release; only noticeRefreshDone leaves loading.
     */
    static final int FRESH_PULLDOWN = 1; //普通下拉
    static final int FRESH_RELEASE = 2;  //松手刷新
    static final int FRESH_LOADING = 3;  //正在刷新
    /**
     * The same three-step cycle for the footer, driven by positive offsets and held in the pull
     * state while dataAllLoad is set.
     */
    static final int FETCH_PUSHHEAD = 1; //普通上拉
    static final int FETCH_RELEASE = 2;  //松手加载
    static final int FETCH_LOADING = 3;  //正在加载

    OverScroller overScroller;//滑动手势处理
    VelocityTracker veloTracker; //手势速度跟踪器
    int mTouchSlop; //最小有效滑动距离
    int minumFling; //滑动有效最小速度
    int maxumFling; //滑动有效最大速度

    ListView uiListView; //内容区域唯一LIST对象
    View headerView;  //刷新头部控件
    int headerSize;   //刷新头部控件高度
    View footerView;  //加载底部控件
    int footerSize;   //加载底部控件高度

    ImageView headerImage;  //刷新头部控件图片
    TextView headerText;    //刷新头部控件文本
    TextView footerText;    //加载底部控件文本

    boolean isHorizontal;  //是否判定为横向滑动
    boolean isVertical;    //是否判定为纵向滑动
    boolean noIntercept;   //手势事件不被ParentView消耗
    boolean touchState;    //触摸是否有按住控件

    boolean cancleEvent; //消费过下拉事件之后是否丢弃触摸事件
    int pointer_id;      //List触摸事件ID
    /**
     * The offset the current pull is measured from; it is rebased to zero when a header pull
     * starts at rest or when a pull reverses past zero.
     */
    int scrollFromY;     //触摸此时的Scroll偏移值
    float touchFromX;    //手势按下时的原始点X坐标
    float touchFromY;    //手势按下时的原始点Y坐标
    float listDownY;     //ListView事件的原始Y

    boolean dataAllLoad; //数据是否已经完全加载
    boolean overHappen;  //是否发生越界
    /**
     * overHeader and overFooter stay set for the rest of a gesture once reached, and are cleared
     * on each ACTION_DOWN or when the pull reverses past zero.
     */
    boolean overHeader;  //Header是否越界
    boolean overFooter;  //Footer是否越界
    int freshStatus; //下拉刷新处理状态
    int fetchStatus; //上拉加载处理状态

    Animation turn_header; //下拉刷新箭头翻转动画
    Animation turn_footer; //下拉刷新箭头回转动画
    AnimationDrawable loadingAnim; //加载图标动画
    RefreshOrLoadListener mListener; //刷新或者加载监听

    public FreshLayout(Context context) {
        this(context, null);
    }

    public FreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        overScroller = new OverScroller(context);
        ViewConfiguration conf = ViewConfiguration.get(context);
        mTouchSlop = conf.getScaledTouchSlop();
        minumFling = conf.getScaledMinimumFlingVelocity();
        maxumFling = conf.getScaledMaximumFlingVelocity();

        //创建下拉刷新控件View
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Header and footer are measured once against the full screen width and an AT_MOST height
        // large enough for their natural height, which becomes headerSize and footerSize: both the
        // child heights and the offsets where release states begin. Integer.MAX_VALUE >> 2 keeps
        // the size inside the bits a MeasureSpec reserves for size.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(context.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);

        headerView = inflater.inflate(R.layout.uiheader_default, null);
        headerView.measure(widthSpec, heightSpec);
        headerSize = headerView.getMeasuredHeight();
        LayoutParams headerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerSize);
        // addViewInLayout attaches the child without requesting another layout pass, and bypasses
        // the ListView-only check in the addView overrides below.
        this.addViewInLayout(headerView, 0, headerParams);

        footerView = inflater.inflate(R.layout.uifooter_default, null);
        footerView.measure(widthSpec, heightSpec);
        footerSize = footerView.getMeasuredHeight();
        LayoutParams footerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, footerSize);
        this.addViewInLayout(footerView, 0, footerParams);

        headerImage = (ImageView) headerView.findViewById(R.id.headerImage);
        headerText = (TextView) headerView.findViewById(R.id.headerText);
        footerText = (TextView) footerView.findViewById(R.id.footerText);

        freshStatus = FRESH_PULLDOWN;
        fetchStatus = FETCH_PUSHHEAD;

        // Turns the arrow half a turn when the release state is reached; turn_footer continues
        // from -180 to -360 to turn it back, and setFillAfter keeps each end angle after the 500
        // ms run.
        turn_header = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        turn_header.setDuration(500);
        turn_header.setFillAfter(true);
        turn_footer = new RotateAnimation(-180.0f, -360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        turn_footer.setDuration(500);
        turn_footer.setFillAfter(true);

        // If the resource is not an AnimationDrawable the cast throws, the trace is printed and
        // loadingAnim stays null.
        try {
            loadingAnim = (AnimationDrawable) context.getResources().getDrawable(R.drawable.ic_loading);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //发送刷新数据的结果信号给本View，当result == false是代表操作失败
    public void noticeRefreshDone(boolean result) {
        // Nothing happens unless a refresh is in progress, so a late or repeated call is ignored;
        // the header keeps the result text until the next pull changes it.
        if (freshStatus == FRESH_LOADING) {
            freshStatus = FRESH_PULLDOWN;
            headerImage.clearAnimation();
            loadingAnim.stop();
            headerImage.setImageResource(R.drawable.refresh_arrow);
            headerText.setText(result ? "数据刷新成功" : "数据刷新失败");
            // While a finger is down the offset is left alone; on release onCancleOrUp clamps it,
            // and since freshStatus is no longer loading its lower bound is then 0, so the header
            // hides.
            if (!touchState) {
                int startY = getScrollY();
                int finalY = 0;
                // The duration is 2 ms per pixel capped at 180 ms: from an offset of -80 it is
                // min(160, 180) = 160 ms.
                int duration = Math.min(Math.abs(finalY - startY) * 2, 180);
                overScroller.startScroll(0, startY, 0, finalY - startY, duration);
                invalidate();
            }
        }
    }

    //发送读取更多数据的结果信号给本View，当result == false是代表操作失败
    public void noticeGetmoreDone(boolean result) {
        // Works like noticeRefreshDone for the footer: ignored unless loading, and the offset
        // returns to zero here only when no finger is down.
        if (fetchStatus == FETCH_LOADING) {
            fetchStatus = FETCH_PUSHHEAD;
            headerText.setText(result ? "加载数据成功" : "加载数据失败");
            if (!touchState) {
                int startY = getScrollY();
                int finalY = 0;
                int duration = Math.min(Math.abs(finalY - startY) * 2, 180);
                overScroller.startScroll(0, startY, 0, finalY - startY, duration);
                invalidate();
            }
        }
    }

    //通知数据是否已经全部加载，全部加载后不再进入上拉加载状态
    public void noticeDataAllLoad(boolean dataAllLoad) {
        // While set, updateStatus never moves the footer out of the pull state, so a pull-up only
        // bounces back without calling onGetmore; clearing it leaves the footer text unchanged.
        this.dataAllLoad = dataAllLoad;
        if (dataAllLoad) {
            footerText.setText("已加载完");
        }
    }

    //设置下拉刷新和上拉读取更多时监听
    public void setRefreshOrLoadListener(RefreshOrLoadListener listener) {
        this.mListener = listener;
    }

    @Override
    public void addView(View child) {
        // Each addView overload rejects anything but a ListView before adding, then records the
        // child as uiListView; adding a second list replaces the reference while both remain
        // children.
        if (!(child instanceof ListView)) {
            throw new RuntimeException("only ListView or subclass can be add to " + FreshLayout.class.getName());
        }
        super.addView(child);
        setupListView(child);
    }

    @Override
    public void addView(View child, int index) {
        if (!(child instanceof ListView)) {
            throw new RuntimeException("only ListView or subclass can be add to " + FreshLayout.class.getName());
        }
        super.addView(child, index);
        setupListView(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (!(child instanceof ListView)) {
            throw new RuntimeException("only ListView or subclass can be add to " + FreshLayout.class.getName());
        }
        super.addView(child, params);
        setupListView(child);
    }

    @Override
    public void addView(View child, int width, int height) {
        if (!(child instanceof ListView)) {
            throw new RuntimeException("only ListView or subclass can be add to " + FreshLayout.class.getName());
        }
        super.addView(child, width, height);
        setupListView(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (!(child instanceof ListView)) {
            throw new RuntimeException("only ListView or subclass can be add to " + FreshLayout.class.getName());
        }
        super.addView(child, index, params);
        setupListView(child);
    }

    /**
     * Calls setOverScrollMode(OVER_SCROLL_NEVER) on the list through reflection, so the list shows
     * no over-scroll effect of its own while this layout supplies the pull offset; any failure is
     * printed and the list keeps its mode.
     */
    private void setupListView(View child) {
        try {
            uiListView = (ListView) child;
            Class<?> mClass = uiListView.getClass();
            Method method = mClass.getMethod("setOverScrollMode", int.class);
            method.setAccessible(true);
            method.invoke(uiListView, OVER_SCROLL_NEVER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With width 1080, height 1600 and headerSize 120, the header occupies y -120 to 0 and the
     * footer 1600 to 1600 + footerSize, so each is seen only when scrollY moves; the list fills
     * the layout exactly.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();

        headerView.layout(0, -headerSize, width, 0);
        footerView.layout(0, height, width, height + footerSize);
        if (uiListView != null) uiListView.layout(0, 0, width, height);
    }

    //滑动计算：按滚动器当前位置滑动，直到滚动结束
    @Override
    public void computeScroll() {
        // While the scroller reports a running startScroll or fling, each frame moves the layout
        // to its current position and requests another frame.
        if (overScroller.computeScrollOffset()) {
            int scrollY = overScroller.getCurrY();
            scrollTo(0, scrollY);
            invalidate();
        }
    }

    /**
     * Called after each pull step. With headerSize 80, an offset of -100 moves pull to release and
     * starts the arrow turn, and going back to -60 returns to pull with the reverse turn; exactly
     * -80 changes neither state since both tests are strict. Loading states are never changed
     * here.
     */
    private void updateStatus() {
        int scrollY = getScrollY();
        if (freshStatus == FRESH_PULLDOWN && scrollY < -headerSize) {
            headerText.setText("松开立即刷新");
            headerImage.clearAnimation();
            headerImage.startAnimation(turn_header);
            freshStatus = FRESH_RELEASE;
        }
        if (freshStatus == FRESH_RELEASE && scrollY > -headerSize) {
            headerText.setText("下拉刷新数据");
            headerImage.clearAnimation();
            headerImage.startAnimation(turn_footer);
            freshStatus = FRESH_PULLDOWN;
        }

        if (!dataAllLoad) {
            if (fetchStatus == FETCH_PUSHHEAD && scrollY > footerSize) {
                fetchStatus = FETCH_RELEASE;
                footerText.setText("松手立即加载");
            }
            if (fetchStatus == FETCH_RELEASE && scrollY < footerSize) {
                fetchStatus = FETCH_PUSHHEAD;
                footerText.setText("上拉加载更多");
            }
        }
    }

    /**
     * Reached from onCancleOrUp on a release in the release state; the animated drawable replaces
     * the arrow until noticeRefreshDone restores it.
     */
    private void freshLoading() {
        headerImage.clearAnimation();
        headerImage.setImageDrawable(loadingAnim);
        loadingAnim.start();

        headerText.setText("正在刷新数据");
        freshStatus = FRESH_LOADING;
        if (mListener != null) {
            mListener.onRefresh();
        }
    }

    /**
     * The footer counterpart of freshLoading; only the footer text changes.
     */
    private void fetchLoading() {
        footerText.setText("正在加载数据");
        fetchStatus = FETCH_LOADING;
        if (mListener != null) {
            mListener.onGetmore();
        }
    }

    /*List第一个Item可见且其顶部不小于0时才是滑动到顶*/
    private boolean isScrollHeader() {
        // The first item's view is child 0 only when position 0 is visible; after the list scrolls
        // its first row up by 10 px that top is -10, so a pull-down is not started yet.
        boolean result = false;
        int count = uiListView.getCount();

        if (count == 0) {
            result = true; //空列表属于滑到顶
        } else if (uiListView.getFirstVisiblePosition() == 0) {
            View child = uiListView.getChildAt(0);
            result = (child.getTop() >= 0);
        }
        return result;
    }

    /*List滑动到最后一个Item并且最后一项的底部不超出ListView的底部才是滑到底*/
    private boolean isScrollFooter() {
        // An empty list never counts as being at the bottom.
        boolean result = false;
        int count = uiListView.getCount();

        if (count > 0 && (uiListView.getLastVisiblePosition() == (count - 1))) {
            if (count > 0) {
                int firstPosition = uiListView.getFirstVisiblePosition();
                int lastPosition = uiListView.getLastVisiblePosition();
                int viewHeight = uiListView.getMeasuredHeight();

                // Child indexes are relative to the first visible row: with rows 12 to 19 visible
                // and count 20, the last row is child 7.
                View child = uiListView.getChildAt(lastPosition - firstPosition);
                result = (child != null && child.getBottom() <= viewHeight);
            }
        }
        return result;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
        noIntercept = disallowIntercept;
    }

    /*
     * 触摸事件分发：1.拖拽触发点在List区域内
     *            2.判定是否滑动越界：{
     *                1.下拉刷新需要调用onRefresh更新数据
     *                2.上拉读取更多需要调用onGetmore加载数据
     *            }
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Without a list attached, touches pass through unchanged.
        if (uiListView == null) {
            return super.dispatchTouchEvent(ev);
        }
        int Action = ev.getActionMasked();
        int aIndex, cIndex;
        boolean result = true;

        // Every path returns true, so this layout keeps receiving the gesture even when the list
        // drops it.
        switch (Action) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any running settle or fling at its current offset, and the
                // next pull is measured from there.
                if (!overScroller.isFinished()) {
                    overScroller.abortAnimation();
                }
                pointer_id = ev.getPointerId(0);
                scrollFromY = getScrollY();
                touchFromX = ev.getX();
                touchFromY = ev.getY();

                cancleEvent = false;
                overHappen = false;
                overHeader = false;
                overFooter = false;
                touchState = true;
                isVertical = false;
                noIntercept = false;
                isHorizontal = false;

                super.dispatchTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                aIndex = ev.findPointerIndex(pointer_id);
                int diff_x = (int) (touchFromX - ev.getX(aIndex));
                int diff_y = (int) (touchFromY - ev.getY(aIndex));
                // Once vertical, performRefreshEvent sees each move first and may rewrite it to
                // ACTION_CANCEL while a pull is active, or to ACTION_DOWN when the pull returns
                // past zero; the list is sent the rewritten event and restarts its own tracking
                // from that point.
                if (isVertical) {
                    performRefreshEvent(ev);
                    if (!cancleEvent) {
                        if (Action == MotionEvent.ACTION_DOWN) {
                            listDownY = ev.getY(aIndex);
                        }
                        if (overHappen && Action == MotionEvent.ACTION_UP) {
                            int curr_y = (int) (listDownY - ev.getY(aIndex));
                            if (Math.abs(curr_y) <= mTouchSlop) {
                                ev.setAction(MotionEvent.ACTION_CANCEL);
                            }
                        }
                        cancleEvent = (Action == MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(ev);
                    }
                } else if (isHorizontal) {
                    super.dispatchTouchEvent(ev);
                } else {
                    // Until a direction is decided, moves reach the list unchanged; the sideways
                    // test runs first, so with a slop of 16 a move of 20 px sideways and 30 px
                    // down counts as horizontal.
                    super.dispatchTouchEvent(ev);
                    if (noIntercept) {
                        if (Math.abs(diff_x) > mTouchSlop) {
                            isHorizontal = true;
                        } else if (Math.abs(diff_y) > mTouchSlop) {
                            isVertical = true;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The lifted pointer's index is packed into the action bits; if it was the tracked
                // pointer, tracking moves to the other of the first two pointers and the start
                // point is rebased there so the differences do not jump.
                aIndex = ev.getAction();
                aIndex = (aIndex & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                cIndex = ev.getPointerId(aIndex);
                if (cIndex == pointer_id) {
                    int index = (aIndex == 0) ? 1 : 0;
                    pointer_id = ev.getPointerId(index);
                    touchFromX = ev.getX(index);
                    touchFromY = ev.getY(index);
                }
                if (isHorizontal || !cancleEvent) {
                    super.dispatchTouchEvent(ev);
                }
                break;
            // Remaining actions, including ACTION_UP and ACTION_CANCEL, reach the list first;
            // performRefreshEvent then settles the offset for up and cancel.
            default:
                if (isHorizontal) {
                    super.dispatchTouchEvent(ev);
                } else if (!cancleEvent) {
                    super.dispatchTouchEvent(ev);
                }
                //此方法决定是否要刷新
                performRefreshEvent(ev);
                break;
        }
        return result;
    }

    /*
     *手势处理：1.List滑动回弹、下拉刷新、上拉读取更多 手势处理入口
     *      2.根据当前状态决定是否刷新或者加载
     */
    public boolean performRefreshEvent(MotionEvent ev) {
        int Action = ev.getActionMasked();
        int aIndex, finalY;

        // The tracker lives from the first call in a gesture until onCancleOrUp recycles it.
        if (veloTracker == null) {
            veloTracker = VelocityTracker.obtain();
        }
        switch (Action) {
            case MotionEvent.ACTION_MOVE:
                aIndex = ev.findPointerIndex(pointer_id);
                int diff_y = (int) (touchFromY - ev.getY(aIndex));

                // While the list is a SwipeListView whose startSwpie is set, the move is left to
                // the list and the offset does not change.
                if (uiListView instanceof SwipeListView) {
                    SwipeListView listView = (SwipeListView) uiListView;
                    if (listView.startSwpie) {
                        break;
                    }
                }
                // A header pull starts when the list is at its top and the finger is below its
                // start point, or the layout is already scrolled up; starting at offset zero
                // rebases the start point, so distance already scrolled inside the list is not
                // added to the pull.
                if (!overHeader) {
                    overHeader = (isScrollHeader() && diff_y < 0) || getScrollY() < 0;
                    overHappen = overHappen || overHeader;
                    if (overHeader && getScrollY() == 0) {
                        touchFromY = ev.getY(aIndex);
                        scrollFromY = 0;
                        diff_y = 0;
                    }
                }
                if (!overFooter) {
                    overFooter = (isScrollFooter() && diff_y > 0) || getScrollY() > 0;
                    overHappen = overHappen || overFooter;
                }

                // The list is sent ACTION_CANCEL while either pull is active, so it stops its own
                // handling of the gesture.
                if (overHeader || overFooter) {
                    if (!cancleEvent) {
                        ev.setAction(MotionEvent.ACTION_CANCEL); //切断触摸事件
                    }
                }

                veloTracker.addMovement(ev);
                if (overHeader) {
                    // The header pull moves a third of the finger distance: from scrollFromY 0, a
                    // finger 300 px below its start gives diff_y -300 and finalY -100.
                    finalY = scrollFromY + diff_y / 3;
                    // If the finger goes back above its start point, the pull ends: the offset is
                    // pinned at zero, flags are cleared and the event becomes ACTION_DOWN so the
                    // list begins a new gesture here.
                    if (finalY > 0) {
                        ev.setAction(MotionEvent.ACTION_DOWN);
                        touchFromY = ev.getY(aIndex);

                        cancleEvent = false;
                        overHeader = false;
                        overFooter = false;
                        finalY = 0;
                        scrollFromY = 0;
                    }
                    scrollTo(0, finalY);
                    updateStatus();
                }
                if (overFooter) {
                    // The footer pull follows the finger one to one, so diff_y 150 gives finalY
                    // 150; a reversal below zero ends it as above.
                    finalY = scrollFromY + diff_y;
                    if (finalY < 0) {
                        ev.setAction(MotionEvent.ACTION_DOWN);
                        touchFromY = ev.getY(aIndex);

                        cancleEvent = false;
                        overHeader = false;
                        overFooter = false;
                        finalY = 0;
                        scrollFromY = 0;
                    }
                    scrollTo(0, finalY);
                    updateStatus();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                onCancleOrUp(ev);
                // Cleared after onCancleOrUp, so notice calls arriving later move the offset
                // themselves.
                touchState = false;
                break;
        }
        return true;
    }

    /**
     * Settles the offset at the end of a gesture. After a pull with a fast release it flings,
     * bounded by the header or footer height when loading has just begun in the matching
     * direction, otherwise by zero. After a slow release it snaps to the loading position if a
     * release state was reached, or to zero. Without a pull it only clamps the offset into the
     * range allowed by the current loading states.
     */
    public void onCancleOrUp(MotionEvent ev) {
        int velocityY;
        int startY;
        int finalY;
        int duration;
        int minY;
        int maxY;

        if (overHeader || overFooter) {
            // Velocity is in pixels per second, capped at maxumFling; a positive velocityY means
            // the finger was moving down.
            veloTracker.computeCurrentVelocity(1000, maxumFling);
            velocityY = (int) veloTracker.getYVelocity();
            veloTracker.recycle();
            veloTracker = null;
            startY = getScrollY();

            // A fast release still starts loading when the state is release and the finger was
            // moving in the pull direction: down for the header, up for the footer.
            if (Math.abs(velocityY) > minumFling) {
                if (freshStatus == FRESH_RELEASE && velocityY > 0) {
                    freshLoading();
                }
                if (fetchStatus == FETCH_RELEASE && velocityY < 0) {
                    fetchLoading();
                }

                minY = (freshStatus == FRESH_LOADING && velocityY > 0 && overHeader) ? -headerSize : 0;
                maxY = (fetchStatus == FETCH_LOADING && velocityY < 0 && overFooter) ? footerSize : 0;
                // The scroll offset runs opposite to the finger, hence the negated velocity; minY
                // and maxY are the vertical bounds, so with headerSize 80 and a refresh just
                // started they are -80 and 0.
                overScroller.fling(0, startY, 0, -velocityY, 0, 0, minY, maxY);
                invalidate();
            } else {
                finalY = startY;
                if (freshStatus == FRESH_RELEASE) {
                    finalY = -headerSize;
                    freshLoading();
                }
                if (fetchStatus == FETCH_RELEASE) {
                    finalY = footerSize;
                    fetchLoading();
                }
                // Released at -150 in the release state with headerSize 80, finalY is -80,
                // freshLoading runs and the header snaps to -80, staying visible while loading;
                // released at -50 in the pull state, minY 0 clamps finalY to 0.
                minY = (freshStatus == FRESH_LOADING) ? -headerSize : 0;
                maxY = (fetchStatus == FETCH_LOADING) ? footerSize : 0;
                finalY = Math.max(minY, finalY);
                finalY = Math.min(maxY, finalY);
                if (finalY != startY) {
                    duration = Math.min(Math.abs(finalY - startY) * 2, 180);
                    overScroller.startScroll(0, startY, 0, finalY - startY, duration);
                    invalidate();
                }
            }
        } else {
            // Without any over-scroll in this gesture, the tracker is released and a leftover
            // offset is settled to the current loading position.
            veloTracker.recycle();
            veloTracker = null;
            startY = getScrollY();
            minY = (freshStatus == FRESH_LOADING) ? -headerSize : 0;
            maxY = (fetchStatus == FETCH_LOADING) ? footerSize : 0;
            // With headerSize 80 and a refresh loading, an offset of -120 settles to -80, and one
            // of -30 stays where it is.
            finalY = Math.min(maxY, Math.max(minY, startY));
            if (finalY != startY) {
                duration = Math.min(Math.abs(finalY - startY) * 2, 180);
                overScroller.startScroll(0, startY, 0, finalY - startY, duration);
                invalidate();
            }
        }
    }

    //=========================刷新或加载监听==========================//
    public interface RefreshOrLoadListener {
        //当下拉刷新拖拽至释放刷新状态时回调此方法，需要调用noticeRefreshDone通知View刷新结果
        void onRefresh();

        //当上拉加载拖拽至释放加载状态时回调此方法，需要调用noticeGetmoreDone通知View刷新结果
        void onGetmore();
    }
}
