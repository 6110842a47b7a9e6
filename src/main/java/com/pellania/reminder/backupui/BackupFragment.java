/*
 * Runs the Google Drive backup screen. On view creation it signs in when no Google account is
 * signed in, checks Drive for an earlier backup, may start a restore, and then lets setupViews
 * bind the stored settings and buttons. Backups and restores run in BackupService, started through
 * startBackupService, and report back by local broadcasts with the action "intentWithProgress",
 * which progressReceiver turns into UI changes. The static checkAutoBackup and scheduleBackupJob
 * start a backup when the stored period has passed and queue the next check for 22:00 the next
 * day. UI steps that throw are flagged and done again in onResume.
 */
package com.pellania.reminder.backupui;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.pellania.reminder.MainActivity;
import com.pellania.reminder.MyJobService;
import com.pellania.reminder.NoteRepository;
import com.pellania.reminder.R;
import com.pellania.reminder.ReminderConfig;
import com.pellania.reminder.backup.BackupService;
import com.pellania.reminder.backup.DriveBackupManager;
import com.pellania.reminder.dialogs.AccountChooserDialog;
import com.pellania.reminder.dialogs.BackupNetworkDialog;
import com.pellania.reminder.dialogs.ConfirmationDialog;
import com.pellania.reminder.dialogs.PeriodDialog;
import com.pellania.reminder.dialogs.ProgressDialogFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.Calendar;

/**
 * The toolbar field and styleToolbar() used in onViewCreated come from ThemedFragment.
 */
public class BackupFragment extends ThemedFragment {

    /**
     * Set in onViewCreated, and every view lookup in this class goes through it, so the receiver
     * and the show/hide helpers only work once the view exists.
     */
    private View rootView;
    /**
     * The "user_preferences" file, which the static methods also open themselves. Both sides share
     * the keys backup_period, backup_network, backup_last_date, backup_last_size and
     * restore_was_checked.
     */
    private SharedPreferences prefs;
    private Button backupButton;
    /**
     * Filled by the accounts callback just before showAccountPicker runs. The picker's item
     * indices are indices into this array.
     */
    private Account[] accounts;
    /**
     * Created in onViewCreated. Sign-in, the Drive existence checks, account permission and the
     * activity results all go through this one instance.
     */
    private DriveBackupManager driveManager;
    /**
     * Set when showAccountPicker throws inside the accounts callback. onResume then opens the
     * picker again and clears the flag.
     */
    private boolean accountPickFailed = false;
    /**
     * True means the main button starts a backup, false means it starts a restore. The first-run
     * existence check sets it, and both completion broadcasts set it back to true.
     */
    private boolean isBackupAction = true;
    /**
     * False only while the first-run existence check in setupViews is pending. Taps on the main
     * button do nothing until the check answers.
     */
    private boolean buttonEnabled = true;
    /**
     * Cleared in the sign-in callback before setupViews runs, so setupViews skips its own
     * existence check when the callback has already started one.
     */
    private boolean firstRun = true;
    /**
     * Index into R.array.period_options. In the static checks, 2, 3 and 4 mean 1, 7 and 30 days
     * between automatic backups.
     */
    private int backupPeriod = 3;
    /**
     * Index into R.array.backup_network_options. In the static checks, 0 makes an automatic backup
     * wait for a connected Wi-Fi network, and any other value accepts any active connection.
     */
    private int backupNetwork = 0;
    /**
     * Milliseconds since the epoch, with 0 meaning no backup is recorded. It is refreshed from
     * prefs in setupViews and from the completion broadcast's bundle.
     */
    private long lastBackupDate = 0;
    /**
     * Size in bytes, formatted by showBackupInfo.
     */
    private long lastBackupSize = 0;
    /**
     * Holds whichever dialog was created last, the auth one or the restore one. Every dismiss in
     * this class goes through this field.
     */
    ProgressDialogFragment progressDialog;
    /**
     * Set when dismissing progressDialog throws. onResume then dismisses it again.
     */
    boolean dismissFailed = false;
    /**
     * Set when showRestoreProgress throws. onResume then shows the restore dialog again.
     */
    private boolean restoreStartFailed = false;

    /**
     * Receives the service's progress broadcasts. Local broadcasts are delivered on the main
     * thread, so the handler touches views directly.
     */
    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        @SuppressLint("StringFormatInvalid")
        public void onReceive(Context context, Intent intent) {
            // The status text picks the reaction. The "code" extra is only used in the log line
            // for unknown statuses.
            String status = intent.getStringExtra("status");
            int code = intent.getIntExtra("code", 0);

            // Maps the four known status strings to 0 to 3, and any other string to -1, which only
            // logs.
            int status_code;
            switch (status) {
                case "started":
                    status_code = 0;
                    break;
                case "completed":
                    status_code = 1;
                    break;
                case "restore completed":
                    status_code = 2;
                    break;
                case "status_error":
                    status_code = 3;
                    break;
                default:
                    status_code = -1;
                    break;
            }

            switch (status_code) {
                // Backup started: the inline progress text changes from the preparing message to
                // the uploading one.
                case 0:
                    ((TextView) rootView.findViewById(R.id.backup_progress_text)).setText(getString(R.string.uploading));
                    break;
                // Backup finished: the button goes back to backup mode, the service is stopped,
                // and the info line shows the new date and size.
                case 1:
                    isBackupAction = true;
                    if (backupButton != null) backupButton.setText(R.string.backup);

                    stopBackupService();

                    // The bundle carries the new date and size. Without it the last known values
                    // stay in the fields and are shown again.
                    Bundle bundle = intent.getBundleExtra("bundle");

                    if (bundle != null) {
                        lastBackupDate = bundle.getLong("backup_date");
                        lastBackupSize = bundle.getLong("backup_size");
                    }

                    showBackupInfo(lastBackupDate, lastBackupSize);
                    hideBackupProgress();

                    break;
                // Restore finished: restore_was_checked is stored as true, the same flag set when
                // Drive has no backup.
                case 2:
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("restore_was_checked", true);
                    editor.apply();
                    isBackupAction = true;

                    if (backupButton != null)backupButton.setText(R.string.backup);

                    // If restore completed, reschedule the alarms
                    if (getContext() != null) {
                        // A new repository is built from the current context so the alarms of the
                        // restored reminders are set again. This is skipped when the fragment is
                        // detached.
                        NoteRepository noteRepository = new NoteRepository(getContext());
                        noteRepository.rescheduleAlarms();
                    }

                    // Closes the restore dialog opened by showRestoreProgress, then leaves the
                    // screen with a back press.
                    if (progressDialog != null) progressDialog.dismiss();

                    if (getActivity() != null) getActivity().onBackPressed();

                    break;
                case 3:
                    // On error the inline progress and a restore progress dialog, if one is
                    // open, are hidden.
                    Toast.makeText(getContext(), R.string.backup_error, Toast.LENGTH_SHORT).show();
                    hideBackupProgress();
                    if (progressDialog != null) progressDialog.dismiss();
                    break;
                // Status -1: any unknown status, including codes, is only logged.
                default:
                    Log.i("Quillmar", "Received from service: status = " + status + " code = " + code);
                    break;
            }
        }
    };

    /**
     * Registering needs an attached activity, so nothing happens while getActivity() is null. The filter
     * action must match the action the service broadcasts. A registration still held from
     * onStart is dropped first, so each broadcast reaches the receiver once.
     */
    private void registerProgressReceiver() {
        if (getActivity() != null) {
            // Register broadcast receiver
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(progressReceiver);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(progressReceiver, new IntentFilter("intentWithProgress"));
        }
    }

    /**
     * The auth dialog has no bar and is created with setCancelable(false). It replaces the dialog held in
     * progressDialog, so any older dialog can no longer be dismissed through this field.
     */
    private void showAuthProgress() {
        String title = getString(R.string.authenticating);
        String message = getString(R.string.authenticating_with_drive);

        progressDialog = new ProgressDialogFragment();
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setBarVisible(false);
        progressDialog.setCancelable(false);
        if (getFragmentManager() != null) progressDialog.show(getFragmentManager(), "onProgressFragment");
    }

    /**
     * Shows the main button again and hides the inline progress row. This is the reverse of
     * showBackupProgress.
     */
    void hideBackupProgress() {
        RelativeLayout progressLayout = rootView.findViewById(R.id.lay_progress_backup);
        backupButton.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Builds the account chooser from the accounts array. The last signed-in account is
     * preselected when its email matches an account name; otherwise the first account is
     * preselected.
     */
    private void showAccountPicker() {
        AccountChooserDialog dialog = new AccountChooserDialog();
        int preSelected = 0;

        // Any exception during the lookup is ignored and leaves the preselection at index 0.
        try {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getContext());
            String preSelectedName = null;
            if (account != null) preSelectedName = account.getEmail();

            for (int i = 0; i < accounts.length; i++) {
                if (accounts[i].name.equals(preSelectedName)) {
                    preSelected = i;
                    break;
                }
            }
        }catch (Exception e){}

        dialog.setChoice(preSelected);

        String[] accountNames = new String[accounts.length];

        for (int i = 0; i < accounts.length; i++) {
            accountNames[i] = accounts[i].name;
        }

        dialog.setItems(accountNames);
        // Picking an account starts sign-in with it, with a new BackupResultListener for this
        // fragment, and then opens the non-cancelable auth dialog.
        dialog.setListener(which -> {
            driveManager.signInWithAccount(this, new BackupResultListener(this), accounts[which]);
            showAuthProgress();
        });

        if (getFragmentManager() != null) dialog.show(getFragmentManager(), "googleEmailsFragment");
    }

    /**
     * Swaps the main button for the inline progress row and resets its text to the preparing
     * message. The receiver later changes that text to the uploading one.
     */
    private void showBackupProgress() {
        RelativeLayout progressLayout = rootView.findViewById(R.id.lay_progress_backup);
        TextView title = rootView.findViewById(R.id.backup_progress_text);
        title.setText(R.string.preparing_gd_backup);
        backupButton.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Like showAuthProgress but with a visible bar. It uses the same dialog tag and replaces the
     * dialog held in progressDialog.
     */
    private void showRestoreProgress() {
        String title = getString(R.string.restore_in_progress);
        String message = getString(R.string.restoring_reminders);

        progressDialog = new ProgressDialogFragment();
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setBarVisible(true);
        progressDialog.setCancelable(false);
        if (getFragmentManager() != null) progressDialog.show(getFragmentManager(), "onProgressFragment");
    }

    /**
     * Stops BackupService through the activity. When the fragment is detached, nothing is stopped.
     */
    private void stopBackupService() {
        Intent serviceIntent = new Intent(getContext(), BackupService.class);
        if (getActivity() != null) getActivity().stopService(serviceIntent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_backup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Kept first, because every lookup below and every later callback goes through rootView.
        rootView = view;
        View rootLayout = rootView.findViewById(R.id.backup_layout);

        // prefs stays null if there is no context here, and setupViews reads prefs without a null
        // check.
        if (getContext() != null) prefs = getContext().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);

        driveManager = new DriveBackupManager(getActivity());

        String title = getString(R.string.notes_backup);

        // Set the toolbar
        toolbar = rootView.findViewById(R.id.toolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setTitleTextColor(Color.WHITE);
        }

        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
            // The static flag restrictedMenu is set before invalidateOptionsMenu(), so the menu is
            // rebuilt with the flag already in place.
            MainActivity.restrictedMenu = true;
            getActivity().invalidateOptionsMenu();
        }

        styleToolbar();
        styleToolbar();

        // Change progressbar color
        ProgressBar progressBar = view.findViewById(R.id.progressbar_backup);
        Button btnBackup = rootView.findViewById(R.id.btn_backup);
        ImageView imgViewCloud = view.findViewById(R.id.imgViewCloud);
        ImageView imgViewDrive = view.findViewById(R.id.imgViewDrive);
        TextView tvCloud = view.findViewById(R.id.tvCloud);
        TextView tvDrive = view.findViewById(R.id.tvDrive);
        TextView tvCloudExpl = view.findViewById(R.id.tvCloudExpl);
        TextView tvPeriod = view.findViewById(R.id.tvPeriod);
        TextView backupPeriodTxt = view.findViewById(R.id.backup_period_txt);
        TextView tvAccount = view.findViewById(R.id.tvAccount);
        TextView backupAccountTxt = view.findViewById(R.id.backup_account_txt);
        TextView tvOver = view.findViewById(R.id.tvOver);
        TextView backupNetworkTxt = view.findViewById(R.id.backup_network_txt);

        // The day theme recolors the background, icons, texts, button and cancel icon. The night
        // theme only tints the progress bar yellow.
        if (ReminderConfig.dayTheme) {
            rootLayout.setBackgroundColor(Color.parseColor("#ffffff"));
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDay), PorterDuff.Mode.SRC_IN);
            imgViewCloud.setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay));
            imgViewDrive.setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay));
            tvCloud.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay));
            tvDrive.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay));

            ((TextView)rootView.findViewById(R.id.backup_date_size))
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryLightDay));

            tvCloudExpl.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDarkDay));
            tvPeriod.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDarkDay));
            backupPeriodTxt.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDarkDayTrans));

            tvAccount.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDarkDay));
            backupAccountTxt.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDarkDayTrans));

            tvOver.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDarkDay));
            backupNetworkTxt.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDarkDayTrans));

            btnBackup.setBackgroundResource(R.drawable.bg_backup_enabled_day);
            btnBackup.setTextColor(ContextCompat.getColor(requireContext(), R.color.white_text_primary));

            ((TextView)rootView.findViewById(R.id.backup_progress_text))
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDarkDay));

            ((ImageView)rootView.findViewById(R.id.cancel_backup))
                    .setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDarkDay));
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.yellow), PorterDuff.Mode.SRC_IN);
        }

        // With no last signed-in account, the auth dialog is shown and sign-in runs first. Only
        // its success callback goes on to setupViews.
        if (GoogleSignIn.getLastSignedInAccount(getContext()) == null) {
            showAuthProgress();

            // Sign in to Google Drive account and init the drive service
            driveManager.signInWithFragment(this, new DriveBackupManager.SignInCallback() {
                @Override
                public void onSignedIn() {
                    // db is the local database file. checkBackupExists takes it, presumably to
                    // match the backup on Drive.
                    File db = getContext().getDatabasePath("Reminder.db");

                    SharedPreferences prefs = getContext().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
                    long backupDate = prefs.getLong("backup_last_date", 0);

                    boolean hasNotes = NoteRepository.hasNotes(getContext());

                    // If the backup last date is 0, then there was not a successful backup,
                    // so we check if the backup file exists
                    if (backupDate == 0) {
                        // The existence answer may arrive off the main thread, so the UI work is
                        // posted with runOnUiThread. This is skipped once the activity is gone.
                        driveManager.checkBackupExists(db, exists -> {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    // A backup exists: the auth dialog is closed. A restore starts
                                    // only when there are no local notes, so existing notes are
                                    // never restored over automatically.
                                    if (exists) {
                                        Log.i("Quillmar", "There was a backup file");
                                        try {
                                            if (progressDialog != null) progressDialog.dismiss();
                                        }catch (Exception e) { dismissFailed = true; }

                                        if (!hasNotes) {
                                            // The dialog is shown before the receiver is
                                            // registered and the service started. If showing it
                                            // throws, the restore still starts and onResume shows
                                            // the dialog later.
                                            try { showRestoreProgress(); }
                                            catch (Exception e) { restoreStartFailed = true; }
                                            // Start the restore service
                                            registerProgressReceiver();
                                            startBackupService(getContext(), "restore");
                                        }
                                    } else {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("restore_was_checked", true);
                                        editor.apply();
                                        Log.i("Quillmar", "There was not a backup file");

                                        try {
                                            if (progressDialog != null) progressDialog.dismiss();
                                        }catch (Exception e) { dismissFailed = true; }

                                        scheduleBackupJob(getContext());
                                    }
                                });
                            }
                        });
                    }

                    // Set to false before setupViews so that method does not start a second
                    // existence check. setupViews runs right away and does not wait for the check
                    // above.
                    firstRun = false;
                    setupViews();
                }

                @Override
                public void onSignInFailed(String errorMessage) {
                    try {
                        if (progressDialog != null) progressDialog.dismiss();
                    }catch (Exception e) { dismissFailed = true; }
                    Toast.makeText(getContext(), getString(R.string.backup_error), Toast.LENGTH_SHORT).show();
                    if (getActivity() != null) getActivity().onBackPressed();
                }
            });
        } else {
            // Already signed in: only the Drive service is set up. firstRun stays true, so
            // setupViews runs its own existence check when there are no notes.
            driveManager.initDriveService(getContext());
            setupViews();
        }
    }

    /**
     * Starts a backup when the stored period has passed and the network rule is met, then queues
     * the next check at once. Without notes it returns before queuing any job.
     */
    public static void checkAutoBackup(Context context) {
        if (!NoteRepository.hasNotes(context)) return;

        int backupPeriod;
        SharedPreferences prefs = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        int backupNetwork = prefs.getInt("backup_network", 0);

        long lastBackupDate = prefs.getLong("backup_last_date", 0);
        // Whole days since the last backup, rounded down. A stored date of 0 counts the days since
        // the epoch, which is far above 30, so any period counts as due.
        int days = (int) ((System.currentTimeMillis() - lastBackupDate) / (1000f * 60f * 60f * 24f));

        backupPeriod = prefs.getInt("backup_period", 3);

        // Periods 2, 3 and 4 need at least 1, 7 and 30 days. Any other stored value starts no
        // backup, but the next job is still queued below.
        switch (backupPeriod) {
            case 2:
                if (days >= 1) {
                    // Network 0 needs an active connection and a connected Wi-Fi network. Any
                    // other value needs only an active connection.
                    if (backupNetwork == 0) {
                        if (isNetworkConnected(context) && isWifiConnected(context)) startBackupService(context, "backup");
                    } else {
                        if (isNetworkConnected(context)) startBackupService(context, "backup");
                    }
                }
                break;
            case 3:
                if (days >= 7) {
                    if (backupNetwork == 0) {
                        if (isNetworkConnected(context) && isWifiConnected(context)) startBackupService(context, "backup");
                    } else {
                        if (isNetworkConnected(context)) startBackupService(context, "");
                    }
                }
                break;
            case 4:
                if (days >= 30) {
                    if (backupNetwork == 0) {
                        if (isNetworkConnected(context) && isWifiConnected(context)) startBackupService(context, "");
                    } else {
                        if (isNetworkConnected(context)) startBackupService(context, "");
                    }
                }
                break;
        }

        // The calendar starts now and is set to 22:00 today and then moved to tomorrow. Seconds
        // are kept from now, so the target is 22:00 tomorrow whatever the current time is.
        Calendar calendar = Calendar.getInstance();
        // Time for daily check: 22:00
        calendar.set(Calendar.HOUR_OF_DAY, 22);
        calendar.set(Calendar.MINUTE, 00);
        calendar.add(Calendar.DATE, 1);
        // Initiate job scheduler
        int trigger_time = (int) (calendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / 1000;
        GooglePlayDriver googlePlayDriver = new GooglePlayDriver(context);
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(googlePlayDriver);
        Bundle myExtrasBundle = new Bundle();
        myExtrasBundle.putString("some_key", "some_value");

        // With the fixed tag and setReplaceCurrent(true), a call replaces the pending
        // "backup-checker" job instead of adding a second one. The job is not recurring, so it
        // runs once per scheduling.
        Job myJob = dispatcher.newJobBuilder()
                // the JobService that will be called
                .setService(MyJobService.class)
                // uniquely identifies the job
                .setTag("backup-checker")

                .setRecurring(false)

                .setLifetime(Lifetime.FOREVER)

                // Run the job within an hour after 22:00 of the next day
                .setTrigger(Trigger.executionWindow(trigger_time, trigger_time + (60 * 60)))

                .setReplaceCurrent(true)

                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)

                .setExtras(myExtrasBundle)

                .build();

        dispatcher.schedule(myJob);
    }

    /**
     * True only when the Wi-Fi type network reports connected, whether or not it is the active
     * network.
     */
    private static boolean isWifiConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isWiFi = false;

        if (cm != null) {
            NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            isWiFi = wifiNetwork != null && wifiNetwork.isConnected();
        }

        return isWiFi;
    }

    /**
     * True when there is an active network and it reports connected. A null ConnectivityManager
     * gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isOnline = false;

        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            isOnline = activeNetwork != null && activeNetwork.isConnected();
        }

        return isOnline;
    }

    /**
     * Same due check as checkAutoBackup. The job is queued 2 s later, on a Handler of the calling
     * thread, so that thread needs a Looper.
     */
    public static void scheduleBackupJob(Context context) {
        if (!NoteRepository.hasNotes(context)) return;

        int backupPeriod;
        SharedPreferences prefs = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        int backupNetwork = prefs.getInt("backup_network", 0);

        long lastBackupDate = prefs.getLong("backup_last_date", 0);
        // Whole days since the last backup, as in checkAutoBackup. A date of 0 makes every period
        // due.
        int days = (int) ((System.currentTimeMillis() - lastBackupDate) / (1000f * 60f * 60f * 24f));

        backupPeriod = prefs.getInt("backup_period", 3);

        // Same period mapping as checkAutoBackup: 2, 3 and 4 need 1, 7 and 30 days. Other values
        // start nothing.
        switch (backupPeriod) {
            case 2:
                if (days >= 1) {
                    if (backupNetwork == 0) {
                        if (isNetworkConnected(context) && isWifiConnected(context)) startBackupService(context, "backup");
                    } else {
                        if (isNetworkConnected(context)) startBackupService(context, "backup");
                    }
                }
                break;
            case 3:
                if (days >= 7) {
                    if (backupNetwork == 0) {
                        if (isNetworkConnected(context) && isWifiConnected(context)) startBackupService(context, "backup");
                    } else {
                        if (isNetworkConnected(context)) startBackupService(context, "");
                    }
                }
                break;
            case 4:
                if (days >= 30) {
                    if (backupNetwork == 0) {
                        if (isNetworkConnected(context) && isWifiConnected(context)) startBackupService(context, "");
                    } else {
                        if (isNetworkConnected(context)) startBackupService(context, "");
                    }
                }
                break;
        }

        // Delayed by 2000 ms. The trigger time is worked out when the delay ends, so it still
        // counts from the moment of scheduling.
        new Handler().postDelayed(() -> {
            Calendar calendar = Calendar.getInstance();
            // Time for daily check: 22:00
            calendar.set(Calendar.HOUR_OF_DAY, 22);
            calendar.set(Calendar.MINUTE, 00);
            calendar.add(Calendar.DATE, 1);
            // Initiate job scheduler
            int trigger_time = (int) (calendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / 1000;
            GooglePlayDriver googlePlayDriver = new GooglePlayDriver(context);
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(googlePlayDriver);
            Bundle myExtrasBundle = new Bundle();
            myExtrasBundle.putString("some_key", "some_value");

            Job myJob = dispatcher.newJobBuilder()
                    // the JobService that will be called
                    .setService(MyJobService.class)
                    // uniquely identifies the job
                    .setTag("backup-checker")

                    .setRecurring(false)

                    .setLifetime(Lifetime.FOREVER)

                    // Run the job within an hour after 22:00 of the next day
                    .setTrigger(Trigger.executionWindow(trigger_time, trigger_time + (60 * 60)))

                    .setReplaceCurrent(true)

                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)

                    .setExtras(myExtrasBundle)

                    .build();

            dispatcher.schedule(myJob);
        }, 2000);
    }

    /**
     * Both backup and restore use this entry. "restore" selects a restore, and the other callers
     * pass "backup" or "". The shared MainActivity database helper is closed and set to null
     * first, so code using that static afterwards finds null.
     */
    public static void startBackupService(Context context, String backupTxt) {
        if (MainActivity.databaseHelper != null) {
            MainActivity.databaseHelper.close();
            MainActivity.databaseHelper = null;
        }

        Intent serviceIntent = new Intent(context, BackupService.class);
        serviceIntent.putExtra("backupText", backupTxt);

        // startForegroundService is used so the start is also allowed while the app is in the
        // background on newer Android versions.
        ContextCompat.startForegroundService(context, serviceIntent);
    }

    /**
     * The title may be null; the no-reminders case passes none. A null cancel text is handed to
     * the dialog.
     */
    private void showConfirmationDialog(String dialogTitle, String dialogMessage) {
        ConfirmationDialog dialog = new ConfirmationDialog();
        dialog.setTitle(dialogTitle);
        dialog.setBody(dialogMessage);
        dialog.setCancelText(null );
        if (getFragmentManager() != null) dialog.show(getFragmentManager(), "confirmationDialogFragment");
    }

    /**
     * The receiver is unregistered here and registered again in onStart(). The unregister is wrapped
     * because unregistering a receiver that was never registered can throw.
     */
    @Override
    public void onStop() {
        super.onStop();

        try {
            if (getActivity() != null) LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(progressReceiver);
        }catch (Exception e){
            Log.i("Quillmar", "Error msg: e = " + e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (accountPickFailed) { showAccountPicker(); accountPickFailed = false; }
        if (dismissFailed) {
            if (progressDialog != null) progressDialog.dismiss();
            dismissFailed = false;
        }
        if (restoreStartFailed) { showRestoreProgress(); restoreStartFailed = false; }
    }

    @Override
    public void onStart() {
        // Registers before super.onStart(). registerProgressReceiver drops any earlier
        // registration, so repeated starts do not double the delivery.
        registerProgressReceiver();
        super.onStart();
    }

    /**
     * The size uses 1024 per step, and so does the cutoff: 1,048,000 B is shown as "1023 KB". A
     * date of 0 is shown as the never string.
     */
    private void showBackupInfo(long lastBackupDate, long lastBackupSize) {
        // Formats the date with the 24-hour "kk" field. For a date of 0 the result is replaced
        // below.
        String backupDateString = DateFormat.format("dd/MM/yyyy kk:mm:ss", lastBackupDate).toString();

        String backupSizeString;
        // Below 1024 bytes the unit "B" has no space before it, unlike the larger units. Example:
        // 5,000,000 B gives 4882 KB, then 4 MB.
        if (lastBackupSize < 1024) backupSizeString = lastBackupSize + "B";
        else {
            lastBackupSize = lastBackupSize / 1024;
            if (lastBackupSize < 1024) backupSizeString = lastBackupSize + " KB";
            else {
                lastBackupSize = lastBackupSize / 1024;
                if (lastBackupSize < 1024) backupSizeString = lastBackupSize + " MB";
                else {
                    lastBackupSize = lastBackupSize / 1024;
                    backupSizeString = lastBackupSize + " GB";
                }
            }
        }

        if (lastBackupDate == 0) backupDateString = getString(R.string.never);

        String fullString = getString(R.string.date) + " " + backupDateString + "\n"
                + getString(R.string.size) + " " + backupSizeString;

        ((TextView)rootView.findViewById(R.id.backup_date_size)).setText(fullString);
    }

    /**
     * Binds the stored settings and the account email to the screen and sets every click listener.
     * It needs prefs to be set and a backup period and network that are valid indices of their
     * string arrays.
     */
    final void setupViews() {
        // DriveBackupManager.inProgress is static, so a backup still running when the screen opens
        // is shown as in progress.
        if (DriveBackupManager.inProgress) showBackupProgress();

        String account_name = null;
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getContext());
        if (account != null) account_name = account.getEmail();

        // The defaults, period 3 and network 0, match the ones the static checks use.
        backupPeriod = prefs.getInt("backup_period", 3);
        backupNetwork = prefs.getInt("backup_network", 0);
        lastBackupDate = prefs.getLong("backup_last_date", 0);
        lastBackupSize = prefs.getLong("backup_last_size", 0);

        showBackupInfo(lastBackupDate, lastBackupSize);

        String[] backupPeriodOptions = getResources().getStringArray(R.array.period_options);
        ((TextView) rootView.findViewById(R.id.backup_period_txt)).setText(backupPeriodOptions[backupPeriod]);
        ((TextView) rootView.findViewById(R.id.backup_account_txt)).setText(account_name);
        String[] backupNetworkOptions = getResources().getStringArray(R.array.backup_network_options);
        ((TextView) rootView.findViewById(R.id.backup_network_txt)).setText(backupNetworkOptions[backupNetwork]);

        backupButton = rootView.findViewById(R.id.btn_backup);

        // If there are not notes, disable the backup temporarily until we finish
        // checking if there is a backup file or not
        if (!NoteRepository.hasNotes(getContext()) && firstRun) {
            if (ReminderConfig.dayTheme) backupButton.setBackgroundResource(R.drawable.bg_backup_disabled_day);
            else backupButton.setBackgroundResource(R.drawable.bg_backup_disabled);

            File db = null;

            if (getContext() != null) db = getContext().getDatabasePath("Reminder.db");

            buttonEnabled = false;
            // The answer is applied on the main thread. It enables the button and sets its mode,
            // restore when a backup exists and backup otherwise.
            driveManager.checkBackupExists(db, exists -> {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (ReminderConfig.dayTheme) backupButton.setBackgroundResource(R.drawable.bg_backup_enabled_day);
                        else backupButton.setBackgroundResource(R.drawable.bg_backup_enabled);

                        buttonEnabled = true;

                        if (exists) {
                            isBackupAction = false;
                            backupButton.setText(R.string.restore);
                        } else {
                            backupButton.setText(R.string.backup);
                            isBackupAction = true;
                        }
                    });
                }
            });
        }

        // Allow to perform backups
        backupButton.setOnClickListener(view -> {
            // The backup mode needs notes, no running backup and an active connection, in that
            // order, and each failed test shows its own message.
            if (buttonEnabled) {
                if (isBackupAction) {
                    if (NoteRepository.hasNotes(getContext())) {
                        if (!DriveBackupManager.inProgress) {
                            if (isNetworkConnected(requireContext())) {
                                showBackupProgress();
                                // Start the backup service
                                startBackupService(getContext(), "");
                            } else showConfirmationDialog(getString(R.string.no_connection), getString(R.string.no_internet));
                        } else Toast.makeText(requireContext(), getString(R.string.already_backing_up), Toast.LENGTH_SHORT).show();
                    } else showConfirmationDialog(null, getString(R.string.no_reminders));
                } else {
                    if (isNetworkConnected(requireContext())) {
                        Log.i("Quillmar", "There was a backup file");
                        try {
                            if (progressDialog != null) progressDialog.dismiss();
                        }catch (Exception e) { dismissFailed = true; }

                        try { showRestoreProgress(); }
                        catch (Exception e) { restoreStartFailed = true; }
                        // Start the restore service
                        registerProgressReceiver();
                        Log.i("Quillmar", "Starting service..");
                        startBackupService(getContext(), "restore");
                    } else showConfirmationDialog(getString(R.string.no_connection), getString(R.string.no_internet));
                }
            }
        });

        // Allow to cancel backup progress
        ImageView cancel_backup = rootView.findViewById(R.id.cancel_backup);
        // Canceling hides the inline progress first, then stops the service.
        cancel_backup.setOnClickListener(view -> {
            hideBackupProgress();
            stopBackupService();
        });

        LinearLayout backup_period = rootView.findViewById(R.id.backup_period);
        LinearLayout backup_account = rootView.findViewById(R.id.backup_account);
        LinearLayout backup_network = rootView.findViewById(R.id.backup_wifi_network);

        // Allow to change the backup period and backup the changes
        backup_period.setOnClickListener(view -> {
            PeriodDialog dialog = new PeriodDialog();
            dialog.setChoice(backupPeriod);
            dialog.setListener(which -> {
                backupPeriod = which;

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("backup_period", which);
                editor.apply();

                String[] periodOptions = getResources().getStringArray(R.array.period_options);
                ((TextView) rootView.findViewById(R.id.backup_period_txt)).setText(periodOptions[which]);
            });
            if (getFragmentManager() != null) dialog.show(getFragmentManager(), "backupPeriodFragment");
        });

        // Changing the account is refused while a backup runs.
        backup_account.setOnClickListener(view -> {
            if (DriveBackupManager.inProgress) Toast.makeText(getContext(), getString(R.string.wait_backup_to_finish), Toast.LENGTH_LONG).show();
            else {
                // The callback is set before permission is requested, so accounts that arrive
                // right after the grant are caught. If the picker fails to open, the fragment
                // retries it in onResume().
                driveManager.setAccountsCallback(accounts -> {
                    this.accounts = accounts;
                    try {
                        showAccountPicker();
                    }catch (Exception e){accountPickFailed = true;}
                });
                driveManager.requestAccountsPermission(this);
            }
        });

        // The chosen index is stored like the period. 0 makes automatic backups wait for Wi-Fi.
        backup_network.setOnClickListener(view -> {
            BackupNetworkDialog dialog = new BackupNetworkDialog();
            dialog.setChoice(backupNetwork);
            dialog.setListener(which -> {
                backupNetwork = which;

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("backup_network", which);
                editor.apply();

                String[] networkOptions = getResources().getStringArray(R.array.backup_network_options);
                ((TextView) rootView.findViewById(R.id.backup_network_txt)).setText(networkOptions[which]);
            });
            if (getFragmentManager() != null) dialog.show(getFragmentManager(), "backupPeriodFragment");
        });
    }

    /**
     * Results are passed to driveManager so sign-in started with this fragment can finish.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        driveManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Permission results are passed to driveManager, which can then deliver the accounts to the
     * callback set in setupViews.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        driveManager.onRequestPermissionsResult(requestCode, grantResults);
    }
}
