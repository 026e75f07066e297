/*
 * Defines permission-key groups as string constants; the class holds no instance state. Most
 * groups name a resource, then an action on it, then the same action with an ".own" suffix. The
 * two-dimensional constants pair one such group for virtual machines with one for reading
 * templates.
 */
package com.belmerix.onappdroid.models;

import java.io.Serializable;

public class OnAppPermissionRequest implements Cacheable, Serializable {

    /**
     * Log access is expressed with transactions keys for listing.
     */
    public static final String[] SEE_LOGS = new String[] {
        "transactions",  "transactions.list",  "transactions.list.own"
    };


    public static final String[] SEE_VIRTUAL_MACHINES = new String[] {
        "virtual_machines", "virtual_machines.read",  "virtual_machines.read.own"
    };


    public static final String[] SEE_LOAD_BALANCERS = new String[] {
        "load_balancing_clusters",  "load_balancing_clusters.read",  "load_balancing_clusters.read.own"
    };


    public static final String[] SEE_DISKS = new String[] {
        "disks",  "disks.read",  "disks.read.own"
    };

    public static final String[] SEE_BACKUPS = new String[] {
            "backups",  "backups.read",  "backups.read.own"
    };

    /**
     * Console access reuses the virtual_machines resource key with a console action.
     */
    public static final String[] SEE_VM_CONSOLE = new String[] {
            "virtual_machines",  "virtual_machines.console",  "virtual_machines.console.own"
    };


    /**
     * The virtual machine group here has no ".own" variant for create, unlike the other virtual
     * machine groups.
     */
    public static final String[][]  CREATE_VIRTUAL_MACHINES =
            new String[][] {
                    new String[] {
                            "virtual_machines",  "virtual_machines.create"
                    },
                    new String[] {
                            "templates",  "templates.read",  "templates.read.own"
                    }
            };


    public static final String[]  POWER_VIRTUAL_MACHINES =
            new String[] {
                    "virtual_machines",  "virtual_machines.power",  "virtual_machines.power.own"
            };


    /**
     * Edit and rebuild hold the same two groups, both built on virtual_machines.update.
     */
    public static final String[][]  EDIT_VIRTUAL_MACHINES =
            new String[][] {
                    new String[] {
                            "virtual_machines",  "virtual_machines.update",  "virtual_machines.update.own"
                    },
                    new String[] {
                            "templates",  "templates.read",  "templates.read.own"
                    }
            };

    public static final String[][]  REBUILD_VIRTUAL_MACHINES =
            new String[][] {
                    new String[] {
                            "virtual_machines",  "virtual_machines.update",  "virtual_machines.update.own"
                    },
                    new String[] {
                            "templates",  "templates.read",  "templates.read.own"}
            };


    /**
     * Backing up disks uses the backups create keys.
     */
    public static final String[] DISKS_BACKUP =
            new String[] {
                    "backups",  "backups.create",  "backups.create.own"
            };

    public static final String[] BACKUP_CONVERT =
            new String[] {
                    "backups",  "backups.convert",  "backups.convert.own"
            };

    public static final String[] BACKUP_DELETE =
            new String[] {
                    "backups",  "backups.delete",  "backups.delete.own"
            };

    /**
     * Restoring uses virtual machine snapshot keys rather than backups keys, and lists only the
     * resource and the ".own" create action.
     */
    public static final String[] BACKUP_RESTORE =
            new String[] {
                    "virtual_machine_snapshots",  "virtual_machine_snapshots.create.own"
            };




}
