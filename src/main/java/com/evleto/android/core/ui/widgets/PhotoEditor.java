/*
 * Drives a profile-picture flow for an activity: picking from the gallery or taking a camera
 * photo, cropping in CropActivity, deleting, and committing the result to the current user in
 * save. Progress lives in a PhotoState that is put in the session cache under
 * "SettingsActivityState" before each external activity starts and is read back in
 * onActivityResult. Files follow one scheme: original_<name>.png holds a full image, <name>_c.png
 * holds a saved crop, and temp_c.png holds the crop in progress, whose rectangle is kept under
 * temp_* preference keys until saveEditedImage copies it. Callers run setup first, then forward
 * the menu and result callbacks.
 */
package com.evleto.android.core.ui.widgets;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.ui.widgets.cropper.CropActivity;
import com.evleto.android.core.utils.BitmapUtils;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.CurrencySymbols;
import com.lormevo.android.widgets.util.DebouncedClickListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.UUID;

public abstract class PhotoEditor {
    private static final String TAG = "e";

    /**
     * Supplied by the subclass in initViews. setup registers it for the context menu, and both
     * click listeners open the menu anchored to it.
     */
    protected View pictureView;
    private Activity activity;
    /**
     * Cleared at the start of save. When non-null, the edit menu item adopts it as both the edited
     * name and the pending name.
     */
    private String lastFileName;
    protected TextView nameView;
    /**
     * Replaced in setup and on every activity result, so an older instance held elsewhere stops
     * being the one this editor updates.
     */
    protected PhotoState state = new PhotoState();
    /**
     * Keeps the two click listeners from opening the context menu twice. It is cleared only in
     * onActivityResult and setMenuOpened.
     */
    private boolean menuOpened = false;

    public PhotoEditor(Activity activity) {
        this.activity = activity;
    }

    public void setup() {

        // A fresh state is created before initViews, so the subclass never sees values from an
        // earlier run.
        state = new PhotoState();

        initViews();

        // The nickname doubles as the base file name of the saved picture: the nickname "abc" maps
        // to abc_c.png and original_abc.png.
        UserInfo ui = CoreManager.getInstance().getSession().getTotals().getCurrentUser();
        if (ui != null) {
            state.fileName = ui.getNickname();
        } else {
            state.fileName = "";
        }

        // An empty name reports that there is no picture through onPhotoCleared; any other name
        // goes to onImageLoaded.
        if (!TextUtils.isEmpty(state.fileName)) {
            onImageLoaded();
        } else {
            onPhotoCleared();
        }

        activity.registerForContextMenu(pictureView);

        nameView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void doOnClick(View v) {
                openMenu(pictureView);
            }
        });

        pictureView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void doOnClick(View v) {
                openMenu(pictureView);
            }
        });

        // register in global
        if (CoreManager.getInstance().getSession().getCacheStore().get("SettingsActivityState") == null) {
            CoreManager.getInstance().getSession().getCacheStore().put("SettingsActivityState", state);
        }
    }

    protected abstract void initViews();

    protected void onStepChanged(int step) {
    }

    protected void onBitmapReady(Bitmap bitmap, final String fileName) {

    }

    protected abstract void resetPhoto();

    protected void onPhotoCleared() {

    }

    public void onImageLoaded() {

    }

    private void openMenu(View v) {
        // Both listeners route here, so a second tap while the menu is open is ignored.
        if (!menuOpened) {
            menuOpened = true;
            activity.openContextMenu(v);
        }
    }

    /**
     * Commits pending edits. It either saves a new crop under its edited name or carries out a
     * requested deletion, then writes the nickname to the current user, saves the profile, and
     * clears the temporary preferences and the cached state.
     */
    public void save() {
        lastFileName = null;

        boolean hadImage = false;

        // A new crop is committed only when one exists, its name differs from the current one, and
        // no deletion is requested. The old avatar is then removed, and fileName switches to the
        // edited name so the nickname set below points to it.
        if (state.editedName != null && !state.deleted && !state.editedName.equals(state.fileName)) {

            saveEditedImage(activity, state.editedName, state.fileName, state.keepOriginal);

            if (!CurrencySymbols.isNullOrEmpty(state.fileName)) {
                CoreManager.getInstance().getSession().getTotals().deleteAvatar(state.fileName, true);
            }

            // hadImage records that this save committed a new crop, not that a picture existed
            // before.
            hadImage = true;
            state.fileName = state.editedName;
        }

        UserInfo ui = CoreManager.getInstance().getSession().getTotals().getCurrentUser();

        // Removes the original and saved crop of the current name, plus any edited original and
        // the temp crop. hadImage is always false on this path, because the commit branch requires
        // deleted to be false.
        if (state.deleted) {
            BitmapUtils.deleteFile(activity, "original_" + state.fileName + ".png");
            BitmapUtils.deleteFile(activity, state.fileName + "_c.png");

            if (state.editedName != null) {
                BitmapUtils.deleteFile(activity, "original_" + state.editedName + ".png");
                BitmapUtils.deleteFile(activity, "temp_c.png");
            }

            if (!CurrencySymbols.isNullOrEmpty(state.fileName)) {
                CoreManager.getInstance().getSession().getTotals().deleteAvatar(state.fileName, hadImage);
            }

            ui.setNickname(null);
        } else {

            ui.setNickname(state.fileName);
        }

        // save new profile
        CoreManager.getInstance().getSession().getTotals().saveUserAndTrack(ui, true, 8);
        CoreManager.getInstance().getSession().getDelivery().setCurrentOrder(ui);

        // updateDinerOnTable is skipped only when a new crop was committed without a deletion.
        if (!hadImage || state.deleted) {
            CoreManager.getInstance().getSession().getDelivery().updateDinerOnTable();
        }

        // Also removes the cached state, so a later onActivityResult starts from an empty state
        // and the next setup can store its own.
        clearTempPrefs();
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // The menu variant depends on hasPicture, so the state must be current before the menu
        // opens.
        activity.getMenuInflater().inflate(state.hasPicture ? R.menu.profile_picture_menu_withpicture : R.menu.profile_picture_menu_nopicture, menu);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result means the menu action has finished, so the menu may be opened again.
        menuOpened = false;

        // Reads back the state parked before the external activity started, and uses an empty
        // state when the cache holds none.
        state = (PhotoState) CoreManager.getInstance().getSession().getCacheStore().get("SettingsActivityState");
        if (state == null) {
            state = new PhotoState();
        }

        switch (requestCode) {

            case 513:
                // For a gallery result, the chosen image is copied to original_<new
                // pendingName>.png and handed to the crop screen, and onStepChanged(8) reports the
                // step.
                if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                    Uri selectedImage = data.getData();
                    state.hasPicture = false;
                    state.keepOriginal = false;

                    String file = copyUriToFile(selectedImage);
                    startCropActivity(file);
                    onStepChanged(8);
                } else {
                    // set prev values back and show prev picture
                    state.pendingName = null;
                    onStepChanged(0);
                    refreshImage();
                }
                break;

            case 514:
                if (resultCode == Activity.RESULT_OK) {
                    // The camera writes to the URI that takePhoto cached under "PhotoFromCamera",
                    // so the result intent's data is not read.
                    Uri uri = (Uri)CoreManager.getInstance().getSession().getCacheStore().get("PhotoFromCamera");
                    state.hasPicture = false;
                    state.keepOriginal = false;
                    String file = copyUriToFile(uri);

                    startCropActivity(file);
                    onStepChanged(8);
                } else {
                    // set prev values back and show prev picture
                    state.pendingName = null;
                    onStepChanged(0);
                    refreshImage();
                }
                break;

            case 515:
                // Step 0 is reported whatever the crop result is.
                onStepChanged(0);

                if (resultCode == Activity.RESULT_OK) {
                    state.hasPicture = true;
                    // A crop accepted from a new source replaces any earlier unsaved crop.
                    // pendingName is kept so that refreshImage promotes it to editedName once
                    // temp_c.png loads.
                    if (state.pendingName != null) {

                        if (state.editedName != null) {
                            BitmapUtils.deleteFile(activity, state.editedName + "_c.png");
                            state.editedName = null;
                        }

                        state.deleted = false;
                    }

                    state.dirty = true;
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // On cancel, keepOriginal is restored only when an earlier edited crop is
                    // still shown. Otherwise the pending name is dropped unless a deletion is
                    // pending.
                    boolean hadOldPhoto = state.keepOriginal;
                    state.keepOriginal = false;

                    if (state.editedName != null && state.editedName.length() > 0) {

                        state.hasPicture = true;
                        state.dirty = true;
                        state.keepOriginal = hadOldPhoto;
                    } else {

                        if (!state.deleted) {
                            state.pendingName = null;
                        }
                    }

                    // Any pending source still named at this point was abandoned, so its original
                    // file is deleted.
                    if (state.pendingName != null) {
                        BitmapUtils.deleteFile(activity, "original_" + state.pendingName + ".png");
                        state.pendingName = null;
                    }
                }

                refreshImage();
                break;
        }
    }

    /**
     * Always returns true, so every item counts as handled, including ids this method does not act
     * on.
     */
    public boolean onMenuItemClicked(MenuItem item) {
        int id = item.getItemId();
        String fileName = null;

        if (id == R.id.take_photo) {

            takePhoto();
        } else if (id == R.id.choose_photo) {

            choosePhoto();

        } else if (id == R.id.edit_photo) {
            // CROP EDIT MODE
            // if last file name set - work with it
            if (lastFileName != null) {
                state.editedName = lastFileName;
                state.pendingName = lastFileName;
            }

            // Example: with fileName "abc" and no edited crop, the crop screen gets
            // original_abc.png, keepOriginal becomes true, and a fresh pendingName names the
            // result. An edited crop is instead re-cropped from its own original, unless
            // keepOriginal is set and a saved name exists.
            if (state.editedName != null && (!state.keepOriginal || TextUtils.isEmpty(state.fileName))) {
                fileName = state.editedName;
                state.keepOriginal = false;
            } else {
                fileName = state.fileName;
                // keepOriginal later makes saveEditedImage copy between the old and new original
                // files instead of deleting the old one.
                state.keepOriginal = true;
                if (state.pendingName == null) {
                    state.pendingName = UUID.randomUUID().toString();
                }
            }

            startCropActivity("original_" + fileName + ".png");
        } else if (id == R.id.delete_photo) {
            // PROCESS DELETE FLOW
            state.deleted = true;
            state.hasPicture = false;
            state.dirty = true;
            // If an unsaved crop is removed and no picture was ever saved, there is nothing left
            // to delete, so the flags are reset and the display is refreshed.
            if (state.editedName != null) {
                deletePhotoFiles(state.editedName);
                state.editedName = null;

                if (TextUtils.isEmpty(state.fileName)) {
                    state.deleted = false;
                    state.dirty = false;
                    refreshImage();
                }
            }

            // resetPhoto and onPhotoCleared run on every delete, whichever branch was taken.
            resetPhoto();
            state.pendingName = null;
            onPhotoCleared();
        }

        return true;
    }

    /**
     * Removes the temp_* crop values with a synchronous commit and drops the cached state.
     */
    public void clearTempPrefs() {
        SharedPreferences.Editor ed = CoreManager.getPreferences().edit();
        ed.remove("temp_scale");
        ed.remove("temp_topLeftX");
        ed.remove("temp_topLeftY");
        ed.remove("temp_bottomRightX");
        ed.remove("temp_bottomRightY");

        ed.commit();

        CoreManager.getInstance().getSession().getCacheStore().remove("SettingsActivityState");
    }

    /**
     * A static path that makes a centred square crop of a bitmap, stores the crop with its
     * original, records a crop rectangle, and saves it to the profile without going through the
     * menu flow.
     */
    public static void saveCroppedBitmap(Bitmap originalBitmap, Context c) {
        final int w = CropActivity.cropSizeInt;
        final int h = CropActivity.cropSize;
        final String saveName = UUID.randomUUID().toString();

        // The output is cropSizeInt wide and cropSize high, and Bitmap.createBitmap requires both
        // to be positive.
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // prepare to drawing
        int srcW = originalBitmap.getWidth();
        int srcH = originalBitmap.getHeight();
        int destW = w;
        int destH = h;

        Rect src = new Rect();
        Rect dest = new Rect(0, 0, w, h);

        int shiftX = 0;
        int shiftY = 0;

        // Takes the largest centred square from the source. For example, 1200x800 gives shiftX 200
        // and src (200, 0, 1000, 800). Equal sides fall into the else branch with a shift of 0,
        // and drawing into dest scales the square to the output size.
        if (srcW > srcH) {
            shiftX = (srcW - srcH) / 2;
            src.set(shiftX, 0, shiftX + srcH, srcH);
        } else {
            shiftY = (srcH - srcW) / 2;
            src.set(0, shiftY, srcW, shiftY + srcW);
        }

        // draw cropped scaled result on canvas
        canvas.drawBitmap(originalBitmap, src, dest, paint);

        BitmapUtils.saveBitmap(c, "temp_c.png", result);
        BitmapUtils.saveBitmap(c, "original_" + saveName + ".png", originalBitmap);

        // save crop optuions to settings also
        SharedPreferences.Editor ed = CoreManager.getPreferences().edit();
        ed.putFloat("temp_scale", 1f);

        // The offset keeps the rectangle's size but moves its left to -(shiftX*srcW/destW) and its
        // top to getCropOffset() plus shiftY*srcH/destH. For example, a 1200x800 source with a
        // 600-wide output gives left -400 and right 400.
        src.offset(-src.left - (int)(shiftX*srcW/(float)destW) , -src.top + CropActivity.getCropOffset() + (int)(shiftY*srcH/(float)destH));
        ed.putFloat("temp_topLeftX", src.left);
        ed.putFloat("temp_topLeftY", src.top);

        ed.putFloat("temp_bottomRightX", src.right);
        ed.putFloat("temp_bottomRightY", src.bottom);
        ed.commit();

        // save to settings
        PhotoEditor.saveEditedImage(c, saveName, "", false);

        // The session cart is saved as the profile and set as the current order, and
        // updateDinerOnTable always runs on this path.
        CheckoutScreen ds = CoreManager.getInstance().getSession();
        ds.getTotals().saveUserAndTrack(ds.getCart(), true, 8);
        ds.getDelivery().setCurrentOrder(ds.getCart());
        ds.getDelivery().updateDinerOnTable();
    }

    /**
     * Copies temp_c.png into <saveName>_c.png, handles the old name's files, asks the totals to
     * upload the new avatar, and promotes the temp_* crop values to their permanent preference
     * keys.
     */
    public static void saveEditedImage(Context c, final String saveName, String oldFileName, boolean keepOriginal) {
        BitmapUtils.copyFile(c, saveName + "_c.png", "temp_c.png");

        // An empty old name leaves no old files to touch; saveCroppedBitmap relies on this by
        // passing "".
        if (!TextUtils.isEmpty(oldFileName)) {

            // The old crop is deleted in both cases; only the old original is either copied or
            // deleted.
            if (keepOriginal) {
                BitmapUtils.copyFile(c, "original_" + saveName + ".png", "original_" + oldFileName + ".png");
            } else {
                BitmapUtils.deleteFile(c, "original_" + oldFileName + ".png");
            }

            BitmapUtils.deleteFile(c, oldFileName + "_c.png");
        }

        CoreUtils.logDebug(TAG, " Saving image with name " + saveName + "_c.png");
        CoreManager.getInstance().getSession().getTotals().uploadAvatar(saveName, oldFileName);

        SharedPreferences sharedPref = CoreManager.getPreferences();
        SharedPreferences.Editor ed = sharedPref.edit();

        // A missing temp key falls back to 1, so every permanent key is always written.
        float scale = sharedPref.getFloat("temp_scale", 1.f);
        ed.putFloat("scale", scale);

        float topLeftX = sharedPref.getFloat("temp_topLeftX", 1.f);
        ed.putFloat("topLeftX", topLeftX);
        float topLeftY = sharedPref.getFloat("temp_topLeftY", 1.f);
        ed.putFloat("topLeftY", topLeftY);

        float bottomRightX = sharedPref.getFloat("temp_bottomRightX", 1.f);
        ed.putFloat("bottomRightX", bottomRightX);
        float bottomRightY = sharedPref.getFloat("temp_bottomRightY", 1.f);
        ed.putFloat("bottomRightY", bottomRightY);

        ed.commit();
    }

    private String copyUriToFile(Uri selectedImage) {
        // A new pendingName is assigned on every call, even when the URI is null, and the returned
        // name is always original_<pendingName>.png.
        state.pendingName = UUID.randomUUID().toString();
        String file = "original_" + state.pendingName + ".png";

        if (selectedImage != null) {
            InputStream is = null;
            try {
                is = activity.getContentResolver().openInputStream(selectedImage);
                BitmapUtils.saveStream(activity, file, is);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    private File createImageFile() {
        // Files go in a folder named after the package at the external storage root. mkdir creates
        // only that last level, and each file is named by the current time in milliseconds.
        File root = new File(Environment.getExternalStorageDirectory(), activity.getPackageName());
        if (!root.exists()) {
            root.mkdir();
        }

        File file = new File(root, System.currentTimeMillis() + ".png");
        return file;
    }

    public void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The authority is the session name plus ".provider".
        Uri photoURI = FileProvider.getUriForFile(activity, CoreManager.getInstance().getSession().getName() + ".provider", createImageFile());
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        takePictureIntent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The URI and the state are cached before launch because onActivityResult reads both back
        // from the cache.
        CoreManager.getInstance().getSession().getCacheStore().put("PhotoFromCamera", photoURI);
        CoreManager.getInstance().getSession().getCacheStore().put("SettingsActivityState", state);

        // Runtime permission checks apply only from Android M; older versions launch the camera
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Check Permissions Now
            Application app = CoreManager.getInstance().getApplication();
            if (ActivityCompat.checkSelfPermission(app, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(app, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(app, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // Permission is not granted
                if (activity != null) {
                    // When any of the three permissions is missing, all three are requested with
                    // code 5 and the camera is not started, so taking the photo needs another
                    // takePhoto call.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                            5);
                }
            } else {

                activity.startActivityForResult(takePictureIntent, 514);
                activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
            }
        } else {

            activity.startActivityForResult(takePictureIntent, 514);
            activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
        }
    }

    private void choosePhoto() {
        Intent chooserIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        chooserIntent.setType("image/*");
        // The state is cached before launch so the 513 result can reload it.
        CoreManager.getInstance().getSession().getCacheStore().put("SettingsActivityState", state);

        try {
            activity.startActivityForResult(chooserIntent, 513);
            activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, R.string.error_activityNotFound, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes the original, the crop and the temp crop of an unsaved edit, then reports an empty
     * picture through onBitmapReady(null, null).
     */
    private void deletePhotoFiles(String editedName) {
        BitmapUtils.deleteFile(activity, "original_" + editedName + ".png");
        BitmapUtils.deleteFile(activity, editedName + "_c.png");
        BitmapUtils.deleteFile(activity, "temp_c.png");

        state.hasPicture = false;
        onBitmapReady(null, null);
    }

    private void startCropActivity(String fileName) {

        final Intent intent = new Intent(activity, CropActivity.class);
        // PhotoEditMode carries hasPicture, which the gallery and camera branches set to false
        // before calling here.
        intent.putExtra("PhotoEditMode", state.hasPicture);
        intent.putExtra("PhotoFileName", fileName);
        CoreManager.getInstance().getSession().getCacheStore().put("SettingsActivityState", state);

        activity.startActivityForResult(intent, 515);
    }

    /**
     * The argument only decides whether anything is loaded. The file read is <fileName>_c.png when
     * nothing is pending or edited, and temp_c.png otherwise. A successful load with a pending
     * name promotes that name to editedName.
     */
    private Bitmap loadBitmap(String file) {
        Bitmap b = null;

        if (file != null) {
            b = BitmapUtils.loadBitmap(activity, state != null && state.pendingName == null && state.editedName == null ? state.fileName + "_c.png" : "temp_c.png");

            if (b != null && state.pendingName != null) {
                state.editedName = state.pendingName;
                state.pendingName = null;
            }
        }

        return b;
    }

    /**
     * Picks the name to show in this order: pendingName, then editedName, then fileName unless a
     * deletion is pending. When deleted with nothing pending or edited, onBitmapReady receives
     * null for both arguments.
     */
    public void refreshImage() {

        // An unchanged saved photo that is not marked deleted counts as present.
        if (state != null && state.pendingName == null && state.editedName == null
                && !TextUtils.isEmpty(state.fileName) && !state.deleted) {
            state.hasPicture = true;
        }

        String file = null;

        if (state.pendingName != null) {
            file = state.pendingName;
        } else if (state.editedName != null) {
            file = state.editedName;
        } else if (!state.deleted) {
            file = state.fileName;
        }

        onBitmapReady(loadBitmap(file), file);
    }

    /**
     * Lets the owner allow the menu to open again after it closes without an activity result.
     */
    public void setMenuOpened(boolean opened) {
        this.menuOpened = opened;
    }

    /**
     * DTO for photo display options
     * */
    public static class PhotoState {
        public boolean hasPicture;
        /**
         * The committed name, taken from the nickname and written back to it.
         */
        public String fileName;
        /**
         * A crop accepted but not yet saved, whose image is temp_c.png.
         */
        public String editedName;
        /**
         * A source image named for cropping but not yet accepted.
         */
        public String pendingName;
        public boolean deleted;
        public boolean keepOriginal;
        public boolean dirty;
    }
}
