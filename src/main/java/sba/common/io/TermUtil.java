/*
 * Reads lines from standard input for console prompts, trimming them and optionally hiding what is
 * typed by turning terminal echo off with stty around the read. The shorter read overloads and
 * readUserAndPassword all lead into the four-argument read. End of input or an I/O error ends the
 * prompt with an InterruptedException instead of returning a value.
 */
package sba.common.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

public final class TermUtil {

    public static String read()
            throws InterruptedException {
        return read(null, false, false);
    }

    public static String read(String label)
            throws InterruptedException {
        return read(label, false, false);
    }

    public static String read(String label, boolean required)
            throws InterruptedException {
        return read(label, required, false);
    }

    /**
     * Returns the trimmed line, or null when it is blank; with required set, it asks again until
     * something non-blank is typed. The finally block restores echo even when the read throws, and
     * prints a newline because the Enter key was not echoed.
     */
    public static String read(String label, boolean required, boolean hidden)
            throws InterruptedException {
        String s;
        String line;
        try {
            do {
                try {
                    if (label != null) {
                        sm_out.print(label);
                    }
                    if (hidden) {
                        setEcho(false);
                    }
                    s = sm_stdinReader.readLine();
                } finally {
                    if (hidden) {
                        setEcho(true);
                        sm_out.println();
                    }
                }
                if (s == null) {
                    sm_out.println();
                    throw new InterruptedException();
                }
                line = s.trim();
            } while (required && line.length() <= 0);
            return line.length() == 0 ? null : line;
        } catch (InterruptedException exc) {
            sm_out.println();
            throw exc;
        } catch (IOException exc) {
            sm_out.println();
            throw new InterruptedException();
        }
    }

    public static String[] readUserAndPassword()
            throws InterruptedException {
        return readUserAndPassword("Usuario: ", "Contraseña: ");
    }

    /**
     * Asks for the user name visibly and the password hidden, both required, and returns them in
     * that order.
     */
    public static String[] readUserAndPassword(String userLabel, String passLabel)
            throws InterruptedException {
        String username = read(userLabel, true);
        String password = read(passLabel, true, true);
        return new String[]{username, password};
    }

    /**
     * Runs the command and waits for it. Failures are ignored, so where /bin/sh or stty is missing
     * the input simply stays visible.
     */
    private static void setEcho(boolean enable) {
        try {
            Runtime.getRuntime().exec(enable ? ECHO_ON_CMD : ECHO_OFF_CMD).waitFor();
        } catch (InterruptedException exc) {
        } catch (IOException exc) {
        }
    }

    private static final PrintStream sm_out = System.out;
    /**
     * A BufferedReader may read ahead, so other readers of System.in could miss input already
     * buffered here.
     */
    private static final BufferedReader sm_stdinReader =
            new BufferedReader(new InputStreamReader(System.in));
    private static final String[] ECHO_OFF_CMD = {"/bin/sh", "-c", "stty -echo </dev/tty"};
    private static final String[] ECHO_ON_CMD = {"/bin/sh", "-c", "stty echo </dev/tty"};
}
