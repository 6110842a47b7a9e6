/*
 * Wraps Google Sign-In and the Drive client to keep one backup file in the app data folder,
 * matched by the local file name without its extension. A Drive client is built either by
 * initDriveService from the last signed-in account or in onActivityResult after one of the sign-in
 * methods succeeds. uploadBackup, downloadBackup and checkBackupExists all need that client and
 * block on network calls, so they run off the main thread. Sign-in and account listing need the
 * Activity constructor and rely on the hosting screen forwarding results to onActivityResult and
 * onRequestPermissionsResult, with request codes 1 and 200. Results are delivered through the
 * callback interfaces.
 */
package com.pellania.reminder.backup;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.pellania.reminder.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

public class DriveBackupManager {

    /**
     * Null when the object is built with the no-argument constructor; the sign-in and account
     * methods cannot be used in that case.
     */
    private Activity activity;

    /**
     * Shared by all instances: BackupService sets it before an upload thread starts, and
     * uploadBackup clears it when it finishes.
     */
    public static boolean inProgress = false;
    private GoogleSignInClient signInClient;
    /**
     * Built by initDriveService or by a successful sign-in and otherwise stays null; the list,
     * upload and download calls all need it.
     */
    private Drive driveService;
    private AccountsCallback accountsCallback;
    /**
     * Set by each sign-in method and read when onActivityResult reports the outcome, so only the
     * latest caller is told.
     */
    private SignInCallback signInCallback;

    public DriveBackupManager(Activity activity) {
        this.activity = activity;
    }

    public void initDriveService(Context appContext) {

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(appContext);

        if (account != null) {
            // Asks only for the app data scope, which limits the client to the hidden per-app
            // folder rather than the user's own Drive files.
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(appContext, Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));
            if (account.getAccount() != null) {
                credential.setSelectedAccount(account.getAccount());
            }

            // When no account is signed in, this line is skipped and driveService keeps its
            // previous value, which may be null.
            driveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setApplicationName(appContext.getString(R.string.app_name)).build();
        }
    }

    /**
     * Leaves activity null; BackupService uses this form because it needs only initDriveService
     * and the transfer methods.
     */
    DriveBackupManager() { }

    public void requestAccountsPermission(Object permissionCaller) {

        // If permission has been already granted query accounts
        boolean permissionGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_DENIED;
        if (permissionGranted) {
            try {
                if (accountsCallback != null) {
                    // A failed account query is reported as an empty array, so the callback gets
                    // an array rather than an exception.
                    accountsCallback.onAccountsLoaded(AccountManager.get(activity).getAccountsByType("com.google"));
                }
            } catch (Exception e) {
                if (accountsCallback != null) {
                    accountsCallback.onAccountsLoaded(new Account[0]);
                }
            }
        } else { // If permission needs to be requested in API 23 or greater devices
            // When permission is missing, permissionCaller must be a Fragment. Below Android M
            // nothing is requested and no callback is made; from M onward the result comes back
            // with code 200, which onRequestPermissionsResult handles.
            Fragment fragment = (Fragment) permissionCaller;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                fragment.requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 200);
            }
        }
    }

    public void uploadBackup(final File backupFile, final BackupCallback backupCallback) {
        // Strips the last extension to get the Drive file name: "Reminder.db" becomes "Reminder",
        // "a.b.db" becomes "a.b", and a name with no dot stays as it is.
        final String backupFileName = backupFile.getName().replaceFirst("[.][^.]+$", "");

        // Querying the backup file
        FileList files = null;
        try {
            Drive.Files.List listRequest = driveService.files().list();
            listRequest.setSpaces("appDataFolder");
            // If the listing fails, files stays null and the backup fails, since creating a new
            // file then could add a second file with the same name.
            files = listRequest.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Trace: if the listing fails, files is null, backupSuccess is false, neither branch below
        // runs and onFailed is called. If the listing succeeds and finds a match, the update runs
        // and only an exception turns the result into a failure.
        boolean backupSuccess = files != null;
        String backupFileId = null;
        if (files != null) {
            // Only the files returned by this single list call are searched, and the first one
            // whose name equals the stripped name is used.
            for (com.google.api.services.drive.model.File file : files.getFiles()) {
                if (file.getName().equals(backupFileName)) {
                    backupFileId = file.getId();
                    break;
                }
            }
        }

        // The local file is streamed as the upload body in both branches.
        FileContent mediaContent = new FileContent("application/x-sqlite3", backupFile);

        if (backupFileId != null) { // Updating existing backup
            // Updating by id replaces the content of the existing Drive file, so repeated backups
            // reuse that file instead of adding new ones.
            com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
            body.setName(backupFileName);
            try {
                driveService.files().update(backupFileId, body, mediaContent).execute();
            } catch (IOException e) {
                Log.i("Teodoro", "An error occurred: " + e.getMessage());
                backupSuccess = false;
            }
        } else if (files != null) { // Creating new backup


            com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
            // A new file must name appDataFolder as its parent to land in the app data space;
            // setFields("id") trims the response down to the id.
            body.setParents(Collections.singletonList("appDataFolder"));
            body.setName(backupFileName);
            try {
                driveService.files().create(body, mediaContent).setFields("id").execute();
            } catch (IOException e) {
                Log.i("Teodoro", "An error occurred: "+e.getMessage());
                backupSuccess = false;
            }

        }

        // Cleared before either callback runs, on success and on failure alike, so a callback sees
        // no upload in progress.
        inProgress = false;

        if (backupSuccess) {
            backupCallback.onCompleted();
        } else { //if there has been an error trying to save the backup to gDrive
            backupCallback.onFailed();
        }
    }

    /**
     * Each of the three sign-in methods requests the email and the app data scope and launches the
     * picker with request code 1, whose result onActivityResult turns into a Drive client. This
     * one delivers the result to the Activity.
     */
    public void signIn(final SignInCallback signInCallback) {
        this.signInCallback = signInCallback;

        // Configure sign-in to request access to the app data folder in Drive
        GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        gsoBuilder.requestEmail();
        gsoBuilder.requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"));
        GoogleSignInOptions gso = gsoBuilder.build();

        // Build a GoogleSignInClient with the options specified by gso.
        signInClient = GoogleSignIn.getClient(activity, gso);

        // Launch the user picker
        Intent signInIntent = signInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, 1);
    }

    /**
     * Works like signIn, but the result goes to the fragment, which must pass it on to
     * onActivityResult.
     */
    public void signInWithFragment(Fragment fragment, final SignInCallback signInCallback) {
        this.signInCallback = signInCallback;

        // Configure sign-in to request access to the app data folder in Drive
        GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        gsoBuilder.requestEmail();
        gsoBuilder.requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"));
        GoogleSignInOptions gso = gsoBuilder.build();

        // Build a GoogleSignInClient with the options specified by gso.
        signInClient = GoogleSignIn.getClient(activity, gso);

        // Launch the user picker
        Intent signInIntent = signInClient.getSignInIntent();
        fragment.startActivityForResult(signInIntent, 1);
    }

    public void signInWithAccount(Fragment signInFragment, final SignInCallback signInCallback, Account account) {
        this.signInCallback = signInCallback;

        // Configure sign-in for the given account with access to the app data folder in Drive
        GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        gsoBuilder.requestEmail();
        // Names the account to sign in with, taken from the given Account.
        gsoBuilder.setAccountName(account.name);
        gsoBuilder.requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"));
        GoogleSignInOptions gso = gsoBuilder.build();

        // Build a GoogleSignInClient with the options specified by gso.
        signInClient = GoogleSignIn.getClient(activity, gso);

        // Launch the user picker
        Intent signInIntent = signInClient.getSignInIntent();
        signInFragment.startActivityForResult(signInIntent, 1);
    }

    public void onRequestPermissionsResult (int requestCode, int[] grantResults) {
        // Only code 200, the code used by requestAccountsPermission, is handled; an empty result
        // array counts as denied, and a denial calls no callback.
        if (requestCode == 200) {
            boolean granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (granted) {
                try {
                    if (accountsCallback != null) {
                        accountsCallback.onAccountsLoaded(AccountManager.get(activity).getAccountsByType("com.google"));
                    }
                } catch (Exception e) {
                    accountsCallback.onAccountsLoaded(new Account[0]);
                }

            }
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Codes 1 and 2 are handled; any other code returns at once.
        switch (requestCode) {
            case 2:
                // Only the user data query below applies
                break;

            case 1:
                if (resultCode == Activity.RESULT_OK && data != null) { // when the account is chosen
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    // On success the new Drive client replaces any earlier one before onSignedIn
                    // is called, so code run from that callback uses the new client.
                    task.addOnSuccessListener(googleSignInAccount -> {
                        // Use the authenticated account to sign in to the Drive service.
                        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(activity, Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));
                        if (googleSignInAccount.getAccount() != null) {
                            credential.setSelectedAccount(googleSignInAccount.getAccount());
                        }

                        driveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setApplicationName(activity.getString(R.string.app_name))
                                .build();

                        if (signInCallback != null) {
                            signInCallback.onSignedIn();
                        }
                    });
                    task.addOnFailureListener(e -> {
                        if (signInCallback != null) {
                            signInCallback.onSignInFailed("Unable to sign in: "+e.getMessage());
                        }
                    });
                } else {
                    // Covers a cancelled picker and a missing result intent, both reported with
                    // the backup_error string.
                    if (signInCallback != null) {
                        signInCallback.onSignInFailed(activity.getString(R.string.backup_error));
                    }
                }
                break;

            default:
                return;
        }

        // Code 1 has handled the result above, so only code 2 parses it here. The account getters
        // are called and their values discarded.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK && data != null) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            task.addOnSuccessListener(googleSignInAccount -> {
                googleSignInAccount.getEmail();
            });
            task.addOnFailureListener(e -> {
                if (signInCallback != null) {
                    signInCallback.onSignInFailed("Unable to query user data: "+e.getMessage());
                }
            });
        }
    }

    /**
     * Looks for the file under the same stripped name that uploadBackup uses; a failed listing and
     * a missing file both end in onFailed.
     */
    public void downloadBackup(File backupFile, BackupCallback backupCallback) {

        String backupFileName = backupFile.getName().replaceFirst("[.][^.]+$", "");

        // Querying the backup file
        String backupId = null;
        FileList files = null;
        try {
            Drive.Files.List listRequest = driveService.files().list();
            listRequest.setSpaces("appDataFolder");
            files = listRequest.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (files != null) {
            for (com.google.api.services.drive.model.File file : files.getFiles()) {
                if (file.getName().equals(backupFileName)) {
                    backupId = file.getId();
                    break;
                }
            }
        }

        if (backupId != null) {
            boolean restored = false;
            // The inner close calls run before try-with-resources closes the stream again. An
            // error reaching the outer catch leaves restored false.
            try (InputStream inputStream = driveService.files().get(backupId).executeMediaAsInputStream()) {
                try {
                    // The whole backup is read before the local file is opened, since opening it
                    // truncates the database: a download that fails partway leaves it as it was.
                    ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
                    // Stays null unless the local file was opened, so the catch closes it only in
                    // that case; the whole backup is held in memory until it is written.
                    OutputStream outputStream = null;
                    // Copies in 4096-byte chunks; read returns -1 at the end of the stream.
                    byte[] buffer = new byte[4096];

                    int incoming;

                    try {
                        for (; (incoming = inputStream.read(buffer)) !=-1;) {
                            downloaded.write(buffer, 0, incoming);
                        }

                        outputStream = new FileOutputStream(backupFile);
                        downloaded.writeTo(outputStream);
                        outputStream.flush();
                        inputStream.close();
                        outputStream.close();
                        restored = true;

                    } catch (Exception e) {
                        Log.i("Teodoro", "An error has occurred: " + e.getMessage());
                        if (outputStream != null) outputStream.close();
                    }

                } catch (Exception e) {
                    Log.i("Teodoro", "An exception occurred: msg = " + e.getMessage());
                    inputStream.close();
                }
            } catch (Exception e) {
                // Errors while opening or closing the download stream are ignored
            }

            // Completed is reported only when the whole backup was copied, else failed.
            if (backupCallback != null) {
                if (restored) backupCallback.onCompleted();
                else backupCallback.onFailed();
            }
        } else {
            if (backupCallback != null) {
                backupCallback.onFailed();
            }
        }
    }

    /**
     * Runs the lookup on its own thread and calls existenceCallback there, not on the caller's
     * thread. A failed listing reports false, just as a missing backup does.
     */
    public void checkBackupExists(final File backupFile, final ExistenceCallback existenceCallback) {

        Thread existenceThread = new Thread(() -> {
            String backupFileName = backupFile.getName().replaceFirst("[.][^.]+$", "");

            // Querying the backup file
            String backupFileId = null;
            FileList files = null;
            try {
                Drive.Files.List listRequest = driveService.files().list();
                listRequest.setSpaces("appDataFolder");
                files = listRequest.execute();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (files != null) {
                for (com.google.api.services.drive.model.File file : files.getFiles()) {
                    if (file.getName().equals(backupFileName)) {
                        backupFileId = file.getId();
                        break;
                    }
                }
            }

            if (backupFileId != null) { // file id found, backup exists
                existenceCallback.onExistenceChecked(true);
            } else {
                existenceCallback.onExistenceChecked(false);
            }
        });
        existenceThread.start();
    }

    /**
     * Used for both uploads and downloads; one of its two methods is called once per transfer.
     */
    public interface BackupCallback {
        void onCompleted();
        void onFailed();
    }

    /**
     * onSignInFailed receives a message built either from the error or from the backup_error
     * string.
     */
    public interface SignInCallback {
        void onSignedIn();
        void onSignInFailed(String errorMessage);
    }

    /**
     * Receives the device's accounts of type "com.google", or an empty array when the query fails.
     */
    public interface AccountsCallback {
        void onAccountsLoaded(Account[] googleAccounts);
    }

    public interface ExistenceCallback {
        void onExistenceChecked(boolean backupExists);
    }

    /**
     * Must be set before requestAccountsPermission is called, or the account list is never
     * delivered.
     */
    public void setAccountsCallback(AccountsCallback accountsCallback) {
        this.accountsCallback = accountsCallback;
    }
}
