/*
 * Turns pixel data sent from the script side into a JPEG in the device gallery and reports back.
 * The caller first sets cocosData with base64Str, width and height. saveImageToGallery decodes it
 * with base64ToBitmap and inserts a MediaStore entry under Pictures. It writes the JPEG, asks the
 * media scanner to index it and sends saveImage with result "1" or "0". getPathFromUri and
 * scanFile are helpers for looking up a content URI's file path and for scanning a plain file.
 */
package com.cocos.game;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageSaver {
    /**
     * Must hold base64Str, width and height before saveImageToGallery runs; it is read there and
     * never cleared.
     */
    public static JSONObject cocosData = null;
    public static Bitmap base64ToBitmap(String base64Str,int width,int height) {
        // The decoded bytes are raw RGBA pixels, four per pixel in row-major order, not an encoded
        // image file.
        byte[] decodedBytes = Base64.decode(base64Str, Base64.DEFAULT);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteBuffer buffer = ByteBuffer.wrap(decodedBytes);
        buffer.order(ByteOrder.BIG_ENDIAN);
        int[] pixels = new int[width * height];

        // Needs at least 4·width·height bytes, or get() throws BufferUnderflowException; extra
        // bytes are ignored. Byte order does not matter, since only single bytes are read.
        for (int i = 0; i < pixels.length; i++) {
            int r = buffer.get() & 0xFF;
            int g = buffer.get() & 0xFF;
            int b = buffer.get() & 0xFF;
            int a = buffer.get() & 0xFF;
            // Reorders RGBA into ARGB: bytes FF 00 00 80 give r 255, g 0, b 0, a 128, which is
            // 0x80FF0000.
            pixels[i] = Color.argb(a, r, g, b);
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    @Nullable
    public static String getPathFromUri(Context context, Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // Assumes the query returns a row; on an empty cursor getString throws.
                cursor.moveToFirst();
                return cursor.getString(column_index);
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    // 扫描文件以通知系统相册更新
    public static void scanFile(Context context, String filePath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(filePath));
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    // 保存图片到相册
    public static void saveImageToGallery(Context context) {
        String base64Str = "";
        int width = 0;
        int height = 0;
        try {
             base64Str = cocosData.getString("base64Str");
             width = cocosData.getInt("width");
             height = cocosData.getInt("height");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // base64ToBitmap either returns a bitmap or throws, so the else branch below is reached
        // only when the folder could not be created.
        Bitmap bitmap = base64ToBitmap(base64Str,width,height);
        String result = "0";
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + "YourAppName");

        boolean dirReady = true;
        if (!directory.exists()) {
            dirReady = directory.mkdirs();
        }
        if (dirReady && bitmap != null) {
            String packageName = context.getApplicationInfo().packageName;
            // Each image gets its own name, so a later save does not collide with an earlier one.
            String fileName = packageName + "_" + System.currentTimeMillis() + ".jpg";
            File imageFile = new File(directory, fileName);
            String imagePath = imageFile.getAbsolutePath();
            ContentValues values = new ContentValues();
            // From Android 10 the folder is given as a relative path: apps targeting API 34 may not set DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + "YourAppName");
            } else {
                values.put(MediaStore.Images.Media.DATA,imagePath);
            }
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            // MediaStore keeps DATE_ADDED in seconds and DATE_TAKEN in milliseconds, hence the two
            // scales.
            values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                try {
                    OutputStream outputStream = context.getContentResolver().openOutputStream(uri);
                    // Quality 100 is the highest JPEG setting; JPEG has no alpha, so transparency
                    // is lost.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.close();
                    result = "1";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The scan broadcast goes out whenever the insert gave a URI, even if writing
                // failed.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(uri);
                context.sendBroadcast(mediaScanIntent);
            }
        } else {
            Log.e("Bitmap Error", "Bitmap is null, cannot compress.");
            Log.e("Bitmap Error", String.valueOf(dirReady));
        }

        // result stays "0" unless the JPEG write completed, and saveImage is sent on every path
        // that reaches here.
        JSONObject data = new JSONObject();
        try {
            data.put("result", result);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        Jsb.getInstance().nativeToTs("saveImage", data);
    }
}
