/*
 * Downloads an APK from a URL into the app's external downloads folder and hands it to the system
 * package installer, reporting each outcome as a plugin event. downloadAndInstall resolves at once
 * and queues the work on a single background thread. That thread fetches the file, then opens
 * either the installer or the unknown-sources settings screen. The name of the running download is
 * kept in activeFileName and added to every event payload by createPayload. Two further calls
 * report whether installs may be requested and which version is installed.
 */
package com.fenvetor.tvplayer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "Updater")
public class UpdaterPlugin extends Plugin {
    private static final String TAG = "UpdaterPlugin";

    /**
     * One thread, so queued downloads run in order and never two at once.
     */
    private final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
    private String activeFileName;

    @Override
    protected void handleOnDestroy() {
        // shutdownNow interrupts a download in progress and drops any queued ones.
        downloadExecutor.shutdownNow();
        super.handleOnDestroy();
    }

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        String downloadUrl = call.getString("url");
        // Default name when the caller gives none; the file is written under this name.
        String fileName = call.getString("fileName", "fenvetor-update.apk");

        if (downloadUrl == null || downloadUrl.trim().isEmpty()) {
            call.reject("Missing url");
            return;
        }

        try {
            JSObject result = new JSObject();
            result.put("fileName", fileName);
            // Resolving before queuing tells the caller only that the download was accepted.
            // Success and failure come later as downloadCompleted, installerOpened,
            // installPermissionRequired or updaterError events.
            call.resolve(result);

            // The call resolves immediately; progress is reported through listeners.
            downloadExecutor.execute(() -> performDownload(downloadUrl, fileName));
        } catch (Exception error) {
            call.reject("Could not start download", error);
        }
    }

    @PluginMethod
    public void canInstallPackages(PluginCall call) {
        JSObject result = new JSObject();
        // Before Android O there is no per-app install permission, so it counts as granted.
        boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || getContext().getPackageManager().canRequestPackageInstalls();
        result.put("granted", granted);
        call.resolve(result);
    }

    @PluginMethod
    public void getInstalledVersion(PluginCall call) {
        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            JSObject result = new JSObject();
            result.put("packageName", packageInfo.packageName);
            result.put("versionName", packageInfo.versionName != null ? packageInfo.versionName : "");
            // getLongVersionCode exists from API 28; older versions fall back to the int
            // versionCode field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                result.put("versionCode", packageInfo.getLongVersionCode());
            } else {
                result.put("versionCode", packageInfo.versionCode);
            }
            result.put("source", "android-package-manager");
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Could not read installed app version", error);
        }
    }

    private void performDownload(String downloadUrl, String fileName) {
        // Downloads run one at a time on downloadExecutor, so the name is set for the one that runs.
        activeFileName = fileName;
        // App-specific external storage, which needs no storage permission; this is null when that
        // storage is unavailable.
        File downloadsDir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadsDir == null) {
            notifyListeners("updaterError", createPayload("Download directory not available"));
            return;
        }

        if (!downloadsDir.exists() && !downloadsDir.mkdirs()) {
            notifyListeners("updaterError", createPayload("Could not create download directory"));
            return;
        }

        File targetFile = new File(downloadsDir, fileName);
        HttpURLConnection connection = null;

        try {
            URL url = new URL(downloadUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Allows 30 seconds to connect and 30 seconds between reads.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            connection.connect();

            int status = connection.getResponseCode();
            // Any status outside 200 to 299 is an error. It is reported before the target file is
            // opened, so an earlier file with that name is left intact.
            if (status < 200 || status >= 300) {
                notifyListeners("updaterError", createPayload("Download request failed: HTTP " + status));
                return;
            }

            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(targetFile, false)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
                output.flush();
            }

            // For this event the message is the file name itself.
            notifyListeners("downloadCompleted", createPayload(activeFileName));
            // openInstaller runs inside this try. An exception from it, such as FileProvider
            // finding no provider for the authority, is caught below and deletes the downloaded
            // file.
            openInstaller();
        } catch (Exception error) {
            Log.e(TAG, "Could not download update", error);
            // The partial file is removed so a failed download leaves no truncated APK behind; a
            // failed delete is only logged.
            if (targetFile.exists() && !targetFile.delete()) {
                Log.w(TAG, "Could not delete incomplete APK: " + targetFile.getAbsolutePath());
            }
            notifyListeners("updaterError", createPayload("Could not download update: " + error.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void openInstaller() {
        // The path is rebuilt from the same folder and activeFileName used for the download.
        File apkFile = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), activeFileName);
        if (!apkFile.exists()) {
            notifyListeners("updaterError", createPayload("Downloaded APK not found"));
            return;
        }

        // Without install permission on Android O and later, the app's settings screen is opened
        // and the flow stops. The APK stays on disk, but the installer is not opened until another
        // download reaches this point.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !getContext().getPackageManager().canRequestPackageInstalls()) {
            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                .setData(Uri.parse("package:" + getContext().getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(permissionIntent);
            notifyListeners("installPermissionRequired", createPayload("Permission required to install APKs"));
            return;
        }

        // A content URI is used because file URIs cannot be passed to another app on recent
        // Android; the authority is the package name plus .fileprovider.
        Uri apkUri = FileProvider.getUriForFile(
            getContext(),
            getContext().getPackageName() + ".fileprovider",
            apkFile
        );

        // NEW_TASK is needed to start an activity from a non-activity context, and the read grant
        // lets the installer open the content URI.
        Intent installIntent = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(apkUri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            getContext().startActivity(installIntent);
            notifyListeners("installerOpened", createPayload(activeFileName));
        } catch (ActivityNotFoundException activityNotFound) {
            notifyListeners("updaterError", createPayload("No installer available on device"));
        }
    }

    private JSObject createPayload(String message) {
        JSObject payload = new JSObject();
        payload.put("message", message);
        // fileName is left out of the payload while no download has set activeFileName.
        String fileName = activeFileName;
        if (fileName != null) {
            payload.put("fileName", fileName);
        }
        return payload;
    }
}
