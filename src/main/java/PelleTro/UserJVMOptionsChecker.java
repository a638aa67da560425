package PelleTro;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jdk.packager.services.UserJvmOptionsService;

/**
 * Check and set UserJVMOptions.
 *
 * Uses UserJvmOptionsService to read and set the UserJVMOptions stored in the
 * program's .cfg. If the options are changed, the app is restarted.
 */
public class UserJVMOptionsChecker {

    public static boolean m_Debug = false;

    /**
     * Compare the given UserJVMOptions with the stored ones. Changed and new
     * options are set, stored options that are neither given nor defaults are
     * removed. If anything changed, the options are saved and the app is
     * restarted.
     *
     * @return true if UserJVMOptions were changed.
     */
    public static boolean checkOptions(Map<String, String>p_UserJVMOptions, String p_Arguments) {

        JDialog_UserJVMOptions o_JDialog_UserJVMOptions = null;
        boolean boolOptionsChanged = false;

        // Only act when started from an installed app
        if (checkIsStartedFromInstalledApp() == false) {
            return false;
        }

        UserJvmOptionsService o_UserJvmOptionsService = UserJvmOptionsService.getUserJVMDefaults();
        if (o_UserJvmOptionsService == null) {
            return false;
        }

        Map<String, String> mapOptionsDefaults = o_UserJvmOptionsService.getUserJVMOptionDefaults();
        if (mapOptionsDefaults == null) {
            mapOptionsDefaults = new HashMap<>();
        }

        Map<String, String> mapOptionsExisting = new HashMap<>();
        Map<String, String> mapUserOptionsFound = o_UserJvmOptionsService.getUserJVMOptions();
        if (mapUserOptionsFound != null) {
            mapOptionsExisting.putAll(mapUserOptionsFound);
        }

        // Make a clone
        Map<String, String> mapOptionsExistingToRemove = new HashMap<>();
        // The copies let handled names be dropped without touching the map being iterated or the
        // caller's map.
        mapOptionsExistingToRemove.putAll(mapOptionsExisting);

        // Make a clone
        Map<String, String> mapOptionsToSet = new HashMap<>();
        if (p_UserJVMOptions != null) {
            mapOptionsToSet.putAll(p_UserJVMOptions);
        }

        if (m_Debug) {
            // The dialog has no parent frame and blocks only when it is shown at the end.
            o_JDialog_UserJVMOptions = new JDialog_UserJVMOptions(null, true);
        }
        
        if (m_Debug) {
            o_JDialog_UserJVMOptions.addUserJVMOption("Working Directory: ", UserJVMOptionsChecker.getWorkingDirectory());
        }

        // Putting a new value for a key already present is not a structural change, so this
        // iterator stays valid. Adding or removing keys of mapOptionsExisting inside this loop
        // would throw ConcurrentModificationException.
        Iterator<String> o_Iterator = mapOptionsExisting.keySet().iterator();
        while (o_Iterator.hasNext()) {

            // The key is the name of the UserJVMOption.
            // The value is the value of the UserJVMOption.
            String stringOptionName = o_Iterator.next();
            String stringOptionValue_Existing = mapOptionsExisting.get(stringOptionName);

            if (m_Debug) {
                o_JDialog_UserJVMOptions.addUserJVMOption(stringOptionName, stringOptionValue_Existing);
            }

            // Check if is in options to set.
            // If Value not null, check equal of Value to Existing,
            // set if not the same
            String stringOptionValue_ToSet = mapOptionsToSet.get(stringOptionName);

            // A given name with a null value counts as not given, so the stored option is left to
            // the removal step.
            if (stringOptionValue_ToSet != null) {
                if (stringOptionValue_ToSet.equals(stringOptionValue_Existing) == false) {
                    mapOptionsExisting.put(stringOptionName, stringOptionValue_ToSet);
                    boolOptionsChanged = true;

                    if (m_Debug) {
                        o_JDialog_UserJVMOptions.addUserJVMOption("Changed: " + stringOptionName, stringOptionValue_ToSet);
                    }
                }

                // A given name that is already stored is handled here: it is neither added as new
                // below nor removed.
                mapOptionsToSet.remove(stringOptionName);
                mapOptionsExistingToRemove.remove(stringOptionName);
            }
        }

        // Check to remove old options
        if (mapOptionsExistingToRemove.size() > 0) {
            o_Iterator = mapOptionsExistingToRemove.keySet().iterator();
            while (o_Iterator.hasNext()) {

                String stringOptionName = o_Iterator.next();

                // Do not remove Default values
                if (mapOptionsDefaults.get(stringOptionName) != null) {
                    continue;
                }

                boolOptionsChanged = true;
                mapOptionsExisting.remove(stringOptionName);

                if (m_Debug) {
                    o_JDialog_UserJVMOptions.addUserJVMOption("Removed: " + stringOptionName, "");
                }
            }
        }

        // The remaining options to set are not stored yet, set them as new.
        if (mapOptionsToSet.size() > 0) {
            o_Iterator = mapOptionsToSet.keySet().iterator();
            while (o_Iterator.hasNext()) {

                String stringOptionName = o_Iterator.next();
                String stringOptionValue_ToSet = mapOptionsToSet.get(stringOptionName);
                mapOptionsExisting.put(stringOptionName, stringOptionValue_ToSet);
                boolOptionsChanged = true;

                if (m_Debug) {
                    o_JDialog_UserJVMOptions.addUserJVMOption("New: " + stringOptionName, stringOptionValue_ToSet);
                }
            }
        }

        // The options are saved before the dialog and the restart, because restart() ends the JVM.
        if (boolOptionsChanged) {
            o_UserJvmOptionsService.setUserJVMOptions(mapOptionsExisting);

            if (m_Debug) {
                o_JDialog_UserJVMOptions.addUserJVMOption("APP WILL RESTART:", "");
                o_JDialog_UserJVMOptions.addUserJVMOption("Exec ", createRestartStringExec(p_Arguments));
            }
        }

        // The modal dialog blocks here, so the log is seen before the app exits.
        if (m_Debug) {
            o_JDialog_UserJVMOptions.setVisible(true);
        }
        
        // restart() only returns when no restart command can be built. In that case true is
        // returned without a restart.
        if (boolOptionsChanged) {
            restart(p_Arguments);
        }

        return boolOptionsChanged;
    }

    
    /**
     * Set Debug Mode.
     */
    public static void setDebugOn(boolean p_Debug) {
        m_Debug = p_Debug;
    }
    
    /**
     * Get the work directory, the directory containing the running jar.
     *
     * @return the parent directory of the code source location
     */
    public static String getWorkingDirectory() {

        // Location of the jar or class path of this class
        URL urlWorkingDirectory = UserJVMOptionsChecker.class.getProtectionDomain().getCodeSource().getLocation();

        String stringWorkingDirectory = urlWorkingDirectory.getFile();

        // Decode escaped characters such as blanks, a '+' stays
        try {
            // URLDecoder turns '+' into a blank, so it is escaped first. For example
            // "/My%20Apps/a+b.jar" becomes "/My Apps/a+b.jar". On a decoding error the undecoded
            // path is kept.
            stringWorkingDirectory = URLDecoder.decode(stringWorkingDirectory.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
        }

        File o_RunFile = new File(stringWorkingDirectory);

        // Go up to the containing directory.
        stringWorkingDirectory = o_RunFile.getParent();

        return stringWorkingDirectory;
    }

    /**
     * Check if app is started from Installation.
     *
     * @return true if the directory layout of an installed app is found.
     */
    public static boolean checkIsStartedFromInstalledApp() {
        File o_Directory = new File(UserJVMOptionsChecker.getWorkingDirectory());
        if (o_Directory.exists() == false) {
            return false;
        }

        String stringOS = System.getProperty("os.name").toLowerCase();

        // Expected layout: <install>/app/<jar> next to <install>/<install name>.exe, for example
        // C:\Foo\app\foo.jar with C:\Foo\Foo.exe.
        if (stringOS.indexOf("win") >= 0) {
            if ("app".equals(o_Directory.getName().toLowerCase()) == false) {
                return false;
            }

            // The installation directory contains an exe of the same name
            o_Directory = o_Directory.getParentFile();
            String stringFileName = o_Directory.getName() + ".exe";
            File o_AppFile = new File(o_Directory, stringFileName);

            if (o_AppFile.exists() == false) {
                return false;
            }

            return true;
        } else if (stringOS.indexOf("mac") >= 0) {
            // Expected layout: <name>.app/Contents/Java/<jar>. The names are compared ignoring
            // case.
            if ("java".equals(o_Directory.getName().toLowerCase()) == false) {
                return false;
            }

            o_Directory = o_Directory.getParentFile();

            if ("contents".equals(o_Directory.getName().toLowerCase()) == false) {
                return false;
            }

            return true;
        } else if ((stringOS.indexOf("nix") >= 0) || (stringOS.indexOf("nux") >= 0)) {

            // Probably ...installdir/bin/java
            if ("java".equals(o_Directory.getName().toLowerCase()) == false) {
                return false;
            }

            o_Directory = o_Directory.getParentFile();

            if ("bin".equals(o_Directory.getName().toLowerCase()) == false) {
                return false;
            }

            return true;
        } else if (stringOS.indexOf("sunos") >= 0) {
            return false;
        }

        return false;
    }

    /**
     * Restart the application.
     */
    public static void restart(String p_Arguments) {

        // Short pause before restarting
        try {
            Thread.sleep(500);
        } catch (Exception o_Exception) {
        }

        String stringRestartExec = createRestartStringExec(p_Arguments);
        if (stringRestartExec == null) {
            return;
        }

        // Each word is one argument, a quoted path too
        ArrayList<String> listRestartExec = new ArrayList<>();
        // A quoted part becomes one argument without its quotes, and other text splits at
        // whitespace. For example "\"C:\My App\Foo.exe\" -x 1" gives [C:\My App\Foo.exe, -x, 1].
        // Arguments are appended unquoted, so one containing blanks is split.
        Matcher o_Matcher = Pattern.compile("\"([^\"]*)\"|\\S+").matcher(stringRestartExec);
        while (o_Matcher.find()) {
            listRestartExec.add((o_Matcher.group(1) != null) ? o_Matcher.group(1) : o_Matcher.group());
        }

        try {
            // The array form starts the program without a shell. A failed start is ignored and the
            // app still exits.
            Runtime.getRuntime().exec(listRestartExec.toArray(new String[0]));
        } catch (Exception o_Exception) {
        }

        // The App end here. New must be started.
        System.exit(0);
    }

    /**
     * Create the command to restart the application, null if the system is
     * not supported.
     */
    public static String createRestartStringExec(String p_Arguments) {
        String stringRestartExec;

        // Look which operating system is running
        String stringOS = System.getProperty("os.name").toLowerCase();

        if (stringOS.indexOf("win") >= 0) {

            stringRestartExec = restartStringOnWindows(p_Arguments);
        } else if (stringOS.indexOf("mac") >= 0) {

            stringRestartExec = restartStringOnMacOS(p_Arguments);
        } else if ((stringOS.indexOf("nix") >= 0) || (stringOS.indexOf("nux") >= 0)) {

            stringRestartExec = restartStringOnLinux(p_Arguments);
        } else if (stringOS.indexOf("sunos") >= 0) {

            stringRestartExec = null;
        } else {

            stringRestartExec = null;

        }

        return stringRestartExec;
    }

    /**
     * Create the restart command on Windows: the quoted exe in the
     * installation directory, followed by the arguments.
     */
    public static String restartStringOnWindows(String p_Arguments) {
        // An empty argument string is treated as none, so no trailing blank follows the quoted
        // path.
        if ((p_Arguments != null) && (p_Arguments.length() <= 0)) {
            p_Arguments = null;
        }

        // Vars
        File o_WorkingDirectory;
        File o_FileExeDirectory;
        String stringExeName;
        File o_FileExe;

        o_WorkingDirectory = new File(UserJVMOptionsChecker.getWorkingDirectory());
        if (o_WorkingDirectory.exists() == false) {
            return null;
        }

        // Go to the Installation directory
        o_FileExeDirectory = o_WorkingDirectory.getParentFile();
        // The exe is named after the installation directory, one level above the working
        // directory.
        stringExeName = o_FileExeDirectory.getName() + ".exe";

        o_FileExe = new File(o_FileExeDirectory, stringExeName);
        if (o_FileExe.exists() == false) {
            return null;
        }

        if (p_Arguments == null) {
            return "\"" + o_FileExe.getAbsolutePath() + "\"";
        } else {
            return "\"" + o_FileExe.getAbsolutePath() + "\" " + p_Arguments;
        }
    }

    /**
     * Create the restart command on MacOS: open a new instance of the quoted .app,
     * passing the arguments with --args.
     */
    public static String restartStringOnMacOS(String p_Arguments) {
        if ((p_Arguments != null) && (p_Arguments.length() <= 0)) {
            p_Arguments = null;
        }

        // Vars
        File o_WorkingDirectory;
        File o_FileApp;

        o_WorkingDirectory = new File(UserJVMOptionsChecker.getWorkingDirectory());
        if (o_WorkingDirectory.exists() == false) {
            return null;
        }

        // Go to the App
        o_FileApp = o_WorkingDirectory.getParentFile().getParentFile();
        if (o_FileApp.exists() == false) {
            return null;
        }

        if (p_Arguments == null) {
            // open -n starts a new instance even while this one is still running. --args hands the
            // rest to the app.
            return "open -n \"" + o_FileApp.getAbsolutePath() + "\"";
        } else {
            return "open -n \"" + o_FileApp.getAbsolutePath() + "\" --args " + p_Arguments;
        }
    }

    /**
     * Create the restart command on Linux: start the quoted app with setsid,
     * followed by the arguments.
     */
    public static String restartStringOnLinux(String p_Arguments) {
        if ((p_Arguments != null) && (p_Arguments.length() <= 0)) {
            p_Arguments = null;
        }

        // Vars
        File o_WorkingDirectory;
        File o_FileApp;

        o_WorkingDirectory = new File(UserJVMOptionsChecker.getWorkingDirectory());
        if (o_WorkingDirectory.exists() == false) {
            return null;
        }

        // Go to the App
        o_FileApp = o_WorkingDirectory.getParentFile().getParentFile();
        if (o_FileApp.exists() == false) {
            return null;
        }

        // Remove appending suffix
        String stringAppName = o_FileApp.getName();
        // Only a ".app" after the first character is cut, at its first occurrence: "Foo.app" gives
        // "Foo".
        int intIndexSuffix = stringAppName.indexOf(".app");
        if (intIndexSuffix > 0) {
            stringAppName = stringAppName.substring(0, intIndexSuffix);
        }

        // The installation directory contains the launcher of the same name
        o_FileApp = new File(o_FileApp, stringAppName);

        // Dissolve from parent process and start
        if (p_Arguments == null) {
            return "setsid \"" + o_FileApp.getAbsolutePath() + "\"";
        } else {
            return "setsid \"" + o_FileApp.getAbsolutePath() + "\" " + p_Arguments;
        }
    }

    /**
     * Minimum memory sizes in MB. A machine with a total physical memory of
     * at least 2500000000 bytes is a big machine, otherwise a small machine.
     */
    public static long MINIMUMMEMORY_BIGMACHINE_MB = 1500;
    public static long MINIMUMMEMORY_SMALLMACHINE_MB = 900;

    /**
     * A MB here is 1024 * 1024 bytes. The threshold of 2500000000 bytes is a decimal count.
     */
    public static float BYTESOFMB = 1024f * 1024f;

    /**
     * Get the total Memory.
     */
    public static long getTotalPhysicalMemorySize() {
        OperatingSystemMXBean o_OperatingSystemMXBean;

        o_OperatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        return o_OperatingSystemMXBean.getTotalPhysicalMemorySize();
    }

    /**
     * Get the free Memory.
     */
    public static long getFreePhysicalMemorySize() {
        OperatingSystemMXBean o_OperatingSystemMXBean;

        o_OperatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        return o_OperatingSystemMXBean.getFreePhysicalMemorySize();
    }

    /**
     * Set the minimum Memory for the machine class of this machine. Call this
     * before calculating sizes.
     *
     * @param p_SizeSmallMachine
     * @param p_SizeBigMachine
     */
    public static void setMinimumMemorySize(long p_SizeSmallMachine, long p_SizeBigMachine) {
        long longTotalMemory;

        longTotalMemory = UserJVMOptionsChecker.getTotalPhysicalMemorySize();
        // Only the minimum of this machine's own class is changed. The other keeps its value.
        if (longTotalMemory < 2500000000L) {
            MINIMUMMEMORY_SMALLMACHINE_MB = p_SizeSmallMachine;
        } else {
            MINIMUMMEMORY_BIGMACHINE_MB = p_SizeBigMachine;
        }
    }

    /**
     * Calculate which machine class is given (memory). Use this before to
     * defined the minimum amount memory
     */
    public static boolean isBigMachine() {
        long longTotalMemory;
        
        longTotalMemory = UserJVMOptionsChecker.getTotalPhysicalMemorySize();
        if (longTotalMemory < 2500000000L) {
            return false;
        }

        return true;
    }
    
    /**
     * Return the calculated memory size in MB of the percentage p_Percentage
     * of the total physical memory, but at least the configured minimum.
     *
     * @param p_Percentage percentage in range 0f to 1f
     * @return memory size in MB
     */
    public static long calculateMemorySizeMBOfPercent(float p_Percentage) {

        long longTotalMemory;
        long longSize;
        long longMinSize;

        longTotalMemory = UserJVMOptionsChecker.getTotalPhysicalMemorySize();
        // The long is multiplied as a float, so the product is rounded to float precision, and the
        // cast truncates. With 8589934592 bytes and 0.25f the result is 2048 MB.
        longSize = (long) ((longTotalMemory * p_Percentage) / BYTESOFMB);

        if (longTotalMemory < 2500000000L) {

            longMinSize = MINIMUMMEMORY_SMALLMACHINE_MB;
        } else {

            longMinSize = MINIMUMMEMORY_BIGMACHINE_MB;
        }

        // Give minimum Memory
        if (longSize < longMinSize) {

            longSize = longMinSize;
        }
        
        return longSize;
    }
}
