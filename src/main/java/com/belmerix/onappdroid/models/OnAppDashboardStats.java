/*
 * Holds dashboard usage figures for CPU, memory, storage and disk I/O as strings and turns them
 * into numbers. Each stat keeps usage, available and total as text, and each subclass parses that
 * text with its own unit rules through a private split. OnAppStat then turns the parsed usage and
 * total into a percentage. The I/O stat instead keeps read and written amounts and computes the
 * share of traffic that is writes. All stat types are inner classes, so each instance is tied to
 * an enclosing OnAppDashboardStats.
 */
package com.belmerix.onappdroid.models;

public class OnAppDashboardStats implements Cacheable {

    private OnAppCPUStat          cpu;
    private OnAppMemoryStorageStat memory;
    private OnAppMemoryStorageStat storage;
    private OnAppIOStat           io;

    public OnAppCPUStat getCpu() {
        return cpu;
    }

    public OnAppMemoryStorageStat getMemory() {
        return memory;
    }

    public OnAppMemoryStorageStat getStorage() {
        return storage;
    }

    public OnAppIOStat getIo() {
        return io;
    }

    public void setCpu(OnAppCPUStat cpu) {
        this.cpu = cpu;
    }

    public void setMemory(OnAppMemoryStorageStat memory) {
        this.memory = memory;
    }

    public void setStorage(OnAppMemoryStorageStat storage) {
        this.storage = storage;
    }

    public void setIo(OnAppIOStat io) {
        this.io = io;
    }

    /**
     * Read and written amounts default to "0" when unset, so the parse and percentage methods
     * never see null.
     */
    public class OnAppIOStat extends OnAppStat {

        private static final String K_SPLIT = "k";
        private static final String M_SPLIT = "m";

        private String written;
        private String read;

        public String getWritten() {
            return written != null ? written : "0";
        }

        public String getRead() {
            return read != null ? read : "0";
        }

        public void setWritten(String written) {
            this.written = written;
        }

        public void setRead(String read) {
            this.read = read;
        }

        public double getCalculatedWritten() {
            return split(getWritten());
        }

        public double getCalculatedRead() {
            return split(getRead());
        }

        /**
         * Gives written as a share of read plus written, clamped to 0..100. Example: read "3k" and
         * written "1k" parse to 3000 and 1000, so 1000 / 4000 * 100 = 25. With both zero the
         * division is 0/0, which is NaN, and its intValue is 0.
         */
        @Override
        public int getPercentageUsed() {

            int percentage = 0;

            try {
                double total = getCalculatedRead() + getCalculatedWritten();
                Double used = (getCalculatedWritten() / total) * 100.00;
                percentage = used.intValue();
                if (percentage > 100) {
                    percentage = 100;
                } else if (percentage < 0) {
                    percentage = 0;
                }
            } catch (Exception e) {
            }

            return percentage;

        }

        /**
         * Suffix "m" is checked before "k", and text after the suffix is dropped. So "1.5 MB"
         * lowercases to "1.5 mb", splits to "1.5" and gives 1,500,000, "200k" gives 200,000 and a
         * bare "42" gives 42. Anything that fails to parse leaves 0.
         */
        private double split(String stringData) {
            double value = 0;
            try {
                stringData = stringData.toLowerCase().trim();
                if (stringData.contains(M_SPLIT)) {
                    value = Double.valueOf(stringData.split(M_SPLIT)[0].trim());
                    value *= 1000 * 1000;
                } else if (stringData.contains(K_SPLIT)) {
                    value = Double.valueOf(stringData.split(K_SPLIT)[0].trim());
                    value *= 1000;
                } else {
                    value = Double.valueOf(stringData.trim());
                }

            } catch (Exception e) {
            }

            return value;
        }

        /**
         * Usage, total and available are fixed at 0 for I/O, so the inherited getDisplayPercentage
         * gives 0 here, since 0/0 is NaN and its intValue is 0.
         */
        @Override
        public double getCalculatedUsage() {
            return 0;
        }

        @Override
        public double getCalculatedTotal() {
            return 0;
        }

        @Override
        public double getCalculatedAvailable() {
            return 0;
        }
    }

    /**
     * Memory and storage amounts are normalised to megabytes.
     */
    public class OnAppMemoryStorageStat extends OnAppStat {

        private static final String MB_SPLIT = "mb";
        private static final String TB_SPLIT = "tb";
        private static final String GB_SPLIT = "gb";

        @Override
        public double getCalculatedUsage() {
            return split(getUsage());
        }

        @Override
        public double getCalculatedAvailable() {
            return split(getAvailable());
        }

        @Override
        public double getCalculatedTotal() {
            return split(getTotal());
        }

        /**
         * Units are checked as mb, then tb, and everything else is treated as gigabytes, including
         * text with no unit. Examples: "512 MB" gives 512, "2 TB" gives 2 * 1024 * 1024 =
         * 2,097,152, "4 GB" gives 4096 and "8" gives 8192. Unparseable text gives 0.
         */
        private double split(String stringData) {
            stringData = stringData.toLowerCase().trim();

            double value = 0;
            try {
                if (stringData.contains(MB_SPLIT)) {
                    value = Double.valueOf(stringData.split(MB_SPLIT)[0].trim());
                } else if (stringData.contains(TB_SPLIT)) {
                    value = Double.valueOf(stringData.split(TB_SPLIT)[0].trim());
                    value *= 1024 * 1024; //is MB now
                } else {
                    //GB
                    value = Double.valueOf(stringData.split(GB_SPLIT)[0].trim());
                    value *= 1024; //is MB
                }
            } catch (Exception e) {
            }
            return value;
        }
    }

    /**
     * CPU figures are parsed as plain counts with any "core" suffix removed.
     */
    public class OnAppCPUStat extends OnAppStat {

        private static final String CPU_SPLIT = "core";

        @Override
        public double getCalculatedUsage() {
            return split(getUsage());
        }

        @Override
        public double getCalculatedAvailable() {
            return split(getAvailable());
        }

        @Override
        public double getCalculatedTotal() {
            return split(getTotal());
        }

        /**
         * Everything from "core" on is cut off, so "4 Cores" gives 4.0 and a bare "2" gives 2.0;
         * unparseable text gives 0.
         */
        private double split(String stringData) {

            stringData = stringData.toLowerCase().trim();

            double value = 0;
            try {
                value = Double.valueOf(stringData.split(CPU_SPLIT)[0].trim());
            } catch (Exception e) {
            }
            return value;

        }

    }

    /**
     * Base for the stats: getters replace null with "0", and subclasses decide how that text
     * becomes a number through the three abstract getCalculated methods.
     */
    public abstract class OnAppStat implements Cacheable {

        private String usage;
        private String available;
        private String total;

        public String getUsage() {
            return usage != null ? usage : "0";
        }

        public String getAvailable() {
            return available != null ? available : "0";
        }

        public String getTotal() {
            return total != null ? total : "0";
        }

        public void setUsage(String usage) {
            this.usage = usage;
        }

        public void setAvailable(String available) {
            this.available = available;
        }

        public void setTotal(String total) {
            this.total = total;
        }

        /**
         * Usage over total as a whole percent, clamped to 0..100. Example: usage 3 of total 4
         * gives 75. Double division does not throw: usage 0 over total 0 is NaN, giving 0, and
         * positive usage over 0 is Infinity, whose intValue is Integer.MAX_VALUE and is clamped to
         * 100.
         */
        public int getPercentageUsed() {

            int percentage = 0;

            try {
                Double used = (getCalculatedUsage() / getCalculatedTotal()) * 100.00;
                percentage = used.intValue();
                if (percentage > 100) {
                    percentage = 100;
                } else if (percentage < 0) {
                    percentage = 0;
                }
            } catch (Exception e) {
            }

            return percentage;

        }

        /**
         * Same ratio without clamping, so usage 6 of total 4 shows 150, and positive usage over a
         * zero total gives Integer.MAX_VALUE.
         */
        public int getDisplayPercentage() {

            int percentage = 0;
            try {
                Double used = (getCalculatedUsage() / getCalculatedTotal()) * 100.00;
                percentage = used.intValue();
            } catch (Exception e) {
            }
            return percentage;
        }

        public abstract double getCalculatedUsage();

        public abstract double getCalculatedTotal();

        public abstract double getCalculatedAvailable();

    }


}
