/*
 * Uploads an image as the user's avatar and reports the result to a React Native callback.
 * uploadAvatar posts a Picasso load of avatarURI, resized by ResizeCompressTransformation, onto
 * the main thread. The loaded bitmap is written as a JPEG to avatarURIPath and sent with
 * userApi.setAvatar. The callback gets the user as JSON and a null error on success, or null and
 * an error message when the load, the file write or the upload fails.
 */
package com.lanravo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.lanravo.R;
import com.lanravo.api.UserApi;
import com.lanravo.model.User;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedFile;

public class UploadAvatarTarget {

    private final UserApi userApi;
    private final Context context;
    private final com.facebook.react.bridge.Callback reactCallback;
    private final String avatarURI;
    private final String avatarURIPath;
    private final String userID;

    /**
     * Held in a field because Picasso keeps only a weak reference to its Target; a local target
     * could be collected before the load ends.
     */
    private final Target mAvatarTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Writes the new JPEG over any file already at avatarURIPath.
            File imageFile = saveBitmapToFile(new File(avatarURIPath), bitmap);
            if (null == imageFile) {
                uploadAvatarError("Unable to process image file.", reactCallback);
                return;
            }

            TypedFile imageTypedFile = new TypedFile("image/jpeg", imageFile);
            Callback<User> uploadAvatarCallback = new Callback<User>() {
                @Override
                public void success(User user, Response response) {
                    reactCallback.invoke(new Gson().toJson(user), null);
                }

                @Override
                public void failure(RetrofitError error) {
                    // Localized fallback message, used when the error body can't be read in the
                    // expected shape.
                    String errorMessage = context.getString(R.string.skz_unable_to_process_image_message);
                    // Expects a body that is a JSON array whose first object has a "message"
                    // string. No response, another body type or other JSON throws and lands in the
                    // catch, which sends the fallback.
                    try {
                        TypedByteArray responseBody = (TypedByteArray) error.getResponse().getBody();
                        byte[] responseBytes = responseBody.getBytes();
                        JSONArray errorJSONArray = new JSONArray(new String(responseBytes));
                        errorMessage = errorJSONArray.getJSONObject(0).getString("message");
                        uploadAvatarError(errorMessage, reactCallback);
                    } catch (Exception e) {
                        ContraUtils.log(getClass().getSimpleName(), "d",
                                "Unexpected JSON exception: " + e);
                        uploadAvatarError(errorMessage, reactCallback);
                    }
                }
            };
            userApi.setAvatar(userID, imageTypedFile, uploadAvatarCallback);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            uploadAvatarError(context.getString(R.string.skz_unable_to_process_image_message), reactCallback);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }

        private File saveBitmapToFile(File file, Bitmap bitmap) {
            try {

                // A false result for a file that already exists is ignored; FileOutputStream
                // truncates that file.
                file.createNewFile();

                FileOutputStream fos = new FileOutputStream(file);

                // Quality 100 is the highest JPEG setting; the resizing is done earlier by the
                // transformation.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100 , fos);
                fos.close();
                return file;
            }catch (IOException e) {
                ContraUtils.log(getClass().getSimpleName(), "d", "save bitmap to file failed with exception " + e);
                return null;
            }
        }

        private void uploadAvatarError(String errorMessage, com.facebook.react.bridge.Callback reactCallback) {
            reactCallback.invoke(null, errorMessage);
        }
    };

    public UploadAvatarTarget(String avatarURIPath, String avatarURI, String userID, UserApi userApi, com.facebook.react.bridge.Callback callback, Context context) {
        this.avatarURIPath = avatarURIPath;
        this.avatarURI = avatarURI;
        this.userID = userID;
        this.userApi = userApi;
        this.reactCallback = callback;
        this.context = context;
    }

    public void uploadAvatar() {
        final Transformation transformation = new ResizeCompressTransformation();
        // Picasso's into() must be called on the main thread, so the load is posted there
        // whichever thread calls uploadAvatar.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Picasso.get().load(avatarURI).transform(transformation).into(mAvatarTarget);
            }
        });
    }
}
