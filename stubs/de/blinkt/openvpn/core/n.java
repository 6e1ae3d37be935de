package de.blinkt.openvpn.core;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/** Stand-in for the OpenVPN engine (not served here): its log. */
public class n {
    private static File folder;

    /** Sets the folder that the log is written in. */
    public static void a(File folder) {
        n.folder = folder;
    }

    /** Appends the exception to the log. */
    public static void a(Exception e) {
        try (PrintWriter log = new PrintWriter(new FileWriter(new File(folder, "openvpn.log"), true))) {
            e.printStackTrace(log);
        } catch (IOException ignored) {
        }
    }
}
