package unnamed;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * CPU facts read from sysfs.
 */
public final class CpuInfo {

    /**
     * Highest clock of cpu0 in kHz (2400000 for 2.4 GHz), or 0 when the file cannot be read, so
     * the caller still reports its core count.
     */
    public static int maxFrequencyKhz() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
            return Integer.parseInt(reader.readLine().trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
