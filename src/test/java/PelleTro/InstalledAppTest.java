/*
 * Builds a temporary install with the stubs/javapackager script and starts its launcher twice,
 * reading the results through UserJvmOptionsService and the install's log file. The first start is
 * expected to store new user JVM options and leave two log lines. The second start is expected to
 * add only one line. The service in this JVM is pointed at the install's .cfg by a system
 * property, which is set before any service call and cleared at the end.
 */
package PelleTro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import jdk.packager.services.UserJvmOptionsService;

/**
 * Lays out the example app with stubs/javapackager and starts it from its
 * launcher.
 */
class InstalledAppTest {

    /**
     * Run p_Command, wait for its end and return what it printed.
     */
    private static String run(File p_FileOutput, String... p_Command) throws Exception {
        // Output is written to p_FileOutput, replacing earlier contents, with stderr merged in. A
        // non-zero exit fails the test.
        Process o_Process = new ProcessBuilder(p_Command).redirectErrorStream(true).redirectOutput(p_FileOutput).start();
        assertEquals(0, o_Process.waitFor());
        return new String(Files.readAllBytes(p_FileOutput.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void firstStartSavesOptionsAndRestartsNextStartChangesNothing() throws Exception {
        // The prefix holds a space, so the install name and launcher path contain one too.
        File o_FileInstall = Files.createTempDirectory(new File("target").toPath(), "Example App").toFile();
        File o_FileOutput = new File(o_FileInstall, "output.txt");
        run(o_FileOutput, "stubs/javapackager", o_FileInstall.getPath(), "PelleTroExample.Example", "-Xss", "2m");
        String stringName = o_FileInstall.getName();
        String stringLauncher = new File(o_FileInstall, stringName).getPath();
        File o_FileLog = new File(o_FileInstall, stringName + ".log");

        // Uses the same bin/java .cfg as the launched app, so both processes share the stored
        // option file.
        System.setProperty("jdk.packager.services.cfg", new File(o_FileInstall, "bin/java/" + stringName + ".cfg").getPath());
        try {
            UserJvmOptionsService o_UserJvmOptionsService = UserJvmOptionsService.getUserJVMDefaults();
            o_UserJvmOptionsService.setUserJVMOptions(Collections.singletonMap("-Dstale=", "yes"));

            run(o_FileOutput, stringLauncher, "one", "two");
            // The second log line comes from the restarted run, which run() does not wait for.
            // This polls for it for up to 300 × 100 ms = 30 s.
            for (int intTry = 0; intTry < 300 && Files.readAllLines(o_FileLog.toPath()).size() < 2; intTry++) {
                Thread.sleep(100);
            }

            Map<String, String> mapStored = o_UserJvmOptionsService.getUserJVMOptions();
            // Stored values exclude the option name, so "-Xmx" plus "2048m" gives "-Xmx2048m".
            String stringXmx = "-Xmx" + mapStored.get("-Xmx");
            assertTrue(stringXmx.matches("-Xmx[0-9]+m"), stringXmx);
            Map<String, String> mapExpected = new HashMap<>();
            mapExpected.put("-Xss", "2m");
            mapExpected.put("-Dfile.encoding=", "UTF-8");
            // The -Xmx value depends on the machine's memory, so it is copied from the stored map
            // rather than fixed.
            mapExpected.put("-Xmx", mapStored.get("-Xmx"));
            assertEquals(mapExpected, mapStored);

            List<String> listLog = Files.readAllLines(o_FileLog.toPath());
            assertEquals(2, listLog.size());
            // The trailing " one two" shows that the launcher arguments survived the restart.
            assertTrue(listLog.get(1).contains(stringXmx + " ") && listLog.get(1).endsWith(" one two"), listLog.get(1));

            // No restart: the app goes on and prints the options it runs with.
            assertTrue(run(o_FileOutput, stringLauncher, "one", "two").contains(stringXmx), stringXmx);
            assertEquals(3, Files.readAllLines(o_FileLog.toPath()).size());
        } finally {
            System.clearProperty("jdk.packager.services.cfg");
        }
    }
}
