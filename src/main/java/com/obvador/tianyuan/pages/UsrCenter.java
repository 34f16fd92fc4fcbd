/*
 * Lets the signed-in user replace their avatar and shows their default address. The avatar path
 * runs from the head icon through PickimgDialog to the camera or gallery. The image is then
 * written to the fixed path from getImageSavePath and handed to ImageCroper, and uploadImage sends
 * the cropped file, with uploadResult updating App. Addresses are fetched when the page is built
 * and again after the ReceiveAddress page returns -1, and onAddressResult writes the default entry
 * into defaultAddress. Camera and gallery results arrive in onActivityResult; cropper and address
 * results arrive in onPagementResult.
 */
package com.obvador.tianyuan.pages;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.dialog.PickimgDialog;
import com.obvador.tianyuan.object.AddressObject;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.FileHelper;
import com.obvador.tianyuan.utils.RegHelper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsrCenter extends PageSingle implements PickimgDialog.OnPickerListener {
    /**
     * Camera and gallery codes are used with startActivityForResult, and cropper and address codes
     * with startPagementForResult; each is matched only in its own result callback.
     */
    final int CODE_TAKE_PHOTO = 1, CODE_PICK_PHOTO = 2,REQUEST_COPRER=3,REQUEST_ADDR=4;
    PickimgDialog pickDialog;
    LoadingDialog loadDialog;
    TextView defaultAddress;
    List<AddressObject> datalist;

    @Override
    public void onBuild() {
        setContentView(R.layout.usr_center);


        pickDialog = new PickimgDialog(this);
        pickDialog.setOnPickerListener(this);
        loadDialog = new LoadingDialog(this);
        Button closeBttn = (Button) findViewById(R.id.closeBttn);
        closeBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        View headicon = findViewById(R.id.headicon);
        headicon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App app = (App) getApplication();
                // Without a stored token the user is sent to the login page instead of the image
                // picker.
                if (app.getUserToken() == null) {
                    PageIntent intent = new PageIntent(UsrCenter.this, UsrLogin.class);
                    startPagement(intent);
                } else {
                    pickDialog.show();
                }
            }
        });

        View address = findViewById(R.id.address);
        defaultAddress = (TextView) findViewById(R.id.defaultAddress);
        address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App app = (App)getApplication();
                // Same login check as the head icon; the address page is opened for a result so
                // that a change there reloads the default address.
                if (app.getUserToken() == null) {
                    PageIntent intent = new PageIntent(UsrCenter.this, UsrLogin.class);
                    startPagement(intent);
                }else{
                    PageIntent intent = new PageIntent(UsrCenter.this, ReceiveAddress.class);
                    startPagementForResult(intent, REQUEST_ADDR);
                }
            }
        });
        // Loads the address list as soon as the page is built, so the default address can appear.
        getAddressData();
    }

    /**
     * Returns one fixed file path under external storage, with a fallback path if the storage
     * lookup throws, and creates its parent folders. Camera and gallery both write to this same
     * file, so each pick replaces the previous one.
     */
    public String getImageSavePath() {
        String imagepath = "/mnt/image.jpg";
        try {
            imagepath = Environment.getExternalStorageDirectory() + "/tianyuan/user/image.jpg";
        } catch (Exception e) {
        }
        File dir = new File(imagepath).getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return imagepath;
    }

    @Override
    public void onPickPhoto() {
        String filepath = getImageSavePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write the full image to the save path, so the result
        // handler reads that file rather than the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filepath)));
        startActivityForResult(intent, CODE_TAKE_PHOTO);
    }

    @Override
    public void onPickAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, CODE_PICK_PHOTO);
    }

    public void openCroper(String filepath) {
        Bundle extras = new Bundle();
        extras.putString("filepath", filepath);
        PageIntent intent = new PageIntent(this, ImageCroper.class);
        intent.setExtras(extras);
        startPagementForResult(intent, REQUEST_COPRER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CODE_TAKE_PHOTO && resultCode == -1) {
            openCroper(getImageSavePath());
        }
        // A gallery pick is copied from its content URI into the save path so the cropper gets a
        // plain file; any failure is only logged, and the cropper is not opened.
        if (requestCode == CODE_PICK_PHOTO && resultCode == -1) {
            try {
                ContentResolver cr = getApplicationContext().getContentResolver();
                Uri uri = data.getData();
                String filepath = getImageSavePath();
                InputStream is = cr.openInputStream(uri);
                FileHelper.writeToFile(filepath, is);
                is.close();
                openCroper(filepath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPagementResult(int requestCode, int resultCode, Bundle data) {
        if (requestCode == REQUEST_COPRER && resultCode == -1) {
            // The cropper returns the path of the cropped file under CROP_FILE_PATH.
            String filepath = data.getString(ImageCroper.CROP_FILE_PATH);
            uploadImage(filepath);
        }
        if(requestCode == REQUEST_ADDR && resultCode == -1){
            getAddressData();
        }
    }

    /**
     * Shows the loading dialog and sends a multipart upload of the cropped file as uploadedfile,
     * with the user id and token as form fields. Both callbacks go to uploadResult, the error
     * callback with null.
     */
    public void uploadImage(String filepath) {
        loadDialog.show();
        App app = (App) getApplication();
        UserToken token = app.getUserToken();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userid", token.getUserid());
        params.put("token", token.getUsrToken());
        HashMap<String, File> files = new HashMap<String, File>();
        files.put("uploadedfile", new File(filepath));

        HttpRequest.getInstance().uploadFile("https://www.app-server.example/apisecond.php?c=Member&a=changeAvatar", params, files, new HttpRequest.ResultListener() {
            @Override
            public void onRightResult(String response) {
                uploadResult(response);
            }

            @Override
            public void onErrorResult(String errorMsg) {
                uploadResult(null);
            }
        });
    }

    public void uploadResult(String response) {
        // The dialog is hidden first, so it closes on every outcome.
        loadDialog.hide();
        boolean success;
        String message;
        String pic_url = "";
        try {
            // This reply is read as plain JSON with success, message and picurl at the top level,
            // unlike the safejson-wrapped list replies; a missing field or a null response lands
            // in the catch.
            JSONObject json = new JSONObject(response);
            success = json.getBoolean("success");
            message = json.getString("message");
            pic_url = json.getString("picurl");
        } catch (Exception e) {
            success = false;
            if (response == null)
                message = getResources().getString(R.string.load_exception);
            else
                message = "数据格式错误";
        }
        if (success) {
            App app = (App) getApplication();
            // App receives the new picture URL returned by the server.
            app.updateUsrImage(pic_url);
            doToast("修改头像成功");
        } else {
            doToast(message);
        }
    }

    /**
     * Posts the user id and token to request the address list; both callbacks end in
     * onAddressResult, with null on a network error.
     */
    private void getAddressData() {
        JSONObject obj = new JSONObject();
        App app = (App) getApplication();
        UserToken user = app.getUserToken();
        try {
            obj.put("userid", user.getUserid());
            obj.put("token", user.getUsrToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost("https://www.app-server.example/apisecond.php?c=Consignee&a=consigneeList", obj, new HttpRequest.ResultListener() {
            @Override
            public void onRightResult(String response) {
                onAddressResult(response);
            }

            @Override
            public void onErrorResult(String errorMsg) {
                onAddressResult(null);
            }
        });
    }

    private void onAddressResult(String response) {
        // A fresh list is made for each reply, so a failed reply leaves datalist empty.
        datalist = new ArrayList<AddressObject>();
        boolean success = false;
        try {
            JSONObject json = new JSONObject(response);
            String safejson = SafeEncode.decodeZhaocai(json.getString("safejson"));
            JSONObject json1 = new JSONObject(safejson);
            success = json1.getBoolean("success");
            // error_code and message are read only to require them: getInt and getString throw if
            // either is missing, which turns the reply into a failure.
            json1.getInt("error_code");
            json1.getString("message");
            if (success) {
                String data = RegHelper.getJSONArrayText(json1, "address");
                JSONArray array = new JSONArray(data);
                for (int i = 0, length = array.length(); i < length; i++) {
                    JSONObject chlid = array.getJSONObject(i);
                    AddressObject addObject = new AddressObject(chlid.getInt("id"), chlid.getString("consignee"), chlid.getString("mobile")
                            , chlid.getString("province"), chlid.getString("city"), chlid.getString("district"), chlid.getString("address"), chlid.getInt("is_default"));
                    datalist.add(addObject);
                }
            }
        } catch (Exception e) {
            success = false;
            if (response == null)
                getResources().getString(R.string.load_exception);
            else
                getResources().getString(R.string.analytical_exception);
        }
        // Each entry with is_default equal to 1 writes the label, so with several the last one
        // wins, and with none the label keeps its previous text. The label joins the city and the
        // address with ***.
        if(success){
            for(AddressObject object:datalist){
                if(object.getIs_default() == 1){
                    defaultAddress.setText(object.getCity()+"***"+object.getAddress());
                }
            }
        }
    }
}
