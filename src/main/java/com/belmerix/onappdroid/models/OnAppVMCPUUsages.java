/*
 * Carries one hourly CPU record for a virtual machine inside an outer holder and converts its raw
 * cpuTime for display.
 */
package com.belmerix.onappdroid.models;

import java.io.Serializable;
import java.util.Date;

public class OnAppVMCPUUsages implements Cacheable, Serializable {
    private OnAppVMCPUUsage cpuHourlyStat;

    public OnAppVMCPUUsage getCpuHourlyStat() {
        return cpuHourlyStat;
    }

    public void setCpuHourlyStat(OnAppVMCPUUsage cpuHourlyStat) {
        this.cpuHourlyStat = cpuHourlyStat;
    }


    public class OnAppVMCPUUsage implements Cacheable, Serializable {
        private int cpuTime;
        private int virtualMachineId;
        /**
         * statTime stays null until set.
         */
        private Date statTime;

        public int getCpuTime() {
            return cpuTime;
        }

        /**
         * Divides by 10, then by 3600, in double arithmetic, so the int value is not truncated by
         * integer division. Example: cpuTime 72000 gives 7200, then 2.0.
         */
        public double getConvertCpuTime() {
            double newTime = getCpuTime() / 10.00;
            newTime = newTime / 3600.00;
            return newTime;
        }

        public void setCpuTime(int cpuTime) {
            this.cpuTime = cpuTime;
        }

        public int getVirtualMachineId() {
            return virtualMachineId;
        }

        public void setVirtualMachineId(int virtualMachineId) {
            this.virtualMachineId = virtualMachineId;
        }

        public Date getStatTime() {
            return statTime;
        }

        public void setStatTime(Date statTime) {
            this.statTime = statTime;
        }
    }
}
