package oracle.install.commons.pilot.util.lockmanager;

import oracle.install.commons.pilot.exception.PilotException;

/**
 * Named read and write locks shared between processes.
 */
public interface PilotLockManager {

  /**
   * The kinds of lock: many readers, or one writer.
   */
  enum LockType {
    READ, WRITE
  }

  /**
   * What is done with a lock.
   */
  enum LockAction {
    ACQUIRE, RELEASE
  }

  /**
   * Acquires the lock on the resource, waiting up to timeout seconds for its holder.
   *
   * @return true if the lock was acquired.
   * @throws PilotException if the lock cannot be acquired in time.
   */
  boolean acquireLock(String resourceName, LockType lockType, long timeout, boolean isNative)
      throws PilotException;

  /**
   * Releases the lock on the resource.
   *
   * @return true if the lock was released.
   * @throws PilotException if the lock cannot be read.
   */
  boolean releaseLock(String resourceName, LockType lockType, long timeout, boolean isNative)
      throws PilotException;

  /**
   * Tells whether this process holds the lock on the resource.
   *
   * @throws PilotException if the lock cannot be read.
   */
  boolean isLockedByCurrentProcess(String resourceName, LockType lockType, long timeout)
      throws PilotException;

  /**
   * Tells whether the lock on the resource can be taken now.
   *
   * @throws PilotException if the locks cannot be read.
   */
  boolean isLockAvailable(String resourceName, LockType lockType, long timeout) throws PilotException;

  /**
   * Shows the user that the lock action on the resource starts.
   */
  void printOperationStartOutput(String resourceName, LockType lockType, LockAction lockAction,
                                 boolean isNative);
}
