/*
 * Tracks logged-in client connections, caps how many may exist and drops those with no activity
 * within a timeout window. It works as mark and sweep: addConnection and markActive mark a
 * connection, and each pass of run sleeps for the timeout, removes every connection left unmarked,
 * then clears all marks. The list of connections, the marks and the map by user name are changed
 * together under the lock on the connections list. One connection per user is kept, because a new
 * connection for a user displaces the previous one.
 */
package diplomat.server.managers;

import diplomat.common.BackgroundTask;
import diplomat.common.ClientConnection;
import diplomat.common.ServerException;
import diplomat.common.exceptions.MaxConnectionsException;
import diplomat.server.log.Logger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

public class ConnectionMonitor extends BackgroundTask {

  /**
   * Ten minutes in milliseconds; static, so it is shared by every monitor, and it is read at the
   * start of each sleep, so a change applies from the next cycle.
   */
  private static long inactivityTimeout = 600000;
  /**
   * Read once at construction; reloadMaxConnections refreshes it.
   */
  private int maxConnections = CacheManager.getInstance().getMaxConnections();
  private List connections = new ArrayList();
  private List activeConnections = new ArrayList();
  private Map connectionsByUser = new Hashtable();
  /**
   * Volatile so the sweeping thread sees stop; the loop still ends only after the current sleep,
   * up to one full timeout later.
   */
  private volatile boolean stopped = false;

  @Override
  public String getName() {
    return "Heartbeat";
  }

  @Override
  public void stop() {
    stopped = true;
  }

  @Override
  public void run() {
    while (!stopped) {
      try {
        // An interrupt is ignored and only ends the sleep early, so a sweep runs straight away.
        Thread.sleep(inactivityTimeout);
      }
      catch (InterruptedException ex) {
      }
      synchronized (connections) {
        // Inactive connections are collected first and removed in a second loop, because removing
        // from the list while iterating it would throw ConcurrentModificationException.
        List inactive = new ArrayList();
        for (Iterator i = connections.iterator(); i.hasNext();) {
          ClientConnection connection = (ClientConnection) i.next();
          if (!activeConnections.contains(connection)) {
            inactive.add(connection);
          }
        }
        for (Iterator j = inactive.iterator(); j.hasNext();) {
          ClientConnection connection = (ClientConnection) j.next();
          connections.remove(connection);
          connectionsByUser.remove(connection.getUserName());
          Logger.error("Connection removed due to inactivity for user " + connection.toString());
        }
        // Marks are cleared so each connection must be marked again before the next sweep.
        activeConnections = new ArrayList();
      }
    }
  }

  /**
   * Adds a connection for the given user.
   * If the connection already exists for the user, it is forced closed by removing it from this list.
   * Throws exception when number of connections exceeds maximum.
   *
   * @param connection ClientConnection object
   * @param userId     String user id
   * @throws ServerException
   */
  @SneakyThrows
  public void addConnection(ClientConnection connection, String userId) {
    if (connection == null) {
      throw new ServerException("Attempt to add null connection");
    }
    synchronized (connections) {
      if (userId != null) {
        ClientConnection oldConnection = (ClientConnection) connectionsByUser.get(userId);
        if (oldConnection != null) {
          // The displaced connection leaves the list before the limit check, so a reconnect does
          // not count twice: with a limit of 5 and 5 open including user A's, A's reconnect drops
          // to 4 and then adds back to 5.
          connections.remove(oldConnection);
          Logger.info("Forced disconnect for user " + oldConnection.toString());
        }
      }

      if (getCount() >= maxConnections) {
        Logger.error("Could not add connection for user " + connection.toString());
        throw new MaxConnectionsException("Maximum connections (" +
            Integer.toString(maxConnections) + ") are already in use.", connections);
      }
      else {
        connections.add(connection);
        // A new connection counts as active at once, so a sweep right after it is added cannot
        // drop it.
        activeConnections.add(connection);
        connectionsByUser.put(connection.getUserName(), connection);
        Logger.info("Connection added for user " + connection.toString());
      }
    }
  }

  /**
   * Guarantees the connection is still active for the current background task run.
   *
   * @param connection ClientConnection object
   * @throws ServerException
   */
  public void markActive(ClientConnection connection) throws ServerException {
    if (connection == null) {
      throw new ServerException("Attempt to check null connection");
    }
    synchronized (connections) {
      // The contains check keeps at most one mark per connection; marking does not check that the
      // connection is in the list.
      if (!activeConnections.contains(connection)) {
        activeConnections.add(connection);
      }
    }
  }

  public ClientConnection getConnection(String userId) {
    return (ClientConnection) connectionsByUser.get(userId);
  }

  public List getConnections() {
    List list;
    synchronized (connections) {
      // Only the reference is taken under the lock; callers get the live list, not a copy.
      list = connections;
    }
    return list;
  }

  public int getCount() {
    return connections.size();
  }

  /**
   * Returns true if the given connection still exists in list of active connections.
   *
   * @param connection ClientConnection object
   * @return boolean
   * @throws ServerException
   */
  public boolean isConnected(ClientConnection connection) throws ServerException {
    boolean isConnected;
    if (connection == null) {
      throw new ServerException("Attempt to ping null connection");
    }
    synchronized (connections) {
      isConnected = connections.contains(connection);
    }
    return isConnected;
  }

  public void reloadMaxConnections() {
    maxConnections = CacheManager.getInstance().getMaxConnections();
  }

  public void removeConnection(ClientConnection connection) throws ServerException {
    if (connection == null) {
      throw new ServerException("Attempt to remove null connection");
    }
    synchronized (connections) {
      // remove returns false when the connection is absent, for example after a sweep or a forced
      // disconnect, and that case is only logged.
      if (connections.remove(connection)) {
        connectionsByUser.remove(connection.getUserName());
        Logger.info("Connection removed for user " + connection.toString());
      }
      else {
        Logger.error("Could not remove connection for user " + connection.toString());
      }
    }
  }

  public static void setTimeoutMinutes(int minutes) {
    // Converts minutes to milliseconds, for example 10 becomes 600000, the default.
    inactivityTimeout = minutes * 60000;
  }
}
