package PelleTroExample;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import PelleTro.UserJVMOptionsChecker;

/**
 * Example app: sets its user JVM options at start, then shows what it runs
 * with.
 */
public class Example {

    /**
     * Start the example app.
     *
     * @param p_Arguments the app's arguments; -debug opens the debug dialog.
     */
    public static void main(String[] p_Arguments) {
        UserJVMOptionsChecker.setMinimumMemorySize(512, 1024);

        Map<String, String> mapOptions = new HashMap<>();
        // A quarter of physical memory in MB, e.g. 16384 MB total gives "4096m".
        mapOptions.put("-Xmx", UserJVMOptionsChecker.calculateMemorySizeMBOfPercent(0.25f) + "m");
        mapOptions.put("-Dfile.encoding=", "UTF-8");

        // Debug must be switched on before checkOptions for the dialog to show.
        if (Arrays.asList(p_Arguments).contains("-debug")) {
            UserJVMOptionsChecker.setDebugOn(true);
        }
        // The joined arguments are passed on to the restarted app.
        UserJVMOptionsChecker.checkOptions(mapOptions, String.join(" ", p_Arguments));

        System.out.println("Working directory: " + UserJVMOptionsChecker.getWorkingDirectory());
        System.out.println("Started from installed app: " + UserJVMOptionsChecker.checkIsStartedFromInstalledApp());
        System.out.println("Big machine: " + UserJVMOptionsChecker.isBigMachine());
        System.out.println("Total physical memory: " + UserJVMOptionsChecker.getTotalPhysicalMemorySize());
        System.out.println("Free physical memory: " + UserJVMOptionsChecker.getFreePhysicalMemorySize());
        System.out.println("JVM options: " + ManagementFactory.getRuntimeMXBean().getInputArguments());
    }
}
