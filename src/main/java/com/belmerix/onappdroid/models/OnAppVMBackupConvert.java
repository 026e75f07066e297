/*
 * Holds the label and minimum disk and memory sizes for a backup conversion inside an outer holder
 * object.
 */
package com.belmerix.onappdroid.models;

import java.io.Serializable;

public class OnAppVMBackupConvert implements Cacheable, Serializable {
    private OnAppVMBackupConvertInner backup;

    /**
     * The inner object is created up front, so getBackup on a new instance is non-null and callers
     * can fill its fields straight away. The inner class is non-static, so it needs this enclosing
     * instance to exist.
     */
    public OnAppVMBackupConvert() {
        backup = new OnAppVMBackupConvertInner();
    }

    public OnAppVMBackupConvertInner getBackup() {
        return backup;
    }

    public void setBackup(OnAppVMBackupConvertInner backup) {
        this.backup = backup;
    }

    public class OnAppVMBackupConvertInner implements Cacheable, Serializable
    {
        private String label;
        /**
         * Sizes are longs and read as 0 until set.
         */
        private long minDiskSize;
        private long minMemorySize;

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public long getMinDiskSize() {
            return minDiskSize;
        }

        public void setMinDiskSize(long minDiskSize) {
            this.minDiskSize = minDiskSize;
        }

        public long getMinMemorySize() {
            return minMemorySize;
        }

        public void setMinMemorySize(long minMemorySize) {
            this.minMemorySize = minMemorySize;
        }
    }
}
