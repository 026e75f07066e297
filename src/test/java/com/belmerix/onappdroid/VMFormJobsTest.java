/*
 * Tests creating, editing and rebuilding a VM through the VM list and its forms, and the rules
 * that those forms keep. Before each test the setup signs in, opens the VM list from the drawer
 * and keeps the drawer's controller, so that backToList can cycle its lifecycle and make the list
 * reload. Each form field pairs a seek bar with a text box, and the helpers read and type into
 * them. Results are checked both on screen and on the server, which is fetched directly through
 * the service with the signed-in account.
 */
package com.belmerix.onappdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.models.OnAppTemplates;
import com.belmerix.onappdroid.models.OnAppVMCreate;
import com.belmerix.onappdroid.models.OnAppVMEdit;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.ui.activities.DrawerActivity;
import com.belmerix.onappdroid.ui.fragments.actions.CreateVirtualMachineAction;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import standin.ControlPanelServer;

/** Jobs 10-12: create, edit and rebuild a VM from the VM list, and the form rules they rest on. */
public class VMFormJobsTest extends AppTestBase {

    /**
     * The controller is kept, rather than the activity alone, so that backToList can drive the
     * drawer's lifecycle.
     */
    private ActivityController<DrawerActivity> drawer;
    private ListView list;
    private OnAppAccount account;

    @Before
    public void openVirtualMachines() throws Exception {
        account = signIn();
        drawer = Robolectric.buildActivity(DrawerActivity.class).setup();
        ListView items = (ListView) drawer.get().findViewById(R.id.left_drawer);
        clickRow(items, rowWith(items, context().getString(R.string.vm_list_title)));
        settle();
        list = (ListView) drawer.get().findViewById(R.id.progress_list_view);
        // An index above 0 means the VM's row appeared, past the first row of the list.
        waitFor("the VM list", () -> rowWith(list, "web-01") > 0);
    }

    private static SherlockFragment shown(Activity activity, int container) {
        return (SherlockFragment) ((SherlockFragmentActivity) activity).getSupportFragmentManager().findFragmentById(container);
    }

    /** The VM list's create menu item, then the create form once its templates and limits are in. */
    private Activity openCreateForm() throws Exception {
        menuItem(shown(drawer.get(), R.id.content_frame), R.string.vm_create).invoke();
        Activity create = followStarted(drawer.get());
        // The template spinner gets its adapter only once the templates have loaded, which makes
        // it the signal that the form is ready.
        waitFor("the create form", () -> spinner(create, R.id.vm_create_template_select).getAdapter() != null);
        return create;
    }

    /** The row's more button, then the action of that title, then the screen it starts. */
    private Activity openAction(String vm, int action) throws Exception {
        // getView builds the row afresh, and clicking its more button opens the actions dialog
        // used below.
        list.getAdapter().getView(rowWith(list, vm), null, list).findViewById(R.id.virtual_machine_more).performClick();
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(actions).clickOnItem(rows(actions.getListView()).indexOf(context().getString(action)));
        return followStarted(drawer.get());
    }

    /** Back on the list the drawer comes to the front again, which reloads it. */
    private void backToList() throws Exception {
        // Goes through the same lifecycle steps as returning from a child screen, which makes the
        // drawer reload its list.
        drawer.pause().stop().restart().start().resume();
        settle();
    }

    private static Spinner spinner(Activity a, int id) {
        return (Spinner) a.findViewById(id);
    }

    private static SeekBar bar(Activity a, int field) {
        // Each form field is a nested layout, so the seek bar and the text box are looked up
        // inside the field's own view.
        return (SeekBar) a.findViewById(field).findViewById(R.id.field_seekbar);
    }

    private static EditText text(Activity a, int field) {
        return (EditText) a.findViewById(field).findViewById(R.id.seekbar_text);
    }

    private static String value(Activity a, int field) {
        return text(a, field).getText().toString();
    }

    /** Types into a field's text and presses the keyboard's done key. */
    private static void enter(Activity a, int field, String typed) {
        text(a, field).setText(typed);
        // The done key makes the field take the typed text, clamp it and move the bar to match.
        text(a, field).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Picks the template of that label; the spinner reports the pick on its next layout. */
    private static void pick(Spinner templates, String label) {
        for (int i = 0; i < templates.getCount(); i++) {
            if (((OnAppTemplates) templates.getItemAtPosition(i)).getImageTemplate().getLabel().equals(label)) {
                templates.setSelection(i);
                // Idling the main looper for 100 ms runs the layout that reports the selection to
                // the form.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return;
            }
        }
        throw new AssertionError("no template " + label);
    }

    private static AlertDialog awaitDialog(int title) throws Exception {
        String expected = context().getString(title);
        // A null check comes first because there may be no dialog yet.
        waitFor(expected, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && expected.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses the OK of the dialog telling the action was scheduled. */
    private static void acknowledge(int title) throws Exception {
        // The OK of this acknowledgement is its negative button; idling runs the dismissal and the
        // finish that follows it.
        awaitDialog(title).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private OnAppVirtualMachines.OnAppVirtualMachine onServer(String label) {
        for (OnAppVirtualMachines vm : OnAppRequester.provideService(context(), account).getVirtualMachines()) {
            if (vm.getVirtualMachine().getLabel().equals(label)) {
                return vm.getVirtualMachine();
            }
        }
        // Returns null when no VM has the label, which the over-limit test relies on.
        return null;
    }

    @Test
    public void createdVirtualMachineAppearsInTheList() throws Exception {
        Activity create = openCreateForm();
        pick(spinner(create, R.id.vm_create_template_select), "Windows Server 2022 Standard");
        ((EditText) create.findViewById(R.id.create_vm_label)).setText("app-01");
        ((EditText) create.findViewById(R.id.create_vm_hostname)).setText("app01.example.com");
        // The RAM bar starts at the template's minimum, 2048 here, so progress 2048 gives 2048 +
        // 2048 = 4096.
        bar(create, R.id.create_vm_ram).setProgress(4096 - 2048);
        assertEquals("4096", value(create, R.id.create_vm_ram));
        enter(create, R.id.create_vm_cpu, "3");
        // The CPU bar starts at 1, so typing 3 puts the bar at 2.
        assertEquals(2, bar(create, R.id.create_vm_cpu).getProgress());
        create.findViewById(R.id.vm_create_create).performClick();

        acknowledge(R.string.create_vm_scheduled);
        assertTrue(create.isFinishing());
        backToList();
        waitFor("the new VM", () -> rowWith(list, "app-01 | app01.example.com") > 0);
        OnAppVirtualMachines.OnAppVirtualMachine vm = onServer("app-01");
        // The server records the picked template's id and the chosen memory and CPU figures.
        assertEquals(4, vm.getTemplateId());
        assertEquals(4096, vm.getMemory());
        assertEquals(3, vm.getCpus());
        assertEquals("Windows has no swap disk", 30, vm.getTotalDiskSize());
    }

    @Test
    public void createFormRefusesBlankNamesAndKeepsValuesWithinTemplateAndLimits() throws Exception {
        Activity create = openCreateForm();
        ((EditText) create.findViewById(R.id.create_vm_label)).setText("  ");
        ((EditText) create.findViewById(R.id.create_vm_hostname)).setText("host");
        // A label of only spaces counts as blank, and validation refuses the form.
        create.findViewById(R.id.vm_create_create).performClick();
        assertEquals(context().getString(R.string.create_vm_validation_failure), message(ShadowAlertDialog.getLatestAlertDialog()));

        // The first template (512 MB, 5 GB) sets the minimums; the user's limits set the maximums.
        assertEquals("512", value(create, R.id.create_vm_ram));
        // Each bar's progress is offset by the minimum, so its maximum is the limit minus the
        // minimum.
        assertEquals(ControlPanelServer.LIMIT_MEMORY - 512, bar(create, R.id.create_vm_ram).getMax());
        enter(create, R.id.create_vm_ram, "8192");
        // 8192 typed with a 512 minimum sets the progress to 8192 − 512 = 7680.
        assertEquals(8192 - 512, bar(create, R.id.create_vm_ram).getProgress());
        enter(create, R.id.create_vm_ram, "9000");
        // 9000 is not kept, and the field shows 8192 again.
        assertEquals("8192", value(create, R.id.create_vm_ram));
        enter(create, R.id.create_vm_disk, "4");
        // 4 is below the template's 5 GB disk minimum, so the text is raised to 5.
        assertEquals("5", value(create, R.id.create_vm_disk));
        enter(create, R.id.create_vm_swap, "lots");
        // Text that is not a number falls back to 1, the swap minimum.
        assertEquals("1", value(create, R.id.create_vm_swap));
        // Priority runs from 1 to 100, so its bar's maximum is 99.
        assertEquals(100 - 1, bar(create, R.id.create_vm_priority).getMax());

        // Another template resets RAM and disk to its minimums; Windows hides swap until a Linux one is back.
        Spinner templates = spinner(create, R.id.vm_create_template_select);
        pick(templates, "Windows Server 2022 Standard");
        // The new template's minimums replace the values typed earlier.
        assertEquals("2048", value(create, R.id.create_vm_ram));
        assertEquals("30", value(create, R.id.create_vm_disk));
        assertEquals(ControlPanelServer.LIMIT_PRIMARY_DISK - 30, bar(create, R.id.create_vm_disk).getMax());
        assertEquals(View.GONE, bar(create, R.id.create_vm_swap).getVisibility());
        pick(templates, "Debian 12 x64");
        // Going back to a template with a 256 MB minimum resets RAM to 256, and swap shows again
        // at its minimum of 1.
        assertEquals("256", value(create, R.id.create_vm_ram));
        assertEquals(View.VISIBLE, text(create, R.id.create_vm_swap).getVisibility());
        assertEquals("1", value(create, R.id.create_vm_swap));
    }

    @Test
    public void createBeyondTheLimitsShowsTheServersFirstError() throws Exception {
        Activity create = openCreateForm();
        // The form's bars stop at the limits the screen loaded; a request beyond them (limits
        // lowered meanwhile) goes through the same action the create button starts.
        OnAppVMCreate request = new OnAppVMCreate();
        OnAppVMCreate.OnAppVMCreateInfo vm = request.getVirtualMachine();
        vm.setLabel("big-01");
        vm.setHostname("big01.example.com");
        vm.setTemplateId(1);
        vm.setMemory(ControlPanelServer.LIMIT_MEMORY * 2);
        vm.setCpus(ControlPanelServer.LIMIT_CPUS * 2);
        vm.setCpuShares(10);
        vm.setPrimaryDiskSize(10);
        // The request is made outside the form and run on the fragment of the create screen, so
        // the server's own limit check is what answers it.
        new CreateVirtualMachineAction(shown(create, android.R.id.content), request).executeAction();

        AlertDialog failed = awaitDialog(R.string.create_vm_failed);
        // The server's first error is put into the generic failure text.
        assertEquals(context().getString(R.string.create_vm_generic_failure_return,
                "Memory exceeds your limit of " + ControlPanelServer.LIMIT_MEMORY + " MB"), message(failed));
        // The refused VM was not created.
        assertNull(onServer("big-01"));
    }

    @Test
    public void editedVirtualMachineShowsItsNewLabel() throws Exception {
        Activity edit = openAction("db-01", R.string.edit_vm);
        // The form is ready once RAM shows the VM's current 4096.
        waitFor("the edit form", () -> value(edit, R.id.edit_vm_ram).equals("4096"));
        EditText label = (EditText) edit.findViewById(R.id.edit_vm_label);
        assertEquals("db-01", label.getText().toString());
        label.setText("db-02");
        enter(edit, R.id.edit_vm_ram, "6144");
        // Here the RAM bar's minimum is 256, so 6144 gives progress 6144 − 256 = 5888.
        assertEquals(6144 - 256, bar(edit, R.id.edit_vm_ram).getProgress());
        bar(edit, R.id.edit_vm_cpu).setProgress(5);
        // Progress 5 on a bar that starts at 1 means 6 CPUs.
        assertEquals("6", value(edit, R.id.edit_vm_cpu));
        edit.findViewById(R.id.vm_edit_edit).performClick();

        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation names the VM by its current label, not the label typed into the form.
        assertEquals(context().getString(R.string.edit_vm_confirm, "db-01"), message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        acknowledge(R.string.edit_vm_scheduled);
        assertTrue(edit.isFinishing());
        backToList();
        waitFor("the new label", () -> rowWith(list, "db-02 | db01.example.com") > 0);
        // Only the renamed row remains, so the list was rebuilt from the server rather than a row
        // being added.
        assertEquals(-1, rowWith(list, "db-01"));
        assertEquals(6144, onServer("db-02").getMemory());
        assertEquals(6, onServer("db-02").getCpus());
    }

    @Test
    public void labelWithAPercentSignIsConfirmedAsItStands() throws Exception {
        OnAppVMEdit request = new OnAppVMEdit();
        OnAppVMEdit.OnAppVMEditInfo vm = request.getVirtualMachine();
        vm.setLabel("db 50%");
        vm.setMemory(4096);
        vm.setCpus(4);
        vm.setCpuShares(100);
        // The rename goes straight through the service, so the label reaches the list without
        // passing the form's validation.
        OnAppRequester.provideService(context(), account).editVirtualMachine(onServer("db-01").getIdentifier(), request);
        backToList();
        waitFor("the new label", () -> rowWith(list, "db 50%") > 0);

        list.getAdapter().getView(rowWith(list, "db 50%"), null, list).findViewById(R.id.virtual_machine_more).performClick();
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(actions).clickOnItem(rows(actions.getListView()).indexOf(context().getString(R.string.reboot_vm)));
        // The label is put into the confirmation text unchanged, percent sign included.
        assertEquals(context().getString(R.string.reboot_confirm, "db 50%"), message(ShadowAlertDialog.getLatestAlertDialog()));

        Activity edit = openAction("db 50%", R.string.edit_vm);
        waitFor("the edit form", () -> value(edit, R.id.edit_vm_ram).equals("4096"));
        edit.findViewById(R.id.vm_edit_edit).performClick();
        assertEquals(context().getString(R.string.edit_vm_confirm, "db 50%"), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void editAndRebuildFormsSurviveARestore() throws Exception {
        // After being recreated from saved state, the edit form loads the VM's values again.
        Activity edit = restored(openAction("db-01", R.string.edit_vm));
        waitFor("the edit form", () -> value(edit, R.id.edit_vm_ram).equals("4096"));
        assertEquals("db-01", ((EditText) edit.findViewById(R.id.edit_vm_label)).getText().toString());

        Activity rebuild = restored(openAction("web-01", R.string.rebuild_vm));
        // The rebuild form is ready when all four templates are in the spinner.
        waitFor("the templates", () -> spinner(rebuild, R.id.vm_rebuild_template_select).getCount() == 4);
        rebuild.findViewById(R.id.vm_rebuild_rebuild).performClick();
        assertEquals(context().getString(R.string.rebuild_vm_confirm, "web-01"), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void rebuildShowsTheServersRefusalThenRebuildsFromAnotherTemplate() throws Exception {
        Activity rebuild = openAction("web-01", R.string.rebuild_vm);
        Spinner templates = spinner(rebuild, R.id.vm_rebuild_template_select);
        waitFor("the templates", () -> templates.getCount() == 4);

        // web-01's 20 GB disk is too small for Windows: the server's own reason is shown.
        pick(templates, "Windows Server 2022 Standard");
        rebuild.findViewById(R.id.vm_rebuild_rebuild).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context().getString(R.string.rebuild_vm_confirm, "web-01"), message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server's reason is put into the generic rebuild failure text.
        assertEquals(context().getString(R.string.rebuild_vm_generic_failure_return,
                "Template Windows Server 2022 Standard needs a primary disk of at least 30 GB"),
                message(awaitDialog(R.string.rebuild_vm_failed)));
        // The refused rebuild leaves the VM on its original template, id 1.
        assertEquals(1, onServer("web-01").getTemplateId());

        // The same screen stays open after the refusal, so a second template can be tried at once.
        pick(templates, "Debian 12 x64");
        rebuild.findViewById(R.id.vm_rebuild_rebuild).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        acknowledge(R.string.rebuild_vm_scheduled);
        assertTrue(rebuild.isFinishing());
        assertEquals("Debian 12 x64", onServer("web-01").getTemplateLabel());
    }
}
