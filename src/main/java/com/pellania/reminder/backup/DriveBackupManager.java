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

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.a;
import com.google.android.gms.common.api.Scope;
import com.pellania.reminder.R;

import e.b.b.a.e.c_2;
import e.b.b.a.e.d_2;
import e.b.b.a.e.g;
import e.b.c.a.b.e_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Wraps Google sign-in and the Drive app data folder. The backup is found by its file name with
 * the extension removed, so "Reminder.db" is stored as "Reminder".
 */
public class DriveBackupManager {

    private Activity activity;

    /**
     * Only uploadBackup clears this, and it is shared by all instances. It is not volatile, so
     * another thread may not see updates right away.
     */
    public static boolean inProgress = false;
    private com.google.android.gms.auth.api.signin.b signInClient;
    private e.b.c.b.a.a driveService;
    private AccountsCallback accountsCallback;
    private SignInCallback signInCallback;

    public DriveBackupManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Without a signed-in account driveService stays null, and every Drive call below then throws
     * a NullPointerException on the worker thread.
     */
    public void initDriveService(Context appContext) {

        GoogleSignInAccount account = a.a(appContext);

        if (account != null) {
            e.b.c.a.a.c.a.a.a.a credential = e.b.c.a.a.c.a.a.a.a.a(appContext, Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));
            if (account.P() != null) {
                credential.a(account.P());
            }

            driveService = new e.b.c.b.a.a.a_2(e.b.b.b.a.c(), new e.b.c.a.c.j.a(), credential).a_6(appContext.getString(R.string.app_name)).a();
        }
    }

    /**
     * Used by the service, which has no activity. Calling the sign-in or accounts methods on this
     * instance fails.
     */
    DriveBackupManager() { }

    /**
     * permissionCaller must be a Fragment when permission is missing. The result arrives through
     * onRequestPermissionsResult with request code 200.
     */
    public void requestAccountsPermission(Object permissionCaller) {

        // If permission has been already granted query accounts
        boolean accounts = androidx.core.content.a.a(activity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_DENIED;
        if (accounts) {
            try {
                if (accountsCallback != null) {
                    accountsCallback.onAccountsLoaded(AccountManager.get(activity).getAccountsByType("com.google"));
                }
            } catch (Exception e) {
                if (accountsCallback != null) {
                    accountsCallback.onAccountsLoaded(new Account[0]);
                }
            }
        } else { // If permission needs to be requested in API 23 or greater devices
            Fragment fragment = (Fragment) permissionCaller;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                fragment.a(new String[]{Manifest.permission.GET_ACCOUNTS}, 200);
            }
        }
    }

    public void uploadBackup(final File backupFile, final BackupCallback backupCallback) {
        // This strips only the last extension: "a.b.db" becomes "a.b", and a name without a dot is
        // unchanged.
        final String mBackupFileName = backupFile.getName().replaceFirst("[.][^.]+$", "");

        // Querying the backup file
        e.b.c.b.a.c.b files = null;
        try {
            e.b.c.b.a.a.b.c_2 listRequest = driveService.new b().a();
            listRequest.b("appDataFolder");
            // If the listing fails, files stays null and the code falls through to create a new
            // backup. A failed query can therefore add a second file with the same name.
            files = listRequest.d();
        } catch (IOException e) {
            e.printStackTrace();
        }

        boolean backupSuccess = true;
        String backupFileId = null;
        if (files != null) {
            // Only the first page of results is examined. The first match wins if names repeat.
            for (e.b.c.b.a.c.a file : files.d()) {
                if (file.e().equals(mBackupFileName)) {
                    backupFileId = file.d();
                    break;
                }
            }
        }

        File sqLiteFile = backupFile;
        e_2 mediaContent = new e_2("application/x-sqlite3", sqLiteFile);

        if (backupFileId != null) { // Updating existing backup
            e.b.c.b.a.c.a body = new e.b.c.b.a.c.a();
            body.a(mBackupFileName);
            try {
                driveService.new b().a(backupFileId, body, mediaContent).d();
            } catch (IOException e) {
                Log.i("Teodoro", "An error occurred: " + e.getMessage());
                backupSuccess = false;
            }
        } else { // Creating new backup


            e.b.c.b.a.c.a body = new e.b.c.b.a.c.a();
            // Parents are set only on create. An update keeps the file in the app data folder.
            body.a(Collections.singletonList("appDataFolder"));
            body.a(mBackupFileName);
            try {
                driveService.new b().a(body, mediaContent).a_5("id").d();
            } catch (IOException e) {
                Log.i("Teodoro", "An error occurred: "+e.getMessage());
                backupSuccess = false;
            }

        }

        // Cleared on both outcomes, before the callback runs.
        inProgress = false;

        if (backupSuccess) {
            backupCallback.onCompleted();
        } else { //if there has been an error trying to save the backup to gDrive
            backupCallback.onFailed();
        }
    }

    public void signIn(final SignInCallback signInCallback) {
        this.signInCallback = signInCallback;

        // Configure sign-in to request access to the app data folder in Drive
        GoogleSignInOptions.a gsoBuilder = new GoogleSignInOptions.a(GoogleSignInOptions.q);
        gsoBuilder.b();
        gsoBuilder.a(new Scope("https://www.googleapis.com/auth/drive.appdata"));
        GoogleSignInOptions gso = gsoBuilder.a();

        // Build a GoogleSignInClient with the options specified by gso.
        signInClient = a.a(activity, gso);

        // Launch the user picker
        Intent signInIntent = signInClient.h();
        // Request code 1 must match the case handled in onActivityResult.
        activity.startActivityForResult(signInIntent, 1);
    }

    public void signInWithFragment(Fragment fragment, final SignInCallback signInCallback) {
        this.signInCallback = signInCallback;

        // Configure sign-in to request access to the app data folder in Drive
        GoogleSignInOptions.a gsoBuilder = new GoogleSignInOptions.a(GoogleSignInOptions.q);
        gsoBuilder.b();
        gsoBuilder.a(new Scope("https://www.googleapis.com/auth/drive.appdata"));
        GoogleSignInOptions gso = gsoBuilder.a();

        // Build a GoogleSignInClient with the options specified by gso.
        signInClient = a.a(activity, gso);

        // Launch the user picker
        Intent signInIntent = signInClient.h();
        fragment.startActivityForResult(signInIntent, 1);
    }

    public void signInWithAccount(Fragment signInFragment, final SignInCallback signInCallback, Account account) {
        this.signInCallback = signInCallback;

        // Configure sign-in for the given account with access to the app data folder in Drive
        GoogleSignInOptions.a gsoBuilder = new GoogleSignInOptions.a(GoogleSignInOptions.q);
        gsoBuilder.b();
        // Preselects this account's name so the picker targets it.
        gsoBuilder.a(account.name);
        gsoBuilder.a(new Scope("https://www.googleapis.com/auth/drive.appdata"));
        GoogleSignInOptions gso = gsoBuilder.a();

        // Build a GoogleSignInClient with the options specified by gso.
        signInClient = a.a(activity, gso);

        // Launch the user picker
        Intent signInIntent = signInClient.h();
        signInFragment.startActivityForResult(signInIntent, 1);
    }

    public void onRequestPermissionsResult (int requestCode, int[] grantResults) {
        if (requestCode == 200) {
            boolean granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (granted) {
                try {
                    if (accountsCallback != null) {
                        accountsCallback.onAccountsLoaded(AccountManager.get(activity).getAccountsByType("com.google"));
                    }
                } catch (Exception e) {
                    // Unlike the branch above, this call has no null check on accountsCallback.
                    accountsCallback.onAccountsLoaded(new Account[0]);
                }

            }
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            // Case 2 skips the sign-in handling but still runs the account query below. Unknown
            // request codes return before it.
            case 2:
                // Only the user data query below applies
                break;

            case 1:
                if (resultCode == Activity.RESULT_OK && data != null) { // when the account is chosen
                    g<GoogleSignInAccount> task = a.a(data);
                    // Rebuilds driveService on this instance, so later Drive calls use the newly
                    // chosen account.
                    task.a((d_2<GoogleSignInAccount>) googleSignInAccount -> {
                        // Use the authenticated account to sign in to the Drive service.
                        e.b.c.a.a.c.a.a.a.a credential = e.b.c.a.a.c.a.a.a.a.a(activity, Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));
                        if (googleSignInAccount.P() != null) {
                            credential.a(googleSignInAccount.P());
                        }

                        driveService = new e.b.c.b.a.a.a_2(e.b.b.b.a.c(), new e.b.c.a.c.j.a(), credential).a_6(activity.getString(R.string.app_name))
                                .a();

                        if (signInCallback != null) {
                            signInCallback.onSignedIn();
                        }
                    });
                    task.a((c_2) e -> {
                        if (signInCallback != null) {
                            signInCallback.onSignInFailed("Unable to sign in: "+e.getMessage());
                        }
                    });
                } else {
                    if (signInCallback != null) {
                        signInCallback.onSignInFailed(activity.getString(R.string.backup_error));
                    }
                }
                break;

            default:
                return;
        }

        // For code 1 the result intent is parsed a second time. The account getters are called and
        // their values discarded.
        if (resultCode == Activity.RESULT_OK && data != null) {
            g<GoogleSignInAccount> task = a.a(data);
            task.a((d_2<GoogleSignInAccount>) googleSignInAccount -> {
                googleSignInAccount.e();
                googleSignInAccount.g();
                googleSignInAccount.h();
            });
            task.a((c_2) e -> {
                if (signInCallback != null) {
                    signInCallback.onSignInFailed("Unable to query user data: "+e.getMessage());
                }
            });
        }
    }

    public void downloadBackup(File backupFile, BackupCallback backupCallback) {

        String mBackupFileName = backupFile.getName().replaceFirst("[.][^.]+$", "");

        // Querying the backup file
        String backupId = null;
        e.b.c.b.a.c.b files = null;
        try {
            e.b.c.b.a.a.b.c_2 listRequest = driveService.new b().a();
            listRequest.b("appDataFolder");
            files = listRequest.d();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (files != null) {
            for (e.b.c.b.a.c.a file : files.d()) {
                if (file.e().equals(mBackupFileName)) {
                    backupId = file.d();
                    break;
                }
            }
        }

        if (backupId != null) {
            // The inner close calls run before try-with-resources closes the stream again. Any
            // error reaching the outer catch is swallowed.
            try (InputStream inputStream = driveService.new b().a(backupId).f()) {
                try {
                    // Opening the stream truncates the local file, so a download that fails
                    // partway leaves a partial database.
                    OutputStream outputStream = new FileOutputStream(backupFile);
                    byte[] buffer = new byte[4096];

                    int incoming;

                    try {
                        for (; (incoming = inputStream.read(buffer)) !=-1;) {
                            outputStream.write(buffer, 0, incoming);
                        }

                        outputStream.flush();
                        inputStream.close();
                        outputStream.close();

                    } catch (Exception e) {
                        Log.i("Teodoro", "An error has occurred: " + e.getMessage());
                        outputStream.close();
                    }

                } catch (Exception e) {
                    Log.i("Teodoro", "An exception occurred: msg = " + e.getMessage());
                    inputStream.close();
                }
            } catch (Exception e) {
                // Errors while opening or closing the download stream are ignored
            }

            // Completed is reported whenever a backup id was found, even if the copy failed.
            if (backupCallback != null) {
                backupCallback.onCompleted();
            }
        } else {
            // Failure here covers both "no backup" and a failed listing.
            if (backupCallback != null) {
                backupCallback.onFailed();
            }
        }
    }

    public void checkBackupExists(final File backupFile, final ExistenceCallback existenceCallback) {

        // The callback runs on this background thread, not the caller's thread.
        Thread existenceThread = new Thread(() -> {
            String mBackupFileName = backupFile.getName().replaceFirst("[.][^.]+$", "");

            // Querying the backup file
            String backupFileId = null;
            e.b.c.b.a.c.b files = null;
            try {
                e.b.c.b.a.a.b.c_2 listRequest = driveService.new b().a();
                listRequest.b("appDataFolder");
                files = listRequest.d();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (files != null) {
                for (e.b.c.b.a.c.a file : files.d()) {
                    if (file.e().equals(mBackupFileName)) {
                        backupFileId = file.d();
                        break;
                    }
                }
            }

            if (backupFileId != null) { // file id found, backup exists
                // A failed listing is reported as false, the same as "no backup".
                existenceCallback.onExistenceChecked(true);
            } else {
                existenceCallback.onExistenceChecked(false);
            }
        });
        existenceThread.start();
    }

    public interface BackupCallback {
        void onCompleted();
        void onFailed();
    }

    public interface SignInCallback {
        void onSignedIn();
        void onSignInFailed(String errorMessage);
    }

    public interface AccountsCallback {
        void onAccountsLoaded(Account[] googleAccounts);
    }

    public interface ExistenceCallback {
        void onExistenceChecked(boolean backupExists);
    }

    public void setAccountsCallback(AccountsCallback accountsCallback) {
        this.accountsCallback = accountsCallback;
    }
}
