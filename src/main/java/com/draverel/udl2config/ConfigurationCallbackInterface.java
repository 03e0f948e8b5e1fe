package com.draverel.udl2config;

import android.net.Uri;

/**
 * Results of the configuration file save, load and email dialogs.
 */
interface ConfigurationCallbackInterface {
    void onFileSaved(ConfigurationCallbackErrors status, String fileName);

    void onFileLoaded(ConfigurationCallbackErrors status, String fileName, byte[] data);

    void onSendEmail(ConfigurationCallbackErrors status, String filename, Uri attachment);
}
