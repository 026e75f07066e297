/*
 * Lets the user convert one backup through a form dialog and then sends the conversion request.
 * executeAction opens a dialog that asks for a label, a minimum disk size and a minimum memory
 * size. The positive button checks these with validateInputAndModel, and only a valid model
 * reaches doConvertBackup. That method shows the shared loading dialog and runs a task that
 * resolves the active account, builds the service and calls convertBackup with the backup id. The
 * task's callbacks end in either onBackupConvertCompleted or onActionFailed, and both hide the
 * loading dialog first.
 */
package com.belmerix.onappdroid.ui.fragments.actions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;
import com.belmerix.onappdroid.OnApp;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.OnAppVMBackupConvert;
import com.belmerix.onappdroid.models.OnAppVMBackups;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppService;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.util.GenericDialog;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;

public class BackupConvertAction extends BaseAction {
    private SherlockFragment mFragment;
    private SafeAsyncTask<Void> mBackupConvertTask;
    private OnAppVMBackups.OnAppVMBackup mBackup;
    /**
     * Inflated anew on each getConvertDetails call and kept in a field so the button listener can
     * read the three text fields later.
     */
    private View inputDialogBox;

    public BackupConvertAction(SherlockFragment vmFragment, OnAppVMBackups.OnAppVMBackup backup) {
        super(vmFragment);
        mFragment = vmFragment;
        mBackup = backup;
    }

    @Override
    public void executeAction() {
        getConvertDetails();
    }

    public void getConvertDetails() {
        final Context c = mFragment.getSherlockActivity();
        LayoutInflater inflater = LayoutInflater.from(mFragment.getSherlockActivity());
        inputDialogBox = inflater.inflate(R.layout.vm_detailed_backups_convert_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle(R.string.vm_detailed_backup_convert);
        builder.setView(inputDialogBox);
        // The real handler is attached after show() so the dialog stays open on invalid input
        builder.setPositiveButton(R.string.vm_detailed_backup_convert_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                    int which) {

            }
        });
        // A null listener still closes the dialog, so cancel needs no handler.
        builder.setNegativeButton(R.string.vm_detailed_backup_convert_cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // getButton gives the button only after show(), which is why the listener is set here and
        // not through the builder.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText labelField = (EditText) inputDialogBox.findViewById(R.id.backups_convert_label);
                EditText diskField = (EditText) inputDialogBox.findViewById(R.id.backups_convert_disk);
                EditText ramField = (EditText) inputDialogBox.findViewById(R.id.backups_convert_ram);
                OnAppVMBackupConvert convertModel;
                // A non-null model closes the form before the request starts. A null one leaves
                // the form open with its text and puts an error dialog over it so the values can
                // be corrected.
                if((convertModel = validateInputAndModel(labelField.getText().toString(), diskField.getText().toString(), ramField.getText().toString())) != null) {
                    dialog.dismiss();
                    doConvertBackup(convertModel);
                } else {
                    Context context = mFragment.getSherlockActivity();
                    String title = context.getResources().getString(R.string.vm_detailed_backup_convert_failed);
                    GenericDialog.showDialog(context, title, context.getResources().getString(R.string.vm_detailed_backup_convert_validate), context.getResources().getString(R.string.okay));
                }
            }
        });
    }

    /**
     * Returns null at the first rule that fails: blank label, blank or unparseable disk size, disk
     * size of zero or less, blank or unparseable memory size, or memory size of zero or less. For
     * example, label "web", disk "20" and RAM "512" give a model with minimum disk 20 and minimum
     * memory 512, while a disk of "0", "abc" or "-5" gives null.
     */
    public OnAppVMBackupConvert validateInputAndModel(String label, String diskString, String ramString) {
        if(label.trim().equals("")) {
            return null;
        }
        if(diskString.trim().equals("")) {
            return null;
        }
        long disk, memory;
        try {
            // The untrimmed text is parsed, so a value with surrounding spaces, or one beyond the
            // long range, throws and yields null even though the blank check passed.
            disk = Long.valueOf(diskString);
        } catch (Exception e) {
            return null;
        }
        if(disk <= 0) {
            return null;
        }
        if(ramString.trim().equals("")) {
            return null;
        }
        try {
            memory = Long.valueOf(ramString);
            if(memory <= 0) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        OnAppVMBackupConvert convert = new OnAppVMBackupConvert();
        convert.getBackup().setLabel(label);
        convert.getBackup().setMinDiskSize(disk);
        convert.getBackup().setMinMemorySize(memory);
        return convert;
    }

    public void doConvertBackup(OnAppVMBackupConvert convertModel) {
        showLoadingDialog();
        mBackupConvertTask = new OnAppBackupConvertTask(convertModel);
        mBackupConvertTask.execute();
    }

    public void onBackupConvertCompleted() {
        hideLoadingDialog();
        Context c = mFragment.getSherlockActivity();
        String title = c.getResources().getString(R.string.vm_detailed_backup_convert_scheduled);
        GenericDialog.showDialog(c, title, c.getResources().getString(R.string.vm_detailed_backup_convert_completed_detailed), c.getResources().getString(R.string.okay));
        ((ActionNotifier) mFragment).onActionCompleted();
    }

    /**
     * The cause, when present, is used only for the printed stack trace; the auth check and the
     * error message both take the original exception. Auth errors go to the application's
     * failedAuthentication instead of a dialog.
     */
    public void onActionFailed(Exception e) {
        hideLoadingDialog();
        Throwable cause;
        if(e.getCause() != null) {
            cause = e.getCause();
        } else {
            cause = e;
        }
        cause.printStackTrace();
        if(OnAppLoginUtil.isAuthError(e)) {
            OnApp app = (OnApp)mFragment.getSherlockActivity().getApplication();
            app.failedAuthentication();
        } else {
            Context c = mFragment.getSherlockActivity();
            String title = c.getResources().getString(R.string.vm_detailed_backup_convert_failed);
            GenericDialog.showDialog(c, title, OnAppLoginUtil.getErrorMessage(c, e), c.getResources().getString(R.string.okay));
        }
    }

    private class OnAppBackupConvertTask extends SafeAsyncTask<Void> {
        private OnAppVMBackupConvert convertModel;

        public OnAppBackupConvertTask(OnAppVMBackupConvert convertModel) {
            this.convertModel = convertModel;
        }

        @Override
        public Void call() throws Exception {
            Context c = mFragment.getSherlockActivity();
            SharedPreferences credentials = c.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE);
            // -1 is passed when no active account id has been saved.
            int accountID = credentials.getInt("activeAccountID", -1);
            OnAppAccount account = OnAppAccountManager.getInstance(c).getSetActiveAccount(accountID);
            OnAppUserManager.getInstance(c).getUser(true, account);
            OnAppService service = OnAppRequester.provideService(c, account);
            // The backup id is sent as its decimal string, so an id of 42 becomes "42".
            service.convertBackup(String.format("%d", mBackup.getId()), convertModel);
            return null;
        }

        @Override
        protected void onException(final Exception e) throws RuntimeException {
            // Any exception from the failure handler is dropped here so it does not escape the
            // callback.
            try {
                onActionFailed(e);
            } catch(Exception e2) {}
        }

        @Override
        public void onSuccess(Void result) {
           // If completion handling throws, for example because the fragment does not implement
           // ActionNotifier, the failure path runs and shows a failure dialog even though the
           // request itself succeeded.
           try {
               onBackupConvertCompleted();
           } catch(Exception e) {
            onActionFailed(e);
           }
        }
        @Override
        protected void onFinally() throws RuntimeException {
            // Clears the reference when the task ends, whether it succeeded or failed.
            mBackupConvertTask = null;
        }
    }
}
