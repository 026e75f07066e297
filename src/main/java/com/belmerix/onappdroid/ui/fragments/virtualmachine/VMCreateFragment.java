/*
 * Loads the image templates and the active user's resource limits in the background, then fills a
 * form for creating a virtual machine. RAM, CPU, priority, disk and swap are each shown as a
 * seekbar paired with a text field, and both edit one shared MutableInt. The flow runs: onStart
 * starts the load task, and a successful load calls onCreateLoadTaskFinished, which seeds values
 * from the first template and wires the listeners. Choosing another template resets the RAM and
 * disk minimums and shows or hides swap. The create button checks the label and hostname, builds
 * an OnAppVMCreate from the shared values and checkboxes, and runs CreateVirtualMachineAction.
 */
package com.belmerix.onappdroid.ui.fragments.virtualmachine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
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
import com.belmerix.onappdroid.models.OnAppVMCreate;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppService;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.ui.adapters.TemplateSpinnerAdapter;
import com.belmerix.onappdroid.ui.fragments.actions.BaseAction;
import com.belmerix.onappdroid.ui.fragments.actions.CreateVirtualMachineAction;
import com.belmerix.onappdroid.util.GenericDialog;
import com.belmerix.onappdroid.util.MutableInt;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;
import com.belmerix.onappdroid.util.ViewUtils;

import java.util.List;

/**
 * Shows exactly one of three areas at a time: the loading spinner, the form, or the failure view
 * with its retry button.
 */
public class VMCreateFragment extends SherlockFragment implements
		BaseAction.ActionNotifier {
	/**
	 * Holds the load task that is currently running, so onStop can cancel it; onFinally clears it
	 * once that task ends.
	 */
	private SafeAsyncTask<OnAppTemplatesLimits> mCreateLoadTask;
	private BaseAction mActiveAction;

	private LinearLayout mCreateForm;
	private View mFailedView;
	private ProgressBar mProgressView;
	private Spinner mTemplateSpinner;
	
	/**
	 * These values are shared by the seekbar listener, the editor listener and
	 * prepareCreateModelForSubmission. They stay null until the first load finishes. When
	 * mSwapCurrent is -1, the swap field is hidden and no swap size is sent.
	 */
	MutableInt mRamCurrent;
	MutableInt mCPUCurrent;
	MutableInt mPriorityCurrent;
	MutableInt mDiskCurrent;
	MutableInt mTemplateId;
	MutableInt mSwapCurrent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the fragment instance, and so these fields, across activity recreation; the views
		// are still inflated again in onCreateView.
		setRetainInstance(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so coming back to the screen reloads the templates and limits and
		// reseeds every value to its minimum.
		startCreateLoadTask();
	}

	@Override
	public void onStop() {
		super.onStop();

		// cancel(true) may interrupt the request; clearing the field here and in onFinally means
		// no finished task is cancelled twice.
		if (mCreateLoadTask != null) {
			mCreateLoadTask.cancel(true);
			mCreateLoadTask = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Context c = getSherlockActivity();
		View view = inflater.inflate(R.layout.vm_create_view, container,
				false);

		mCreateForm = (LinearLayout) view.findViewById(R.id.vm_create_form);
		mTemplateSpinner = (Spinner) view.findViewById(R.id.vm_create_template_select);
		mProgressView = (ProgressBar) view.findViewById(R.id.progress_view);
		mFailedView = view.findViewById(R.id.progress_failed_view);

		// Pulls the form up by the list header's top padding, removing that much space from the
		// form's top padding.
		int topOffset = c.getResources().getDimensionPixelOffset(R.dimen.list_header_top_padding);
		mCreateForm.setPadding(
				mCreateForm.getPaddingLeft(),
				mCreateForm.getPaddingTop() - topOffset,
				mCreateForm.getPaddingRight(),
				mCreateForm.getPaddingBottom());
		
		Button createButton = (Button) view.findViewById(R.id.vm_create_create);
		createButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				EditText labelField = (EditText) mCreateForm.findViewById(R.id.create_vm_label);
				EditText hostnameField = (EditText) mCreateForm.findViewById(R.id.create_vm_hostname);
				
				// Trimming means whitespace-only input also counts as empty; either empty field
				// shows a dialog and nothing is sent.
				if (labelField.getText().toString().trim().equals("") ||
						hostnameField.getText().toString().trim().equals("")) {
					final Context c = getSherlockActivity();
	    			GenericDialog.showDialog(c,
	    					c.getResources().getString(R.string.create_vm), 
	    					c.getResources().getString(R.string.create_vm_validation_failure),
	    					c.getResources().getString(R.string.okay));
				} else {
					mActiveAction = new CreateVirtualMachineAction(VMCreateFragment.this,
							prepareCreateModelForSubmission());
					mActiveAction.executeAction();
				}
			}
		});
		
		Button retryButton = (Button) view.findViewById(R.id.progress_failed_retry);
		retryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startCreateLoadTask();
			}
		});

		return view;
	}

	/**
	 * Copies the shared values into the request as they stand, so the form must have finished
	 * loading first. Each checkbox becomes 1 when checked and 0 otherwise.
	 */
	private OnAppVMCreate prepareCreateModelForSubmission() {
		EditText labelField = (EditText) mCreateForm.findViewById(R.id.create_vm_label);
		EditText hostnameField = (EditText) mCreateForm.findViewById(R.id.create_vm_hostname);
		CheckBox ipAssignBox = (CheckBox) mCreateForm.findViewById(R.id.vm_create_ip_assign);
		CheckBox requiredBuildBox = (CheckBox) mCreateForm.findViewById(R.id.vm_create_build);
		CheckBox startupBox = (CheckBox) mCreateForm.findViewById(R.id.vm_create_startup);
		
		OnAppVMCreate create = new OnAppVMCreate();
		create.getVirtualMachine().setLabel(labelField.getText().toString());
		create.getVirtualMachine().setHostname(hostnameField.getText().toString());
		create.getVirtualMachine().setTemplateId(mTemplateId.intValue());
		create.getVirtualMachine().setMemory(mRamCurrent.intValue());
		create.getVirtualMachine().setCpus(mCPUCurrent.intValue());
		create.getVirtualMachine().setCpuShares(mPriorityCurrent.intValue());
		create.getVirtualMachine().setPrimaryDiskSize(mDiskCurrent.intValue());
		// A value of -1 marks a Windows template, for which no swap size is set.
		if (mSwapCurrent.intValue() > -1)
			create.getVirtualMachine().setSwapDiskSize(mSwapCurrent.intValue());
		
		create.getVirtualMachine().setRequiredIpAddressAssignment(ipAssignBox.isChecked() ? 1 : 0);
		create.getVirtualMachine().setRequiredVirtualMachineBuild(requiredBuildBox.isChecked() ? 1 : 0);
		create.getVirtualMachine().setRequiredVirtualMachineStartup(startupBox.isChecked() ? 1 : 0);
		
		return create;
	}

	private void onCreateLoadTaskFinished(final OnAppTemplatesLimits createData) {
		showLoading(false);

		mTemplateSpinner.setSelection(0);
		// An empty template list throws here; onSuccess catches that and shows the failure view.
		OnAppTemplates activeTemplate = createData.getTemplates().get(0);
		
		// Seed the initial values
		mTemplateId = new MutableInt(activeTemplate.getImageTemplate().getId());
		
		final int ramMax = createData.getLimits().getLimits().getMemory();
		final int ramMin = activeTemplate.getImageTemplate().getMinMemorySize();
		mRamCurrent = new MutableInt(ramMin);
		
		final int cpuMax = createData.getLimits().getLimits().getCpus();
		final int cpuMin = 1;
		mCPUCurrent = new MutableInt(cpuMin);
		
		// Caps priority at 100 even when the account allows more; for example, a limit of 250
		// gives a range of 1 to 100.
		final int priorityMax = Math.min(createData.getLimits().getLimits().getCpuShares(), 100);
		final int priorityMin = 1;
		mPriorityCurrent = new MutableInt(priorityMin);
		
		final int diskMax = createData.getLimits().getLimits().getPrimaryDiskSize();
		final int diskMin = activeTemplate.getImageTemplate().getMinDiskSize();
		mDiskCurrent = new MutableInt(diskMin);
		
		final int swapMax = createData.getLimits().getLimits().getSwapDiskSize();
		final int swapMin = 1;
		mSwapCurrent = new MutableInt(swapMin);
		
		// Setup the RAM field seekbar listeners and text fields
		final EditText ramText = (EditText) mCreateForm.findViewById(R.id.create_vm_ram).findViewById(R.id.seekbar_text);
		final SeekBar ramBar = (SeekBar) mCreateForm.findViewById(R.id.create_vm_ram).findViewById(R.id.field_seekbar);
		setupSeekBarTextField(ramBar, ramText, mRamCurrent, ramMin, ramMax);

		// Setup the CPU Core count
		final EditText cpuText = (EditText) mCreateForm.findViewById(R.id.create_vm_cpu).findViewById(R.id.seekbar_text);
		final SeekBar cpuBar = (SeekBar) mCreateForm.findViewById(R.id.create_vm_cpu).findViewById(R.id.field_seekbar);
		setupSeekBarTextField(cpuBar, cpuText, mCPUCurrent, cpuMin, cpuMax);
		
		// Setup the priority values
		final EditText priText = (EditText) mCreateForm.findViewById(R.id.create_vm_priority).findViewById(R.id.seekbar_text);
		final SeekBar priBar = (SeekBar) mCreateForm.findViewById(R.id.create_vm_priority).findViewById(R.id.field_seekbar);
		setupSeekBarTextField(priBar, priText, mPriorityCurrent, priorityMin, priorityMax);
		
		// Setup the Disk field seekbar listeners and text fields
		final EditText diskText = (EditText) mCreateForm.findViewById(R.id.create_vm_disk).findViewById(R.id.seekbar_text);
		final SeekBar diskBar = (SeekBar) mCreateForm.findViewById(R.id.create_vm_disk).findViewById(R.id.field_seekbar);
		setupSeekBarTextField(diskBar, diskText, mDiskCurrent, diskMin, diskMax);
		
		// Setup the SWAP field seekbar listeners and text fields
		final EditText swapText = (EditText) mCreateForm.findViewById(R.id.create_vm_swap).findViewById(R.id.seekbar_text);
		final SeekBar swapBar = (SeekBar) mCreateForm.findViewById(R.id.create_vm_swap).findViewById(R.id.field_seekbar);
		setupSeekBarTextField(swapBar, swapText, mSwapCurrent, swapMin, swapMax);
		// Runs after the swap seekbar is set up, so a Windows first template ends up with swap
		// hidden and its value at -1.
		toggleSwapField(activeTemplate, swapBar, swapText, mSwapCurrent, swapMin, swapMax);
		
		// Get the template spinner and setup the adapter
		mTemplateSpinner = (Spinner) mCreateForm.findViewById(R.id.vm_create_template_select);
		
		mTemplateSpinner.setAdapter(new TemplateSpinnerAdapter(getSherlockActivity(),
				createData.getTemplates()));
		// On each selection, disk and RAM are reset to the new template's minimums and their
		// seekbars get new ranges. CPU and priority keep their values. Swap is only reseeded when
		// it was hidden before.
		mTemplateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position,
					long id) {
				OnAppTemplates template = createData.getTemplates().get(position);
				mTemplateId.setValue(template.getImageTemplate().getId());
				
				final int ramMin = template.getImageTemplate().getMinMemorySize();
				final int diskMin = template.getImageTemplate().getMinDiskSize();
				mDiskCurrent.setValue(diskMin);
				mRamCurrent.setValue(ramMin);

				setupSeekBarTextField(diskBar, diskText, mDiskCurrent, diskMin, diskMax);
				setupSeekBarTextField(ramBar, ramText, mRamCurrent, ramMin, ramMax);
				toggleSwapField(template, swapBar, swapText, mSwapCurrent, swapMin, swapMax);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
			
		});
	}
	
	/**
	 * The operating system is compared to "windows" with case ignored. Hiding the field stores -1.
	 * Showing it again restores swapMin and rebinds the bar only when the value was -1; otherwise
	 * the user's swap stays as it was.
	 */
	private void toggleSwapField(OnAppTemplates template, SeekBar swapBar, EditText swapText, MutableInt swapValue, int swapMin, int swapMax) {
		if (template.getImageTemplate().getOperatingSystem().equalsIgnoreCase("windows")) {
			ViewUtils.setGone(swapText, true);
			ViewUtils.setGone(swapBar, true);
			swapValue.setValue(-1);
		} else {
			ViewUtils.setGone(swapText, false);
			ViewUtils.setGone(swapBar, false);
			if (swapValue.intValue() == -1) {
				swapValue.setValue(swapMin);
				setupSeekBarTextField(swapBar, swapText, swapValue, swapMin, swapMax);
			}
		}
	}

	/**
	 * The seekbar counts from 0, so progress is offset by min. For example, with min 512 and max
	 * 2048, setMax gets 1536 and a value of 1024 becomes progress 512. Both listeners are removed
	 * first, so the setProgress and setText below don't trigger listeners still bound to the old
	 * min.
	 */
	private void setupSeekBarTextField(SeekBar seekBar, EditText text,
			MutableInt value, int min, int max) {
		seekBar.setOnSeekBarChangeListener(null);
		text.setOnEditorActionListener(null);

		seekBar.setMax(max - min);
		seekBar.setProgress(value.intValue() - min);
		seekBar.setOnSeekBarChangeListener(setSeekBarListener(value, min, text));

		text.setText(value.toString());
		text.setOnEditorActionListener(setEditorListener(value, min, max,
				seekBar));
	}

	private SeekBar.OnSeekBarChangeListener setSeekBarListener(final MutableInt value,
			final int minValue, final EditText textField) {
		return new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Reads the progress from the bar and adds min back. This also runs for changes
				// made in code, such as the setProgress after a typed entry, because fromUser is
				// not checked.
				value.setValue(seekBar.getProgress() + minValue);
				textField.setText(String.format("%d", value.intValue()));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
	}

	private TextView.OnEditorActionListener setEditorListener(
			final MutableInt value, final int minValue, final int maxValue,
			final SeekBar seekBar) {
		return new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId,
					KeyEvent event) {
				// Accepts the search, done and next IME actions, or a hardware Enter key press (on
				// key down only).
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_NEXT
						|| (event != null
								&& event.getAction() == KeyEvent.ACTION_DOWN && event
								.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					try {
						// Non-numeric text throws and lands in the empty catch. A number outside
						// min..max is ignored. In both cases the lines after the try reset the bar
						// and the text to the stored value; for example, with a range of 1 to 8,
						// typing 12 puts the old value back.
						int textNum = Integer.valueOf(textView.getText()
								.toString());
						if (textNum <= maxValue && textNum >= minValue) {
							value.setValue(textNum);
						}

						// Turning focusability off and on again drops focus from the field and
						// still lets it be tapped later.
						textView.setFocusableInTouchMode(false);
						textView.setFocusable(false);
						textView.setFocusableInTouchMode(true);
						textView.setFocusable(true);

						// Hide keyboard
						InputMethodManager imm = (InputMethodManager) getSherlockActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(textView.getWindowToken(),
								0);
					} catch (Exception e) {
					}

					seekBar.setProgress(value.intValue() - minValue);
					textView.setText(String.format("%d", value.intValue()));
				}

				// Returning false lets the framework's default handling of the action run as well.
				return false;
			}
		};
	}

	/**
	 * Runs two requests one after the other with the active account's service: the template list,
	 * then the limits for the user's id given as a decimal string. Both results go back in one
	 * OnAppTemplatesLimits. The account id comes from the "OnAppLogin" preferences, with -1 when
	 * it is missing.
	 */
	private class OnAppCreateDataLoadTask extends
			SafeAsyncTask<OnAppTemplatesLimits> {
		@Override
		public OnAppTemplatesLimits call() throws Exception {
			Context c = getSherlockActivity();
			int accountID = c.getSharedPreferences("OnAppLogin",
					Context.MODE_PRIVATE).getInt("activeAccountID", -1);
			OnAppAccount account = OnAppAccountManager.getInstance(c)
					.getSetActiveAccount(accountID);
			OnAppProfile.OnAppUser user = OnAppUserManager.getInstance(c).getUser(true,
					account);

			OnAppService service = OnAppRequester.provideService(c, account);

			// Fire the template request
			List<OnAppTemplates> templates = service.getTemplates();

			// Fire the user limits request
			OnAppUserLimits limits = service.getUserLimits(String.format("%d",
					user.getId()));

			OnAppTemplatesLimits data = new OnAppTemplatesLimits();
			data.setTemplates(templates);
			data.setLimits(limits);

			return data;
		}

		@Override
		protected void onException(Exception e) throws RuntimeException {
			// Any exception thrown while reporting the failure is dropped.
			try {
				onTaskFailed(e);
			} catch (Exception e2) {
			}
		}

		@Override
		public void onSuccess(OnAppTemplatesLimits createData) {
			try {
				// Errors while filling the form, such as an empty template list, are shown as load
				// failures instead of crashing.
				onCreateLoadTaskFinished(createData);
			} catch (Exception e) {
				onTaskFailed(e);
			}
		}

		@Override
		protected void onFinally() throws RuntimeException {
			// Clearing the field lets onStop tell whether a task is still running.
			// A cancelled task finishing after a new one started leaves the new one in place.
			if (mCreateLoadTask == this) {
				mCreateLoadTask = null;
			}
		}
	}

	@Override
	public void onActionCompleted() {
		Context c = getSherlockActivity();
		
		String title = c.getResources().getString(R.string.create_vm_scheduled);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(title);
		builder.setMessage(c.getResources().getString(R.string.create_vm_completed_detailed));
		builder.setNegativeButton(c.getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
			
			@Override
		    public void onClick(DialogInterface dialog, int id) {
		        getSherlockActivity().finish();
		    }
		});
		   
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void onTaskFailed(Exception e) {
		// Logs the cause when there is one, or else the exception itself. The auth check and the
		// message use the original exception.
		Throwable cause = e.getCause() != null ? e.getCause() : e;
		cause.printStackTrace();

		// Authentication errors go to the application instead of the retry view; any other error
		// shows its message with the retry button.
		if (OnAppLoginUtil.isAuthError(e)) {
			OnApp app = (OnApp) getSherlockActivity().getApplication();
			app.failedAuthentication();
		} else {
			TextView view = (TextView) mFailedView
					.findViewById(R.id.progress_failed_text);
			view.setText(OnAppLoginUtil.getErrorMessage(
					getSherlockActivity(), e));
			showFailed(true);
		}
	}

	/**
	 * The loading view appears before the task starts. The new task replaces the field, so onStop
	 * cancels this one.
	 */
	private void startCreateLoadTask() {
		showLoading(true);
		mCreateLoadTask = new OnAppCreateDataLoadTask();
		mCreateLoadTask.execute();
	}

	private void showFailed(boolean show) {
		ViewUtils.setGone(mFailedView, !show);
		ViewUtils.setGone(mProgressView, show);
		ViewUtils.setGone(mCreateForm, show);
	}

	private void showLoading(boolean show) {
		// Asks the activity to rebuild its options menu on each switch into or out of loading.
		getSherlockActivity().invalidateOptionsMenu();

		ViewUtils.setGone(mProgressView, !show);
		ViewUtils.setGone(mCreateForm, show);
		// Any earlier failure view is always hidden, both when loading starts and when it ends.
		ViewUtils.setGone(mFailedView, true);
	}
}
