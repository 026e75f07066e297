/*
 * Holds the template id and startup setting for rebuilding a virtual machine in an inner info
 * object. The outer constructor creates that object, so getVirtualMachine is non-null from the
 * start.
 */
package com.belmerix.onappdroid.models;

import java.io.Serializable;

public class OnAppVMRebuild implements Cacheable, Serializable {
    private OnAppVMRebuildInfo virtualMachine;

    public OnAppVMRebuild() {
        virtualMachine = new OnAppVMRebuildInfo();
    }

    public OnAppVMRebuildInfo getVirtualMachine() {
        return virtualMachine;
    }

    public void setVirtualMachine(OnAppVMRebuildInfo virtualMachine) {
        this.virtualMachine = virtualMachine;
    }


    public class OnAppVMRebuildInfo implements Cacheable, Serializable {
        /**
         * Both are ints and read as 0 until set.
         */
        private int templateId, requiredStartup;

        public int getTemplateId() {
            return templateId;
        }

        public void setTemplateId(int templateId) {
            this.templateId = templateId;
        }

        public int getRequiredStartup() {
            return requiredStartup;
        }

        public void setRequiredStartup(int requiredStartup) {
            this.requiredStartup = requiredStartup;
        }
    }

}
