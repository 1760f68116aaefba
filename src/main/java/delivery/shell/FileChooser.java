package delivery.shell;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;

import java.util.ArrayList;
import java.util.List;

/**
 * The page's file input. It opens the phone's picker, or the camera when the page asks for a photo to be taken
 * and the camera may be used, and answers the page's callback exactly once: with the files chosen, or with nothing
 * when the person cancels, the camera is refused or nothing opens.
 */
final class FileChooser {

    /** What the chooser needs from the screen it serves. */
    interface Host {
        /** Whether the app holds the camera permission. */
        boolean holdsCamera();

        /** Put the camera question to the person; the answer comes back through {@link #cameraAnswered}. */
        void askForCamera();

        /** Start the picker or the camera; its result comes back through {@link #result}. */
        void startForResult(Intent picker);
    }

    private final Activity activity;
    private final Host host;

    /** The page's callback while a choice is open, else null. */
    private ValueCallback<Uri[]> waiting;
    private FileChooserParams params;
    /** Whether the open choice waits on the camera question. */
    private boolean askedForCamera;
    /** Where the camera puts the photo being taken, else null. */
    private Uri photo;

    FileChooser(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    /** The page's file input was tapped. A choice still open is answered with nothing first. */
    void open(ValueCallback<Uri[]> callback, FileChooserParams params) {
        cancel();
        waiting = callback;
        this.params = params;
        if (!params.isCaptureEnabled() || !takesImages(params.getAcceptTypes())) {
            startPicker();
        } else if (host.holdsCamera()) {
            startCamera();
        } else {
            // Set before asking: the host's question reads waitsForCamera.
            askedForCamera = true;
            host.askForCamera();
        }
    }

    /** The picker's or the camera's result. */
    void result(int code, Intent data) {
        if (waiting == null) return;
        Uri taken = photo;
        photo = null;
        if (taken != null) {
            if (code == Activity.RESULT_OK) {
                answer(new Uri[] { taken });
            } else {
                forget(taken);
                answer(null);
            }
            return;
        }
        answer(code == Activity.RESULT_OK ? picked(data) : null);
    }

    /** Ends an open choice with nothing: the screen is closing or the company closed. */
    void cancel() {
        if (photo != null) forget(photo);
        photo = null;
        answer(null);
    }

    /** The person answered the camera question: the camera opens, or the page gets nothing. */
    void cameraAnswered(boolean allowed) {
        if (!waitsForCamera()) return;
        askedForCamera = false;
        if (allowed) startCamera();
        else answer(null);
    }

    /** Whether an open choice waits on the camera question. */
    boolean waitsForCamera() {
        return askedForCamera && waiting != null;
    }

    private void startPicker() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        String[] types = mimeTypes(params.getAcceptTypes());
        if (types.length == 1) pick.setType(types[0]);
        else if (types.length > 1) pick.putExtra(Intent.EXTRA_MIME_TYPES, types);
        if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        try {
            host.startForResult(pick);
        } catch (ActivityNotFoundException | SecurityException nothingPicks) {
            answer(null);
        }
    }

    /** The camera takes the photo into a new entry of the phone's pictures; failing that, the picker opens. */
    private void startCamera() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo-" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        try {
            // Below Android 10 this needs the storage permission, and throws without it.
            photo = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException noPlace) {
            photo = null;
        }
        if (photo == null) {
            startPicker();
            return;
        }
        try {
            host.startForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, photo)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (ActivityNotFoundException | SecurityException noCamera) {
            forget(photo);
            photo = null;
            startPicker();
        }
    }

    /** Answers the page once and closes the choice; nothing happens when no choice is open. */
    private void answer(Uri[] files) {
        ValueCallback<Uri[]> callback = waiting;
        waiting = null;
        params = null;
        askedForCamera = false;
        if (callback != null) callback.onReceiveValue(files);
    }

    /** An unused photo entry is removed, so no empty picture is left behind. */
    private void forget(Uri entry) {
        try {
            activity.getContentResolver().delete(entry, null, null);
        } catch (RuntimeException alreadyGone) {
            // Nothing more to remove.
        }
    }

    /** The files in the picker's answer, several when the page allowed it, or null when it holds none. */
    private static Uri[] picked(Intent data) {
        if (data == null) return null;
        ClipData several = data.getClipData();
        if (several != null && several.getItemCount() > 0) {
            Uri[] files = new Uri[several.getItemCount()];
            for (int i = 0; i < files.length; i++) files[i] = several.getItemAt(i).getUri();
            return files;
        }
        return data.getData() == null ? null : new Uri[] { data.getData() };
    }

    /** The MIME types among the page's accept types; extensions such as ".pdf" are left to the picker's "all". */
    private static String[] mimeTypes(String[] accepted) {
        List<String> types = new ArrayList<>();
        for (String entry : accepted == null ? new String[0] : accepted) {
            for (String type : entry == null ? new String[0] : entry.split(",")) {
                if (type.trim().contains("/")) types.add(type.trim());
            }
        }
        return types.toArray(new String[0]);
    }

    /** Whether a photo fits the page's accept types: none named, any type, or an image type. */
    private static boolean takesImages(String[] accepted) {
        boolean named = false;
        for (String entry : accepted == null ? new String[0] : accepted) {
            for (String type : entry == null ? new String[0] : entry.split(",")) {
                String one = type.trim();
                if (one.isEmpty()) continue;
                named = true;
                if (one.equals("*/*") || one.startsWith("image/")) return true;
            }
        }
        return !named;
    }
}
