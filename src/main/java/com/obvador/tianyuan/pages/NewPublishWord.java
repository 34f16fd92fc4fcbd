/*
 * Lets a signed-in user write a text post with up to three cropped images and upload it. Tapping
 * an image slot opens the picker dialog. A camera shot or album pick is written to one shared file
 * path and passed to the cropper page, and the cropped path that onPagementResult receives is
 * appended to listFile. After every add or delete, setImageIsShow redraws the three slots from
 * listFile's size, so the list and the slots stay in step. Submitting checks the login token and
 * the text length, then uploads text and files together; onZhuCeResult decodes the reply and
 * either closes with an "update" result or shows a message.
 */
package com.obvador.tianyuan.pages;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.dialog.PickimgDialog;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.FileHelper;
import com.obvador.tianyuan.utils.ImagePool;
import com.obvador.tianyuan.utils.RegHelper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NewPublishWord extends PageSingle implements PickimgDialog.OnPickerListener {
    EditText newWord;
    ImageView newImage1,newImage2,newImage3;
    ImageView newImageStatu1,newImageStatu2,newImageStatu3;
    PickimgDialog pickDialog;
    /**
     * Paths of the cropped images in slot order. Its size, from 0 to 3, decides which slot
     * setImageIsShow turns into the next add button.
     */
    List<String> listFile;
    LoadingDialog loadDialog;
    /**
     * Camera and album results arrive through onActivityResult, while the cropper page's result
     * comes back through onPagementResult under REQUEST_COPRER.
     */
    final int CODE_TAKE_PHOTO = 1;
    final int CODE_PICK_PHOTO = 2;
    final int REQUEST_COPRER = 3;
    @Override
    public void onBuild() {
        setContentView(R.layout.new_pub_word);
        loadDialog = new LoadingDialog(this);
        pickDialog = new PickimgDialog(this);
        pickDialog.setOnPickerListener(this);
        listFile = new ArrayList<String>();
        TextView pageCancle = (TextView)findViewById(R.id.pageCancle);
        pageCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        newWord = (EditText)findViewById(R.id.newWord);
        newImage1 = (ImageView)findViewById(R.id.newImage1);
        newImage2 = (ImageView)findViewById(R.id.newImage2);
        newImage3 = (ImageView)findViewById(R.id.newImage3);
        newImageStatu1 = (ImageView)findViewById(R.id.newImageStatu1);
        newImageStatu2 = (ImageView)findViewById(R.id.newImageStatu2);
        newImageStatu3 = (ImageView)findViewById(R.id.newImageStatu3);

        // make all three image slots square, using the measured width of the first one
        newImage1.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // The listener is removed first so the resize runs only once, because
                        // setting layout params triggers another layout pass that would call this
                        // again.
                        newImage1.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        // One params object is shared by all three slots, with width and height
                        // both equal to newImage1's measured width; for example, 320 px gives
                        // three 320x320 squares.
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                newImage1.getMeasuredWidth(), newImage1.getMeasuredWidth());

                        newImage1.setLayoutParams(layoutParams);
                        newImage2.setLayoutParams(layoutParams);
                        newImage3.setLayoutParams(layoutParams);
                    }
                });

        // All three slots open the same picker. setImageIsShow leaves only the next empty slot
        // clickable, so each pick is added at the end of listFile.
        newImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputMethod();
                pickDialog.show();
            }
        });
        newImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputMethod();
                pickDialog.show();
            }
        });
        newImage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputMethod();
                pickDialog.show();
            }
        });
        // The delete buttons remove by slot index and the remaining paths shift forward: removing
        // index 0 of [a,b,c] leaves [b,c], and the redraw moves their images up one slot. Each
        // button is visible only while its slot holds an image.
        newImageStatu1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listFile.remove(0);
                setImageIsShow();
            }
        });

        newImageStatu2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listFile.remove(1);
                setImageIsShow();
            }
        });
        newImageStatu3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listFile.remove(2);
                setImageIsShow();
            }
        });

        TextView pageSure = (TextView)findViewById(R.id.pageSure);
        pageSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickUpdate();
                // The analytics event is recorded after onClickUpdate on every tap, whether or not
                // validation passed.
                StatService.onEvent(getApplicationContext(), "update_newwords", "eventLabel", 1);
            }
        });
    }


    /**
     * Returns one fixed path under external storage, or keeps the initial path if reading the
     * storage directory throws, and creates the parent folder when it is missing. Every camera
     * shot and album pick reuses this same file, so each new pick overwrites the previous source
     * image; only the cropper's output path is kept in listFile.
     */
    public String getImageSavePath()
    {
        String imagepath = "/mnt/image.jpg";
        try{
            imagepath = Environment.getExternalStorageDirectory() + "/tianyuan/forum/image.jpg";
        }catch (Exception e){}
        File file = new File(imagepath);
        File parentFile = file.getParentFile();
        if( !parentFile.exists()){
            parentFile.mkdirs();
        }
        return imagepath;
    }

    @Override
    public void onPickPhoto() {
        String filepath = getImageSavePath();
        Intent iImage = new Intent("android.media.action.IMAGE_CAPTURE");
        // The camera writes the full image to the file given by EXTRA_OUTPUT, which is why the
        // result handler reads that path rather than the returned intent.
        iImage.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filepath)));
        startActivityForResult(iImage, CODE_TAKE_PHOTO);
    }

    @Override
    public void onPickAlbum() {
        Intent iImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        iImage.setType("image/*");
        startActivityForResult(iImage, CODE_PICK_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CODE_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            String filepath = getImageSavePath();
            openCroper(filepath);
        }
        // For an album result, the picked content URI is copied into the shared save path so the
        // cropper always gets a plain file path. Any failure, such as null data or an unreadable
        // stream, is only printed and no crop page opens.
        if (requestCode == CODE_PICK_PHOTO && resultCode == Activity.RESULT_OK) {
            try {
                ContentResolver cr = getApplicationContext().getContentResolver();
                Uri uri = data.getData();
                String filepath = getImageSavePath();
                InputStream is = cr.openInputStream(uri);
                FileHelper.writeToFile(filepath,is);
                is.close();
                openCroper(filepath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPagementResult(int requestCode, int resultCode, Bundle data) {
        if(requestCode == REQUEST_COPRER && resultCode == Activity.RESULT_OK){
            // The cropper returns its own output path under ImageCroper.CROP_FILE_PATH, and that
            // path, not the source file, is the one uploaded.
            String filepath = data.getString(ImageCroper.CROP_FILE_PATH);
            listFile.add(filepath);
            setImageIsShow();
        }
    }

    /**
     * Hands the source file to the cropper under the "filepath" key and waits for its result with
     * REQUEST_COPRER.
     */
    public void openCroper(String filepath){
        Bundle bundle = new Bundle();
        bundle.putString("filepath",filepath);
        PageIntent intent = new PageIntent(this, ImageCroper.class);
        intent.setExtras(bundle);
        startPagementForResult(intent,REQUEST_COPRER);
    }

    /**
     * Redraws the slots for 0 to 3 images. Filled slots show their file and a delete button, and
     * the slot after the last filled one shows the add drawable and is the only clickable one.
     * With 2 images, for example, slots 1 and 2 show files and slot 3 is the add button. At 3 no
     * slot is clickable, which caps the list at three.
     */
    private void setImageIsShow() {
        int length = listFile.size();
        if(length == 0){
            newImage1.setClickable(true);
            newImage2.setClickable(false);
            newImage3.setClickable(false);
            ImagePool.getInstance().removeImageView(newImage1);
            ImagePool.getInstance().removeImageView(newImage2);
            ImagePool.getInstance().removeImageView(newImage3);
            newImage1.setImageResource(R.drawable.add_image_word);
            newImage2.setVisibility(View.INVISIBLE);
            newImage3.setVisibility(View.INVISIBLE);
            newImageStatu1.setVisibility(View.GONE);
            newImageStatu2.setVisibility(View.GONE);
            newImageStatu3.setVisibility(View.GONE);
        }else if(length == 1){
            newImage1.setClickable(false);
            newImage2.setClickable(true);
            newImage3.setClickable(false);
            ImagePool.getInstance().displayLocalImage(newImage1,listFile.get(0));
            ImagePool.getInstance().removeImageView(newImage2);
            ImagePool.getInstance().removeImageView(newImage3);
            newImage2.setImageResource(R.drawable.add_image_word);
            newImage2.setVisibility(View.VISIBLE);
            newImage3.setVisibility(View.INVISIBLE);
            newImageStatu1.setVisibility(View.VISIBLE);
            newImageStatu2.setVisibility(View.GONE);
            newImageStatu3.setVisibility(View.GONE);
        } else if(length == 2){
            newImage1.setClickable(false);
            newImage2.setClickable(false);
            newImage3.setClickable(true);
            ImagePool.getInstance().displayLocalImage(newImage1,listFile.get(0));
            ImagePool.getInstance().displayLocalImage(newImage2,listFile.get(1));
            ImagePool.getInstance().removeImageView(newImage3);
            newImage3.setImageResource(R.drawable.add_image_word);
            newImage3.setVisibility(View.VISIBLE);
            newImageStatu1.setVisibility(View.VISIBLE);
            newImageStatu2.setVisibility(View.VISIBLE);
            newImageStatu3.setVisibility(View.GONE);
        } else if(length == 3){
            newImage1.setClickable(false);
            newImage2.setClickable(false);
            newImage3.setClickable(false);
            ImagePool.getInstance().displayLocalImage(newImage1,listFile.get(0));
            ImagePool.getInstance().displayLocalImage(newImage2,listFile.get(1));
            ImagePool.getInstance().displayLocalImage(newImage3,listFile.get(2));
            newImageStatu1.setVisibility(View.VISIBLE);
            newImageStatu2.setVisibility(View.VISIBLE);
            newImageStatu3.setVisibility(View.VISIBLE);
        }
    }

    public void onClickUpdate(){
        App app = (App)getApplication();
        UserToken token = app.getUserToken();
        // When no one is signed in, the login page opens and the method stops, so nothing is
        // validated or sent.
        if(token == null){
            PageIntent intent = new PageIntent(this, UsrLogin.class);
            startPagement(intent);
            return;
        }
        String word = newWord.getText().toString().trim();
        if(TextUtils.isEmpty(word)){
            doToast("内容不能为空");
        }else if(word.length() < 15){
            doToast("内容不能少于十五字");
        }else{
            Map<String, String> params = new HashMap<String, String>();
            params.put("userid",token.getUserid());
            params.put("token",token.getUsrToken());
            params.put("content",word);
            loadDialog.show();
            // The text fields and every path in listFile, possibly none, go in one upload request.
            // Both callbacks route into onZhuCeResult, with the error path passing null.
            HttpRequest.getInstance().uploadFiles("https://www.forum-host.example/apisecond.php?c=community&a=add",params, listFile, new HttpRequest.ResultListener() {
                @Override
                public void onRightResult(String response) {
                    onZhuCeResult(response);
                }
                @Override
                public void onErrorResult(String errorMsg) {
                    onZhuCeResult(null);
                }
            });
        }
    }

    /**
     * The reply is JSON whose "safejson" string SafeEncode.decodeZhaocai decodes into a second
     * JSON carrying success, error_code and message. A null response makes the JSONObject
     * constructor throw, which selects the load_exception message; any other parse failure selects
     * the protocol-error text. error_code stays -1 unless it is parsed.
     */
    public void onZhuCeResult(String response){
        loadDialog.hide();
        boolean success = false;
        int error_code = -1;
        String message;
        try{
            JSONObject inJson = new JSONObject(response);
            String safejson = inJson.getString("safejson");
            safejson = SafeEncode.decodeZhaocai(safejson);
            inJson = new JSONObject(safejson);
            success = RegHelper.getJSONBoolean(inJson,"success");
            error_code = RegHelper.getJSONInt(inJson,"error_code");
            message = RegHelper.getJSONString(inJson,"message");
        }catch (Exception e){
            if(response == null){
                message = getResources().getString(R.string.load_exception);
            }else{
                message = "协议错误";
            }
            success = false;
        }

        // On success, a bundle with "update" set to true goes back to the opening page before this
        // page closes.
        if(success){
            Bundle bundle = new Bundle();
            bundle.putBoolean("update",true);
            setResult(Activity.RESULT_OK,bundle);
            doToast(message);
            close();
        }else{
            // An error_code of 2 clears the stored token without a toast, so the next submit sends
            // the user to the login page.
            if(error_code == 2){
                App app = (App)getApplication();
                app.setUserToken(null);
            }else{
                doToast(message);
            }
        }
    }
}
