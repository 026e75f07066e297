/*
 * Gathers the values for editing a virtual machine in an inner info object: label, memory, CPU
 * count, CPU shares and two int flags. The constructor creates that object, so getVirtualMachine
 * on a new instance is non-null.
 */
package com.belmerix.onappdroid.models;

import java.io.Serializable;

public class OnAppVMEdit implements Cacheable, Serializable {
    private OnAppVMEditInfo virtualMachine;

    public OnAppVMEdit() {
        virtualMachine = new OnAppVMEditInfo();
    }

    public OnAppVMEditInfo getVirtualMachine() {
        return virtualMachine;
    }

    public void setVirtualMachine(OnAppVMEditInfo virtualMachine) {
        this.virtualMachine = virtualMachine;
    }


    /**
     * A non-static inner class, tied to an enclosing OnAppVMEdit.
     */
    public class OnAppVMEditInfo implements Cacheable, Serializable {
        private String label;
        /**
         * All five are ints that read as 0 until set; allowMigration and allowColdResize are ints
         * rather than booleans.
         */
        private int memory, cpus, cpuShares, allowMigration, allowColdResize;

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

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

        public int getAllowMigration() {
            return allowMigration;
        }

        public void setAllowMigration(int allowMigration) {
            this.allowMigration = allowMigration;
        }

        public int getAllowColdResize() {
            return allowColdResize;
        }

        public void setAllowColdResize(int allowColdResize) {
            this.allowColdResize = allowColdResize;
        }
    }

}
