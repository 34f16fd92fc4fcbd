/*
 * Shows a detail card for one HomeData item that flies out from the item's spot on the home view
 * and flies back when closed. The constructor measures the tapped child and its parent to compute
 * start and stop positions and a starting scale. show runs openAnimation, and a card tap, a touch
 * outside or Back runs hideAnimation, which reverses every property. animFinish lets a close start
 * only after the running animation has ended.
 */
package com.obvador.tianyuan.dialog;

import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvador.tianyuan.PageDialog;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.object.HomeData;
import com.obvador.tianyuan.utils.ImagePool;
import com.obvador.tianyuan.utils.RegHelper;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public class AnimatorDialog extends PageDialog {

    FrameLayout animLayout;
    FrameLayout mainLayout;
    LinearLayout messageLayout;
    TextView itemTitle;
    TextView itemContext1;
    TextView itemContext2;

    int mDuration = 560;
    int animFromX;
    int animFromY;
    int animStopX;
    int animStopY;
    float animScale;

    HomeData dataObject;
    Callback mCallback;
    /**
     * animFinish is false while either animation runs. The touch, click and Back handlers ignore
     * closes until it turns true, so reversed animations never overlap.
     */
    boolean animFinish;
    boolean isShowing;

    public AnimatorDialog(PageSingle pageToken, View child, HomeData data) {
        super(pageToken);
        this.dataObject = data;
        setContentView(R.layout.dialog_animator);
        animLayout = (FrameLayout) findViewById(R.id.animLayout);
        mainLayout = (FrameLayout) findViewById(R.id.mainLayout);

        TextView title = (TextView) findViewById(R.id.title);

        // Title size shrinks with name length: up to 8 characters uses 16, 9 to 12 uses 14, and
        // longer names use 12. A 10-character name gets 14.
        if(data.salename.length() <= 8) {
            title.setTextSize(16);
        } else if(data.salename.length() > 8 && data.salename.length() <= 12) {
            title.setTextSize(14);
        } else {
            title.setTextSize(12);
        }

        title.setText(data.salename);
        TextView growText = (TextView) findViewById(R.id.grow);
        String grow = "生长周期:" + "<font color=#ee9b00>" + data.span + "</font>" + "周";
        String current = "<font color=#ee9b00>" + data.span + "</font>";
        // havedone 0 shows only the span value. Any other value shows the labelled growth-cycle
        // text with the span and the week unit, and havedone 2 hides the view altogether.
        growText.setText(data.havedone == 0 ? Html.fromHtml(current) : Html.fromHtml(grow));
        growText.setVisibility(data.havedone == 2 ? View.GONE : View.VISIBLE);
        messageLayout  = (LinearLayout) findViewById(R.id.messageLayout);
        itemTitle = (TextView) findViewById(R.id.itemTitle);
        itemContext1 = (TextView) findViewById(R.id.itemContext1);
        itemContext2 = (TextView) findViewById(R.id.itemContext2);

        // The parent must already be measured, since getMeasuredWidth and getMeasuredHeight return
        // 0 before layout, which would collapse centerX and centerY to 0.
        ViewGroup parent = (ViewGroup) child.getParent();
        int parentWidth  = parent.getMeasuredWidth();
        int parentHeight = parent.getMeasuredHeight();
        // centerX and centerY in HomeData are fractions of the parent size. For example, 0.5 in a
        // 1080-pixel-wide parent gives 540.
        int centerX = (int) (data.centerX * parentWidth);
        int centerY = (int) (data.centerY * parentHeight);
        int childWidth  = getResources().getDimensionPixelSize(R.dimen.home_child_click_width);
        int childHeight = getResources().getDimensionPixelSize(R.dimen.home_child_click_height);
        int childMargin = getResources().getDimensionPixelSize(R.dimen.home_child_click_margin);
        // The start offsets centre the card on that point: centerX 540 with a 200-pixel card gives
        // animFromX 440. The stop point sits childMargin from the left and is vertically centred
        // in the parent.
        animFromX = centerX - (childWidth / 2);
        animFromY = centerY - (childHeight / 2);
        animStopX = childMargin;
        animStopY = (parentHeight - childHeight) / 2;
        // The starting scale is the tapped child's width over the card width, so the card begins
        // at the child's size and grows to 1. A 100-pixel child and a 200-pixel card give 0.5.
        animScale = (float) child.getMeasuredWidth() / childWidth;
        // The outer layer consumes every touch so nothing beneath reacts. It closes only on finger
        // lift after opening has finished, and passes false so onClickFruit is not reported.
        animLayout.setOnTouchListener(new View.OnTouchListener(){

            public boolean onTouch(View v, MotionEvent ev) {
                if(ev.getActionMasked() == MotionEvent.ACTION_UP && animFinish) {
                    hideAnimation(false);
                }
                return true;
            }});
        // Clicking the card itself also closes the dialog, but passes true so onClickFruit fires
        // as closing starts.
        mainLayout.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if(animFinish) {
                    hideAnimation(true);
                }
            }});
        messageLayout.setVisibility(View.VISIBLE);
        itemTitle.setText(dataObject.smalltitle);
        itemContext1.setText(RegHelper.setToBig(getContext(), dataObject.smallcontent1));
        itemContext2.setText(RegHelper.setToBig(getContext(), dataObject.smallcontent2));
    }

    public FrameLayout.LayoutParams getDefaultLayoutParams() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    public void setCallback(Callback mCallback) {
        this.mCallback = mCallback;
    }

    public void show() {
        isShowing = true;
        ImageView image = (ImageView) findViewById(R.id.image);
        ImagePool.getInstance().displayCloudImage(image, dataObject.defalutpic);
        openAnimation();
        super.show();
    }

    public boolean isShowing() {
        return isShowing;
    }

    private void openAnimation() {
        AnimatorSet set = new AnimatorSet();
        // All five properties animate together, from the item's uiAngle rotation, position and
        // scale to upright at the stop point at full size. Ending at 360 degrees looks the same as
        // 0.
        set.playTogether(
            ObjectAnimator.ofFloat(mainLayout, "rotation", dataObject.uiAngle, 360f),
            ObjectAnimator.ofFloat(mainLayout, "translationX", animFromX,   animStopX),
            ObjectAnimator.ofFloat(mainLayout, "translationY", animFromY,   animStopY),
            ObjectAnimator.ofFloat(mainLayout, "scaleX",   animScale,        1f),
            ObjectAnimator.ofFloat(mainLayout, "scaleY",   animScale,        1f)
        );
        set.addListener(new Animator.AnimatorListener(){

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                animFinish = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationStart(Animator animation) {
                animFinish = false;
                if(mCallback != null) {
                    mCallback.onStartAnim(dataObject);
                }
            }});
        set.setDuration(mDuration);
        set.start();
    }

    private void hideAnimation(final boolean clickImage) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
            ObjectAnimator.ofFloat(mainLayout, "rotation", 360f, dataObject.uiAngle),
            ObjectAnimator.ofFloat(mainLayout, "translationX", animStopX,   animFromX),
            ObjectAnimator.ofFloat(mainLayout, "translationY", animStopY,   animFromY),
            ObjectAnimator.ofFloat(mainLayout, "scaleX",   1f,      animScale),
            ObjectAnimator.ofFloat(mainLayout, "scaleY",   1f,      animScale)
        );
        set.addListener(new Animator.AnimatorListener(){

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // The callback is reported once and then cleared, so a later show needs
                // setCallback again. The dialog is hidden rather than dismissed, so the same
                // instance can be shown again.
                animFinish = true;
                if(mCallback != null) {
                    mCallback.onCloseAnim(dataObject);
                }
                mCallback = null;
                isShowing = false;
                messageLayout.setVisibility(View.GONE);
                hide();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationStart(Animator animation) {
                animFinish = false;
                // isShowing turns false as soon as closing begins, so callers see the dialog as
                // gone during the reverse animation.
                isShowing = false;
                if(clickImage && mCallback != null) {
                    mCallback.onClickFruit(dataObject);
                }
            }});
        set.setDuration(mDuration);
        set.start();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is always consumed by returning true; it triggers the close only once opening has
        // finished.
        if (keyCode == KeyEvent.KEYCODE_BACK && animFinish) {
            hideAnimation(false);
        }
        return true;
    }


    /**
     * Fired with the item: onStartAnim when opening starts, onClickFruit when a card tap starts
     * closing, and onCloseAnim when closing ends.
     */
    public interface Callback {
        void onClickFruit(HomeData data);
        void onStartAnim(HomeData data);
        void onCloseAnim(HomeData data);
    }
}
