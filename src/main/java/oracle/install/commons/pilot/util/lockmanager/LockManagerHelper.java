package oracle.install.commons.pilot.util.lockmanager;

import java.io.File;

/**
 * Gives the folder of the lock files: &lt;pilot.base.dir&gt;/locks, where the system property
 * pilot.base.dir defaults to ${user.home}/.pilot.
 */
public class LockManagerHelper {

  private static final LockManagerHelper instance = new LockManagerHelper();

  public static LockManagerHelper getInstance() {
    return instance;
  }

  /**
   * Returns the lock folder, created if missing.
   */
  public String getLockLocation() {
    File dir = new File(System.getProperty("pilot.base.dir", System.getProperty("user.home") + "/.pilot"), "locks");
    dir.mkdirs();
    return dir.getPath();
  }
}
