/*
 * Shows a first-run guide as a stack of full-screen layers, one per step, each holding that step's
 * images from top to bottom. setData records each step's drawable ids and marks only the last one
 * tappable; onBuild then builds the layers so the first step sits on top. Tapping a step's last
 * image fades its layer out and removes it, revealing the next step. The final image of the last
 * step opens the main page and clears the first-start flag. Every decoded bitmap is kept in
 * imageHash and recycled in onClose.
 */
package com.obvador.tianyuan.pages;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class OperationGuide extends PageSingle {
    class GuideObject{
        int ImageId;
        boolean isClick;
        public GuideObject(int imageId,boolean _isClick){
            ImageId = imageId;
            isClick = _isClick;
        }
    }


    class OperationObject{
        List<GuideObject> list;
        public OperationObject(){
            list = new ArrayList<GuideObject>();
        }
    }

    FrameLayout container;
    List<OperationObject> datalist;
    /**
     * Maps each created ImageView to its decoded bitmap so onClose can detach and recycle all of
     * them.
     */
    HashMap<ImageView,Bitmap> imageHash;

    @Override
    public void onBuild() {
        super.onBuild();
        container = new FrameLayout(getApplicationContext());
        setContentView(container);

        imageHash = new HashMap<ImageView, Bitmap>();
        datalist = new ArrayList<OperationObject>();

        setData(R.drawable.guide1_01,R.drawable.guide1_02);
        setData(R.drawable.guide2);
        setData(R.drawable.guide3);
        setData(R.drawable.guide4);
        setData(R.drawable.guide5);
        setData(R.drawable.guide6_01,R.drawable.guide6_02);
        setData(R.drawable.guide7_01,R.drawable.guide7_02);
        setData(R.drawable.guide8_01,R.drawable.guide8_02);

        // pages are stacked in reverse so the first guide page ends up on top
        int length = datalist.size();
        for(int index=length-1;index>=0;index--){
            setMotAnimation(datalist.get(index).list);
        }
    }

    /**
     * Called once per guide step, and the final id gets isClick true. For example, setData(a, b)
     * yields a (false) and b (true), while a single-id call makes that one image tappable.
     */
    private void setData(int ...imagelist){
        int length = imagelist.length;
        OperationObject obj = new OperationObject();
        for(int index=0;index<length;index++){
            if(index+1==length){
                obj.list.add(new GuideObject(imagelist[index],true));
            }else{
                obj.list.add(new GuideObject(imagelist[index],false));
            }
        }
        datalist.add(obj);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void setMotAnimation(List<GuideObject> datalist){
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);

        final FrameLayout animView = new FrameLayout(getApplicationContext());
        ScrollView scrollView = new ScrollView(getApplicationContext());
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        final LinearLayout layout = new LinearLayout(getApplicationContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        // A single-image step sits directly in the layer. A multi-image step gets a ScrollView so
        // the stacked images can be scrolled down to the tappable last one.
        if(datalist.size()==1){
            animView.addView(layout);
        }else{
            scrollView.addView(layout);
            animView.addView(scrollView);
        }

        int width = getResources().getDisplayMetrics().widthPixels;
        int length = datalist.size();
        for(int index=0;index<length;index++){
            final GuideObject data = datalist.get(index);
            final ImageView image = new ImageView(getApplicationContext());
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            Bitmap bitmap = imageHash.remove(image);
            if(bitmap != null){
                image.setImageBitmap(null);
                bitmap.recycle();
            }
            try {
                InputStream is = getResources().openRawResource(data.ImageId);
                Bitmap imageBitmap = BitmapFactory.decodeStream(is);
                is.close();
                int h = imageBitmap.getHeight();
                int w = imageBitmap.getWidth();
                // The minimum height keeps the image's aspect ratio at full screen width: a 1080
                // px screen and a 720x1280 bitmap give 1080*1280/720 = 1920 px. FIT_XY then
                // stretches the bitmap to fill the view.
                image.setMinimumHeight(width*h/w);
                imageHash.put(image, imageBitmap);
                image.setImageBitmap(imageBitmap);
                // Decode or read failures are only printed. That image is then absent from the
                // layer, but its click listener is still attached.
                layout.addView(image,index);
            }catch (Exception e){
                e.printStackTrace();
            }

            if(data.isClick){
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnimatorSet animSet = new AnimatorSet();
                        animSet.playTogether(
                                ObjectAnimator.ofFloat(animView, "alpha", 1f, 0f)
                        );
                        animSet.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                // Only the last image of the final step leaves the guide, and it
                                // starts the main page as soon as the fade begins rather than when
                                // it ends.
                                if(data.ImageId == R.drawable.guide8_02){
                                    toMainPage();
                                }
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                container.removeView(animView);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {}
                            @Override
                            public void onAnimationRepeat(Animator animator) {}
                        });
                        // The fade waits 600 ms and then runs for 600 ms. The layer is removed
                        // only when it ends, which exposes the layer beneath.
                        animSet.setStartDelay(600);
                        animSet.setDuration(600);
                        animSet.start();
                    }
                });
            }
        }



        // Adding at the current child count places each new layer above the ones added before it.
        container.addView(animView,container.getChildCount(),params);
    }

    @Override
    public void onClose() {
        // Each bitmap is detached from its view before it is recycled, so no view is left holding
        // a recycled bitmap.
        Set<ImageView> set = imageHash.keySet();
        Iterator<ImageView> iterator = set.iterator();
        while (iterator.hasNext()){
            ImageView image = iterator.next();
            image.setImageBitmap(null);
            Bitmap bitmap = imageHash.get(image);
            bitmap.recycle();
        }
    }

    /**
     * Opens the main page, closes the guide and then clears the app's first-start flag.
     */
    private void toMainPage(){
        PageIntent intent = new PageIntent(this, MainGroup.class);
        startPagement(intent);
        close();
        ((App)getApplication()).setFirstStart(false);
    }
}
