package oracle.install.commons.pilot.util.lockmanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.install.commons.pilot.PilotApplicationHelper;
import oracle.install.commons.pilot.PilotProgressListener;
import oracle.install.commons.pilot.PilotProgressListenerFactory;
import oracle.install.commons.pilot.engine.node.NodeService;
import oracle.install.commons.pilot.exception.PilotException;
import oracle.install.commons.pilot.resource.PilotErrorCode;
import oracle.install.commons.pilot.util.ProcessUtil;
import oracle.install.commons.util.Application;
import oracle.install.commons.util.Resource;

/**
 * This class is the default implementation of PilotLockManager
 * interface.
 */
public class DefaultPilotLockManager implements PilotLockManager {

  private static final Logger logger = Logger.getLogger(DefaultPilotLockManager.class.getName());
  /**
   * Shared by every check in this class. Properties.load only adds or overwrites entries, so keys
   * read from one lock file stay here until a later load replaces them.
   */
  private static final Properties lockProperties = new Properties();

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized boolean acquireLock(String resourceName,
                                          LockType lockType,
                                          long timeout,
                                          boolean isNative) throws PilotException {

    // The synchronized methods only order threads that share this instance. Between processes,
    // write exclusion comes from the atomic create in createLockFile.
    boolean lockAcquired = false;
    Path lockFile = generateLockFilename(resourceName, lockType);
    Instant startTime = Instant.now();
    Instant currentTime = Instant.now();
    Duration elapsed = Duration.between(startTime, currentTime);

    printOperationStartOutput(resourceName, lockType, LockAction.ACQUIRE, isNative);

    // The body always runs at least once, so a timeout of zero or less still makes one attempt
    // before the timeout error.
    do {

      if(isLockAvailable(resourceName, lockType, timeout)) {
        switch (lockType) {
          case WRITE:
            // Re-entrant: a write file this process already owns counts as acquired and is not
            // rewritten.
            if (Files.exists(lockFile) &&
                isLockedByCurrentProcess(resourceName, lockType, timeout)) {
              lockAcquired = true;
              break;
            } else if (Files.exists(lockFile) &&
                !isLockedByCurrentProcess(resourceName, lockType, timeout)) {
              // This code should never execute, since isLockAvailable should
              // return false in this case. Just a sanity check to ensure
              // correct manager behavior.
              continue;
            } else if (createLockFile(lockFile, resourceName, lockType)) {
              lockAcquired = true;
            }
            break;
          case READ:
            // Read files carry the pid, so an existing one belongs to this process. One
            // releaseLock deletes it however many times it was acquired.
            if (Files.exists(lockFile) || createLockFile(lockFile, resourceName, lockType)) {
              lockAcquired = true;
            }
            break;
        }

        if (lockAcquired) {
          break;
        } else {
          // Reached when creation lost a race with another process; the next pass retries at once
          // without sleeping.
          currentTime = Instant.now();
          elapsed = Duration.between(startTime, currentTime);
          continue;
        }
      } else {
        try {
          // Poll for lock release every 8 to 12 seconds
          Random random = new Random();
          // ints(8000, 12000) yields 8000 to 11999 ms. The spread keeps competing processes from
          // polling in step.
          int interval = random.ints(8000, 12000).findFirst().getAsInt();
          // wait releases this instance's monitor, so other threads can release locks meanwhile.
          wait(interval);
        } catch (InterruptedException e) {
          // The loop resumes and still ends once the timeout has passed.
          logger.log(Level.WARNING, "Lock wait interrupted. Retrying...");
        }

        currentTime = Instant.now();
        elapsed = Duration.between(startTime, currentTime);
      }
    } while(elapsed.getSeconds() < timeout);

    if ((elapsed.getSeconds() >= timeout) && !lockAcquired) {
      // The holder details come from the write file, which is what blocks either lock type.
      Path holderFile = generateLockFilename(resourceName, LockType.WRITE);
      try (FileInputStream inputStream = new FileInputStream(holderFile.toString())) {
        lockProperties.load(inputStream);
        throw new PilotException(PilotErrorCode.ACQUIRE_LOCK_TIMEOUT_ERR,
                                 resourceName,
                                 lockProperties.getProperty("pid"),
                                 lockProperties.getProperty("host"));
      } catch (IOException e) {
        // A missing file also raises an IOException on open, so file existence tells an unreadable
        // lock from an absent one.
        if (Files.exists(holderFile)) {
          throw new PilotException(PilotErrorCode.CANNOT_READ_LOCK_PROPERTIES_ERR,
                                   resourceName,
                                   holderFile);
        } else {
          throw new PilotException(PilotErrorCode.CANNOT_ACQUIRE_LOCK_ERR,
                                   resourceName, timeout);
        }
      }
    }

    return lockAcquired;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized boolean releaseLock(String resourceName,
                                         LockType lockType,
                                         long timeout,
                                         boolean isNative) throws PilotException {
    boolean lockReleased = false;
    Path lockFile = generateLockFilename(resourceName, lockType);

    printOperationStartOutput(resourceName, lockType, LockAction.RELEASE, isNative);

    try {
      switch(lockType) {
        case WRITE:
          // If the write file is missing, the ownership check throws instead of returning false.
          if (isLockedByCurrentProcess(resourceName, lockType, timeout)) {
            boolean deleted = Files.deleteIfExists(lockFile);
            if (deleted) {
              logger.log(Level.FINEST, "Lock released: " + lockFile.toString());
            }
            lockReleased = deleted;
          }
          break;
        case READ:
          boolean deleted = Files.deleteIfExists(lockFile);
          if (deleted) {
            logger.log(Level.FINEST, "Lock released: " + lockFile.toString());
          }
          lockReleased = deleted;
          break;
      }

    } catch (IOException ioe) {
      // A failed delete is reported as not released rather than as an exception.
      return false;
    }

    return lockReleased;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized boolean isLockedByCurrentProcess(String resourceName,
                                                      LockType lockType,
                                                      long timeout) throws PilotException {

    Path lockFile = generateLockFilename(resourceName, lockType);

    try (FileInputStream inputStream = new FileInputStream(lockFile.toString())) {

      // A file that createLockFile has created but not yet filled is empty and counts as not
      // owned.
      if (Files.size(lockFile) == 0) {
        return false;
      }

      lockProperties.load(inputStream);

      String lockPid = lockProperties.getProperty("pid");
      String currentPid = ProcessUtil.getPID();
      String lockHost = lockProperties.getProperty("host");
      String currentHost = NodeService.getInstance().getlocalNodeName();

      // The pid must match exactly; host names are compared ignoring case.
      return lockPid.equals(currentPid) &&
             lockHost.equalsIgnoreCase(currentHost);
    } catch (IOException ioe) {
      throw new PilotException(PilotErrorCode.CANNOT_READ_PROCESS_INFO_ERR);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized boolean isLockAvailable(String resourceName,
                                              LockType lockType,
                                              long timeout) throws PilotException {

    // A read request is blocked only by the single shared write file, never by other readers'
    // files.
    Path lockFile = lockType == LockType.READ ?
                    generateLockFilename(resourceName, LockType.WRITE) :
                    generateLockFilename(resourceName, lockType);
    boolean lockAvailable;

    if (Files.exists(lockFile)) {
      switch (lockType) {
        case WRITE:
          // The write lock is re-entrant for the process that holds it.
          if (isLockedByCurrentProcess(resourceName, lockType, timeout)) {
            lockAvailable = true;
          } else {
            boolean deleteLockFile = false;

            try (FileInputStream inputStream = new FileInputStream(lockFile.toString())) {
              boolean isProcessRunning;

              // An empty write file has just been created by another process that has not yet
              // written its properties, so it counts as held and is kept.
              if (Files.size(lockFile) == 0) {
                isProcessRunning = true;
              } else {
                lockProperties.load(inputStream);

                String lockPid = lockProperties.getProperty("pid");
                String lockHost = lockProperties.getProperty("host");
                isProcessRunning = isProcessRunning(lockPid, lockHost);
              }

              if (!isProcessRunning) {
                deleteLockFile = true;
              }

              // This also deletes stale read files. This process's own read file counts as active,
              // since its process is running. A write is therefore blocked while the same process
              // holds a read lock.
              boolean readLocksExist = checkForActiveReadLocks(resourceName);

              // For the write lock to be available, it should not be held by an
              // active process, AND any read locks should not be held by any
              // active processes.
              lockAvailable = !isProcessRunning && !readLocksExist;
            } catch (IOException ioe) {
              // If an IOException occurs, cannot determine if process is running
              // assume that it is and report the lock as unavailable.
              lockAvailable = false;
            }

            // The stale write file is removed even when read locks keep the lock unavailable, so a
            // later attempt no longer finds it.
            if (deleteLockFile) {
              try {
                // The lock should not remain deemed as unavailable for a
                // non-existent/previous process.
                Files.deleteIfExists(lockFile);
              } catch (IOException e) {
                // A stale file that cannot be removed would block creation, so the lock stays
                // unavailable.
                lockAvailable = false;
              }
            }
          }
          break;
        default:
          // Assume that a read lock is available always, unless a write lock
          // is held by another process.
          try (FileInputStream inputStream = new FileInputStream(lockFile.toString())) {
            // Unlike the write case, a stale write file is left in place on this path. An empty one
            // is being filled by its new holder.
            if (Files.size(lockFile) == 0) {
              lockAvailable = false;
            } else {
              lockProperties.load(inputStream);
              String lockPid = lockProperties.getProperty("pid");
              String lockHost = lockProperties.getProperty("host");

              boolean isProcessRunning = isProcessRunning(lockPid, lockHost);

              lockAvailable = !isProcessRunning;
            }
          } catch (IOException ioe) {
            // If an IOException occurs, cannot determine if process is running
            // assume that it is and report the lock as unavailable.
            lockAvailable = false;
          }
      }
    } else {
      if (lockType == LockType.WRITE) {
        // With no write file, a writer must still wait for every live reader.
        lockAvailable = !checkForActiveReadLocks(resourceName);
      } else {
        lockAvailable = true;
      }
    }

    return lockAvailable;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void printOperationStartOutput(String resourceName,
                                                     LockType lockType,
                                                     LockAction lockAction,
                                                     boolean isNative) {
    Resource resource = Application.getInstance()
        .getResource("oracle.install.commons.pilot.resource.PilotStringResourceBundle");
    PilotProgressListener progressListener =
        PilotProgressListenerFactory.getInstance()
            .getJobAppPgoressListener(PilotApplicationHelper.getInstance().getJobApplicationUIType());

    String message = null;
    switch (lockAction) {
      case ACQUIRE:
        message = isNative ?
            resource.getString("LockManager.acquiringNativeLock", "Acquiring native {0} lock: {1}",
                               new Object[] { lockType.toString().toLowerCase(), resourceName }) :
            resource.getString("LockManager.acquiringLock", "Acquiring {0} lock: {1}",
                               new Object[] { lockType.toString().toLowerCase(), resourceName });
        break;
      case RELEASE:
        message = isNative ?
            resource.getString("LockManager.releasingNativeLock", "Releasing native lock: {0}",
                               new Object[] { resourceName }) :
            resource.getString("LockManager.releasingLock", "Releasing lock: {0}",
                               new Object[] { resourceName });
        break;
    }

    if (message != null && !message.isEmpty()) {
      progressListener.showStatus(message);
    }
  }

  /**
   * This method checks to see if the process is running on a node defined by
   * hostName.
   *
   * @param processId - Process id to check.
   * @param hostName - host name for the process.
   *
   * @return true if process is running, false otherwise.
   *
   * @throws PilotException
   */
  protected synchronized boolean isProcessRunning(String processId, String hostName) throws PilotException {

    String currentHost = NodeService.getInstance().getlocalNodeName();

    // A process on another node is never checked, so its lock files are never treated as stale or
    // deleted here.
    if (currentHost.equalsIgnoreCase(hostName)) {
      return ProcessUtil.isProcessRunning(processId);
    } else {
      // A process on another node is not checked; assume it is running.
      return true;
    }
  }

  @SuppressWarnings("Duplicates")
  private synchronized Path generateLockFilename(String resourceName, LockType lockType) throws PilotException {

    // Gives <resource>_<type>.lock for write and <resource>_<type>_<pid>.lock for read. Every
    // process shares one write file and each has its own read file. checkForActiveReadLocks finds
    // read files by this name.
    String suffix = lockType.toString().toLowerCase();
    if (lockType == LockType.READ) {
      try {
        suffix = suffix + "_" + ProcessUtil.getPID();
      } catch (IOException ioe) {
        throw new PilotException(PilotErrorCode.CANNOT_READ_PROCESS_INFO_ERR);
      }
    }

    return Paths.get(LockManagerHelper.getInstance().getLockLocation(),
                     resourceName + "_" + suffix + ".lock");
  }

  /**
   * Helper method to create a lock file for a specific resource and lock type.
   *
   * This method is also responsible for writing out lock file properties.
   *
   * @param lockFile - The Path of the lock file to create.
   * @param resourceName - Name of the resource to create the lock for.
   * @param lockType - Type of the lock to place (i.e., read or write)
   *
   * @return boolean                        -- true if lock was created, false otherwise.
   * @throws PilotException          -- if the lock file cannot be created or written.
   */
  private synchronized boolean createLockFile(Path lockFile,
                                              String resourceName,
                                              LockType lockType) throws PilotException {

    boolean lockAcquired = false;

    try {
      // createFile fails if the file exists, so only one process can win the create. The loser
      // gets FileAlreadyExistsException and returns false.
      Files.createFile(lockFile);

      try(FileOutputStream outputStream = new FileOutputStream(lockFile.toString())) {

        Properties lockProperties = new Properties();

        lockProperties.put("pid", ProcessUtil.getPID());
        lockProperties.put("host", NodeService.getInstance().getlocalNodeName());
        // The properties are written after the file exists. Until then, readers see an empty file.
        lockProperties.store(outputStream, resourceName);

        logger.log(Level.FINEST, "Lock acquired: " + lockFile.toString());

        lockAcquired = true;
      } catch (NullPointerException npe) {
        // NullPointerException is thrown by Properties.put if a property value
        // is null.
        lockAcquired = false;
        throw new PilotException(PilotErrorCode.INVALID_VALUE_IN_LOCK_PROPERTIES_ERR,
                                 resourceName);
      } catch (IOException ioe2) {
        lockAcquired = false;
        throw new PilotException(ioe2,
                                 PilotErrorCode.CANNOT_WRITE_TO_LOCK_FILE_ERR,
                                 resourceName,
                                 lockFile);
      } finally {
        // Removes a half-written file so a failed write leaves no lock behind.
        if (!lockAcquired) {
          Files.deleteIfExists(lockFile);
        }
      }
    } catch (FileAlreadyExistsException faee) {
      logger.log(Level.FINEST,
                 "Another process acquired the lock during this process's " +
                 "check. Retrying...");
      lockAcquired = false;
    } catch (IOException ioe) {
      lockAcquired = false;
      throw new PilotException(ioe, PilotErrorCode.CANNOT_CREATE_LOCK_FILE_ERR,
                               resourceName, LockManagerHelper.getInstance().getLockLocation());
    }

    return lockAcquired;
  }

  private synchronized boolean checkForActiveReadLocks(String resourceName) throws PilotException {

    boolean activeReadLocksExist = false;

    // Throws, reported as PilotException, if the lock directory cannot be listed.
    try (Stream<Path> lockFiles = Files.list(Paths.get(LockManagerHelper.getInstance().getLockLocation()))) {
      List<File> activeReadLocks = lockFiles
          .map(Path::toFile)
          .filter(File::isFile)
          .filter(f -> f.getName().toLowerCase()
              .matches(Pattern.quote((resourceName + "_" + LockType.READ + "_").toLowerCase()) + "\\d+\\.lock"))
          .collect(Collectors.toList());

      if (activeReadLocks == null || activeReadLocks.isEmpty()) {
        activeReadLocksExist = false;
      } else {
        for (File readLock : activeReadLocks) {

          try (FileInputStream inputStream = new FileInputStream(readLock)) {

            // An empty read file is being filled by its new holder, so it counts as active.
            if (Files.size(readLock.toPath()) == 0) {
              activeReadLocksExist = true;
              continue;
            }

            lockProperties.load(inputStream);

            String lockPid = lockProperties.getProperty("pid");
            String lockHost = lockProperties.getProperty("host");

            // The loop does not stop at the first live reader, so every stale read file is cleaned
            // up in one pass.
            if (isProcessRunning(lockPid, lockHost)) {
              activeReadLocksExist = true;
            } else {
              Files.deleteIfExists(readLock.toPath());
            }
          }
        }
      }
    } catch (IOException ioe) {
      throw new PilotException(PilotErrorCode.CANNOT_RETRIEVE_READ_LOCK_INFO_ERR,
          resourceName, LockManagerHelper.getInstance().getLockLocation());
    }
    return activeReadLocksExist;
  }
}
