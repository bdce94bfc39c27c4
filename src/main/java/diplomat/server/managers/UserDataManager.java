/*
 * Keeps the administrator users in one shared instance, with a map from id to user that is loaded
 * from the datastore's user records on the first call that needs it. Every write goes to the
 * datastore first and then to the map, and each create, update, lock and unlock is written both to
 * the server log and to ActivityManager as the given client's action. Passwords are stored as a
 * salt and a PBKDF2 hash joined by a colon, and isPassword recomputes the hash with the stored
 * salt to compare. Every public path to the map runs under the instance lock.
 */
package diplomat.server.managers;

import diplomat.common.ActionType;
import diplomat.common.ClientConnection;
import diplomat.common.ServerException;
import diplomat.common.UserRef;
import diplomat.common.exceptions.CertificateOperationException;
import diplomat.common.exceptions.DuplicateIdException;
import diplomat.server.db.keys.TransactionDatastore;
import diplomat.server.db.keys.TransactionStore;
import diplomat.server.log.Logger;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The administrator users, kept in the datastore's users table and read on first use. A user is
 * found by its id once one is assigned, otherwise by its name. Passwords are kept only as salted
 * PBKDF2 hashes.
 */
public class UserDataManager
{
    private static UserDataManager instance = null;

    /**
     * derive uses these settings both to store and to check a password, and the stored string
     * keeps only the salt and the hash, so changing any of them makes every stored hash fail
     * isPassword.
     */
    private static final String HASH_ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int HASH_ITERATIONS = 65536;
    private static final int HASH_BITS = 256;

    /** By id. */
    private Map users = null;

    private UserDataManager()
    {
    }

    /**
     * Synchronized on the class, so two threads calling at once cannot each create an instance.
     */
    public static synchronized UserDataManager getInstance()
    {
        if ( instance == null )
        {
            instance = new UserDataManager();
        }
        return instance;
    }

    /**
     * Stores a new, unlocked user with the given name and password; the datastore assigns its id.
     */
    public synchronized UserRef createUser( UserRef user, String name, char[] password, ClientConnection client )
    {
        // findUser compares with equals, so a name that differs only in case is not a duplicate.
        if ( findUser( name ) != null )
        {
            throw new DuplicateIdException( "A user named " + name + " already exists" );
        }
        user.setName( name );
        // hash draws a fresh salt on each call, so the same password gives a different stored
        // string every time.
        user.setPasswordHash( hash( password ) );
        user.setLocked( false );
        getDatastore().insert( user );
        // The id is read only after insert, and a Hashtable refuses a null key, so the user must
        // carry a non-null id once insert returns.
        getUsersById().put( user.getId(), user );
        logActivity( user, client, ActionType.CREATE, "User " + name + " created" );
        return user;
    }

    /**
     * Stores the user's changed details. Its password and lock state are kept as stored: they
     * change only through createUser, lockUser and unlockUser.
     */
    public synchronized void updateUser( UserRef user, ClientConnection client )
    {
        // Throws ServerException when no stored user matches; copying the stored hash and lock
        // state onto the caller's object means an update cannot change them, whatever the caller
        // set.
        UserRef stored = getStoredUser( user );
        user.setPasswordHash( stored.getPasswordHash() );
        user.setLocked( stored.isLocked() );
        getDatastore().update( user );
        getUsersById().put( user.getId(), user );
        logActivity( user, client, ActionType.UPDATE, "User " + user.getName() + " updated" );
    }

    public synchronized List getUsers()
    {
        // A copy, so callers can iterate it while other threads change the map.
        return new ArrayList( getUsersById().values() );
    }

    /**
     * The stored user, or null when there is none.
     */
    public synchronized UserRef getUser( UserRef user )
    {
        // Once an id is assigned only the id is used: a user whose id is not stored is not found
        // even if its name matches.
        if ( user.isIdAssigned() )
        {
            return (UserRef)getUsersById().get( user.getId() );
        }
        return findUser( user.getName() );
    }

    public boolean userExists( UserRef user )
    {
        return getUser( user ) != null;
    }

    /**
     * A locked user cannot sign in until it is unlocked.
     */
    public synchronized void lockUser( UserRef user, ClientConnection client )
    {
        setLocked( user, true, client );
    }

    public synchronized void unlockUser( UserRef user, ClientConnection client )
    {
        setLocked( user, false, client );
    }

    /**
     * The stored user with that name, or null.
     */
    public synchronized UserRef findUser( String name )
    {
        for ( Iterator i = getUsersById().values().iterator(); i.hasNext(); )
        {
            UserRef user = (UserRef)i.next();
            // Users without a name are skipped, and a null name never matches.
            if ( user.getName() != null && user.getName().equals( name ) )
            {
                return user;
            }
        }
        return null;
    }

    /**
     * Whether the password is the user's.
     */
    public boolean isPassword( UserRef user, char[] password )
    {
        String stored = user.getPasswordHash();
        if ( stored == null || password == null )
        {
            return false;
        }
        // The stored value must be in the form hash produces: base64 salt, a colon, base64 hash.
        // Base64 has no colon, so the split gives two parts; a 16-byte salt and a 32-byte hash
        // give 24 + 1 + 44 = 69 characters.
        String[] parts = stored.split( ":" );
        byte[] salt = Base64.getDecoder().decode( parts[0] );
        byte[] expected = Base64.getDecoder().decode( parts[1] );
        // True only when both arrays have the same length and the same bytes.
        return MessageDigest.isEqual( expected, derive( password, salt ) );
    }

    /**
     * All stored users, for a backup.
     */
    public List getUserData()
    {
        return getUsers();
    }

    /**
     * Replaces the stored users with those of a backup. Returns true; when a user cannot be
     * stored the others still are, and the exception carries false.
     */
    public synchronized Object restore( List restored, ClientConnection client ) throws CertificateOperationException
    {
        TransactionStore datastore = getDatastore();
        // The current users are listed before the map is replaced, because getUsers loads the map
        // from the datastore while it is still null; replacing the map first would delete nothing.
        for ( Iterator i = getUsers().iterator(); i.hasNext(); )
        {
            datastore.delete( (UserRef)i.next() );
        }
        // The new map receives only the users whose insert succeeds.
        users = new Hashtable();
        CertificateOperationException failure = null;
        for ( Iterator i = restored.iterator(); i.hasNext(); )
        {
            UserRef user = (UserRef)i.next();
            try
            {
                datastore.insert( user );
                users.put( user.getId(), user );
            }
            catch ( ServerException e )
            {
                Logger.error( "Error restoring user " + user.getName(), e );
                // Only the last failure is kept, and it is thrown after every user has been tried:
                // with five users of which two fail, three are stored and the exception names the
                // second one that failed.
                failure = new CertificateOperationException( "Error restoring user " + user.getName() + ": " + e.getMessage() );
                failure.setResults( Boolean.FALSE );
            }
        }
        Logger.info( Integer.toString( users.size() ) + " users restored by " + client.toString() );
        if ( failure != null )
        {
            throw failure;
        }
        return Boolean.TRUE;
    }

    // Private

    private TransactionStore getDatastore()
    {
        return TransactionDatastore.getInstance().getDatastore();
    }

    private Map getUsersById()
    {
        // Loaded once; later calls return the cached map even if the datastore changes outside
        // this class.
        if ( users == null )
        {
            users = new Hashtable();
            for ( Iterator i = getDatastore().getUserRecords().iterator(); i.hasNext(); )
            {
                UserRef user = (UserRef)i.next();
                users.put( user.getId(), user );
            }
        }
        return users;
    }

    private UserRef getStoredUser( UserRef user )
    {
        // Looks up by id or by name as getUser does, but a missing user becomes a ServerException
        // instead of null, so callers can use the result directly.
        UserRef stored = getUser( user );
        if ( stored == null )
        {
            throw new ServerException( "User not found: " + user.getName() );
        }
        return stored;
    }

    private void setLocked( UserRef user, boolean locked, ClientConnection client )
    {
        UserRef stored = getStoredUser( user );
        // stored is the instance held in the map, so changing its lock flag also updates the cache
        // without another put.
        stored.setLocked( locked );
        getDatastore().update( stored );
        logActivity( stored, client, ActionType.UPDATE, "User " + stored.getName() + ( locked ? " locked" : " unlocked" ) );
    }

    private void logActivity( UserRef user, ClientConnection client, ActionType action, String message )
    {
        // The client is written out with toString, so it must not be null.
        Logger.info( message + " by " + client.toString() );
        ActivityManager.getInstance().logUserActivity( user, user.getName(), client, action, message );
    }

    private static String hash( char[] password )
    {
        byte[] salt = new byte[16];
        // A 16-byte random salt for each new hash.
        new SecureRandom().nextBytes( salt );
        return Base64.getEncoder().encodeToString( salt ) + ":" + Base64.getEncoder().encodeToString( derive( password, salt ) );
    }

    private static byte[] derive( char[] password, byte[] salt )
    {
        try
        {
            // A null password is hashed as an empty one; HASH_BITS of 256 gives a 32-byte result.
            PBEKeySpec spec = new PBEKeySpec( ( password == null ) ? new char[0] : password, salt, HASH_ITERATIONS, HASH_BITS );
            return SecretKeyFactory.getInstance( HASH_ALGORITHM ).generateSecret( spec ).getEncoded();
        }
        catch ( GeneralSecurityException e )
        {
            throw new ServerException( "Cannot hash password", e );
        }
    }
}
