/*
 * Spins a pointer bitmap on a background thread toward a target angle set by setStopPlace. The
 * thread polls isStop every 20 ms; while running it raises Angel and calls postInvalidate, and
 * onDraw rotates the bitmap by Angel about its center. On reaching maxAngel it posts message 1 to
 * handler, which passes the angle on to the listener, then stops itself and clears maxAngel. With
 * maxAngel still 0 no stop check is made and the pointer keeps turning 10 degrees per 50 ms.
 */
package com.obvador.tianyuan.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.obvador.tianyuan.R;

import java.util.Random;

/**
 * 抽奖转盘指针View
 * 
 */
public class LotteryTurntable extends View {

    private boolean isComplete = false;// 是否完成绘制
    private volatile boolean isStop = true;// 是否停止转动

    float Angel = 0;
    Matrix matrix = new Matrix();

    /**
     * Absolute angle at which the current spin stops; 0 means no target.
     */
    float maxAngel = 0;

    int screenWidth = 0;

    private Bitmap pointer;
    Paint paint;

    private Thread rotateThread;

    Random random;

    public LotteryTurntable(Context context, int screenWidth) {
        super(context);
        this.screenWidth = screenWidth;

        pointer = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_lottery_pointer);

        isComplete = true;

        rotateThread = new Thread(runnable);
        rotateThread.start();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        random = new Random();
    }

    /**
     * Built during construction, so messages run on the constructing thread's looper; the listener
     * gets maxAngel minus three full turns (1080).
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (listener != null) {
                        listener.onBackPlace((Float) msg.obj - 1080);
                    }
                    break;

                default:
                    break;
            }

        }

    };

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The loop has no exit condition; it ends only when an exception reaches the catch,
            // such as the InterruptedException thrown from sleep after onDetachedFromWindow
            // interrupts the thread.
            try {
                while (true) {
                    if (!isStop) {
                        if (maxAngel != 0 && Angel >= maxAngel) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = maxAngel;
                            handler.sendMessage(msg);
                            setStopRoter(true);
                            maxAngel = 0;
                            continue;
                        }

                        // Steps are 15 degrees while more than a full turn remains and 10 in the
                        // last turn; the sleeps grow from 10 ms with over 1080 degrees left to 50
                        // ms inside the last turn, so the spin slows as it nears the target.
                        if (maxAngel - Angel < 360) {
                            setRotateDegree(Angel = Angel + 10);
                        } else {
                            setRotateDegree(Angel = Angel + 15);
                        }
                        postInvalidate();
                        if (maxAngel - Angel < 360) {
                            Thread.sleep(50);
                        } else if (maxAngel - Angel < 720) {
                            Thread.sleep(40);
                        } else if (maxAngel - Angel < 1080) {
                            Thread.sleep(30);
                        } else {
                            Thread.sleep(10);
                        }

                    } else {
                        Thread.sleep(20);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    public void setRotateDegree(float degree) {
        this.Angel = degree;
    }

    public interface callBackLintener {
        /**
         * @param degree
         *            返回停在的角度
         */
        void onBackPlace(float degree);
    }

    callBackLintener listener = null;

    public void setCallBackListener(callBackLintener listene) {
        this.listener = listene;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (rotateThread == null) {
            rotateThread = new Thread(runnable);
            rotateThread.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (rotateThread != null) {
            rotateThread.interrupt();
            rotateThread = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        matrix.reset();
        canvas.drawColor(Color.TRANSPARENT);

        if (isComplete) {

            // Places the bitmap's center at (screenWidth/2, screenWidth/2); preRotate applies the
            // rotation about the bitmap's own center before that translation.
            matrix.setTranslate(screenWidth / 2 - pointer.getWidth() / 2,
                    screenWidth / 2 - pointer.getHeight() / 2);

            matrix.preRotate(Angel, pointer.getWidth() / 2,
                    pointer.getHeight() / 2);

            canvas.drawBitmap(pointer, matrix, paint);
        }
    }

    /**
     * @param startPlace
     *            只能设置 0-360的值
     * @param endPlace
     *            只能设置 0-360的值
     */
    public void setStopPlace(int startPlace, int endPlace) {
        getRoterByPlace(startPlace, endPlace);
    }

    private void getRoterByPlace(int startPlace, int endPlace) {
        float roter = getCenterRoter(startPlace, endPlace);
        float currentRoter = getCurrentRoter();
        float difRoter = currentRoter - roter;
        // Eight turns ahead, adjusted so the stop angle modulo 360 equals roter: Angel 100 and
        // roter 30 give difRoter 70 and maxAngel 100 + 2880 - 70 = 2910, which is 30 mod 360.
        maxAngel = Angel + 7 * 360 + 360 - difRoter;
    }

    private float getCenterRoter(int startPlace, int endPlace) {
        int place = endPlace - startPlace;
        // Random.nextInt throws IllegalArgumentException unless endPlace > startPlace; the result
        // lies in startPlace..endPlace-1.
        float roter = random.nextInt(place) + startPlace;
        return roter;
    }

    private float getCurrentRoter() {
        int current = (int) (Angel / 360);
        return current == 0 ? Angel : (Angel - current * 360);
    }

    public boolean isStopRoter() {
        return isStop;
    }

    public void setStopRoter(boolean stop) {
        this.isStop = stop;
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
        // + 0.5 = 5 px.
        return (int) (dpValue * scale + 0.5f);
    }

}
