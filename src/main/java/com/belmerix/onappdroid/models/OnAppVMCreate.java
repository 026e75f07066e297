/*
 * Collects the values for creating a virtual machine in an inner info object. The outer
 * constructor creates that object, so callers can fill it through getVirtualMachine right away.
 * Every size and flag is an int that reads as 0 until set, except swapDiskSize, which is a
 * nullable Integer.
 */
package com.belmerix.onappdroid.models;

import java.io.Serializable;

public class OnAppVMCreate implements Cacheable, Serializable {
    private OnAppVMCreateInfo virtualMachine;

    public OnAppVMCreate() {
        virtualMachine = new OnAppVMCreateInfo();
    }

    public OnAppVMCreateInfo getVirtualMachine() {
        return virtualMachine;
    }

    public void setVirtualMachine(OnAppVMCreateInfo virtualMachine) {
        this.virtualMachine = virtualMachine;
    }


    /**
     * A non-static inner class, so each instance belongs to an enclosing OnAppVMCreate.
     */
    public class OnAppVMCreateInfo implements Cacheable, Serializable {

        /**
         * label and hostname are public and can be set directly as well as through their
         * accessors.
         */
        public String label, hostname;
        /**
         * Plain ints, so any of these left unset reads as 0.
         */
        private int memory, cpus, cpuShares, primaryDiskSize, templateId,
                requiredIpAddressAssignment, requiredVirtualMachineBuild, requiredVirtualMachineStartup;
        /**
         * Left null unless a setter is called, so an unset swap size stays distinguishable from an
         * explicit 0.
         */
        private Integer swapDiskSize = null;

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getHostname() {
            return hostname;
        }

        public void setHostname(String hostname) {
            this.hostname = hostname;
        }

        public int getPrimaryDiskSize() {
            return primaryDiskSize;
        }

        public void setPrimaryDiskSize(int primaryDiskSize) {
            this.primaryDiskSize = primaryDiskSize;
        }

        public Integer getSwapDiskSize() {
            return swapDiskSize;
        }

        /**
         * Accepts null, which puts the field back to its unset state.
         */
        public void setSwapDiskSize(Integer swapDiskSize) {
            this.swapDiskSize = swapDiskSize;
        }

        /**
         * Java picks this overload for an int argument, since an exact match beats boxing. So
         * setSwapDiskSize(5) lands here and stores 5 boxed, while a literal null can only reach
         * the Integer version.
         */
        public void setSwapDiskSize(int swapDiskSize) {
            this.swapDiskSize = swapDiskSize;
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

        public int getTemplateId() {
            return templateId;
        }

        public void setTemplateId(int templateId) {
            this.templateId = templateId;
        }

        public int getRequiredIpAddressAssignment() {
            return requiredIpAddressAssignment;
        }

        public void setRequiredIpAddressAssignment(int requiredIpAddressAssignment) {
            this.requiredIpAddressAssignment = requiredIpAddressAssignment;
        }

        public int getRequiredVirtualMachineBuild() {
            return requiredVirtualMachineBuild;
        }

        public void setRequiredVirtualMachineBuild(int requiredVirtualMachineBuild) {
            this.requiredVirtualMachineBuild = requiredVirtualMachineBuild;
        }

        public int getRequiredVirtualMachineStartup() {
            return requiredVirtualMachineStartup;
        }

        public void setRequiredVirtualMachineStartup(int requiredVirtualMachineStartup) {
            this.requiredVirtualMachineStartup = requiredVirtualMachineStartup;
        }
    }

}
