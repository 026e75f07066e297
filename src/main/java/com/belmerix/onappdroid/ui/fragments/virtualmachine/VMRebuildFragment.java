/*
 * Shows a form for rebuilding one virtual machine from a template the user picks. On start, a
 * background task looks up the active account and user, then requests the template list and the
 * user's limits. While it runs only the progress bar shows. On success the spinner is filled with
 * templates; on failure an error panel with a retry button appears, or authorisation failures are
 * passed to the application. The rebuild button starts a RebuildVirtualMachineAction, and its
 * completion callback shows a confirmation dialog and then closes the activity.
 */
package com.belmerix.onappdroid.ui.fragments.virtualmachine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belmerix.onappdroid.OnApp;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.models.OnAppTemplates;
import com.belmerix.onappdroid.models.OnAppTemplatesLimits;
import com.belmerix.onappdroid.models.OnAppUserLimits;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppService;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.ui.adapters.TemplateSpinnerAdapter;
import com.belmerix.onappdroid.ui.fragments.actions.BaseAction;
import com.belmerix.onappdroid.ui.fragments.actions.RebuildVirtualMachineAction;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;
import com.belmerix.onappdroid.util.ViewUtils;

import java.util.List;

/**
 * Implements ActionNotifier so it can receive the completion of the rebuild action it creates.
 * mRebuildLoadTask holds the running load task, or null when there is none.
 */
public class VMRebuildFragment extends SherlockFragment implements BaseAction.ActionNotifier {

	// Dynamic properties
	private BaseAction						mActiveAction;
	private LinearLayout					mRebuildForm;
	private Spinner							mTemplateSpinner;
	private ProgressBar						mProgressView;
	private View							mFailedView;
	private SafeAsyncTask<OnAppTemplatesLimits> mRebuildLoadTask;
	private OnAppVirtualMachines.OnAppVirtualMachine mMachine;

	/**
	 * Used by the system to restore the form; the machine comes from the arguments.
	 */
	public VMRebuildFragment() {
	}

	/**
	 * Stores the machine in the arguments under "VIRTUAL_MACHINE" as well as in the field. When
	 * the system recreates the fragment through the empty constructor, onCreate reads it back from
	 * there.
	 */
	public VMRebuildFragment(OnAppVirtualMachines.OnAppVirtualMachine machine) {
		mMachine = machine;
		Bundle args = new Bundle();
		args.putSerializable("VIRTUAL_MACHINE", machine);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained across configuration changes, so mMachine survives a rotation; the argument it
		// is read from survives the process being killed.
		setRetainInstance(true);
		// Both constructors end with mMachine read from this argument. The machine-taking
		// constructor must have been used at some point, or getArguments() has no such entry.
		mMachine = (OnAppVirtualMachines.OnAppVirtualMachine) getArguments().getSerializable("VIRTUAL_MACHINE");
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each start begins a new load. onStop cancels it, so returning to the screen refreshes
		// the templates.
		startRebuildLoadTask();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mRebuildLoadTask != null) {
			mRebuildLoadTask.cancel(true);
			mRebuildLoadTask = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Context context = getSherlockActivity();
		final View rootView = inflater.inflate(R.layout.vm_rebuild_view, container, false);
		mRebuildForm = (LinearLayout) rootView.findViewById(R.id.vm_rebuild_form);
		mTemplateSpinner = (Spinner) rootView.findViewById(R.id.vm_rebuild_template_select);
		mProgressView = (ProgressBar) rootView.findViewById(R.id.progress_view);
		mFailedView = rootView.findViewById(R.id.progress_failed_view);

		// Moves the form up by the header padding, e.g. a top padding of 24px with a 16px offset
		// leaves 8px.
		int topOffset = context.getResources().getDimensionPixelOffset(R.dimen.list_header_top_padding);
		mRebuildForm.setPadding(mRebuildForm.getPaddingLeft(), mRebuildForm.getPaddingTop() - topOffset,
				mRebuildForm.getPaddingRight(), mRebuildForm.getPaddingBottom());

		final Button retryButton = (Button) rootView.findViewById(R.id.progress_failed_retry);
		retryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Retry runs the same path as onStart: loading view first, then a fresh task.
				startRebuildLoadTask();
			}

		});

		final Button rebuildButton = (Button) rootView.findViewById(R.id.vm_rebuild_rebuild);
		rebuildButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				OnAppTemplates selectedTemplate = (OnAppTemplates) mTemplateSpinner.getSelectedItem();
				// Uses the template the spinner currently shows. The fragment itself is passed as
				// the notifier.
				mActiveAction = new RebuildVirtualMachineAction(VMRebuildFragment.this, mMachine,
						selectedTemplate.getImageTemplate());
				mActiveAction.executeAction();
			}

		});

		return rootView;
	}

	// Rebuild data loading

	private void startRebuildLoadTask() {
		showLoading(true);
		// Replaces the field without cancelling a task that may still be running. onFinally's
		// identity check keeps a stale task from clearing the new reference.
		mRebuildLoadTask = new OnAppRebuildDataLoadTask();
		mRebuildLoadTask.execute();
	}

	private void showFailed(boolean fail) {
		// With fail true, only the error panel is visible and the progress bar and form are
		// hidden.
		ViewUtils.setGone(mFailedView, !(fail));
		ViewUtils.setGone(mProgressView, fail);
		ViewUtils.setGone(mRebuildForm, fail);
	}

	private void showLoading(boolean loading) {
		// Refreshes the options menu so it can reflect the loading state.
		getSherlockActivity().invalidateOptionsMenu();

		ViewUtils.setGone(mProgressView, !loading);
		ViewUtils.setGone(mRebuildForm, loading);
		// Every loading change hides the error panel, including the switch back to the form.
		ViewUtils.setGone(mFailedView, true);
	}

	private class OnAppRebuildDataLoadTask extends SafeAsyncTask<OnAppTemplatesLimits> {

		@Override
		public OnAppTemplatesLimits call() throws Exception {
			Context context = getSherlockActivity();
			SharedPreferences settings = context.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE);
			// The active account id comes from the "OnAppLogin" preferences, or -1 when none has
			// been saved. It selects the account, then the user, whose id the limits request
			// needs.
			int accountID = settings.getInt("activeAccountID", -1);
			OnAppAccount account = OnAppAccountManager.getInstance(context).getSetActiveAccount(accountID);
			OnAppProfile.OnAppUser user = OnAppUserManager.getInstance(context).getUser(true, account);

			OnAppService service = OnAppRequester.provideService(context, account);
			List<OnAppTemplates> templates = service.getTemplates();
			// The user id is sent as a decimal string, e.g. 42 becomes "42".
			OnAppUserLimits limits = service.getUserLimits(String.format("%d", user.getId()));

			OnAppTemplatesLimits data = new OnAppTemplatesLimits();
			data.setTemplates(templates);
			data.setLimits(limits);

			return data;
		}

		@Override
		protected void onException(Exception exception) throws RuntimeException {
			// If reporting the failure throws in turn, that exception is caught and dropped here.
			try {
				onTaskFailed(exception);
			} catch (Exception e) {

			}
		}

		@Override
		public void onSuccess(OnAppTemplatesLimits rebuildData) {
			try {
				// An exception while filling the spinner goes through the same failure path, so
				// the error panel shows instead.
				onRebuildLoadTaskFinished(rebuildData);
			} catch (Exception e) {
				onTaskFailed(e);
			}
		}

		@Override
		protected void onFinally() throws RuntimeException {
			// Clears the field whether the load succeeded, failed or was cancelled, so onStop does
			// not cancel a finished task.
			// A cancelled task finishing after a new one started leaves the new one in place.
			if (mRebuildLoadTask == this) {
				mRebuildLoadTask = null;
			}
		}
	}

	private void onRebuildLoadTaskFinished(OnAppTemplatesLimits rebuildData) {
		showLoading(false);

		// Looks the spinner up again inside the form before attaching the loaded templates.
		mTemplateSpinner = (Spinner) mRebuildForm.findViewById(R.id.vm_rebuild_template_select);
		mTemplateSpinner.setAdapter(new TemplateSpinnerAdapter(getSherlockActivity(), rebuildData.getTemplates()));
		// Preselects the first template in the list.
		mTemplateSpinner.setSelection(0);
	}

	private void onTaskFailed(Exception e) {
		// Prints the wrapped cause when there is one, otherwise the exception itself.
		Throwable cause = e.getCause() != null ? e.getCause() : e;
		cause.printStackTrace();

		// isAuthError matches the exception or its direct cause. In that case the failed view is
		// never shown and the application handles the sign-in failure.
		if (OnAppLoginUtil.isAuthError(e)) {
			OnApp onApp = (OnApp) getSherlockActivity().getApplication();
			onApp.failedAuthentication();
			return;
		} else {
			TextView textView = (TextView) mFailedView.findViewById(R.id.progress_failed_text);
			// The message shown is the one getErrorMessage picks for the exception's type.
			textView.setText(OnAppLoginUtil.getErrorMessage(getSherlockActivity(), e));

			showFailed(true);
		}
	}

	@Override
	public void onActionCompleted() {
		Context context = getSherlockActivity();
		String title = context.getResources().getString(R.string.rebuild_vm_scheduled);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(context.getResources().getString(R.string.rebuild_vm_completed_detailed));
		// OK is the dialog's only button. Pressing it finishes the host activity, leaving the
		// rebuild screen once the rebuild is scheduled.
		builder.setNegativeButton(context.getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				getSherlockActivity().finish();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

}
