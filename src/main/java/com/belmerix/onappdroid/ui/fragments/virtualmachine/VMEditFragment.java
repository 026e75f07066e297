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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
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
import com.belmerix.onappdroid.models.OnAppVMEdit;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppService;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.ui.fragments.actions.BaseAction;
import com.belmerix.onappdroid.ui.fragments.actions.EditVirtualMachineAction;
import com.belmerix.onappdroid.util.MutableInt;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;
import com.belmerix.onappdroid.util.ViewUtils;

import java.util.List;

/**
 * A fragment for editing virtual machines.
 * 
 */
public class VMEditFragment extends SherlockFragment implements BaseAction.ActionNotifier {
	/** The virtual machine. */
	private OnAppVirtualMachines.OnAppVirtualMachine mMachine;

    /** The active action. */
    private BaseAction mActiveAction;

    /** Current RAM value used */
	MutableInt mRamCurrent;
	
	/** Current CPU count */
	MutableInt mCPUCurrent;
	
	/** Current Priority used */
	MutableInt mPriorityCurrent;

    /** The UI main element */
    private LinearLayout mEditForm;

    /** Progress View shown while loading */
    private ProgressBar mProgressView;

    /** Error UI shown if loading failed */
    private View mFailedView;
    
    /**
     * The task loading templates and limits.
     */
    private SafeAsyncTask<OnAppTemplatesLimits> mEditLoadTask;
    
	/**
	 * Used by the system to restore the form; the machine comes from the arguments.
	 */
	public VMEditFragment() {
	}

	/**
	 * Instantiates a new VM edit form.
	 * 
	 * @param machine the vm to work with
	 */
	public VMEditFragment(OnAppVirtualMachines.OnAppVirtualMachine machine) {
		// Retaining the instance keeps this machine across rotation, as the framework does not
		// re-run this constructor then; the argument keeps it after the process was killed.
		mMachine = machine;
		Bundle args = new Bundle();
		args.putSerializable("VIRTUAL_MACHINE", machine);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		mMachine = (OnAppVirtualMachines.OnAppVirtualMachine) getArguments().getSerializable("VIRTUAL_MACHINE");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The load runs on every start, so returning to the screen reloads templates and limits.
		startEditLoadTask();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		if (mEditLoadTask != null) {
			// Cancelled on stop so the task does not touch views of a stopped fragment; the next
			// start begins a fresh load.
			mEditLoadTask.cancel(true);
			mEditLoadTask = null;
		}
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Context context = getSherlockActivity();
		
		View view = inflater.inflate(R.layout.vm_edit_view, container, false);
		mEditForm = (LinearLayout) view.findViewById(R.id.vm_edit_form);
		mProgressView = (ProgressBar) view.findViewById(R.id.progress_view);
		mFailedView =  view.findViewById(R.id.progress_failed_view);

        // offset the list header top padding.
        int topOffset = context.getResources().getDimensionPixelOffset(R.dimen.list_header_top_padding);
        // Pulls the form up by the header padding so it sits flush under the header.
        mEditForm.setPadding(mEditForm.getPaddingLeft(), mEditForm.getPaddingTop() - topOffset,
                mEditForm.getPaddingRight(), mEditForm.getPaddingBottom());
        
        Button editButton = (Button) view.findViewById(R.id.vm_edit_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		EditText labelField = (EditText) mEditForm.findViewById(R.id.edit_vm_label);
        		OnAppVMEdit edit = new OnAppVMEdit();
        		edit.getVirtualMachine().setLabel(labelField.getText().toString());
    			// The three counters are created only when loading succeeds, so pressing this
    			// before that throws on null.
    			edit.getVirtualMachine().setMemory(mRamCurrent.intValue());
    			edit.getVirtualMachine().setCpus(mCPUCurrent.intValue());
    			edit.getVirtualMachine().setCpuShares(mPriorityCurrent.intValue());
        		// Only the changed fields are sent in a new edit object; the original machine
        		// identifies the target.
        		mActiveAction = new EditVirtualMachineAction(VMEditFragment.this, mMachine, edit);
        		mActiveAction.executeAction();
        	}
        });
        
        Button retryButton = (Button) view.findViewById(R.id.progress_failed_retry);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startEditLoadTask();
			}
		});

        return view;
	}
	
	/**
	 * Starts the EditLoadTask.
	 */
	private void startEditLoadTask() {
		showLoading(true);
		mEditLoadTask = new OnAppEditDataLoadTask();
		mEditLoadTask.execute();
	}

	private void showFailed(boolean show) {
		// true shows only the error view and hides both the progress bar and the form.
		ViewUtils.setGone(mFailedView, !show);
		ViewUtils.setGone(mProgressView, show);
		ViewUtils.setGone(mEditForm, show);
	}

	/**
	 * Shows the loading screen while loading templates and limits.
	 * @param loading the flag with loading screen state
	 */
	private void showLoading(boolean loading) {
		// Rebuilds the options menu so its items can reflect the loading state.
		getSherlockActivity().invalidateOptionsMenu();
		ViewUtils.setGone(mProgressView, !loading);
		ViewUtils.setGone(mEditForm, loading);
		ViewUtils.setGone(mFailedView, true);
	}

    /**
     * Loads the templates and the user limits needed by the edit form
     * using the onapp API.
     */
    private class OnAppEditDataLoadTask extends SafeAsyncTask<OnAppTemplatesLimits> {
        @Override
        public OnAppTemplatesLimits call() throws Exception {
        	// get context
			Context context = getSherlockActivity();
			
			// get the currently logged in account
			int accountID = context.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE).getInt("activeAccountID", -1);
			// -1 is the default when no account ID has been stored.
			OnAppAccount account = OnAppAccountManager.getInstance(context).getSetActiveAccount(accountID);
			
			// get user object
			OnAppProfile.OnAppUser user = OnAppUserManager.getInstance(context).getUser(true, account);
			
			// get requester
			OnAppService service = OnAppRequester.provideService(context, account);
			
			List<OnAppTemplates> templates = service.getTemplates();
			// The user ID is sent to the limits request as its decimal string.
			OnAppUserLimits limits = service.getUserLimits(String.format("%d", user.getId()));
			OnAppTemplatesLimits data = new OnAppTemplatesLimits();
			data.setTemplates(templates);
			data.setLimits(limits);
			
            return data;
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            try {
        		// Errors from the failure handler itself are swallowed so the task can still
        		// finish.
        		onTaskFailed(e);
            } catch (Exception ignored) { }
        }

        @Override
        public void onSuccess(OnAppTemplatesLimits editData) {
            try {
            	onEditLoadTaskFinished(editData);
            } catch (Exception e) {
            	// A failure while filling the form, such as a missing template, is shown like a
            	// load failure.
            	onTaskFailed(e);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
        	// Cleared on every outcome so a later stop does not cancel a finished task.
        	// A cancelled task finishing after a new one started leaves the new one in place.
        	if (mEditLoadTask == this) {
        		mEditLoadTask = null;
        	}
        }
    }
    
    /**
     * Finishes the load task and makes sure the data shows up.
     */
    private void onEditLoadTaskFinished(OnAppTemplatesLimits editData) {
    	showLoading(false);
    	
    	// fill out label editor
    	EditText labelField = (EditText) mEditForm.findViewById(R.id.edit_vm_label);
    	labelField.setText(mMachine.getLabel());
    	
    	// get ram limit values
    	OnAppTemplates vmTemplate = OnAppTemplates.findTemplateWithId(editData.getTemplates(), mMachine.getTemplateId());
    	// The range always takes in the current value: a 2048 MB machine under a 1024 MB limit
    	// gets a maximum of 2048.
    	int ramMax = Math.max(editData.getLimits().getLimits().getMemory(), mMachine.getMemory());
    	int ramMin = Math.min(vmTemplate.getImageTemplate().getMinMemorySize(), mMachine.getMemory());
    	mRamCurrent = new MutableInt(mMachine.getMemory());
    	
    	// get cpu limit values
    	int cpuMax = Math.max(editData.getLimits().getLimits().getCpus(), mMachine.getCpus());
    	int cpuMin = 1;
    	mCPUCurrent = new MutableInt(mMachine.getCpus());
    	
    	// get shares(priority) limit values
    	int priorityMax = Math.min(
    			Math.max(editData.getLimits().getLimits().getCpuShares(), mMachine.getCpuShares()),
    			100);
    	int priorityMin = 1;
    	mPriorityCurrent = new MutableInt(mMachine.getCpuShares());
    	
    	// fill out ram slider
    	EditText ramText = (EditText)
    			mEditForm.findViewById(R.id.edit_vm_ram).findViewById(R.id.seekbar_text);
    	SeekBar ramBar = (SeekBar)
    			mEditForm.findViewById(R.id.edit_vm_ram).findViewById(R.id.field_seekbar);
		setupSeekBarTextField(ramBar, ramText,
				mRamCurrent, ramMin, ramMax);
    	
    	// fill out cpu slider
		EditText cpuText = (EditText)
    			mEditForm.findViewById(R.id.edit_vm_cpu).findViewById(R.id.seekbar_text);
    	SeekBar cpuBar = (SeekBar)
    			mEditForm.findViewById(R.id.edit_vm_cpu).findViewById(R.id.field_seekbar);
    	setupSeekBarTextField(cpuBar, cpuText,
    			mCPUCurrent, cpuMin, cpuMax);
    	
    	// fill out priority slider
    	EditText priText = (EditText)
    			mEditForm.findViewById(R.id.edit_vm_priority).findViewById(R.id.seekbar_text);
    	SeekBar priBar = (SeekBar)
    			mEditForm.findViewById(R.id.edit_vm_priority).findViewById(R.id.field_seekbar);
    	setupSeekBarTextField(priBar, priText,
    			mPriorityCurrent, priorityMin, priorityMax);
    }

    /**
     * Sets up a slider and text field pair.
     * @param bar The seekbar to set up.
     * @param field The textfield to set up.
     * @param value The mutable value container of the slider and text pair.
     * @param min The minimum number of the slider and text pair.
     * @param max The maximum number of the slider and text pair.
     */
    private void setupSeekBarTextField(SeekBar bar, EditText field, MutableInt value, int min, int max) {
    	bar.setOnSeekBarChangeListener(null);
    	field.setOnEditorActionListener(null);
    	// The bar runs from 0 to max - min and is offset by min; RAM 512..2048 gives a bar of
    	// 0..1536, and 1024 sits at 512.
    	bar.setMax(max - min);
    	bar.setProgress(value.intValue() - min);
    	// Listeners are cleared before the range is set and attached afterwards, so reuse on a
    	// reload does not fire the old listeners.
    	bar.setOnSeekBarChangeListener(setSeekBarListener(value, min, field));
    	field.setOnEditorActionListener(setEditorListener(value, min, max, bar));
    	field.setText(value.toString());
    	// The range and position are set again now that the listener is attached, which syncs the
    	// value and the text.
    	bar.setMax(max - min);
    	bar.setProgress(value.intValue() - min);
    }
    
    /**
     * Sets the slider listener.
     * 
     * @param value the mutable value that is tied to the slider
     * @param minValue the minimum value of the slider (not of the text field)
     * @param textField the text field bound to the slider
     * @return returns a slider listener object
     */
    private SeekBar.OnSeekBarChangeListener setSeekBarListener(final MutableInt value, final int minValue, final EditText textField) {
    	return new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// make sure text field is synced with slider
				value.setValue(seekBar.getProgress() + minValue);
				textField.setText(String.format("%d", value.intValue()));
			}
		};
	}
    
    /**
     * Sets the text field listener.
     * 
     * @param value the mutable value that is tied to the text field
     * @param minValue the minimum value of the slider (not of the text field)
     * @param maxValue the maximum value of the slider (not of the text field)
     * @param bar the slider bound to the text field
     * @return returns a text field listener object
     */
    private TextView.OnEditorActionListener setEditorListener(final MutableInt value, final int minValue, final int maxValue, final SeekBar bar) {
		return new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH ||
					actionId == EditorInfo.IME_ACTION_DONE ||
					actionId == EditorInfo.IME_ACTION_NEXT ||
					(keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
					keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					try {
						// Input that is not a number throws, which skips both the update and the
						// keyboard hiding.
						int textNum = Integer.valueOf(textView.getText().toString());
						// A number outside the range is ignored and the previous value stays.
						if (textNum <= maxValue && textNum >= minValue) {
							value.setValue(textNum);
						}
						
						// drop the focus and force the hiding of the soft keyboard
						textView.setFocusableInTouchMode(false);
						textView.setFocusable(false);
						textView.setFocusableInTouchMode(true);
						textView.setFocusable(true);
						
						InputMethodManager imm =
								(InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
					} catch (Exception ignored) { }
					
					// display in original form in any case
					bar.setProgress(value.intValue() - minValue);
					textView.setText(String.format("%d", value.intValue()));
				}
				
				// Returning false leaves the event to the default handling as well.
				return false;
			}
		};
	}
    
    /**
     * Handles a failed task: reports an authentication error to the application,
     * otherwise shows the retry view.
     * 
     * @param e The exception that failed.
     */
    private void onTaskFailed(Exception e) {
    	Throwable cause;
    	if (e.getCause() != null) {
    		cause = e.getCause();
    	} else {
    		cause = e;
    	}
    	// Only the trace of the cause is printed, but the auth check uses the original exception.
    	cause.printStackTrace();
    	// check for auth errors
    	if (OnAppLoginUtil.isAuthError(e)) {
    		OnApp app = (OnApp) getSherlockActivity().getApplication();
    		// Authentication failures go to the application instead of the retry view.
    		app.failedAuthentication();
    	} else {
    		// we failed, but it wasn't because we're not logged in.
    		// show retry menu so that they can try again.
    		TextView view = (TextView) mFailedView.findViewById(R.id.progress_failed_text);
    		view.setText(OnAppLoginUtil.getErrorMessage(getSherlockActivity(), e));
    		showFailed(true);
    	}
    }

    @Override
	public void onActionCompleted() {
    	final Context context = getSherlockActivity();
    	String title = context.getResources().getString(R.string.edit_vm_scheduled);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
		builder.setMessage(context.getResources().getString(R.string.edit_vm_completed_detailed));
		builder.setNegativeButton(
				context.getResources().getString(R.string.okay),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closing the dialog ends the hosting activity as well as this form.
						getSherlockActivity().finish();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
