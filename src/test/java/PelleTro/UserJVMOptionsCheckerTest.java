/*
 * Tests UserJVMOptionsChecker's install detection and restart commands by loading copies of the
 * class from fake Windows, Mac and Linux layouts under a chosen os.name. It also checks memory
 * sizing against the two machine-class minimums. It verifies that checkOptions stores nothing
 * outside an install, and that the debug dialog renders its added lines. System properties changed
 * by a test are restored in finally blocks, so tests sharing the JVM do not see them.
 */
package PelleTro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collections;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jdk.packager.services.UserJvmOptionsService;

/**
 * Tests of the install detection, the restart command, the memory sizing,
 * checkOptions and the debug dialog.
 */
class UserJVMOptionsCheckerTest {

    /**
     * JUnit creates a fresh directory for each test, so the layouts of different tests never mix.
     */
    @TempDir
    File m_DirectoryTemp;

    /**
     * Load a copy of the checker from p_Directory/classes under the system
     * p_OS, and return whether it finds an install, and its restart commands
     * with the arguments "a b" and with empty arguments.
     */
    private static Object[] detectAndRestart(String p_OS, File p_Directory) throws Exception {
        // Copies the compiled class into p_Directory/classes, so the loaded copy's code location
        // lies inside the fake layout.
        File o_FileClasses = new File(p_Directory, "classes");
        File o_FileClass = new File(o_FileClasses, "PelleTro/UserJVMOptionsChecker.class");
        o_FileClass.getParentFile().mkdirs();
        Files.copy(UserJVMOptionsChecker.class.getResourceAsStream("UserJVMOptionsChecker.class"), o_FileClass.toPath());
        // The parent loader is above the application loader, so the class is defined anew from the
        // copy instead of being delegated. This also gives it fresh static state.
        Class<?> o_Class = new URLClassLoader(new URL[] {o_FileClasses.toURI().toURL()},
                ClassLoader.getSystemClassLoader().getParent()).loadClass("PelleTro.UserJVMOptionsChecker");

        // os.name is swapped only around the calls and restored even when a call throws.
        String stringOS = System.getProperty("os.name");
        System.setProperty("os.name", p_OS);
        try {
            return new Object[] {o_Class.getMethod("checkIsStartedFromInstalledApp").invoke(null),
                o_Class.getMethod("createRestartStringExec", String.class).invoke(null, "a b"),
                o_Class.getMethod("createRestartStringExec", String.class).invoke(null, "")};
        } finally {
            System.setProperty("os.name", stringOS);
        }
    }

    @Test
    void detectsEachInstallLayoutAndBuildsItsRestartCommand() throws Exception {
        File o_FileExe = new File(m_DirectoryTemp, "Win/Win.exe");
        o_FileExe.getParentFile().mkdirs();
        o_FileExe.createNewFile();
        String stringExe = "\"" + o_FileExe.getAbsolutePath() + "\"";
        // Win/app is detected through Win/Win.exe beside it. Empty arguments give just the quoted
        // path, with no trailing space.
        assertArrayEquals(new Object[] {true, stringExe + " a b", stringExe},
                detectAndRestart("Windows 10", new File(m_DirectoryTemp, "Win/app")));

        String stringApp = "\"" + new File(m_DirectoryTemp, "My Mac.app").getAbsolutePath() + "\"";
        // A .app bundle is detected through Contents/Java and restarted with "open -n", with
        // arguments passed after "--args".
        assertArrayEquals(new Object[] {true, "open -n " + stringApp + " --args a b", "open -n " + stringApp},
                detectAndRestart("Mac OS X", new File(m_DirectoryTemp, "My Mac.app/Contents/Java")));

        String stringLauncher = "\"" + new File(m_DirectoryTemp, "Lin++/Lin++").getAbsolutePath() + "\"";
        // The launcher has the same name as its install directory, above bin/java. The "++" in
        // that name checks that it is used as it stands.
        assertArrayEquals(new Object[] {true, "setsid " + stringLauncher + " a b", "setsid " + stringLauncher},
                detectAndRestart("Linux", new File(m_DirectoryTemp, "Lin++/bin/java")));
    }

    @Test
    void findsNoInstallOutsideItsLayoutOrOnUnsupportedSystem() throws Exception {
        // Each lib directory sits outside the expected layout. SunOS is not matched even in a
        // Linux-like layout, and it also yields no restart command.
        assertEquals(false, detectAndRestart("Windows 10", new File(m_DirectoryTemp, "Win/lib"))[0]);
        assertEquals(false, detectAndRestart("Mac OS X", new File(m_DirectoryTemp, "Mac/lib"))[0]);
        assertEquals(false, detectAndRestart("Linux", new File(m_DirectoryTemp, "Lin/lib"))[0]);
        assertArrayEquals(new Object[] {false, null, null},
                detectAndRestart("SunOS", new File(m_DirectoryTemp, "Sun/bin/java")));
    }

    @Test
    void sizesMemoryAsShareOfPhysicalMemoryAndAtLeastMinimumOfMachineClass() {
        // For example, 17179869184 bytes / 1048576 = 16384 MB, so a quarter is 4096, with a
        // tolerance of 1 for rounding.
        long longTotalMB = UserJVMOptionsChecker.getTotalPhysicalMemorySize() / (1024 * 1024);
        UserJVMOptionsChecker.setMinimumMemorySize(1, 1);
        assertEquals(longTotalMB / 4, UserJVMOptionsChecker.calculateMemorySizeMBOfPercent(0.25f), 1);

        // Both minimums exceed total memory, so the 25 % share always loses. The result is the
        // second minimum on a big machine and the first minimum otherwise.
        UserJVMOptionsChecker.setMinimumMemorySize(longTotalMB * 2, longTotalMB * 3);
        long longMinimumMB = UserJVMOptionsChecker.isBigMachine() ? longTotalMB * 3 : longTotalMB * 2;
        assertEquals(longMinimumMB, UserJVMOptionsChecker.calculateMemorySizeMBOfPercent(0.25f));
    }

    @Test
    void checkOptionsOutsideInstallReturnsFalseAndStoresNothing() {
        // The .cfg path points into the empty temp directory. Reading options back as empty proves
        // that no .user file was written.
        System.setProperty("jdk.packager.services.cfg", new File(m_DirectoryTemp, "App.cfg").getPath());
        try {
            assertFalse(UserJVMOptionsChecker.checkOptions(Collections.singletonMap("-Xmx", "512m"), ""));
            assertEquals(Collections.emptyMap(), UserJvmOptionsService.getUserJVMDefaults().getUserJVMOptions());
        } finally {
            System.clearProperty("jdk.packager.services.cfg");
        }
    }

    @Test
    void debugDialogShowsEachLineInOrder() {
        JDialog_UserJVMOptions o_JDialog_UserJVMOptions = new JDialog_UserJVMOptions(null, true);
        o_JDialog_UserJVMOptions.addUserJVMOption("Changed: -Xmx", "512m");
        o_JDialog_UserJVMOptions.addUserJVMOption("Removed: -Dstale=", "");
        // Each added line starts with a newline and joins the name and value with a space. An
        // empty value leaves a trailing space.
        JScrollPane o_JScrollPane = (JScrollPane) o_JDialog_UserJVMOptions.getContentPane().getComponent(0);
        assertEquals("\nChanged: -Xmx 512m\nRemoved: -Dstale= ", ((JTextPane) o_JScrollPane.getViewport().getView()).getText());
        // Releases the dialog's window resources, since the test never shows it.
        o_JDialog_UserJVMOptions.dispose();
    }
}
