package com.draverel.udl2config;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

/**
 * Screen for saving, loading and emailing the configuration; it receives every result through
 * ConfigurationCallbackInterface.
 */
public class ConfigurationView extends ViewContainer
        implements ConfigurationCallbackInterface {

    // Debugging info
    private static final String TAG = "ConfigurationView";

    // Save Configuration to file
    AppCompatButton saveConfig;

    // Load configuration from file
    AppCompatButton loadConfig;

    // Email configuration to address
    AppCompatButton emailConfig;

    // Lifecycle observer handling the configuration files
    private Configurations mObserver;

    /**
     * Creates a new instance of this class as a Fragment object.
     * @return returns an instance of this class.
     */
    public static ConfigurationView newInstance() {
        return new ConfigurationView();
    }

    /**
     * Default constructor for this class.  Puts a log statement to show when an instance
     * gets created.
     */
    public ConfigurationView() {
        Log.d(TAG, "New " + "Readings Interval View");
    }


    /**
     * Returns this fragments debugging tag.
     * @return returns this fragments debugging tag.
     */
    @Override
    public final String getTAG() {
        return TAG;
    }


    /**
     * Inflates the layout XML configuration file and references the activity UI components.
     * @param inflater required layout inflater object for this method.
     * @param container the inflaters container.
     * @param savedInstanceState the previous activity instance (if any) for our layout objects.
     * @return an inflated root view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate layout from XML configuration file, and extract the view element handlers
        mRootView = inflater.inflate(R.layout.configuration_view, container, false);

        // Set up the various buttons
        saveConfig = mRootView.findViewById(R.id.saveConfigurationToFile);
        loadConfig = mRootView.findViewById(R.id.loadConfigurationFromFile);
        emailConfig = mRootView.findViewById(R.id.emailConfiguration);
        // Apply Listeners
        addClickListeners(mRootView, R.id.configuration_view);

        // Create the configuration file observer
        mObserver = new Configurations(requireActivity().getActivityResultRegistry());

        // Adding the observer runs Configurations.onCreate, which registers the save, load and
        // email launchers; this must happen before the fragment starts and before any button can
        // launch them.
        getLifecycle().addObserver(mObserver);

        // Return the root UI View reference
        return mRootView;
    }


    /**
     * Listens out for an action to occur on the UI view.
     * @param view the UI view that has been clicked on.
     */
    @Override
    public void onClick(View view) {
        // Clicks do nothing, not even a title refresh, while mBTService is null.
        if (mBTService == null) {
            return;
        }

        int viewID = view.getId();

        if (viewID == R.id.saveConfigurationToFile) {
            // Configurations.delegate is static and shared, so it is set again before every
            // dialog; results go to whichever screen set it last.
            Configurations.delegate = this;
            // The default name is the lower-cased prefix plus the serial number padded to six
            // digits, e.g. serial 1234 gives "udl2_001234"; Locale.ENGLISH keeps the digits ASCII.
            Configurations.showSaveConfigDialog(getActivity(),
                    String.format(Locale.ENGLISH,
                            Configurations.PREFIX.toLowerCase() + "_%06d", udl2Status.serialNumber),
                    udl2Status.composeConfigData());
        } else if (viewID == R.id.loadConfigurationFromFile) {
            Configurations.delegate = this;
            Configurations.showLoadConfigDialog(getActivity());
        } else if (viewID == R.id.emailConfiguration) {
            Configurations.delegate = this;
            Configurations.showEmailConfigDialog(getActivity());
        }

        // Trigger an update to the UI
        updateUI();
    }


    /**
     * Ensures that all of the UI components that are updated throughout any lifecycle method are
     * updated in this single method.
     */
    @Override
    public void updateUI() {
        setTitle(R.string.title_configuration_save_load);
    }

    @Override
    public void onFileSaved(ConfigurationCallbackErrors status, String fileName) {
        if (status == ConfigurationCallbackErrors.Success) {
            okayScreen.start("File save success", "Saved the uDL2 " +
                    "config file " + fileName);
        } else if (status == ConfigurationCallbackErrors.Cancelled){
            // A cancelled save shows no dialog, only a log line.
            Log.e(TAG, "File save cancelled");
        } else if (status == ConfigurationCallbackErrors.WriteFailure) {
            okayScreen.start("File save error", "Unable to save the file, please" +
                    " ensure this app has file permissions.");
        } else {
            // Load and email failures are also reported through onFileSaved with ReadFailure, so
            // every status other than the three above shows the load error.
            okayScreen.start("File load error", "Unable to load the file, please" +
                    " ensure this app has file permissions.");
        }
    }

    @Override
    public void onFileLoaded(ConfigurationCallbackErrors status, String fileName, byte[] data) {
        // A success status with null data is still treated as a read failure.
        if (status == ConfigurationCallbackErrors.Success &&  data != null) {
            uDL2Status.LoadConfigDataErrors error = udl2Status.loadConfigData(data);
            if (error == uDL2Status.LoadConfigDataErrors.ParsingError) {
                okayScreen.start("File parsing error", "Unable to parse the " +
                        "configuration file, are you sure its for the uDL2?");
            } else if (error == uDL2Status.LoadConfigDataErrors.Success) {
                okayScreen.start("File load success", "Loaded the uDL2 " +
                        "config file, do not forget to write it to the device!");
            } else if (error == uDL2Status.LoadConfigDataErrors.NoParamXlData) {
                okayScreen.start("Old configuration file", "The file loaded, " +
                        "but the sub RMU information has been set to defaults as it was an " +
                        "old configuration file.");
            }
        } else {
            okayScreen.start("File load error", "Unable to read the " +
                    "configuration file.");
        }
    }

    @Override
    public void onSendEmail(ConfigurationCallbackErrors status, String filename, Uri attachment) {
        if (status == ConfigurationCallbackErrors.Success && attachment != null) {
            Intent intent;
            // The extension is stripped and added back, so "abc" and "abc.cfg" both give the
            // subject "uDL2 Configuration abc.cfg".
            String subject = "uDL2 Configuration " +
                    (filename.endsWith(".cfg") ? filename.substring(0,
                            filename.length() - 4) : filename) + ".cfg";

            if (getActivity() != null) {
                // Content URIs come from the system picker and are shared with a read grant. Other
                // URIs are file URIs from the direct-storage path, shared as the app's FileProvider
                // content URIs with a read grant too.
                if (attachment.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                    intent = new ShareCompat.IntentBuilder(getActivity())
                            .setSubject(subject).setStream(attachment).getIntent();
                    intent.setData(attachment);
                    // Without this grant the receiving app could not open the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                } else {
                    intent = new Intent(Intent.ACTION_SEND)
                            .setType("application/octet-stream")
                            .putExtra(Intent.EXTRA_SUBJECT, subject)
                            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(),
                                    getActivity().getPackageName() + ".fileprovider", new File(attachment.getPath())))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // When no app can handle the intent, the user is told instead of starting it.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException exception) {
                        okayScreen.start("Info", "Unable to send " +
                                "email, no email application found.");
                    }
                } else {
                    okayScreen.start("Info", "Unable to send " +
                            "email, no email account found.");
                }
            }
        } else {
            okayScreen.start("File load error", "Unable to read the " +
                    "configuration file.");
        }
    }

}
