/*
 * Lets the user edit the profile shown with comments (display name, website, community and
 * avatar), reading and writing each value through AppConfig. The two text fields save when they
 * lose focus, and a changed value is pushed with RemoteDbRequests.updateProfile. Tapping the
 * avatar first requests storage permission, then shows the picker dialog, then opens the gallery.
 * The picked image is loaded at 200 pixels on a background thread, saved locally and uploaded to
 * both the forum and the remote db; success on the remote db reloads the avatar through the
 * main-thread handler. forumDisplayName starts empty and is filled by an asynchronous forum
 * lookup, after which the name-mismatch warning is checked again.
 */
package com.belmetix.feed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import timber.log.Timber;

public class ProfileActivity extends AppCompatActivity {
    TextView displayNameView;
    TextView websiteView;
    ImageView displayNameWarning;
    ImageView profileImage;
    /**
     * Stays empty until the forum lookup in onCreate returns. Empty means unknown, so the mismatch
     * warning stays hidden and useForumDisplayName refuses to copy it.
     */
    String forumDisplayName = "";
    final Handler handler = new Handler();
    final Runnable refreshAvatarTask = new Runnable() {
        @Override
        public void run() {
            refreshAvatar();
        }
    };
    Context context;


    /**
     * Returns the extension without a dot, and it may be null or empty when none is found.
     * content: URIs go through the resolver's MIME type, so image/jpeg gives jpg. Other URIs are
     * rebuilt as a file URL from their path and the extension is read from its end, so a path
     * ending in photo.png gives png.
     */
    public static String getUriExtension(Context context, Uri uri) {
        String ext;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            ext = mime.getExtensionFromMimeType(context.getContentResolver().getType(uri));
        } else {
            String cutoff = Uri.fromFile(new File(uri.getPath())).toString();
            ext = MimeTypeMap.getFileExtensionFromUrl(cutoff);
        }

        return ext;
    }

    /**
     * Called off the main thread from onActivityResult, because submit().get() blocks until Glide
     * has decoded the image at the requested 200 by 200 pixels. A failed or interrupted load is
     * only logged, so nothing is uploaded and the user sees no message.
     */
    private void loadGalleryImage(Uri uri) {
        String ext = getUriExtension(context, uri);
        try {
            Bitmap bmp = Glide.with(context).asBitmap().load(uri).override(200, 200).submit().get();
            uploadProfileImage(bmp, ext);
        } catch (ExecutionException | InterruptedException e) {
            Timber.e(e.toString());
        }
    }

    private void showNameDiscrepancyDialog(View v) {
        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setTitle("Name Discrepancy")
                .setMessage(
                        "Forum display name and MMM App display name are different. " +
                                "Would you like to set your MMM App display name equal to the forum display name?")
                .setNegativeButton("No", null)
                .setPositiveButton("Yes", (dialog, which) -> {
                    useForumDisplayName();
                }).create().show();
    }

    private void showSupporterDialog(View v) {
        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setTitle("Supporter Required")
                .setMessage(
                        "Website is currently only visible for comments. " +
                        "Become a supporter to display the website on your profile.")
                .setPositiveButton("Become a Supporter", (dialog, which) -> {
                    AppUtils.showSupporterDialog(context);
                })
                .setNegativeButton("Maybe Later", null).create().show();
    }

    /**
     * Request code 2592 is the value onActivityResult matches to recognise this pick. The unused
     * parameters let the method serve as the dialog's click listener through this::openGallery.
     */
    private void openGallery(DialogInterface dialog, int which) {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto, 2592);
    }

    /**
     * Reached only after onRequestPermissionsResult sees the storage permission granted. Cancel
     * just closes the dialog.
     */
    private void showImagePickerDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setTitle("Choose your profile picture")
                .setMessage("Upload a photo from your gallery. A small version will be used on the MMM Forums and a higher resolution version is used in the MMM App.")
                .setNeutralButton("Cancel", null)
                .setPositiveButton("Gallery", this::openGallery).show();
    }

    // Save the display name, falling back to "Anonymous" when it is blank
    void saveDisplayName(String name) {
        // The match is case-insensitive, so "anonymous" or "ANONYMOUS" is rewritten to "Anonymous"
        // in both the field and the saved value.
        if (name.isEmpty() || name.toLowerCase().equals("Anonymous".toLowerCase())) {
            displayNameView.setText("Anonymous");
            name = "Anonymous";
        }

        Timber.d("TextDidChange - Update display name to %s", name);

        // Only a real change is stored and sent to the remote db, so leaving the field without
        // editing makes no request.
        if (!name.equals(AppConfig.getCommentsDisplayName())) {
            AppConfig.setCommentsDisplayName(name);
            RemoteDbRequests.updateProfile(context);
        }

        updateWarningVisibility();
    }

    /**
     * Shows the title of the selected community. The text stays empty when the id is 0 or when the
     * id is not among the loaded communities. Communities are reloaded from AppUtils on every
     * call.
     */
    void updateLocationText() {
        TextView locationView = findViewById(R.id.profile_location);
        String text = "";
        int cid = AppConfig.getCommunityId();
        if (cid != 0) {
            android.util.SparseArray<Community> comms = AppUtils.loadCommunities(this);
            Community cur = comms.get(AppConfig.getCommunityId());
            if (cur != null) {
                text = cur.title;
            }
        }

        locationView.setText(text);
    }

    // Reset the avatar type and reload the avatar
    void refreshAvatar() {
        // Sets the uploaded type first because loadAvatar passes the current avatar type into the
        // URL it builds.
        AppConfig.setAvatarType(AppConfig.AVATAR_UPLOADED);
        loadAvatar();
    }

    void updateWarningVisibility() {
        // The warning shows only once the forum name is known and differs exactly, including case.
        // For example, forum "Sam" and saved "sam" show it, while an empty forumDisplayName keeps
        // it hidden. INVISIBLE keeps the icon's space in the layout.
        boolean nameDiff = !forumDisplayName.isEmpty() && !AppConfig.getCommentsDisplayName().equals(forumDisplayName);
        int vis = nameDiff ? View.VISIBLE : View.INVISIBLE;

        if (displayNameWarning != null)
            displayNameWarning.setVisibility(vis);
    }

    // Save the website to configuration if it is different
    void saveWebsite(String website) {
        // Comparing first avoids a profile update on every focus change, since the website field
        // calls this both when it gains and when it loses focus.
        if (!website.equals(AppConfig.getCommentsDisplayWebsite())) {
            AppConfig.setCommentsDisplayWebsite(website);
            RemoteDbRequests.updateProfile(context);
        }
    }

    /**
     * Yes stores Anonymous, pushes it and closes the screen, so the name field itself is not
     * updated. No only dismisses the dialog.
     */
    public void anonymizeTouched(View view) {
        Context c = this;
        new AlertDialog.Builder(c)
                .setTitle("Become Anonymous")
                .setMessage("Becoming anonymous will disable private messaging " +
                        "and sets your name to 'Anonymous' for profiles and commenting. " +
                        "Are you sure you want to become anonymous?")
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                })
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppConfig.setCommentsDisplayName("Anonymous");
                        RemoteDbRequests.updateProfile(c);
                        finish();
                    }
                }).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick ends here.
        if (resultCode == RESULT_CANCELED)
            return;

        switch(requestCode) {
            case 2592:
                if(resultCode == Activity.RESULT_OK){
                    if (data == null)
                        return;

                    Uri uri = data.getData();
                    // Runs on AsyncTask's background executor because loadGalleryImage blocks on
                    // Glide. As a result, uploadProfileImage is also entered off the main thread.
                    AsyncTask.execute(() -> {
                        loadGalleryImage(uri);
                    });

                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Non-supporters keep the website warning visible, and tapping it explains that the
        // website is only shown with comments.
        ImageView websiteWarning = findViewById(R.id.profile_website_warning);
        displayNameWarning = findViewById(R.id.profile_displayname_warning);

        final TextView supLvl = findViewById(R.id.profile_supporter_level);
        if (AppConfig.isSupporter()) {
            websiteWarning.setVisibility(View.INVISIBLE);
            supLvl.setText("Supporter: Active");
        } else {
            final LinearLayout chLay = findViewById(R.id.profile_image_viewwrapper);
            chLay.setBackground(null);
            supLvl.setText("Supporter: Inactive");
        }

        displayNameWarning.setOnClickListener(this::showNameDiscrepancyDialog);
        websiteWarning.setOnClickListener(this::showSupporterDialog);

        profileImage = findViewById(R.id.profile_image);
        // The tap only requests storage permission. The picker opens from
        // onRequestPermissionsResult once request code 5029 comes back granted.
        profileImage.setOnClickListener(v -> androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 5029));
        loadAvatar();

        displayNameView = findViewById(R.id.profile_displayname);
        displayNameView.getBackground().clearColorFilter();
        displayNameView.setText(AppConfig.getCommentsDisplayName());

        // Save the display name when focus is lost
        displayNameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Saving on focus loss covers both leaving the field and pressing Done,
                    // because the editor listener below clears focus.
                    saveDisplayName(displayNameView.getText().toString());
                }
            }
        });

        // Attach listener for keyboard interaction to check name on enter
        displayNameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done is turned into a focus loss instead of saving directly, so the save happens
                // in one place. Returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    v.clearFocus();
                    return true;
                }
                return false;
            }
        });

        updateLocationText();

        // Set the website text for view
        websiteView = findViewById(R.id.profile_website);
        websiteView.setText(AppConfig.getCommentsDisplayWebsite());
        websiteView.getBackground().clearColorFilter();
        websiteView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on both gaining and losing focus, so it also fires when the field is first
                // tapped. saveWebsite skips unchanged text.
                saveWebsite(websiteView.getText().toString());
            }
        });

        websiteView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    v.clearFocus();
                    return true;
                }
                return false;
            }
        });


        // The answer arrives later, so the warning is recomputed in the callback. On failure
        // forumDisplayName stays empty and the warning stays hidden.
        ForumApi.getUserInfoById(this, AppConfig.getForumIdNumber(), new ForumApi.ForumTask.UserInfoCallback() {
            @Override
            public void onUserInfo(ArticleEntry user) {
                forumDisplayName = user.displayName;
                updateWarningVisibility();
            }

            @Override
            public void onFailure() {
                Timber.e("Failed to retrieve user info");
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Check if permission was granted
        if (requestCode == 5029) {
            // An empty results array, which Android delivers when the request is interrupted,
            // counts as denied and only shows a toast.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                showImagePickerDialog();
            } else {
                Toast.makeText(context, "Permissions required", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread on every resume so that any community change made while another activity was in
        // front, such as the one setLocation opens, appears on return.
        updateLocationText();
    }

    /**
     * Saves the bitmap twice under "profile": once as JPEG or PNG for the forum upload and once as
     * WEBP for the remote db. The two uploads run independently. Only success on the remote db
     * reloads the avatar, while forum success just fetches user info to log the image URL.
     */
    void uploadProfileImage(final Bitmap bmp, String ext) {
        String path;
        // The forum copy follows the source format: jpg or jpeg gives JPEG at quality 80. Anything
        // else, including a null extension, gives PNG, which ignores the quality value.
        if ("jpg".equals(ext) || "jpeg".equals(ext)) {
            path = PostManager.saveBitmapToStorage(this, "profile", "profilePic.jpg", bmp, 80, Bitmap.CompressFormat.JPEG);
        } else {
            path = PostManager.saveBitmapToStorage(this, "profile", "profilePic.png", bmp, 80, Bitmap.CompressFormat.PNG);
        }
        String webpPath = PostManager.saveBitmapToStorage(this, "profile", "profilePic.webp", bmp, 80, Bitmap.CompressFormat.WEBP);

        ForumApi.uploadAvatar(this, path, new ForumApi.ForumTask.AvatarCallback() {
            @Override
            public void onAvatarUpload(StoredSetting resp) {
                if (Boolean.TRUE.equals(resp.success)) {
                    Toast.makeText(context,"Upload succeeded", Toast.LENGTH_SHORT).show();

                    // Fetch the user info to log the new avatar url
                    ForumApi.getUserInfoById(context, AppConfig.getForumIdNumber(), new ForumApi.ForumTask.UserInfoCallback() {
                        @Override
                        public void onUserInfo(ArticleEntry user) {
                            String url = user.imageUrl;
                            // The https rewrite is used only for the log line and does not load
                            // the image.
                            String secUrl = url.replace("http://", "https://");
                            Timber.d("Loading new profile image from: %s", secUrl);
                        }

                        @Override
                        public void onFailure() { }
                    });
                }
                else {
                    // Failure handling
                    Timber.d(resp.resultText);
                    Toast.makeText(context, "Unknown failure", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure() { Timber.d("Failed auth during avatar upload"); }
        });

        // Store the webp canonical version for use in our remote db
        RemoteDbRequests.uploadAvatar(webpPath, new RemoteCallback() {
            @Override
            public void onSuccess(String response) {
                // Posted through the handler, which was created on the main thread, because
                // refreshAvatar touches views. It shows the avatar the remote db now holds.
                handler.post(refreshAvatarTask);
            }

            @Override
            public void onError(String error) { }
        });
    }

    public void setLocation(View view) {
        Intent intent = new Intent(this, MapActivity.class);
        startActivity(intent);
    }

    /**
     * Each call stores a fresh random UUID and uses it as the Glide signature, so the cache key
     * changes and the avatar is fetched again instead of served from cache. The "nosigset" default
     * applies only if the stored preference cannot be read back.
     */
    void loadAvatar() {
        String query = UUID.randomUUID().toString();
        AppUtils.setPreferenceString("avatar_last_signature", query);

        RequestManager glideApp = Glide.with(this);

        // RGB_565 uses 2 bytes per pixel instead of 4, so a 200 by 200 avatar needs about 80 KB
        // instead of 160 KB. The placeholder shows until the image arrives.
        RequestOptions opts = new RequestOptions()
                .format(DecodeFormat.PREFER_RGB_565)
                .transform(new RoundedCorners(16))
                .placeholder(R.drawable.ic_profile)
                .signature(new ObjectKey(AppUtils.getPreferenceString("avatar_last_signature", "nosigset")))
                .priority(Priority.HIGH);
        // The avatar type from AppConfig goes into the URL, which is why refreshAvatar sets it
        // before calling here.
        String profUrl = AppUtils.getAvatarUrl(this, AppConfig.getForumOrAnonId(), AppConfig.getAvatarType(), AppConfig.getEmailHash(), 200);
        glideApp.load(profUrl).apply(opts).into(profileImage);
    }

    // Replace the comment display name with forum display name
    void useForumDisplayName() {
        // A blank forum name (lookup not finished or failed) is refused with a toast. Otherwise
        // saveDisplayName's blank rule would turn it into Anonymous.
        if (!forumDisplayName.isEmpty()) {
            saveDisplayName(forumDisplayName);

            // saveDisplayName only writes the field when it falls back to Anonymous, so the forum
            // name is shown here.
            if (displayNameView != null)
                displayNameView.setText(forumDisplayName);

        } else {
            Toast.makeText(context, "Forum display name is blank", Toast.LENGTH_SHORT).show();
            Timber.e("Forum display name is blank");
        }
    }

}
