package com.belmerix.onappdroid.models;

import java.io.Serializable;
import java.util.Date;

/**
 * Wrapper for one backup of a virtual machine; the payload sits under the "backup" key.
 */
public class OnAppVMBackups implements Cacheable, Serializable {
    private OnAppVMBackup backup;

    public OnAppVMBackup getBackup() {
        return backup;
    }

    public static class OnAppVMBackup implements Cacheable, Serializable {
        private int id;
        /**
         * False when the answer has no "built" key.
         */
        private boolean built;
        private String backupType;
        /**
         * Size in kilobytes, as the "backup_size" key gives it.
         */
        private long backupSize;
        /**
         * Parsed with the date pattern set on the shared Gson instance.
         */
        private Date createdAt;

        public int getId() {
            return id;
        }

        public Date getCreatedAt() {
            return createdAt;
        }

        public boolean isBuilt() {
            return built;
        }

        public String getBackupType() {
            return backupType;
        }

        /**
         * The size in megabytes, with its fraction: 13210 KB gives 12.9.
         */
        public double getMBBackupSize() {
            // 1024.0 keeps the division in floating point; 13210 / 1024 would give 12.
            return backupSize / 1024.0;
        }
    }
}
