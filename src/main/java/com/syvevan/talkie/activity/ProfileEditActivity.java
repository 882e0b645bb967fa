/*
 * Shows the signed-in user's profile and saves each edit back to the server. On creation it
 * restores imagePath, starts sign-up when not logged in, builds the view and fetches the user from
 * the me endpoint into the user field, which bindUserInfo renders. The name, gender, country and
 * bio handlers each change that shared object, then post the whole object back to the same
 * endpoint; a successful save reloads it. A new avatar goes from a gallery pick, to a 240×240 crop
 * file, to an upload-token request, to a storage upload, and the returned key is then saved as the
 * avatar. Results from the other activities come back through onActivityResult, matched by request
 * code.
 */
package com.syvevan.talkie.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syvevan.talkie.R;
import com.syvevan.talkie.app.ApiHost;
import com.syvevan.talkie.app.TalkieApplication;
import com.syvevan.talkie.dialog.LoadingDialogFragment;
import com.syvevan.talkie.model.BaseResponse;
import com.syvevan.talkie.model.Country;
import com.syvevan.talkie.model.User;
import com.syvevan.talkie.net.HttpClient;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.common.Zone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.squareup.picasso.Picasso;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class ProfileEditActivity extends BaseActivity {
    /**
     * Response shape for the me endpoint: the base status plus the user object.
     */
    private static class MeResp extends BaseResponse {
        User user;
    }

    /**
     * Response shape for the avatar endpoint: the storage key and upload token that are handed to
     * UploadManager.put.
     */
    private static class UploadResp extends BaseResponse {
        String key;
        String upload_token;
    }

    /**
     * Final fields with constant initializers are compile-time constants, which is what lets
     * onActivityResult use them as case labels. They must stay distinct from the literal codes 1
     * and 2 used for the two country picks.
     */
    private final int nameRequestCode = 0;
    private final int pickImageRequestCode = 10;
    private final int cropImageRequestCode = 12;
    /**
     * Set by pickImage, or restored in onCreate. The crop output path appends "crop.jpg" to this
     * full path, including its own ".jpg", so the crop file ends in ".jpgcrop.jpg".
     */
    private String imagePath;

    /**
     * Builds the system crop intent for a square result: aspect 1:1 and output size by size
     * pixels, so 240 yields 240×240. With return-data false, the image is written to the output
     * Uri instead of being returned as a bitmap extra. The result comes back under
     * cropImageRequestCode.
     */
    private void cropImage(Uri imageUri, int size) {
        Log.e("进入剪裁的uri ：", imageUri + "");
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(imageUri, "image/*");
        cropIntent.putExtra("crop", "true");

        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);

        cropIntent.putExtra("outputX", size);
        cropIntent.putExtra("outputY", size);

        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("scaleUpIfNeeded", true);

        cropIntent.putExtra("noFaceDetection", true);
        cropIntent.putExtra("return-data", false);

        // Same file name that onActivityResult later reads back for upload, so the two expressions
        // must stay identical.
        Uri outUri = Uri.fromFile(new File(imagePath + "crop.jpg"));//注意下内外存读写权限
        cropIntent.putExtra("output", outUri);
        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        startActivityForResult(cropIntent, cropImageRequestCode);
    }

    /**
     * The one copy of the profile that every edit handler changes. loadUser replaces it with the
     * server's copy, and updateUser sends it in full, so each save also resends fields that did
     * not change.
     */
    private User user = new User();

    /**
     * Posts the full user as JSON to the me endpoint. On error_code 0 it shows a short success
     * toast and calls loadUser, so the screen shows what the server stored, not the local edits.
     */
    private void updateUser(User user) {
        final LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
        loadingDialog.show(getSupportFragmentManager(), "loading");

        String url = ApiHost.getBaseUrl() + "/users/me/";
        Gson gson = new Gson();
        Request req = new Request.Builder().url(url)
                .post(RequestBody.create(HttpClient.MEDIA_TYPE_JSON, gson.toJson(user))).build();
        HttpClient.client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        Toast.makeText(getActivity(), getText(R.string.network_exception), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response httpResponse) throws IOException {
                loadingDialog.dismiss();
                final MeResp resp;
                if (httpResponse.isSuccessful()) {
                    String json = httpResponse.body().string();
                    Log.e(tag, "putUser resp:" + json);
                    Gson gson = new Gson();
                    try {
                        resp = gson.fromJson(json, MeResp.class);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (resp.status.error_code == 0) {
                                    Toast.makeText(getActivity(), getText(R.string.update_succeeded), Toast.LENGTH_SHORT).show();
                                    loadUser();
                                } else {
                                    Toast.makeText(getActivity(), resp.status.error_message, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A parse failure is turned into an IOException and takes the onFailure
                        // path, which posts the dismissal and the network toast.
                        onFailure(call, new IOException(e));
                    } finally {
                        loadingDialog.dismiss();
                    }
                } else {
                    httpResponse.close();
                    onFailure(call, new IOException("HTTP " + httpResponse.code()));
                }
            }
        });
    }

    /**
     * Works in two stages. First, a GET to the avatar endpoint returns a key and an upload token.
     * Then, on the main thread, the file is uploaded with them, and the completion handler saves
     * the new avatar through updateUser.
     */
    private void uploadAvatar(final File avatarFile) {
        final LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
        loadingDialog.show(getSupportFragmentManager(), "loading");

        String url = ApiHost.getBaseUrl() + "/users/avatar/upload";
        Request req = new Request.Builder().url(url).build();
        HttpClient.client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        Toast.makeText(getActivity(), getText(R.string.network_exception), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response httpResponse) throws IOException {
                loadingDialog.dismiss();
                final UploadResp resp;
                if (httpResponse.isSuccessful()) {
                    String json = httpResponse.body().string();
                    // the body carries the upload token, so it is not logged
                    Log.e(tag, "avatar resp received");
                    Gson gson = new Gson();
                    try {
                        resp = gson.fromJson(json, UploadResp.class);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (resp.status.error_code == 0) {
                                    Zone uploadZone = new FixedZone(new String[]{System.getProperty("talkie.upload.host", "upload.qiniup.com").replaceFirst("^https?://", "")});
                                    Configuration config = new Configuration.Builder().zone(uploadZone).build();
                                    UploadManager uploadManager = new UploadManager(config);
                                    // The final null leaves the upload options at the library
                                    // defaults. The completion handler runs once, when the upload
                                    // ends with either success or failure.
                                    uploadManager.put(avatarFile, resp.key, resp.upload_token, new UpCompletionHandler() {
                                        @Override
                                        public void complete(String key, ResponseInfo info, JSONObject response) {
                                            Log.i("qiniu", key + ",\r\n " + info + ",\r\n " + response);
                                            // A failed upload leaves the avatar as it was. Otherwise
                                            // the key given back to the completion handler, not
                                            // resp.key, becomes the avatar value and the whole user
                                            // is then saved.
                                            if (!info.isOK()) {
                                                Toast.makeText(getActivity(), getText(R.string.network_exception), Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                            user.avatar = key;
                                            updateUser(user);
                                        }
                                    }, null);
                                } else {
                                    Toast.makeText(getActivity(), resp.status.error_message, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFailure(call, new IOException(e));
                    } finally {
                        // Posted after the upload-start runnable, so the dialog closes once the
                        // upload has been started, not when it finishes.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                            }
                        });
                    }
                } else {
                    httpResponse.close();
                    onFailure(call, new IOException("HTTP " + httpResponse.code()));
                }
            }
        });
    }

    /**
     * Starts SignUpActivity but does not finish this screen or return early, so onCreate still
     * builds the view and requests the user.
     */
    private void ensureLoggedIn() {
        if (!TalkieApplication.isLoggedIn()) {
            startActivity(new Intent(getActivity(), SignUpActivity.class));
        }
    }

    private void initView() {
        setContentView(R.layout.view_profile_edit);

        findViewById(R.id.viewTitleBarLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        findViewById(R.id.viewPortrait).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });

        findViewById(R.id.viewName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getActivity(), Input1Activity.class);
                // The current name goes to the input screen, and the edited value comes back under
                // the same extra key, read in onActivityResult under nameRequestCode.
                it.putExtra("com.syvevan.talkie.extra.CONTENT", user.name);
                startActivityForResult(it, nameRequestCode);
            }
        });

        findViewById(R.id.viewGender).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity()).setTitle(getText(R.string.gender)).setItems(new String[]{
                                getString(R.string.male), getString(R.string.female)}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // List position maps to the stored code: position 0 (male) becomes
                                // 1, and any other position (female) becomes 2. The change is
                                // saved at once.
                                if (which == 0) {
                                    user.gender = 1;
                                } else {
                                    user.gender = 2;
                                }
                                updateUser(user);
                            }
                        }
                ).show();
            }
        });
        findViewById(R.id.viewHomeTown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 marks a home-country pick, and 2 below marks a current-country
                // pick. Both open the full list via is_all, and onActivityResult stores the
                // returned country's name_en.
                startActivityForResult(new Intent().setClass(getActivity(), CountryListActivity.class)
                                .putExtra("is_all", true)
                        , 1);
            }
        });
        findViewById(R.id.viewCurrentAt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent().setClass(getActivity(), CountryListActivity.class)
                                .putExtra("is_all", true)
                        , 2);
            }
        });
        findViewById(R.id.viewBio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field starts with the current bio. Only the confirm button saves, and
                // dismissing the dialog any other way leaves user.detail unchanged.
                final EditText editText = new EditText(getActivity());
                editText.setText(user.detail);
                new AlertDialog.Builder(getActivity()).setTitle(getText(R.string.edit)).setView(editText)
                        .setPositiveButton(getText(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                user.detail = editText.getText().toString();
                                updateUser(user);
                            }
                        }).show();
            }
        });
    }

    /**
     * Fetches the user with a GET. On error_code 0 it replaces the shared user field and calls
     * bindUserInfo; otherwise it shows the server's error_message.
     */
    private void loadUser() {
        final LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
        loadingDialog.show(getSupportFragmentManager(), "loading");

        String url = ApiHost.getBaseUrl() + "/users/me/";
        Request req = new Request.Builder().url(url).build();
        HttpClient.client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        Toast.makeText(getActivity(), getText(R.string.network_exception), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response httpResponse) throws IOException {
                final MeResp resp;
                if (httpResponse.isSuccessful()) {
                    String json = httpResponse.body().string();
                    Gson gson = new Gson();
                    try {
                        resp = gson.fromJson(json, MeResp.class);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (resp.status.error_code == 0) {
                                    // Replaces the object instead of copying fields into it, so
                                    // later edits change the server's copy.
                                    user = resp.user;
                                    bindUserInfo();
                                } else {
                                    Toast.makeText(getActivity(), resp.status.error_message, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFailure(call, new IOException(e));
                    } finally {
                        loadingDialog.dismiss();
                    }
                } else {
                    httpResponse.close();
                    onFailure(call, new IOException("HTTP " + httpResponse.code()));
                }
            }
        });
    }

    /**
     * The avatar is requested only when a URL is set. Picasso shows the default drawable while
     * loading and on error, and fit() scales the image to the view's size.
     */
    private void bindUserInfo() {
        if (! TextUtils.isEmpty(user.avatar)) {
            ImageView ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
            Picasso.with(getActivity()).load(user.avatar).placeholder(R.drawable.ic_default_avatar).error(R.drawable.ic_default_avatar).fit().into(ivAvatar);
        }
        ((TextView) findViewById(R.id.tvName)).setText(user.name);
        ((TextView) findViewById(R.id.tvLocationCurrent)).setText(user.current_country);
        ((TextView) findViewById(R.id.tvGender)).setText(user.getGender());
        ((TextView) findViewById(R.id.tvLocationHome)).setText(user.home_country);
    }

    /**
     * Builds a path in an ImagePickDir folder under external storage, with a file name from the
     * current time in RFC 2445 format plus ".jpg". The path is returned even when ensureDirectory
     * reports false, after a toast.
     */
    private String createImagePath(){
        String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator
                        +"ImagePickDir";
        if (!ensureDirectory(dirPath)){
            Toast.makeText(this,"目录已创建",Toast.LENGTH_LONG).show();
        }

        Time nowTime = new Time();
        nowTime.setToNow();
        String imgName = nowTime.format2445();
        return dirPath+File.separator+imgName+".jpg";
    }

    /**
     * imagePath is replaced before the pick starts, so the crop step writes next to this new path.
     * If no app can handle the pick intent, resolveActivity returns null, nothing is started, and
     * the new path is kept anyway.
     */
    private void pickImage(){
        imagePath = createImagePath();
        //以下是取得照片的代码
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        Uri imageUri = Uri.fromFile(new File(imagePath));
        pickIntent.putExtra("return-data", false);
        pickIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        if (pickIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(pickIntent, pickImageRequestCode);
        }
    }

    /**
     * Returns true only for an existing directory, or when mkdirs creates the directory along with
     * any missing parents. It returns false for an empty path, an existing plain file or a failed
     * mkdirs.
     */
    public boolean ensureDirectory(String path){
        boolean success = false;
        if (!TextUtils.isEmpty(path)){
            File directoryFile = new File(path);
            if (directoryFile.exists() && directoryFile.isDirectory()){
                success = true;
            } else if (directoryFile.exists() && !directoryFile.isDirectory()) {
                success = false;
            }else if(!directoryFile.exists()){
                success = directoryFile.mkdirs();
            }
        }
        return success;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled pick, crop, name edit or country pick changes
        // nothing.
        if (resultCode == RESULT_OK) {
            Uri imageUri;
            switch (requestCode) {
                case nameRequestCode:
                    user.name = data.getStringExtra("com.syvevan.talkie.extra.CONTENT");
                    updateUser(user);
                    break;
                case 1:
                    Country homeCountry = (Country) data
                            .getSerializableExtra("com.syvevan.talkie.extra.COUNTRY");
                    // The English country name is stored, and bindUserInfo shows that same value
                    // as the location text.
                    user.home_country = homeCountry.name_en;
                    updateUser(user);
                    break;
                case 2:
                    Country currentCountry = (Country) data
                            .getSerializableExtra("com.syvevan.talkie.extra.COUNTRY");
                    user.current_country = currentCountry.name_en;
                    updateUser(user);
                    break;
                case pickImageRequestCode:
                    Log.e("MARR","REQ_CODE_IMAGE_FROM_GALLERY:resultCode:"+resultCode);
                    // The picked image's Uri goes straight into the crop step at 240 pixels, so
                    // the crop result arrives in a second call here under cropImageRequestCode.
                    imageUri = data.getData();
                    cropImage(imageUri, 240);
                    break;
                case cropImageRequestCode:
                    //上传剪裁好的图片
                    final File avatarFile = new File(imagePath + "crop.jpg");
                    uploadAvatar(avatarFile);
                    break;
                default:
                    break;
            }
        }
    }

    /** Keeps imagePath for the crop result when the system recreates this screen meanwhile. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate.
        outState.putString("imagePath", imagePath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the path before anything else runs, so a crop result delivered after recreation
        // finds the right file.
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("imagePath");
        }
        ensureLoggedIn();
        // initView must run before loadUser, because bindUserInfo looks up views in the layout
        // that initView sets.
        initView();
        loadUser();
    }
}
