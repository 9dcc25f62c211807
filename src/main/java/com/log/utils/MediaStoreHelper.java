/*
 * Sorts a file path by extension into the image, audio or video MediaStore collection, then works
 * against that collection. It supplies the collection Uri, the ContentValues for inserting a
 * pending row, the pending column name, a free display name and the content Uri of an existing
 * file. The type is fixed once by the constructor, and every instance method branches on it. Below
 * Android 10, and for unknown extensions, the type is UNKOWN, so the getters return null or an
 * empty string, IsExistFile returns false and getFilePath returns null. getFileName calls
 * IsExistFile until it finds an unused name.
 */
package com.log.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.util.Arrays;

public class MediaStoreHelper {

    // 미디어 스토어 타입
    public static final int UNKOWN = 0;
    public static final int IMAGE = 1;
    public static final int VIDEO = 2;
    public static final int AUDIO = 3;


    /**
     * Set only by the constructor from the path's extension; one of UNKOWN, IMAGE, VIDEO or AUDIO.
     */
    int mediaStoreType;
    Context context;
    boolean isComplete;

    public int getMediaStoreType() {
        return mediaStoreType;
    }

    /**
     * The path only needs to carry the extension; the context is kept for the later
     * ContentResolver queries.
     */
    public MediaStoreHelper(Context context, String path) {
        this.context = context;
        mediaStoreType = getMediaStoreType(path);
    }

    /**
     * 파일의 확장자를 반환
     */
    public static String getExtension(String path) {
        // Returns the text after the last dot, lower-cased, so "Photo.JPG" gives "jpg". With no
        // dot, lastIndexOf is -1, so the whole path comes back lower-cased.
        return path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase();
    }

    /**
     * 파일의 주로된 타입을 확인
     */
    public static String getMimeFromFileName(String path) {
        // Returns null when the extension is not known to MimeTypeMap.
        return MimeTypeMap
                .getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
    }

    /**
     * 미디어 스토어의 타입을 반환한다.
     */
    public static int getMediaStoreType(String path) {
        int type = UNKOWN;

        // android 10 버전 이전에는 미디어 스토어에 접근할 필요 없다.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Below Android 10 every path is UNKOWN, whatever its extension.
            return UNKOWN;
        }

        final String[] PICTURE = {"jpg", "jpeg", "jpe", "gif", "png", "bmp",};
        final String[] SOUND = {"mp3", "ogg", "wma", "wav", "au", "rm", "mid"};
        final String[] MOVIE = {"avi", "mpg", "mpeg", "mpe", "wmv",
                "asx", "flv", "dat", "mov"};

        // Example: "music/Track.MP3" gives "mp3", which is in SOUND, so the type is AUDIO;
        // "notes.txt" is in no list and stays UNKOWN.
        String extension = path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase();

        type = UNKOWN;
        // The three lists share no extension, so the order of the checks does not change the
        // result.
        if (Arrays.asList(PICTURE).contains(extension)) {
            type = IMAGE;
        }
        else if (Arrays.asList(SOUND).contains(extension)) {
            type = AUDIO;
        }
        else if (Arrays.asList(MOVIE).contains(extension)) {
            type = VIDEO;
        }

        return type;
    }

    /**
     * 미디어 스토어의 external 컨텐츠 Uri 를 반환한다.
     */
    public Uri getExternalContentUri() {
        Uri contentUri = null;
        if (mediaStoreType == IMAGE) {
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        else if (mediaStoreType == AUDIO) {
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        else if (mediaStoreType == VIDEO) {
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        return contentUri;
    }

    /**
     * 컨텐트 밸류를 반환한다.
     */
    public ContentValues getContentValues(String fileName) {
        // IS_PENDING 1 inserts the row as pending, hidden from other apps until that column is
        // updated to 0; the result is null for UNKOWN, so callers must check it before inserting.
        ContentValues values = null;

        if (mediaStoreType == IMAGE) {
            values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        }
        else if (mediaStoreType == AUDIO) {
            values = new ContentValues();
            // The column constants come from MediaColumns through Images.Media, so the keys are
            // the same in every collection.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "audio/*");
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        }
        else if (mediaStoreType == VIDEO) {
            values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "video/*");
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        }

        return values;
    }

    /**
     * is_pending 을 반환한다.
     */
    public String getIsPending() {
        // Empty string when the type is UNKOWN.
        String val = "";
        if (mediaStoreType == IMAGE) {
            val = MediaStore.Images.Media.IS_PENDING;
        }
        else if (mediaStoreType == AUDIO) {
            val = MediaStore.Images.Media.IS_PENDING;
        }
        else if (mediaStoreType == VIDEO) {
            val = MediaStore.Images.Media.IS_PENDING;
        }
        return val;
    }

    /**
     * 현재 다운 받는 파일과 중복된 이름이 없는지 확인한 후 반환한다.
     */
    public String getFileName(String fileName) {

        // The first pass tests the name unchanged; number then counts up until IsExistFile reports
        // no match. Each pass queries the whole collection again. A name without a dot throws on
        // the second pass, since lastIndexOf gives -1.
        int number = 0;
        String tempFileName = fileName;
        boolean isExist = false;

        do {
            if (number > 0) {
                String prefix = fileName.substring(0, fileName.lastIndexOf("."));
                // For example, "song.mp3" becomes "song(1).mp3", then "song(2).mp3" and so on.
                tempFileName = prefix + "(" + number + ")" + fileName.substring(fileName.lastIndexOf("."));
            }
            isExist = IsExistFile(tempFileName);
            number++;
        }
        while (isExist);

        return tempFileName;
    }

    /**
     * 파일명을 확인해서 해당 파일이 있는지 확인한다.
     */
    public boolean IsExistFile(String name) {
        Cursor c = null;
        Uri collection = null;
        String[] projection = null;

        if (mediaStoreType == IMAGE) {
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            projection = new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.MIME_TYPE
            };
        }
        else if (mediaStoreType == AUDIO) {
            collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            projection = new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.MIME_TYPE
            };
        }
        else if (mediaStoreType == VIDEO) {
            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            projection = new String[]{
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.MIME_TYPE
            };
        }
        else {
            return false;
        }

        // No selection is passed, so every row of the collection is read and compared in Java. The
        // comparison is exact and case-sensitive, and the first match ends the scan.
        c = context.getContentResolver().query(collection, projection, null, null, null);
        if (c != null && c.moveToFirst()) {

            do {
                String fileName = c.getString(c.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                if (fileName.equals(name)) {
                    c.close();
                    return true;
                }
            }
            while (c.moveToNext());
        }

        // Closed here when no row matched or the cursor was empty; a match closes it before
        // returning.
        if (c != null) c.close();
        return false;
    }

    /**
     * 파일명을 확인해서 파일의 uri 를 반환한다.
     */
    public Uri getFilePath(String name) {
        Cursor c = null;
        Uri collection = null;
        String[] projection = null;

        if (mediaStoreType == IMAGE) {
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            projection = new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.MIME_TYPE
            };
        }
        else if (mediaStoreType == AUDIO) {
            collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            projection = new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.MIME_TYPE
            };
        }
        else if (mediaStoreType == VIDEO) {
            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            projection = new String[]{
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.MIME_TYPE
            };
        }
        else {
            return null;
        }

        c = context.getContentResolver().query(collection, projection, null, null, null);
        if (c != null && c.moveToFirst()) {

            do {
                String rowId = c.getString(c.getColumnIndex(MediaStore.Images.Media._ID));
                String fileName = c.getString(c.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                if (fileName.equals(name)) {
                    c.close();
                    // The row's _ID is appended to the collection Uri, for example the images
                    // collection Uri followed by "/42".
                    return Uri.parse(collection.toString() + "/" + rowId);
                }

            }
            while (c.moveToNext());
        }

        if (c != null) c.close();
        return null;
    }
}
