/*
 * Describes one disk of a virtual machine inside an outer holder: its size, file system,
 * identifier, owning machine and state flags. Every field has a plain getter and setter with no
 * checks, and the flags all read false until set.
 */
package com.belmerix.onappdroid.models;

import java.io.Serializable;

public class OnAppVMDisks implements Cacheable, Serializable {
    private OnAppVMDisk disk;

    public OnAppVMDisk getDisk() {
        return disk;
    }

    public void setDisk(OnAppVMDisk disk) {
        this.disk = disk;
    }


    /**
     * A non-static inner class, so each instance belongs to an enclosing OnAppVMDisks.
     */
    public class OnAppVMDisk implements Cacheable, Serializable {
        /**
         * vmID is a String and virtualMachineId an int; they are separate fields, and setting one
         * leaves the other unchanged.
         */
        private String vmID;
        private int diskSize;
        private String fileSystem;
        private String identifier;
        private int virtualMachineId;
        private boolean hasAutobackups;
        private boolean locked;
        private boolean primary;
        private boolean built;
        private boolean isSwap;
        /**
         * id is the numeric field, distinct from the String identifier.
         */
        private int id;

        public String getVmID() {
            return vmID;
        }

        public void setVmID(String vmID) {
            this.vmID = vmID;
        }

        public int getDiskSize() {
            return diskSize;
        }

        public void setDiskSize(int diskSize) {
            this.diskSize = diskSize;
        }

        public String getFileSystem() {
            return fileSystem;
        }

        public void setFileSystem(String fileSystem) {
            this.fileSystem = fileSystem;
        }

        public String getIdentifier() {
            return identifier;
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        public int getVirtualMachineId() {
            return virtualMachineId;
        }

        public void setVirtualMachineId(int virtualMachineId) {
            this.virtualMachineId = virtualMachineId;
        }

        public boolean isHasAutobackups() {
            return hasAutobackups;
        }

        public void setHasAutobackups(boolean hasAutobackups) {
            this.hasAutobackups = hasAutobackups;
        }

        /**
         * These accessors follow the bean pattern for a property named swap, so the field keeps
         * the is prefix while the setter is setSwap.
         */
        public boolean isSwap() {
            return isSwap;
        }

        public void setSwap(boolean swap) {
            isSwap = swap;
        }

        public boolean isPrimary() {
            return primary;
        }

        public void setPrimary(boolean primary) {
            this.primary = primary;
        }

        public boolean isLocked() {
            return locked;
        }

        public void setLocked(boolean locked) {
            this.locked = locked;
        }

        public boolean isBuilt() {
            return built;
        }

        public void setBuilt(boolean built) {
            this.built = built;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }
    }
}
