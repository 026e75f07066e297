/*
 * Models one transaction record inside an outer holder and maps its text status to the int codes
 * declared here. setStatus lowercases its input so getStatusCode can compare against lowercase
 * literals. getNiceAction and getNiceStatus turn the raw action and status into display text.
 */
package com.belmerix.onappdroid.models;

import java.io.Serializable;
import java.util.Date;

public class OnAppTransactions implements Cacheable, Serializable {
    /**
     * Codes returned by getStatusCode; any status outside the four named ones maps to
     * TRANSACTION_UNKNOWN.
     */
    public static final int TRANSACTION_COMPLETE = 0;
    public static final int TRANSACTION_FAILED = 1;
    public static final int TRANSACTION_PENDING = 2;
    public static final int TRANSACTION_UNKNOWN = 3;
    public static final int TRANSACTION_RUNNING = 4;

    private OnAppTransaction transaction;

    public OnAppTransaction getTransaction() {
        return transaction;
    }

    public void setTransaction(OnAppTransaction transaction) {
        this.transaction = transaction;
    }


    public class OnAppTransaction implements Cacheable, Serializable {
        private String id;
        private String action;
        private String niceAction;
        private Date createdAt;
        private String logOutput;
        private String status;
        private String parentType;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getAction() {
            return action;
        }

        /*
        E.g. 'resize_virtual_machine' becomes 'Resize Virtual Machine '
         */
        public String getNiceAction() {

            // The result is cached in niceAction on the first call, so setting a different action
            // afterwards does not change what this returns.
            if (niceAction != null)
                return niceAction;

            String[] split = getAction().toLowerCase().split("_");
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < split.length; i++) {
                // Each underscore-separated word gets its first letter capitalised and a trailing
                // space; an empty word, from a leading or doubled underscore, makes charAt(0)
                // throw.
                sb.append(Character.toUpperCase(split[i].charAt(0))).append(split[i].substring(1)).append(" ");
            }

            niceAction = sb.toString();
            return niceAction;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public Date getCreatedAt() {
            return createdAt;
        }

        public void setCreatedAt(Date createdAt) {
            this.createdAt = createdAt;
        }

        public String getLogOutput() {
            return logOutput;
        }

        public void setLogOutput(String logOutput) {
            this.logOutput = logOutput;
        }

        public String getParentType() {
            return parentType;
        }

        public void setParentType(String parentType) {
            this.parentType = parentType;
        }

        public String getStatus() {
            return status;
        }

        /**
         * Capitalises only the first letter of the stored lowercase status, so "failed" becomes
         * "Failed"; an empty status makes charAt(0) throw.
         */
        public String getNiceStatus() {
            String status = getStatus();
            return Character.toUpperCase(status.charAt(0)) + status.substring(1);
        }

        /**
         * Example: setStatus("Running") stores "running", which maps to TRANSACTION_RUNNING; any
         * other text, such as "cancelled", gives TRANSACTION_UNKNOWN.
         */
        public int getStatusCode() {
            return getStatus().equals("complete") ? TRANSACTION_COMPLETE :
                getStatus().equals("failed") ? TRANSACTION_FAILED :
                        getStatus().equals("pending") ? TRANSACTION_PENDING :
                            getStatus().equals("running") ? TRANSACTION_RUNNING :
                                    TRANSACTION_UNKNOWN;
        }

        public void setStatus(String status) {
            // Lowercasing here is what lets getStatusCode match mixed-case input; a null argument
            // throws NullPointerException.
            this.status = status.toLowerCase();
        }
    }

}
