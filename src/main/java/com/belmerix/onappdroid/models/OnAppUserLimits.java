/*
 * Wraps one set of user resource limits: memory, CPU count, CPU shares, and primary and swap disk
 * sizes, each a plain int. Unset values read as 0, and the outer class adds nothing beyond its
 * single holder field.
 */
package com.belmerix.onappdroid.models;

import java.io.Serializable;

public class OnAppUserLimits implements Cacheable, Serializable {
    private OnAppUserLimit limits;

    public OnAppUserLimit getLimits() {
        return limits;
    }

    public void setLimits(OnAppUserLimit limits) {
        this.limits = limits;
    }


    /**
     * Being a non-static inner class, each instance is created through, and keeps a reference to,
     * an enclosing OnAppUserLimits.
     */
    public class OnAppUserLimit implements Cacheable, Serializable {
        private int memory;
        private int cpus;
        private int cpuShares;
        private int primaryDiskSize;
        private int swapDiskSize;

        public int getMemory() {
            return memory;
        }

        public void setMemory(int memory) {
            this.memory = memory;
        }

        public int getCpus() {
            return cpus;
        }

        public void setCpus(int cpus) {
            this.cpus = cpus;
        }

        public int getCpuShares() {
            return cpuShares;
        }

        public void setCpuShares(int cpuShares) {
            this.cpuShares = cpuShares;
        }

        public int getPrimaryDiskSize() {
            return primaryDiskSize;
        }

        public void setPrimaryDiskSize(int primaryDiskSize) {
            this.primaryDiskSize = primaryDiskSize;
        }

        public int getSwapDiskSize() {
            return swapDiskSize;
        }

        public void setSwapDiskSize(int swapDiskSize) {
            this.swapDiskSize = swapDiskSize;
        }
    }

}
