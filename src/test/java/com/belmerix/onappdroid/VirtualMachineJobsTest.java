/*
 * Drives the app's virtual machine screens under Robolectric and checks what each list shows and
 * which dialogs follow each tap. The screens are the drawer activity, its content fragments and
 * the detail activity's pager. The job tests walk whole flows against a signed-in account: search,
 * reload, power actions, detail tabs, disk backup and backup actions. The rule tests call the
 * adapters, the list item's dialog builder and the convert validator directly, with models parsed
 * from JSON. The fields drawer, detail and account are filled by openVirtualMachines and
 * openDetail and read by later helpers, so those must run first within a test. Dialogs are always
 * read as the latest AlertDialog, so each step closes or answers its dialog before the next tap.
 */
package com.belmerix.onappdroid;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.models.OnAppVMBackups;
import com.belmerix.onappdroid.models.OnAppVMDisks;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.ui.activities.DrawerActivity;
import com.belmerix.onappdroid.ui.activities.VirtualMachinesDetailActivity;
import com.belmerix.onappdroid.ui.adapters.VMDetailedBackupsAdapter;
import com.belmerix.onappdroid.ui.adapters.VMDetailedDisksAdapter;
import com.belmerix.onappdroid.ui.adapters.VirtualMachinesAdapter;
import com.belmerix.onappdroid.ui.adapters.listitem.VirtualMachinesItem;
import com.belmerix.onappdroid.ui.fragments.actions.BackupConvertAction;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 5 to 9: the VM list with search and reload, power actions, the detail tabs, disk backup,
 * and backup restore/convert/delete; then the rules those screens rest on.
 * The screen is wide enough for the action bar to show search and reload as buttons.
 */
@Config(qualifiers = "w800dp-h1280dp")
public class VirtualMachineJobsTest extends AppTestBase {
    /**
     * Message shared by two cases: More on a machine under a running task, and a tap on a backup
     * that is not built yet.
     */
    private static final String LOCKED = "This virtual machine is locked while a task runs on it. Try again later.";
    /**
     * Set by openVirtualMachines; while null, openDetail signs in and opens the list itself first.
     */
    private DrawerActivity drawer;
    /**
     * Activity started by openDetail; tab reads its pager, so tab works only after openDetail.
     */
    private Activity detail;
    /**
     * Signed-in account, kept so a test can act on the server through a service, as another client
     * would.
     */
    private OnAppAccount account;

    // ---- the jobs ------------------------------------------------------------------------------

    @Test
    public void listSearchesByLabelOrHostnameOpensTheTappedMatchAndReloads() throws Exception {
        // Row 0 is a header, so machines start at position 1; each row is its texts joined with "
        // | ".
        final ListView list = openVirtualMachines();
        assertEquals(asList("Virtual machines", "web-01 | web01.example.com | More",
                "db-01 | db01.example.com | More", "win-build | winbuild.example.com | More"), rows(list));

        // status gives the drawable resource the row's status image was created from.
        assertEquals(R.drawable.virtual_machine_on, status(list, "web-01"));
        // Read before the search, because position 1 is web-01 only in the unfiltered list.
        String web = ((OnAppVirtualMachines) list.getItemAtPosition(1)).getVirtualMachine().getIdentifier();
        tapActionBar(drawer, "Search virtual machines");
        EditText query = (EditText) drawer.findViewById(R.id.abs__search_src_text);
        // Mixed case and only part of the hostname, so the match ignores case and looks inside the
        // hostname.
        query.setText("DB01.example");
        waitFor("the hostname match", () -> rows(list).equals(asList("Virtual machines", "db-01 | db01.example.com | More")));
        query.setText("nothing");
        // With no match the list keeps its header and shows one placeholder row.
        waitFor("no match", () -> rows(list).equals(asList("Virtual machines", "No virtual machines")));
        query.setText("Win");
        waitFor("the label match", () -> rows(list).equals(asList("Virtual machines", "win-build | winbuild.example.com | More")));
        // Position 1 is the only match after the header.
        clickRow(list, 1);
        // The detail title is "VM - " followed by the machine's label.
        assertEquals("VM - win-build", followStarted(drawer).getTitle().toString());

        // Another client shuts web-01 down; Reload shows it off, with the search cleared.
        OnAppRequester.provideService(context(), account).shutdownVirtualMachine(web);
        reload(list);
        // Header plus all three machines shows that Reload also cleared the search filter.
        assertEquals(4, rows(list).size());
        assertEquals(R.drawable.virtual_machine_off, status(list, "web-01"));
    }

    @Test
    public void moreButtonShutsDownStartsUpAndRebootsAMachine() throws Exception {
        final ListView list = openVirtualMachines();
        more(list, "web-01");
        // pick returns every offered item; a booted machine lists Reboot and Shut down before Edit
        // and Rebuild.
        assertEquals(asList("Reboot", "Shut down", "Edit", "Rebuild"), pick("Shut down"));
        confirm("Shut down web-01?");
        expectDialog("Shutdown scheduled", "The virtual machine will shut down shortly.");
        // Until a reload, the row shows the machine as locked while the scheduled task runs.
        assertEquals(R.drawable.virtual_machine_locked, status(list, "web-01"));
        more(list, "web-01");
        // On a locked machine, More shows only the locked message, titled with the label, in place
        // of the action list.
        expectDialog("web-01", LOCKED);

        reload(list);
        assertEquals(R.drawable.virtual_machine_off, status(list, "web-01"));
        more(list, "web-01");
        // A stopped machine offers Start up, which runs without a confirmation step.
        assertEquals(asList("Start up", "Edit", "Rebuild"), pick("Start up"));
        expectDialog("Startup scheduled", "The virtual machine will start shortly.");

        reload(list);
        assertEquals(R.drawable.virtual_machine_on, status(list, "web-01"));
        more(list, "web-01");
        pick("Reboot");
        confirm("Reboot web-01?");
        expectDialog("Reboot scheduled", "The virtual machine will reboot shortly.");

        // Waits for the Logs list to show the reboot; entries are newest first, so row 1 is the
        // last action.
        ListView logs = openDrawerItem("Logs", "Reboot Virtual Machine");
        assertTrue(rows(logs).get(1).startsWith("Reboot Virtual Machine (#"));
        assertTrue(rows(logs).get(2).startsWith("Startup Virtual Machine (#"));
        assertTrue(rows(logs).get(3).startsWith("Shutdown Virtual Machine (#"));
    }

    @Test
    public void detailTabsShowInfoLogsDisksNetworkConsoleAndBackups() throws Exception {
        // drawer is still null here, so openDetail signs in and opens the list first.
        ViewPager pager = openDetail("web-01");
        assertEquals("VM - web-01", detail.getTitle().toString());
        assertEquals(asList("Info", "Logs", "Disks", "Network", "Console", "Backups"), titles(pager));

        // Each tab call waits until that page's list shows the given text, so rows are read from a
        // loaded page.
        List<String> info = rows(tab(0, "Template"));
        assertEquals(asList("Virtual machine", "web-01 | web01.example.com | More", "Details",
                "2048 MB | Memory | 22 GB | Disk size", "2 | CPU cores | 50% | CPU priority", "Template | Ubuntu 24.04 x64"),
                info.subList(0, 6));
        // The root password is random, so only its form is checked: 12 lowercase letters.
        assertTrue(info.get(6).matches("Root password \\| [a-z]{12}"));
        List<String> logs = rows(tab(1, "Take Backup"));
        assertEquals(4, logs.size());
        assertTrue(logs.get(2).startsWith("Startup Virtual Machine (#") && logs.get(3).startsWith("Build Virtual Machine (#"));
        assertEquals(asList("Disks", "20 GB | Primary disk", "2 GB | Swap disk"), rows(tab(2, "Primary disk")));
        assertEquals(asList("IP addresses", "192.0.2.10 | Gateway: 192.0.2.1"), rows(tab(3, "192.0.2.10")));
        List<String> console = rows(tab(4, "Port"));
        // The console address pairs the loopback host with PORT.
        assertEquals(asList("Remote console", "Address | 127.0.0.1:" + PORT, "Port | 5901"), console.subList(0, 3));
        // The console password is random too; only its form of 8 lowercase letters is checked.
        assertTrue(console.get(3).matches("Password \\| [a-z]{8}"));
        List<String> backups = rows(tab(5, "Built"));
        assertEquals(2, backups.size());
        // The row itself is the failure message; the date is matched by form only, since it
        // depends on when the backup was made.
        assertTrue(backups.get(1), backups.get(1).matches("\\d\\d/\\d\\d/\\d{4} at \\d\\d:\\d\\d \\(6146 MB\\) \\| Built \\| Type: normal"));
    }

    @Test
    public void primaryDiskIsBackedUpWhileTheSwapDiskOffersNothing() throws Exception {
        openDetail("web-01");
        ListView disks = tab(2, "Primary disk");
        int swap = rowWith(disks, "Swap disk");
        // The swap row is disabled in the adapter, so a tap on it must do nothing.
        assertFalse(disks.getAdapter().isEnabled(swap));
        clickRow(disks, swap);
        // No dialog at all means the disabled row ignored the tap.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        clickRow(disks, rowWith(disks, "Primary disk"));
        // The disk's dialog is titled with its size, and Back up disk is its only item.
        assertEquals("20 GB", latest().getTitle().toString());
        assertEquals(asList("Back up disk"), pick("Back up disk"));
        expectDialog("Back up disk", "A backup of the disk has been scheduled.");
        final ListView backups = tab(5, "Built");
        // Header, the existing backup and the new one give 3 rows once the backup is listed.
        waitFor("the second backup", () -> rows(backups).size() == 3);
    }

    @Test
    public void backupIsRestoredConvertedToAMachineAndDeleted() throws Exception {
        // Opens the list first so vms is still at hand for the reload at the end; openDetail then
        // reuses the same drawer.
        final ListView vms = openVirtualMachines();
        openDetail("web-01");
        ListView backups = tab(5, "Built");
        int row = rowWith(backups, "Built");

        clickRow(backups, row);
        assertEquals(asList("Restore backup", "Convert to template", "Delete backup"), pick("Restore backup"));
        // Only the start of the message is checked, since the rest names the backup's time.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Restore the backup from "));
        confirm(null);
        expectDialog("Restore scheduled", "The backup will be restored shortly.");

        clickRow(backups, row);
        pick("Convert to template");
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Submitting the empty form shows an error dialog while the form stays open for
        // correction.
        expectDialog("Could not convert the backup", "Enter a label, and a disk size and memory size above zero.");
        assertTrue(form.isShowing());
        ((EditText) form.findViewById(R.id.backups_convert_label)).setText("web-copy");
        ((EditText) form.findViewById(R.id.backups_convert_disk)).setText("20");
        ((EditText) form.findViewById(R.id.backups_convert_ram)).setText("1024");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        expectDialog("Conversion scheduled", "The backup will be converted to a template shortly.");
        // Valid input closes the form once the conversion is scheduled.
        assertFalse(form.isShowing());

        clickRow(backups, row);
        pick("Delete backup");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Delete the backup from "));
        confirm(null);
        expectDialog("Deletion scheduled", "The backup will be deleted shortly.");
        // Deleting the only backup leaves the header and the placeholder row.
        waitFor("the emptied list", () -> rows(backups).equals(asList("Backups", "No backups")));

        // Logs are newest first, so delete, convert and restore appear in reverse order of the
        // steps above.
        List<String> logs = rows(tab(1, "Destroy Backup"));
        assertTrue(logs.get(1).startsWith("Destroy Backup (#") && logs.get(2).startsWith("Convert Backup (#")
                && logs.get(3).startsWith("Restore Backup (#"));
        reload(vms);
        // The converted machine shows up in the list with its label used as the start of its
        // hostname.
        assertTrue(rowWith(vms, "web-copy | web-copy.example.com") >= 0);
    }

    // ---- the rules the jobs rest on ------------------------------------------------------------

    @Test
    public void statusImageShowsBuildingOverLockedOverOn() throws Exception {
        // Each case is the expected image, then built, locked and booted as 1 or 0. Not built wins
        // over everything, locked wins over booted, and booted alone shows on.
        int[][] cases = {
            {R.drawable.virtual_machine_building, 0, 1, 1},
            {R.drawable.virtual_machine_locked, 1, 1, 1},
            {R.drawable.virtual_machine_on, 1, 0, 1},
            {R.drawable.virtual_machine_off, 1, 0, 0},
        };
        for (int[] c : cases) {
            // The flags text doubles as the assertion message and as the JSON fed to vm.
            String flags = String.format("\"built\":%b,\"locked\":%b,\"booted\":%b", c[1] == 1, c[2] == 1, c[3] == 1);
            assertEquals(flags, c[0], shadowOf(VirtualMachinesAdapter.getVMImage(context(), vm(flags).getVirtualMachine())).getCreatedFromResId());
        }
    }

    @Test
    public void permissionsAndStateDecideTheOfferedActionsAndTabs() throws Exception {
        // One role holding all three permissions; user builds the profile from these identifiers.
        OnAppProfile.OnAppUser all = user("virtual_machines.power", "virtual_machines.update", "templates");
        assertEquals(asList("Reboot", "Shut down", "Edit", "Rebuild"), actions(all, "\"built\":true,\"booted\":true"));
        assertEquals(asList("Start up", "Edit", "Rebuild"), actions(all, "\"built\":true"));
        // A machine that is not built offers only Rebuild, even when booted.
        assertEquals(asList("Rebuild"), actions(all, "\"built\":false,\"booted\":true"));
        // "virtual_machines" covers power, edit and rebuild; without templates there is no edit.
        assertEquals(asList("Reboot", "Shut down", "Edit", "Rebuild"), actions(user("virtual_machines", "templates"), "\"built\":true,\"booted\":true"));
        assertEquals(asList("Start up"), actions(user("virtual_machines.power.own", "virtual_machines.update"), "\"built\":true"));
        // Read access alone yields no dialog at all, so buildAlertDialog returns null.
        assertNull(new VirtualMachinesItem(context(), user("virtual_machines.read"), vm("\"built\":true").getVirtualMachine()).buildAlertDialog());

        // The detail screen takes the machine and the user as serialized extras under these keys.
        Intent intent = new Intent(context(), VirtualMachinesDetailActivity.class)
                .putExtra("serialized_virtual_machine", vm("\"built\":true")).putExtra("USER", user("transactions.list.own"));
        ViewPager pager = (ViewPager) Robolectric.buildActivity(VirtualMachinesDetailActivity.class, intent).create().get().findViewById(R.id.viewpager);
        // With only the own transactions right, Disks, Console and Backups are left out.
        assertEquals(asList("Info", "Logs", "Network"), titles(pager));
    }

    @Test
    public void convertFormNeedsALabelAndWholeSizesAboveZero() {
        // Null arguments are enough, since the test only calls the validator.
        BackupConvertAction action = new BackupConvertAction(null, null);
        // A non-null model means the input passed.
        assertNotNull(action.validateInputAndModel("copy", "20", "1024"));
        // Rejected are a blank label, empty, zero, negative, decimal or space-padded sizes, and
        // text where a number belongs.
        for (String[] bad : new String[][] {{" ", "20", "1024"}, {"copy", "", "1024"}, {"copy", "0", "1024"},
                {"copy", "-5", "1024"}, {"copy", "2.5", "1024"}, {"copy", " 20", "1024"}, {"copy", "20", ""},
                {"copy", "20", "0"}, {"copy", "20", "lots"}}) {
            // The joined input is the failure message, so a wrongly accepted case names itself.
            assertNull(String.join(",", bad), action.validateInputAndModel(bad[0], bad[1], bad[2]));
        }
    }

    @Test
    public void diskAndBackupRowsOfferActionsOnlyWhenTheyCanRun() throws Exception {
        // The first disk has both flags and reads as the primary disk; the second, with neither,
        // reads as an additional disk.
        List<OnAppVMDisks> disks = json(OnAppVMDisks.class, "{\"disk\":{\"disk_size\":10,\"primary\":true,\"is_swap\":true}}",
                "{\"disk\":{\"disk_size\":30}}");
        VMDetailedDisksAdapter diskRows = new VMDetailedDisksAdapter(context(), user("backups.read"), 0, disks);
        // adapterRows builds each row view with no parent and joins its texts.
        assertEquals(asList("Disks", "10 GB | Primary disk", "30 GB | Additional disk"), adapterRows(diskRows));
        // Row 1 is the disk flagged as swap, which is disabled despite also being primary.
        assertFalse(diskRows.isEnabled(1));
        diskRows.onClick(2);   // no backup permission: no dialog
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        List<OnAppVMBackups> pending = json(OnAppVMBackups.class,
                "{\"backup\":{\"id\":7,\"built\":false,\"backup_type\":\"normal\",\"backup_size\":2048,\"created_at\":\"2026-01-02T03:04:05+0000\"}}");
        VMDetailedBackupsAdapter backupRows = new VMDetailedBackupsAdapter(context(), user("backups"), 0, pending);
        assertTrue(adapterRows(backupRows).get(1).endsWith("(2 MB) | Pending | Type: normal"));
        // Even with the full backups permission, tapping an unbuilt backup gives only the locked
        // message.
        backupRows.onClick(1);
        assertEquals(LOCKED, latest().getMessage().toString());
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** Signs in, starts the drawer and opens its Virtual machines item. */
    private ListView openVirtualMachines() throws Exception {
        // The account is kept for tests that act on the server directly.
        account = signIn();
        // setup runs the activity through create, start and resume, so the drawer is ready to tap.
        drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        // Waits for win-build so the list is only returned after the machines have loaded.
        return openDrawerItem("Virtual machines", "win-build");
    }

    /**
     * Taps the drawer item with the given text and returns the content list once it shows the text
     * in shown.
     */
    private ListView openDrawerItem(String item, final String shown) throws Exception {
        ListView items = (ListView) drawer.findViewById(R.id.left_drawer);
        clickRow(items, rowWith(items, item));
        // The content fragment is swapped in later, so the lookup is repeated until the new
        // fragment's list shows the expected row.
        waitFor(item, () -> listOf(drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame), shown) != null);
        return listOf(drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame), shown);
    }

    /** The fragment's list once it shows a row with the given text, else null. */
    private static ListView listOf(Fragment fragment, String shown) {
        // A missing fragment or view gives null, which lets waitFor keep polling.
        ListView list = fragment == null || fragment.getView() == null ? null
                : (ListView) fragment.getView().findViewById(R.id.progress_list_view);
        // Unlike row, any position counts here, the header included; a negative rowWith means no
        // match.
        return list != null && rowWith(list, shown) >= 0 ? list : null;
    }

    /** Opens the machine's detail screen from the list, as a tap on its row does. */
    private ViewPager openDetail(String label) throws Exception {
        // When the drawer is already open, the list is found by the label, so the machine must be
        // on screen.
        ListView list = drawer == null ? openVirtualMachines() : listOf(drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame), label);
        clickRow(list, rowWith(list, label));
        // detail becomes the activity the row tap started, which is the one tab reads later.
        detail = followStarted(drawer);
        return (ViewPager) detail.findViewById(R.id.viewpager);
    }

    /** Switches the detail pager to the tab and returns its list once it shows the text. */
    private ListView tab(final int position, final String shown) throws Exception {
        final ViewPager pager = (ViewPager) detail.findViewById(R.id.viewpager);
        // Without smooth scrolling the page is selected at once, so its fragment can be looked up
        // right away.
        pager.setCurrentItem(position, false);
        // This is the tag FragmentPagerAdapter gives each page's fragment; the lookup works only
        // while the pager uses that scheme.
        final String tag = "android:switcher:" + R.id.viewpager + ":" + position;
        final android.support.v4.app.FragmentManager fm = ((android.support.v4.app.FragmentActivity) detail).getSupportFragmentManager();
        waitFor("tab " + position, () -> listOf(fm.findFragmentByTag(tag), shown) != null);
        return listOf(fm.findFragmentByTag(tag), shown);
    }

    /**
     * Titles are listed in the adapter's page order.
     */
    private static List<String> titles(ViewPager pager) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        return titles;
    }

    private static void tapActionBar(Activity activity, String description) {
        // Action bar items are found by their content description anywhere in the window's view
        // tree.
        View button = withDescription(activity.getWindow().getDecorView(), description);
        assertNotNull(description, button);
        assertTrue(button.performClick());
    }

    private static View withDescription(View view, String description) {
        // isShown rules out hidden views with the same description, so only a visible button is
        // tapped.
        if (description.equals(String.valueOf(view.getContentDescription())) && view.isShown()) {
            return view;
        }
        // Depth-first over the children in order; the first match found wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withDescription(((ViewGroup) view).getChildAt(i), description);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the action bar's Reload and waits for the fresh list. */
    private void reload(final ListView list) throws Exception {
        // Completion is detected by a new adapter object, so this relies on Reload setting a fresh
        // adapter.
        final ListAdapter before = list.getAdapter();
        tapActionBar(drawer, "Reload");
        waitFor("the reloaded list", () -> list.getAdapter() != before);
    }

    private static View row(ListView list, String label) {
        int position = rowWith(list, label);
        // Position 0 is the header, so a real row must be above 0.
        assertTrue(label, position > 0);
        // A new row view from the adapter, with no recycled view, so it reflects the current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static int status(ListView list, String label) {
        return shadowOf(((ImageView) row(list, label).findViewById(R.id.virtual_machine_status)).getDrawable()).getCreatedFromResId();
    }

    private static void more(ListView list, String label) {
        // Clicks the More button of the freshly built row, which runs its click handler.
        row(list, label).findViewById(R.id.virtual_machine_more).performClick();
    }

    private static ShadowAlertDialog latest() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The items of the list dialog on screen; taps the given one. */
    private static List<String> pick(String item) {
        List<String> items = new ArrayList<String>();
        for (CharSequence text : latest().getItems()) {
            items.add(text.toString());
        }
        // On failure the message lists what was offered.
        assertTrue(item + " in " + items, items.contains(item));
        // The item is tapped by its index in the dialog's list.
        latest().clickOnItem(items.indexOf(item));
        return items;
    }

    /** Checks the confirmation's message (unless null) and answers yes. */
    private static void confirm(String message) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (message != null) {
            assertEquals(message, shadowOf(dialog).getMessage().toString());
        }
        // The positive button is the yes answer.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Waits for a dialog with the title to show, checks its message and closes it. */
    private static void expectDialog(final String title, String message) throws Exception {
        // Results come back later, so this polls until the latest dialog is showing with this
        // title; String.valueOf allows a null title.
        waitFor(title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && title.equals(String.valueOf(latest().getTitle())));
        assertEquals(message, latest().getMessage().toString());
        // Closing it with the positive button keeps later dialog lookups from finding this one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static List<String> adapterRows(ListAdapter adapter) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are built with no parent, and each row's texts are joined with " | ".
            rows.add(String.join(" | ", texts(adapter.getView(i, null, null))));
        }
        return rows;
    }

    private static List<String> actions(OnAppProfile.OnAppUser user, String flags) {
        AlertDialog dialog = new VirtualMachinesItem(context(), user, vm(flags).getVirtualMachine()).buildAlertDialog();
        // The dialog is shown before its items are read, as it would be on screen.
        dialog.show();
        List<String> items = new ArrayList<String>();
        for (CharSequence text : shadowOf(dialog).getItems()) {
            items.add(text.toString());
        }
        return items;
    }

    private static OnAppVirtualMachines vm(String flags) {
        // The flags go inside a machine with a fixed label and hostname; a flag left out acts as
        // not set, which the Start up cases rely on.
        return OnAppRequester.getGSONInstance().fromJson(
                "{\"virtual_machine\":{\"label\":\"vm\",\"hostname\":\"vm.example.com\"," + flags + "}}", OnAppVirtualMachines.class);
    }

    private static OnAppProfile.OnAppUser user(String... permissions) {
        // The comma goes before every entry but the first; user("a", "b") gives two permission
        // objects, for a and b. Identifiers are inserted without escaping.
        StringBuilder list = new StringBuilder();
        for (String permission : permissions) {
            list.append(list.length() > 0 ? "," : "").append("{\"permission\":{\"identifier\":\"").append(permission).append("\"}}");
        }
        // All permissions go into one role of the user's roles list.
        return OnAppRequester.getGSONInstance().fromJson(
                "{\"roles\":[{\"role\":{\"permissions\":[" + list + "]}}]}", OnAppProfile.OnAppUser.class);
    }

    /**
     * Each string is parsed on its own with the app's Gson instance, and the list keeps the given
     * order.
     */
    private static <T> List<T> json(Class<T> type, String... objects) {
        List<T> out = new ArrayList<T>();
        for (String object : objects) {
            out.add(OnAppRequester.getGSONInstance().fromJson(object, type));
        }
        return out;
    }
}
