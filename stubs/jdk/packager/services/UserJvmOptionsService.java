/*
 * Stand-in for the Java packager's runtime API
 * jdk.packager.services.UserJvmOptionsService (packager.jar of JDK 8, gone
 * since JDK 11), written from the calls of PelleTro.UserJVMOptionsChecker.
 *
 * The launcher written by stubs/javapackager names the app's .cfg in the
 * system property "jdk.packager.services.cfg". The .cfg holds the default
 * user JVM options, the file "<cfg>.user" beside it the stored ones: one
 * option a line, name and value separated by a tab.
 */
package jdk.packager.services;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and stores the user JVM options of an installed app.
 */
public class UserJvmOptionsService {

    private final File m_FileCfg;
    private final File m_FileUser;

    private UserJvmOptionsService(File p_FileCfg) {
        m_FileCfg = p_FileCfg;
        m_FileUser = new File(p_FileCfg.getPath() + ".user");
    }

    /**
     * Get the service for the app's .cfg.
     *
     * @return the service, null if the app was not started by a launcher.
     */
    public static UserJvmOptionsService getUserJVMDefaults() {
        String stringCfg = System.getProperty("jdk.packager.services.cfg");
        if (stringCfg == null) {
            return null;
        }
        return new UserJvmOptionsService(new File(stringCfg));
    }

    /**
     * Get the user JVM options the app was packaged with.
     */
    public Map<String, String> getUserJVMOptionDefaults() {
        return readOptions(m_FileCfg);
    }

    /**
     * Get the defaults overlaid with the stored user JVM options.
     */
    public Map<String, String> getUserJVMOptions() {
        Map<String, String> mapOptions = readOptions(m_FileCfg);
        mapOptions.putAll(readOptions(m_FileUser));
        return mapOptions;
    }

    /**
     * Store the user JVM options, replacing the stored ones.
     */
    public void setUserJVMOptions(Map<String, String> p_Options) {
        List<String> listLines = new ArrayList<>();
        for (Map.Entry<String, String> o_Entry : p_Options.entrySet()) {
            listLines.add(o_Entry.getKey() + "\t" + o_Entry.getValue());
        }
        try {
            Files.write(m_FileUser.toPath(), listLines, StandardCharsets.UTF_8);
        } catch (IOException o_Exception) {
            throw new IllegalStateException(o_Exception);
        }
    }

    private static Map<String, String> readOptions(File p_File) {
        Map<String, String> mapOptions = new HashMap<>();
        if (p_File.exists() == false) {
            return mapOptions;
        }
        try {
            for (String stringLine : Files.readAllLines(p_File.toPath(), StandardCharsets.UTF_8)) {
                String[] arrayParts = stringLine.split("\t", 2);
                mapOptions.put(arrayParts[0], (arrayParts.length > 1) ? arrayParts[1] : "");
            }
        } catch (IOException o_Exception) {
            throw new IllegalStateException(o_Exception);
        }
        return mapOptions;
    }
}
