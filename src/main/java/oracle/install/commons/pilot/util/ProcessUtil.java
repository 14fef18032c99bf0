package oracle.install.commons.pilot.util;

import java.io.IOException;

/**
 * Process helpers for the lock files: this process's id and whether a process still runs.
 */
public final class ProcessUtil {

  private ProcessUtil() {
  }

  /**
   * Returns this process's id.
   *
   * @throws IOException if the id cannot be had.
   */
  public static String getPID() throws IOException {
    try {
      return String.valueOf(ProcessHandle.current().pid());
    } catch (UnsupportedOperationException e) {
      throw new IOException("Cannot get the process id", e);
    }
  }

  /**
   * Tells whether a live process with that id runs on this machine. A value that is no process id
   * names no process.
   */
  public static boolean isProcessRunning(String pid) {
    try {
      return ProcessHandle.of(Long.parseLong(pid)).map(ProcessHandle::isAlive).orElse(false);
    } catch (NumberFormatException e) {
      return false;
    }
  }
}
