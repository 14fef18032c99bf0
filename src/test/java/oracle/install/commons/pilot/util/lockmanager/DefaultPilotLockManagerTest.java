/*
 * Tests DefaultPilotLockManager against lock files in <temp>/locks. The write lock is
 * res_write.lock and each read lock is res_read_<pid>.lock, each file holding the holder's pid and
 * host as properties. The tests cover acquiring, re-acquiring and releasing, waiting on a live
 * holder, clearing holders whose process has died on this host, and the status lines printed to
 * standard output.
 */
package oracle.install.commons.pilot.util.lockmanager;

import static oracle.install.commons.pilot.util.lockmanager.PilotLockManager.LockType.READ;
import static oracle.install.commons.pilot.util.lockmanager.PilotLockManager.LockType.WRITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.install.commons.pilot.exception.PilotException;
import oracle.install.commons.pilot.resource.PilotErrorCode;

public class DefaultPilotLockManagerTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private final DefaultPilotLockManager manager = new DefaultPilotLockManager();

  /**
   * This is a string because it is compared with the pid property read back from a lock file.
   */
  private final String pid = String.valueOf(ProcessHandle.current().pid());

  private String host;

  private Path locks;

  @Before
  public void pointBaseDirAtTempFolder() throws Exception {
    System.setProperty("pilot.base.dir", temp.getRoot().getPath());
    // Clearing the property makes the UI type default to CLI, whose status lines go to System.out,
    // where the first test captures them.
    System.clearProperty("pilot.ui.type");
    host = InetAddress.getLocalHost().getHostName();
    locks = temp.getRoot().toPath().resolve("locks");
  }

  /**
   * Writes a lock file as another holder would, with pid and host properties, so a test can fake a
   * live, dead or remote holder.
   */
  private Path writeLockFile(String name, Object holderPid, String holderHost) throws Exception {
    Files.createDirectories(locks);
    Properties holder = new Properties();
    holder.setProperty("pid", String.valueOf(holderPid));
    holder.setProperty("host", holderHost);
    try (FileOutputStream out = new FileOutputStream(locks.resolve(name).toFile())) {
      holder.store(out, null);
    }
    return locks.resolve(name);
  }

  /**
   * The process has exited by the time its id is returned, so the id names a holder that is no
   * longer running.
   */
  private static long deadPid() throws Exception {
    Process process = new ProcessBuilder("true").start();
    process.waitFor();
    return process.pid();
  }

  @Test
  public void writeLockRoundTrip() throws Exception {
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Autoflush makes each printed status line reach the buffer.
    System.setOut(new PrintStream(printed, true));
    try {
      assertTrue(manager.acquireLock("res", WRITE, 0, false));
      Properties holder = new Properties();
      try (FileInputStream in = new FileInputStream(locks.resolve("res_write.lock").toFile())) {
        holder.load(in);
      }
      assertEquals(pid, holder.getProperty("pid"));
      assertEquals(host, holder.getProperty("host"));
      // Taking the lock again while this process holds it succeeds, here with the native flag set.
      assertTrue(manager.acquireLock("res", WRITE, 0, true));
      assertTrue(manager.isLockedByCurrentProcess("res", WRITE, 0));
      assertTrue(manager.releaseLock("res", WRITE, 0, false));
      // Releasing the write lock deletes its file.
      assertFalse(Files.exists(locks.resolve("res_write.lock")));
    } finally {
      // Standard output is restored in finally, so a failed assertion does not leave later output
      // captured.
      System.setOut(stdout);
    }
    String status = printed.toString();
    assertTrue(status, status.contains("Acquiring write lock: res"));
    assertTrue(status, status.contains("Acquiring native write lock: res"));
    assertTrue(status, status.contains("Releasing lock: res"));
  }

  @Test
  public void liveHolderBlocksAndStaleHolderIsCleared() throws Exception {
    // The sleeping process gives a live holder pid for about a minute.
    Process sleeper = new ProcessBuilder("sleep", "60").start();
    try {
      writeLockFile("res_write.lock", sleeper.pid(), host);
      ExecutorService waiter = Executors.newSingleThreadExecutor();
      // The wait runs on another thread, so this thread can release a lock meanwhile and then
      // collect the timeout.
      Future<Boolean> waiting = waiter.submit(() -> manager.acquireLock("res", WRITE, 0, false));
      waiter.shutdown();
      // A thread waiting for the lock does not keep other threads from releasing theirs.
      Thread.sleep(1000);
      long start = System.nanoTime();
      // No read lock is held, so the release returns false; it must also return well within 4 s
      // while the other thread waits.
      assertFalse(manager.releaseLock("res", READ, 0, false));
      assertTrue(System.nanoTime() - start < 4_000_000_000L);
      // The worker's exception arrives wrapped in ExecutionException. Its cause is the
      // PilotException, whose message names the holder's pid and host.
      PilotException e = (PilotException) assertThrows(ExecutionException.class, waiting::get).getCause();
      assertEquals(PilotErrorCode.ACQUIRE_LOCK_TIMEOUT_ERR, e.getErrorCode());
      assertTrue(e.getMessage(), e.getMessage().contains(sleeper.pid() + "") && e.getMessage().contains(host));
    } finally {
      // Waiting for the holder to exit makes its lock file stale before the next acquire.
      sleeper.destroy();
      sleeper.waitFor();
    }

    // A holder that is dead on this host is cleared, so the acquire succeeds.
    assertTrue(manager.acquireLock("res", WRITE, 0, false));
    assertTrue(manager.isLockedByCurrentProcess("res", WRITE, 0));

    // A process on another host cannot be checked from here, so even a pid that is dead locally
    // keeps the lock taken.
    writeLockFile("res_write.lock", deadPid(), "otherhost");
    assertFalse(manager.isLockAvailable("res", WRITE, 0));
  }

  @Test
  public void readLocksBlockWritersUntilReleased() throws Exception {
    // A dead holder of the write lock on this host does not block a reader.
    writeLockFile("res_write.lock", deadPid(), host);

    assertTrue(manager.acquireLock("res", READ, 0, false));
    assertTrue(Files.exists(locks.resolve("res_read_" + pid + ".lock")));
    // A read lock that is held blocks writers until it is released.
    assertFalse(manager.isLockAvailable("res", WRITE, 0));
    assertTrue(manager.releaseLock("res", READ, 0, false));
    assertTrue(manager.isLockAvailable("res", WRITE, 0));

    Path stale = writeLockFile("res_read_2.lock", deadPid(), host);
    // A stale read lock on this host is deleted during the check and does not block the writer.
    assertTrue(manager.isLockAvailable("res", WRITE, 0));
    assertFalse(Files.exists(stale));

    // A lock file that another process has created but not yet filled is held, not stale.
    Path freshRead = Files.createFile(locks.resolve("res_read_1.lock"));
    assertFalse(manager.isLockAvailable("res", WRITE, 0));
    Files.delete(freshRead);
    // An empty write lock file blocks both readers and writers and is left in place, not deleted
    // as stale.
    Path freshWrite = Files.createFile(locks.resolve("res_write.lock"));
    assertFalse(manager.isLockAvailable("res", WRITE, 0));
    assertFalse(manager.isLockAvailable("res", READ, 0));
    assertTrue(Files.exists(freshWrite));
  }
}
