package com.draverel.udl2config;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * This provides easy access to saving, loading and emailing configuration files
 * */

public class Configurations implements DefaultLifecycleObserver {

    // Debugging info.
    private static final String TAG = "Configurations";

    // Config save path name
    static final String CONFIG_FOLDER_NAME = "/Draverel Data/uDL2 Config/";
    static final String PREFIX = "uDL2";

    // Request codes
    private static final int SAVE_FILE = 1;
    private static final int LOAD_FILE = 2;

    // Magic key
    static final int VERSION_KEY_FOR_FILES = 0;

    static final int MAGIC_KEY_FOR_FILES = 843859061;
    private static final int MAGIC_KEY_FOR_FILES_UDL2 = 843859061;
    private static final int MAGIC_KEY_FOR_FILES_UDL1 = 861228370;
    private static final int MAGIC_KEY_FOR_FILES_UGI1 = 843859061;
    private static final int MAGIC_KEY_FOR_FILES_RMU1 = 843859061;
    private static final int MAGIC_KEY_FOR_FILES_RMU1ER = 843859061;
    private static final int MAGIC_KEY_FOR_FILES_RMU2 = 1431130701;
    private static final int MAGIC_KEY_FOR_FILES_RMU3 = 861228370;

    // Callback to know if things have been saved / loaded
    static ConfigurationCallbackInterface delegate;

    // Registry used to register the launchers
    private final ActivityResultRegistry mRegistry;

    // Launcher for saving
    private static ActivityResultLauncher<String> mSaveDoc;

    // Launcher for loading
    private static ActivityResultLauncher<String[]> mLoadDoc;

    // Launcher for email
    private static ActivityResultLauncher<String[]> mEmailDoc;

    // File name that can be used for both loading and saving
    private static String mFileName;

    // Last activity, used from within the launcher callbacks
    private static Activity mLastActivity;

    // Configuration data waiting to be saved
    private static byte[] mData;

    /**
     * The launchers, file name, activity and data are static, so every instance shares them and
     * the latest onCreate replaces the launchers. The registry is the only per-instance state.
     */
    Configurations(ActivityResultRegistry registry) {
        mRegistry = registry;
    }

    /**
     * Creates a register for saving, loading and emailing of config files
     * */
    @Override
    public void onCreate(@NonNull LifecycleOwner owner)
    {
        // The set up to the registry watcher or check
        mSaveDoc =
                mRegistry.register("save", owner, new ActivityResultContracts.CreateDocument(), uri -> {
                    try {
                        // A null URI means the picker closed without a choice; it is reported as
                        // WriteFailure, not Cancelled.
                        if (null == uri) {
                            delegate.onFileSaved(ConfigurationCallbackErrors.WriteFailure, mFileName);
                        } else {
                            // The whole URI string is tested here, so only its scheme prefix
                            // decides the branch.
                            String scheme = uri.toString();
                            if (scheme.startsWith("content://")) {
                                Cursor cursor = null;
                                try {
                                    cursor = mLastActivity.getContentResolver().query(uri, null, null, null, null);
                                    if (cursor != null && cursor.moveToFirst()) {
                                        // For content URIs the provider's display name replaces
                                        // mFileName, so the success message shows the name finally
                                        // chosen in the picker.
                                        mFileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                                    }
                                } finally {
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }
                            } else if (scheme.startsWith("file://")){
                                mFileName = new File(scheme).getName();
                            }
                            // Mode "rwt" truncates an existing document, so a shorter
                            // configuration leaves no bytes of the old one behind.
                            OutputStream file = mLastActivity.getContentResolver().openOutputStream(uri, "rwt");
                            file.write(mData);
                            file.flush();
                            file.close();
                            Log.i(TAG, "Configuration write success");
                            delegate.onFileSaved(ConfigurationCallbackErrors.Success, mFileName);
                        }
                    } catch (IOException exception){
                        exception.printStackTrace();
                        delegate.onFileSaved(ConfigurationCallbackErrors.WriteFailure, mFileName);
                    }
                });
        mLoadDoc =
                mRegistry.register("load", owner, new OpenContent(), uri -> {
                    try {
                        if (null == uri) {
                            // Load failures are routed through onFileSaved with ReadFailure;
                            // onFileLoaded is called only after a stream has been read.
                            delegate.onFileSaved(ConfigurationCallbackErrors.ReadFailure, mFileName);
                        } else {
                            // Update the filename
                            String[] parts = uri.getLastPathSegment().split("/");
                            mFileName = parts[parts.length - 1];

                            // Load the file
                            byte[] data = loadFile((FileInputStream)
                                    mLastActivity.getContentResolver().openInputStream(uri));

                            // Send back the loaded info
                            delegate.onFileLoaded(data != null ?
                                            ConfigurationCallbackErrors.Success : ConfigurationCallbackErrors.ReadFailure,
                                                    mFileName, data);
                        }
                    } catch (IOException exception){
                        exception.printStackTrace();
                        delegate.onFileSaved(ConfigurationCallbackErrors.ReadFailure, mFileName);
                    }
                });
        mEmailDoc =
                mRegistry.register("email", owner, new OpenContent(), uri -> {
                    if (null == uri) {
                        delegate.onFileSaved(ConfigurationCallbackErrors.ReadFailure, mFileName);
                    } else {
                        // Update the filename
                        String[] parts = uri.getLastPathSegment().split("/");
                        mFileName = parts[parts.length - 1];

                        // Return the uri
                        delegate.onSendEmail(ConfigurationCallbackErrors.Success, mFileName, uri);
                    }
                });
    }

    /**
     * Shows the save dialog, with compatibility for older versions of android
     * @param activity the fragment activity
     * @param filename the filename
     * @param data the configuration data in byte format
     * */
    static void showSaveConfigDialog(final FragmentActivity activity, String filename, byte[] data) {

        // Check if the filename ends in .cfg, and remove it if so
        mFileName = filename.endsWith(".cfg") ?
                filename.substring(0, filename.length() - 4) : filename;

        // Store the configuration data for use in the save launcher
        mData = data;

        // Above Android 9 (API 28) the system document picker is used; on 9 and below files are
        // written directly into CONFIG_FOLDER_NAME on external storage.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P) {
            // Save this so we can use it later from within the call back
            Configurations.mLastActivity = activity;

            Intent i = mSaveDoc.getContract().createIntent(activity, mFileName);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("application/*");
            i.putExtra(Intent.EXTRA_TITLE, mFileName);
            mSaveDoc.launch(mFileName + ".cfg");
        } else {
            // Retrieve the dialog view from the inflated layout document.
            View subView = LayoutInflater.from(activity).inflate(R.layout.text_input_dialog, null);
            // Fill in with the existing filename, but allow for modification by the user.
            final EditText editText = subView.findViewById(R.id.editText);
            editText.setText(mFileName);
            editText.setSelection(editText.getText().length());
            // Set an appropriate label.
            TextView textView = subView.findViewById(R.id.textView);
            textView.setText(R.string.configuration_name);
            // Form our dialog box, and add a listener for the okay button.
            AlertDialog alertDialog = new AlertDialog.Builder(activity)
                    .setView(subView)
                    .setCancelable(false)
                    .setTitle("Save configuration")
                    .setPositiveButton("Okay", null)
                    .setNegativeButton("Cancel", (dialog, id) -> {
                        // The user cancelled the dialog
                        delegate.onFileSaved(ConfigurationCallbackErrors.Cancelled, filename);
                        dialog.cancel();
                    }).create();
            // The Okay click is replaced after show so the dialog is not dismissed automatically;
            // it stays open when the user declines to overwrite.
            alertDialog.setOnShowListener(dialog -> {
                Button okayButton = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                okayButton.setOnClickListener(view -> {
                    String userInputtedFilename = editText.getText().toString();
                    String finalFilename = userInputtedFilename.endsWith(".cfg") ?
                            (userInputtedFilename.substring(0, userInputtedFilename.length() - 4))
                            : userInputtedFilename;
                    // configNames returns names without ".cfg", so the stripped name is compared.
                    // The match is case-sensitive.
                    if (Arrays.asList(configNames()).contains(finalFilename)) {
                        new AlertDialog.Builder(activity)
                                .setTitle("Overwrite configuration?")
                                .setMessage(
                                        "Configuration " + userInputtedFilename +
                                                " is already saved to this device. " +
                                                "Would you like to overwrite it?")
                                .setCancelable(false)
                                .setPositiveButton("Okay", (replaceDialog, id) -> {
                                    // dialog here is the name dialog, which closes only once the
                                    // overwrite is confirmed.
                                    saveConfig(activity, finalFilename, data, true);
                                    dialog.dismiss();
                                })
                                .setNegativeButton("Cancel", null)
                                .create().show();
                    } else {
                        saveConfig(activity, finalFilename, data, false);
                        // Dismiss the dialog.
                        dialog.dismiss();
                    }
                });
            });
            alertDialog.show();
        }
    }

    /**
     * Alert screen if there are no configurations found
     * @param activity the fragment activity
     * */
    private static void showNoConfigFound(FragmentActivity activity) {
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle("No configuration files found")
                .setPositiveButton("Okay", null)
                .create().show();
    }

    /**
     * Load file dialog, with compatibility for android that is older
     * @param activity the fragment activity
     * */
    static void showLoadConfigDialog(final FragmentActivity activity) {

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P) {
            // Save this so we can use it later from within the call back
            Configurations.mLastActivity = activity;
            String[] mimeTypes = {"*/*"};
            mLoadDoc.launch(mimeTypes);
        } else {
            // Names carry no extension; loadFile adds ".cfg" back.
            final String[] names = configNames();
            if (names.length == 0) {
                showNoConfigFound(activity);
            } else {
                new AlertDialog.Builder(activity)
                        .setTitle("Load configuration")
                        .setCancelable(false)
                        .setItems(names, (dialog, which) -> {
                            Log.d(TAG, "Selected " + names[which]);
                            byte[] data = loadFile(activity, names[which]);
                            delegate.onFileLoaded(data != null ?
                                            ConfigurationCallbackErrors.Success : ConfigurationCallbackErrors.ReadFailure,
                                            names[which], data);
                        })
                        .setNegativeButton("Cancel", (dialog, id) -> dialog.cancel()).create().show();
            }
        }
    }

    /**
     * Shows the email config dialog, with compatibility for older versions of android
     * @param activity the fragment activity
     * */
    static void showEmailConfigDialog(final FragmentActivity activity) {
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            // Save this so we can use it later from within the call back
            Configurations.mLastActivity = activity;
            String[] mimeTypes = {"*/*"};
            mEmailDoc.launch(mimeTypes);
        } else {
            final List<String> names = new LinkedList<>(Arrays.asList(configNames()));
            if (names.size() == 0) {
                showNoConfigFound(activity);
            } else {
                new AlertDialog.Builder(activity)
                        .setTitle("Email configuration")
                        .setCancelable(false)
                        .setItems(names.toArray(new String[0]),
                                (dialog, which) -> {
                                    Log.d(TAG, "Selected " + names.get(which));
                                    Uri uri = loadUri(names.get(which));
                                    delegate.onSendEmail(uri != null ?
                                            ConfigurationCallbackErrors.Success : ConfigurationCallbackErrors.ReadFailure,
                                            names.get(which), uri);
                                })
                        .setNegativeButton("Cancel", (dialog, id) -> dialog.cancel()).create().show();
            }
        }
    }

    /**
     * Saves the configuration
     * @param activity the fragment activity
     * @param filename the filename
     * @param data the configuration data
     * @param overwrite true if the system should overwrite an existing file
     * */
    private static void saveConfig(FragmentActivity activity, String filename, byte[] data, boolean overwrite) {
        // Ensure it has the right extension and store.
        mFileName = filename.endsWith(".cfg") ? filename : filename + ".cfg";

        // Set up the path for the file
        String baseDir = Environment.getExternalStorageDirectory().toString();
        File folderPath = new File(baseDir, CONFIG_FOLDER_NAME);
        File file = new File(folderPath, mFileName);

        // Ensure we have the permission to write to storage
        int res = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without permission the method asks for it or logs, then returns; the delegate is not
        // called.
        if (res == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.e(TAG, "Need write storage permission");
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
            }
            return;
        }

        // Ensure the folder exists within our Android storage, with its parent folder
        if ((!folderPath.mkdirs()) && (!folderPath.isDirectory())) {
            Log.e(TAG, "Directory not made, failing!");
            // Test for legacy option
            File legacyFolderPath = new File(baseDir, "Config");
            // The legacy folder only produces a log line; nothing is written there.
            if (legacyFolderPath.isDirectory()) {
                Log.e(TAG, "Config exists!");
            }
            delegate.onFileSaved(ConfigurationCallbackErrors.WriteFailure, mFileName);
            return;
        }

        // Check if the file already exists and if it does not have overwrite privileges.
        // If none of these are met, return an error.
        if (file.exists() && !overwrite) {
            Log.e(TAG, "File already exists, and not overwriting!");
            return;
        }

        // Create a new file if it does not exist
        if (!file.exists()) {
            try {
                boolean isCreated = file.createNewFile();

                if (!isCreated) {
                    Log.e(TAG, "Unable to create the file");
                    delegate.onFileSaved(ConfigurationCallbackErrors.WriteFailure, mFileName);
                    return;
                } else {
                    Log.i(TAG, "Created new file " + mFileName);
                }
            } catch (IOException exception) {
                exception.printStackTrace();
                delegate.onFileSaved(ConfigurationCallbackErrors.WriteFailure, mFileName);
                return;
            }
        }

        // Write data to a file.
        try {
            // Passing false opens the file for truncation, so old content is replaced, not
            // appended.
            OutputStream configFile = new FileOutputStream(file, false);
            configFile.write(data);
            configFile.flush();
            configFile.close();
            Log.i(TAG, "Configuration write success");
        } catch (IOException exception){
            exception.printStackTrace();
            delegate.onFileSaved(ConfigurationCallbackErrors.WriteFailure, mFileName);
            return;
        }
        delegate.onFileSaved(ConfigurationCallbackErrors.Success, mFileName);
    }


    /**
     * Returns a sorted alphabetically ascending array of uDL2 configuration filenames.
     */
    private static String[] configNames() {
        String baseDir = Environment.getExternalStorageDirectory().toString();
        File fileObject = new File(baseDir, CONFIG_FOLDER_NAME);
        // listFiles returns null when the folder is missing or unreadable, which yields an empty
        // array. Only readable names ending in lower-case ".cfg" are listed.
        File[] files = fileObject.listFiles(pathname ->
                pathname.canRead() && pathname.getName().endsWith(".cfg"));
        List<String> out = new LinkedList<>();
        if (files != null) {
            for (File f : files) {
                out.add(f.getName().substring(0, f.getName().length()-4));
            }
        }
        String[] outArray = out.toArray(new String[0]);
        // Sorting ignores case, e.g. "b", "A", "c" become "A", "b", "c".
        Arrays.sort(outArray, (item1, item2) -> item1.toLowerCase().compareTo(item2.toLowerCase()));
        return outArray;
    }

    /**
     * URI to be returned for email option
     * @param name the configuration filename
     * **/
    private static Uri loadUri(String name) {
        // Grab the folder within phone memory
        String baseDir = Environment.getExternalStorageDirectory().toString();
        File folderPath = new File(baseDir, CONFIG_FOLDER_NAME);

        // Ensure the file has the .cfg extension
        String fileName = name.endsWith(".cfg") ? name : name + ".cfg";

        try {
            File configFileHandler = new File(folderPath, fileName);
            // Returns a file URI, which onSendEmail sends with a mailto intent.
            return Uri.fromFile(configFileHandler);
        } catch (NullPointerException exception) {
            // Probably impossible to reach
            exception.printStackTrace();
        }
        return null;
    }

    private static byte[] loadFile(FileInputStream inputStream) {
        // The buffer is fixed at 100 * 1024 = 102400 bytes; a file must fit within it.
        ByteBuffer in = ByteBuffer.allocate(100 * 1024);
        in.order(ByteOrder.LITTLE_ENDIAN);

        // The stream is closed however the read ends; a larger file is a read failure.
        try (FileInputStream stream = inputStream) {
            // Reads 128-byte chunks while available() reports more, copying only the count read,
            // e.g. a 300-byte file arrives as 128, 128 and 44 bytes.
            while (stream.available() > 0) {
                byte[] tmp = new byte[128];
                in.put(Arrays.copyOf(tmp, stream.read(tmp)));
            }
        } catch (IOException | BufferOverflowException e) {
            e.printStackTrace();
            Log.e(TAG, "File not found");
            return null;
        }
        // The range 0 to position() covers exactly the bytes read, not the whole 102400-byte
        // buffer.
        return MBP_STRUCTS.subByteBufferOf(in, 0, in.position()).array();
    }

    /**
     * This method loads the byte data from a given filename.
     * @param activity the fragment activity
     * @param name the filename to retrieve.
     * @return returns the byte data of the file.
     */
    private static byte[] loadFile(FragmentActivity activity, String name) {
        // Sanity check
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P) {
            // Ensure we have the permission to write to storage
            int res = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (res == PackageManager.PERMISSION_DENIED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Log.e(TAG, "Need write storage permission");
                } else {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                }
                // Returning null makes the caller report ReadFailure.
                return null;
            }
        }

        // Grab the folder within phone memory
        String baseDir = Environment.getExternalStorageDirectory().toString();
        File folderPath = new File(baseDir, CONFIG_FOLDER_NAME);

        // Ensure the file has the .cfg extension
        String fileName = name.endsWith(".cfg") ? name : name + ".cfg";

        try {
            File configFileHandler = new File(folderPath, fileName);
            // canRead is also false when the file does not exist, so a missing file returns null
            // without an exception.
            if (!configFileHandler.canRead()) {
                Log.e(TAG, "Unable to read file");
                return null;
            }

            FileInputStream configFile = new FileInputStream(configFileHandler);
            return loadFile(configFile);

        } catch (IOException exception) {
            exception.printStackTrace();
            Log.e(TAG, "File not found");
            return null;
        }
    }
    /**
     * Contract that opens any openable document and returns its URI, or null.
     */
    public static class OpenContent extends ActivityResultContract<String[], Uri> {
        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, String[] types) {
            return new Intent(Intent.ACTION_GET_CONTENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_MIME_TYPES, types)
                    .setType("*/*");
        }

        @Override
        public final SynchronousResult<Uri> getSynchronousResult(
                @SuppressWarnings("unused") @NonNull Context context, String[] mimeTypes) {
            // Returning null means the picker is always launched; no result is known ahead of
            // time.
            return null;
        }

        @Override
        public final Uri parseResult(int resultCode, @Nullable Intent intent) {
            // A cancelled pick or a missing intent gives a null URI, which the callbacks report as
            // ReadFailure.
            if (intent == null || resultCode != Activity.RESULT_OK) {
                return null;
            }
            return intent.getData();
        }
    }
}
