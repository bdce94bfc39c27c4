/*
 * Keeps every partner in memory, mirrored against the transaction datastore. One map holds all
 * partners, keyed by id, and two lists hold CertificateInfo summaries of the non-transient
 * external and internal partners. initDependencies and then initPartners must run before other
 * calls, since they fill in the collaborating managers and create the collections. The add, save
 * and import paths write to the datastore and re-index PGP, SSH and authentication keys through
 * the key managers. They also update the map and lists and record the action through
 * ActivityManager. Batch operations remember the last CertificateOperationException and rethrow it
 * after the loop, so one failed activity record does not stop the rest.
 */
package diplomat.server.managers;

import diplomat.common.ActionType;
import diplomat.common.CertificateInfo;
import diplomat.common.DatabaseSpec;
import diplomat.common.FileSpecBase;
import diplomat.common.KeySet;
import diplomat.common.KeyReference;
import diplomat.common.KeySource;
import diplomat.common.ManagedCertificate;
import diplomat.common.Partner;
import diplomat.common.PartnerType;
import diplomat.common.PgpKey;
import diplomat.common.Requester;
import diplomat.common.SearchField;
import diplomat.common.ServerException;
import diplomat.common.SshKey;
import diplomat.common.exceptions.CertificateOperationException;
import diplomat.common.errors.ConflictException;
import diplomat.common.exceptions.DuplicateIdException;
import diplomat.common.errors.KeyCreationException;
import diplomat.common.errors.LimitReachedException;
import diplomat.server.AlertManager;
import diplomat.server.IoUtil;
import diplomat.server.db.keys.TransactionDatastore;
import diplomat.server.db.keys.TransactionStore;
import diplomat.server.job.JobScheduler;
import diplomat.server.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PartnerManager
{
	private static PartnerManager _instance = null;
	private TransactionStore _partnerDb;
	/**
	 * Holds all partners, including transient ones. It is a synchronized map, so every iteration
	 * over it is wrapped in synchronized(_partnersById).
	 */
	private Map _partnersById = null;
	/**
	 * Summaries of non-transient EXTERNAL partners only. _internalPartners holds all other
	 * non-transient types.
	 */
	private List _externalPartners = null;
	private List _internalPartners = null;

	private static JobScheduler _jobManager;
	private static OpenPgpKeyManager _openPgpManager;
	private static CacheManager _partnerLimiter;
	private static SshKeyManager _sshKeyManager;
	private static TransactionManager _transactionManager;
	private static ActivityManager _activityManager;

	private PartnerManager()
	{
	}

	public static PartnerManager getInstance()
	{
		if( _instance == null )
		{
			_instance = new PartnerManager();
		}

		return _instance;
	}

	/**
	 * Loads every stored partner. A partner that fails validation or a capacity or indexing check
	 * is skipped with a severe log entry and an alert, but it stays in the datastore.
	 */
	public void initPartners()
	{
		_partnerDb = TransactionDatastore.getInstance().getDatastore();
		_partnersById = Collections.synchronizedMap(new Hashtable());
		_externalPartners = Collections.synchronizedList(new ArrayList());
		_internalPartners = Collections.synchronizedList(new ArrayList());

		String msg;
		List partners = _partnerDb.getPartners();
		for( Iterator iter = partners.iterator(); iter.hasNext(); )
		{
			Partner partner = (Partner) iter.next();
			if( (msg = validatePartner(partner)) == null )
			{
				try
				{
					// The SSH capacity check runs before the partner enters the map, so its own
					// key is not yet counted among existing keys.
					clearSshKeyUsage(partner);
					indexPartner(partner);
					_partnersById.put(partner.getId(), partner);

					if( !partner.isTransient() )
					{
						if( partner.getType() == PartnerType.EXTERNAL )
						{
							_externalPartners.add( new CertificateInfo(partner) );
						}
						else
						{
							_internalPartners.add( new CertificateInfo(partner) );
						}
					}
				}
				catch(LimitReachedException e)
				{
					// Reached when clearSshKeyUsage or indexPartner throws LimitReachedException.
					// Such a partner is neither in the map nor in the lists.
					msg = partner.getType() + " partner " + partner.getId() + " was not added to the DB because " +
							"the maximum # of "  + "cloud servers has been reached.";
					Logger.severe(msg);
					AlertManager.getInstance().addAlert(msg, null);
				}
			}
			else
			{
				msg = partner.getType() + " partner " + partner.getId() +
						" was not added to the DB because:\n" + msg;
				Logger.severe(msg);
				AlertManager.getInstance().addAlert(msg, null);
			}
		}

		// Counts map entries, so transient partners are included.
		Logger.info(Integer.toString(_partnersById.size()) + " partners initialized");
	}

	public static void initDependencies()
	{
		_jobManager = JobScheduler.getInstance();
		_openPgpManager = OpenPgpKeyManager.getInstance();
		_partnerLimiter = CacheManager.getInstance();
		_sshKeyManager = SshKeyManager.getInstance();
		_transactionManager = TransactionManager.getInstance();
		_activityManager = ActivityManager.getInstance();
	}

	public void deletePartnerById(String id, Requester req)
	{
		Partner part = getPartner(id);
		if( part == null )
		{
			throw new ServerException("Partner with id " + id + " not found in DB.");
		}

		CertificateOperationException failure = null;
		try
		{
			// Both steps run even if the first one fails, so the partner is removed although its
			// transactions could not all be deleted; the last failure is rethrown afterwards.
			_transactionManager.deleteTransactionsForPartner(part, req);
		}
		catch( CertificateOperationException e )
		{
			failure = e;
		}

		try
		{
			removePartner(part, req);
		}
		catch( CertificateOperationException e )
		{
			failure = e;
		}

		if( failure != null )
		{
			throw failure;
		}
	}

	/**
	 * Adds a partner, or replaces it when the id is taken and replaceExisting is true; otherwise a
	 * DuplicateIdException propagates.
	 */
	public Partner addPartner(Partner part, boolean replaceExisting, Requester req)
	{
		String action = "";
		try
		{
			checkNoDuplicateId(part.getId());
			// No duplicate was found, so a new record is inserted even when the caller asked for
			// replacement.
			replaceExisting = false;
		}
		catch( DuplicateIdException e )
		{
			if( replaceExisting )
			{
				// Example: id "A" already exists and replaceExisting is true, so the datastore is
				// updated and the CREATE activity carries this text.
				action = "replaced existing partner";
			}
			else
			{
				throw e;
			}
		}

		String msg = validatePartner(part);
		if( msg != null )
		{
			throw new ServerException(msg);
		}
		clearSshKeyUsage(part);
		part.setModifiedBy(req);

		if( replaceExisting )
		{
			_partnerDb.updatePartner(part);
		}
		else
		{
			_partnerDb.addPartner(part);
		}

		indexPartner(part);
		// put returns the previous partner with this id, which is null for a new id.
		Partner replaced = (Partner) _partnersById.put(part.getId(), part);
		_externalPartners.remove(replaced);
		_internalPartners.remove(replaced);

		if( !part.isTransient() )
		{
			CertificateInfo certInfo = new CertificateInfo(part);

			if( part.getType() == PartnerType.EXTERNAL )
			{
				// Removing an equal summary first keeps a single entry for this partner when it is
				// re-added.
				_externalPartners.remove(certInfo);
				_externalPartners.add(certInfo);
			}
			else
			{
				_internalPartners.remove(certInfo);
				_internalPartners.add(certInfo);
			}
		}

		try
		{
			_activityManager.logActivityWithMessage(part, req, ActionType.CREATE, action);
			return part;
		}
		catch( CertificateOperationException e )
		{
			// The partner is already stored and indexed at this point. Attaching it lets the
			// caller see which partner was saved even though the activity record failed.
			e.setPartner(part);
			throw e;
		}
	}

	/**
	 * Appends one line per partner to summary. The line reads "Partner replaced: <id>" (activity
	 * UPDATE), "Partner <id> not overwritten" (no activity) or "Partner added: <id>" (activity
	 * MERGE).
	 */
	public void importPartners(List parts, Requester req, boolean replaceExisting, StringBuffer summary)
	{
		CertificateOperationException failure = null;
		for( Iterator iter = parts.iterator(); iter.hasNext(); )
		{
			Partner part = (Partner) iter.next();
			ActionType action = null;
			Partner existing = getPartner(part.getId());
			if( existing != null )
			{
				if( replaceExisting )
				{
					// The capacity check ignores the partner being replaced, so keeping the same
					// auth key does not count against the limit.
					updateSshKeyUsage(part, existing);
					_partnerDb.updatePartner(part);
					_partnersById.remove(existing.getId());
					_externalPartners.remove(existing);
					_internalPartners.remove(existing);

					indexPartner(part);
					_partnersById.put(part.getId(), part);

					if( !part.isTransient() )
					{
						CertificateInfo certInfo = new CertificateInfo(part);

						if( part.getType() == PartnerType.EXTERNAL )
						{
							_externalPartners.remove(certInfo);
							_externalPartners.add(certInfo);
						}
						else
						{
							_internalPartners.remove(certInfo);
							_internalPartners.add(certInfo);
						}
					}

					summary.append("Partner replaced: " + existing.getId() + "\n");
					action = ActionType.UPDATE;
				}
				else
				{
					summary.append("Partner " + existing.getId() + " not overwritten\n");
				}
			}
			else
			{
				clearSshKeyUsage(part);
				_partnerDb.addPartner(part);

				indexPartner(part);
				_partnersById.put(part.getId(), part);

				if( !part.isTransient() )
				{
					CertificateInfo certInfo = new CertificateInfo(part);

					if( part.getType() == PartnerType.EXTERNAL )
					{
						_externalPartners.remove(certInfo);
						_externalPartners.add(certInfo);
					}
					else
					{
						_internalPartners.remove(certInfo);
						_internalPartners.add(certInfo);
					}
				}

				summary.append("Partner added: " + part.getId() + "\n");
				action = ActionType.MERGE;
			}

			// Only partners that were skipped have no action, and for them no activity is
			// recorded.
			if( action != null )
			{
				try
				{
					_activityManager.logActivity(part, req, action);
				}
				catch( CertificateOperationException e )
				{
					failure = e;
				}
			}
		}

		if( failure != null )
		{
			throw failure;
		}
	}

	/**
	 * Replaces all stored partners with the given list. The datastore is emptied and the in-memory
	 * collections are recreated before any partner is re-added.
	 */
	public void restorePartners(List parts, Requester req)
	{
		_partnerDb.deleteAllPartners();
		_partnersById = Collections.synchronizedMap(new Hashtable());
		_externalPartners = Collections.synchronizedList(new ArrayList());
		_internalPartners = Collections.synchronizedList(new ArrayList());

		CertificateOperationException failure = null;
		for( Iterator iter = parts.iterator(); iter.hasNext(); )
		{
			Partner part = (Partner) iter.next();
			validatePartner(part);
			clearSshKeyUsage(part);
			_partnerDb.addPartner(part);

			indexPartner(part);
			_partnersById.put(part.getId(), part);

			if( !part.isTransient() )
			{
				if( part.getType() == PartnerType.EXTERNAL )
				{
					_externalPartners.add( new CertificateInfo(part) );
				}
				else
				{
					_internalPartners.add( new CertificateInfo(part) );
				}
			}

			try
			{
				_activityManager.logActivity(part, req, ActionType.RESTORE);
			}
			catch( CertificateOperationException e )
			{
				failure = e;
			}
		}

		// req must be non-null here, because toString is called on it.
		Logger.info("Partners restored by " + req.toString());

		if( failure != null )
		{
			throw failure;
		}
	}

	/**
	 * Removes transient partners that no transaction references.
	 */
	public void removeStalePartners(Requester req)
	{
		List staleParts = new ArrayList();

		Partner part;
		synchronized( _partnersById )
		{
			Collection allParts = _partnersById.values();
			for( Iterator iter = allParts.iterator(); iter.hasNext(); )
			{
				part = (Partner) iter.next();

				if( part.isTransient() && !_transactionManager.isPartnerReferenced(part) )
				{
					staleParts.add(part);
				}
			}
		}

		// Removal happens after the synchronized scan because removePartner modifies
		// _partnersById. Doing it inside the loop would change the map while its iterator is in
		// use.
		for( Iterator iter = staleParts.iterator(); iter.hasNext(); )
		{
			part = (Partner)iter.next();

			removePartner(part, req);
		}
	}

	public Partner updatePartner(Partner part, Requester req) throws ServerException
	{
		return savePartner(part, true, req);
	}

	/**
	 * Adds the partner if its ID is unknown, otherwise replaces the existing one.
	 */
	public Partner savePartner(Partner part, boolean isModify, Requester req) throws ServerException
	{
		String id = part.getId();
		Partner existing = (Partner) _partnersById.get(id);
		if( existing == null )
		{
			return addPartner(part, false, req);
		}

		try
		{
			// Capture change in edit history of partner
			if( isModify )
			{
				// History is recorded before the running-job and validation checks, so it is
				// written even if the update is then refused.
				IoUtil.recordChange(existing, part);
			}

			// Refuse to update a partner that a running job references
			if( !part.isTransient() )
			{
				// Only non-transient partners are checked. The update is refused if any
				// transaction that uses this partner id is currently running.
				List jobs = _transactionManager.getTransactions();
				for( Iterator iter = jobs.iterator(); iter.hasNext(); )
				{
					KeyReference keyRef = (KeyReference) iter.next();
					if( keyRef.usesPartner(id) )
					{
						if( _jobManager.isJobRunning(keyRef.getId()) )
						{
							String msg = "Cannot update partner " + id + " because a job " +
									"that references it is currently executing";
							Logger.warning(msg);
							throw new ServerException(msg);
						}
					}
				}
			}

			String msg = validatePartner(part);
			if( msg != null )
			{
				throw new ServerException(msg);
			}
			updateSshKeyUsage(part, existing);
			part.setModifiedBy(req);
			_partnerDb.updatePartner(part);
			indexPartner(part);
			_partnersById.put(id, part);
			_externalPartners.remove(existing);
			_internalPartners.remove(existing);

			if( !part.isTransient() )
			{
				if( part.getType() == PartnerType.EXTERNAL )
				{
					_externalPartners.add( new CertificateInfo(part) );
				}
				else
				{
					_internalPartners.add( new CertificateInfo(part) );
				}
			}

			// The transaction manager is notified only after the datastore and in-memory state
			// hold the new partner.
			_transactionManager.partnerUpdated(part);

			try
			{
				_activityManager.logActivity(part, req, ActionType.UPDATE);
				return part;
			}
			catch( CertificateOperationException e )
			{
				e.setPartner(part);
				throw e;
			}
		}
		catch( KeyCreationException e )
		{
			Logger.error("Error updating partner", e);
			// Key indexing or capacity failures of type KeyCreationException become a
			// ConflictException carrying the unchanged existing partner.
			throw new ConflictException(existing);
		}
	}

	public Partner getPartner(String id)
	{
		return (Partner) _partnersById.get(id);
	}

	public List getPartners()
	{
		// Returns a snapshot copy, so later changes to the map do not affect the caller's list.
		return new ArrayList(_partnersById.values());
	}

	public List getExternalPartners()
	{
		return new ArrayList(_externalPartners);
	}

	public List getInternalPartners()
	{
		return new ArrayList(_internalPartners);
	}

	public int countReferencedKeys()
	{
		// Number of distinct authentication key strings across all partners, transient ones
		// included.
		return getReferencedKeys().size();
	}

	public int getPartnerCount()
	{
		return _partnersById.size();
	}

	public int getTotalPartnerCount()
	{
		// Counts only non-transient partners. getPartnerCount counts every partner in the map.
		return _externalPartners.size() + _internalPartners.size();
	}

	public List getPartnersUsingKey( String id )
	{
		List list = new ArrayList();
		String partnerId;
		Partner partner;
		synchronized( _partnersById )
		{
			for( Iterator iter = _partnersById.keySet().iterator(); iter.hasNext(); )
			{
				partnerId = (String) iter.next();
				partner = (Partner) _partnersById.get(partnerId);
				// Transient partners are never reported as users of a key. The same rule holds for
				// the SSH key and certificate lookups below.
				if( !partner.isTransient() && partner.usesKey(id) )
				{
					list.add( new CertificateInfo(partner) );
				}
			}
		}

		return list;
	}

	public List getPartnersUsingSshKey( String id )
	{
		List list = new ArrayList();
		String partnerId;
		Partner partner;
		synchronized( _partnersById )
		{
			for( Iterator iter = _partnersById.keySet().iterator(); iter.hasNext(); )
			{
				partnerId = (String) iter.next();
				partner = (Partner) _partnersById.get(partnerId);
				if( !partner.isTransient() && partner.usesSshKey(id) )
				{
					list.add( new CertificateInfo(partner) );
				}
			}
		}

		return list;
	}

	public List getPartnersUsingCertificate( String id )
	{
		List list = new ArrayList();
		String partnerId;
		Partner partner;
		synchronized( _partnersById )
		{
			for( Iterator iter = _partnersById.keySet().iterator(); iter.hasNext(); )
			{
				partnerId = (String) iter.next();
				partner = (Partner) _partnersById.get(partnerId);
				if( !partner.isTransient() && partner.usesCertificate(id) )
				{
					list.add( new CertificateInfo(partner) );
				}
			}
		}
		return list;
	}

	public List getExternalPartnersMatching(SearchField field, String value)
	{
		List parts = new ArrayList();
		synchronized( _partnersById )
		{
			// The values are copied under the lock, so matching runs over a stable list.
			List allParts = new ArrayList(_partnersById.values());
			for( Iterator iter = allParts.iterator(); iter.hasNext(); )
			{
				Partner part = (Partner) iter.next();
				if( !part.isTransient() && part.getType() == PartnerType.EXTERNAL && part.matches(field, value) )
				{
					parts.add( new CertificateInfo(part) );
				}
			}
		}

		return parts;
	}

	public List getInternalPartnersMatching(SearchField field, String value)
	{
		List parts = new ArrayList();
		synchronized( _partnersById )
		{
			Partner part;
			for(Object o : _partnersById.values())
			{
				part = (Partner) o;
				if( !part.isTransient() && part.getType() == PartnerType.INTERNAL && part.matches(field, value) )
				{
					parts.add( new CertificateInfo(part) );
				}
			}
		}

		return parts;
	}

	public void checkNoDuplicateId(String id)
	{
		Partner existing = (Partner) _partnersById.get(id);
		if( existing != null )
		{
			DuplicateIdException ex = new DuplicateIdException("Duplicate ID: " + id);
			ex.setPartnerType(existing.getType());
			throw ex;
		}
	}

	/**
	 * Links the partner's PGP key pair and then its authentication key source to the key managers.
	 * This runs on every add, save, import and restore.
	 */
	protected void indexPartner(Partner part)
	{
		// Index the key pair - (re-)link Partner ref <=> key
		_openPgpManager.resolveKeyPair( part.getKeyPair() );

		// Index the SSH and authentication keys (if any)
		indexSshKey(part);
		indexAuthKey(part);
	}

	/**
	 * Deletes every partner that uses the given PGP key.
	 */
	protected void deletePartnersUsingKey(PgpKey key, Requester requester)
	{
		// Matches are gathered under the lock and deleted afterwards, because deletion removes
		// entries from the map being scanned. The two methods below follow the same pattern.
		List associatedParts = new ArrayList();
		Partner part;
		synchronized( _partnersById )
		{
			for(Object o : _partnersById.values())
			{
				part = (Partner) o;
				if( part.usesKey( key.getId() ) &&
					!associatedParts.contains(part) )
				{
					associatedParts.add(part);
				}
			}
		}

		deletePartners(associatedParts, requester);
	}

	/**
	 * Deletes every partner that uses the given SSH key.
	 */
	protected void deletePartnersUsingSshKey(SshKey sshKey, Requester requester)
	{
		List associatedParts = new ArrayList();
		Partner part;
		synchronized( _partnersById )
		{
			for(Object o : _partnersById.values())
			{
				part = (Partner) o;
				if( part.usesSshKey( sshKey.getId() ) &&
					!associatedParts.contains(part) )
				{
					associatedParts.add(part);
				}
			}
		}

		deletePartners(associatedParts, requester);
	}

	/**
	 * Deletes every partner that uses the given certificate.
	 */
	protected void deletePartnersUsingCertificate(ManagedCertificate certificate, Requester requester)
	{
		List associatedParts = new ArrayList();
		Partner part;
		synchronized( _partnersById )
		{
			for(Object o : _partnersById.values())
			{
				part = (Partner) o;
				if( part.usesCertificate( certificate.getId() ) &&
					!associatedParts.contains(part) )
				{
					associatedParts.add(part);
				}
			}
		}

		deletePartners(associatedParts, requester);
	}

	protected void deletePartnerByName(String name, Requester requester)
	{
		// The name is looked up as a partner id. Nothing happens when no partner matches.
		Partner part = getPartner(name);
		if( part != null )
		{
			removePartner(part, requester);
		}
	}

	/**
	 * Checks the auth key capacity as if no partner used this one before.
	 */
	private void clearSshKeyUsage(Partner part)
	{
		updateSshKeyUsage(part, null);
	}

	/**
	 * The capacity check runs only when the partner has an auth key that no other partner uses.
	 * For example, if the other partners use {k1, k2}, a new k3 calls checkCapacity(2), while
	 * reusing k1 skips the check.
	 */
	private void updateSshKeyUsage(Partner part, Partner existingPartner)
	{
		if( part.hasAuthKey() )
		{
			String key = part.getAuthentication().getKey().toString();
			// With existingPartner null, every partner in the map is counted. Otherwise the
			// partner being replaced is left out, so its old key does not count as taken.
			Set existing = collectSshKeys(existingPartner);
			if( !existing.contains(key) )
			{
				_partnerLimiter.checkCapacity( existing.size() );
			}
		}
	}

	private void indexAuthKey(Partner part)
	{
		KeySource authKey = part.getAuthentication().getKey();
		if( authKey != null )
		{
			// Only database-backed auth keys are resolved here. File-based ones are handled by
			// indexSshKey.
			if( authKey instanceof DatabaseSpec )
			{
				_openPgpManager.resolveSelectedKey((DatabaseSpec) authKey);
			}
		}
	}

	private void indexSshKey(Partner part)
	{
		KeySource authKey = part.getAuthentication().getKey();
		if( authKey != null )
		{
			if( authKey instanceof FileSpecBase )
			{
				_sshKeyManager.attachKey((FileSpecBase) authKey);
			}
		}
	}

	private void deletePartners(List associatedParts, Requester requester)
	{
		// Failures do not stop the loop. Each remaining partner is still removed, and the last
		// exception is rethrown at the end.
		if( associatedParts.size() > 0 )
		{
			String id;
			Partner part;
			CertificateOperationException failure = null;
			for( Iterator iter = associatedParts.iterator(); iter.hasNext(); )
			{
				part = (Partner) iter.next();
				id = part.getId();
				// Skips a partner that another call already removed between collection and
				// deletion.
				if( !_partnersById.containsKey( id ) )
				{
					Logger.warning("Attempt to delete unknown Partner: " + id);
					continue;
				}

				try
				{
					removePartner(part, requester);
				}
				catch( CertificateOperationException e )
				{
					failure = e;
				}
			}

			if( failure != null )
			{
				throw failure;
			}
		}
	}

	private Set getReferencedKeys()
	{
		return collectSshKeys((Partner)null);
	}

	private Set collectSshKeys(Partner ignoredPartner)
	{
		Set existingKeys = new HashSet();
		String key;
		Partner other;
		synchronized( _partnersById )
		{
			for( Iterator k = _partnersById.values().iterator(); k.hasNext(); )
			{
				other = (Partner) k.next();
				// Partners are compared with equals, and the key string from toString identifies a
				// key, so two partners with equal key strings count once.
				if( (ignoredPartner == null || !other.equals(ignoredPartner)) &&
					other.hasAuthKey() )
				{
					key = other.getAuthentication().getKey().toString();
					existingKeys.add(key);
				}
			}
		}

		return existingKeys;
	}

	private void removePartner(Partner part, Requester requester)
	{
		try
		{
			_partnerDb.deletePartner(part);
		}
		catch( ServerException e )
		{
			// ignore
		}

		// The in-memory removal and the job release still happen when the datastore delete throws
		// ServerException.
		_partnersById.remove( part.getId() );
		_externalPartners.remove(part);
		_internalPartners.remove(part);

		_jobManager.releaseEntity(part);

		// Record action in User Action DB
		_activityManager.logActivity(part, requester, ActionType.DELETE);
	}

	private String checkAuthKey(Partner part)
	{
		KeySource authKey = part.getAuthentication().getKey();
		if( authKey instanceof DatabaseSpec )
		{
			String authKeyId = ((DatabaseSpec) authKey).getKeyId();
			if( !_openPgpManager.isKeyAvailable(authKeyId) )
			{
				return "Authentication Key (" + authKeyId + ") was not found in database.";
			}
		}

		return null;
	}

	private List checkEncryptionKeys(KeySet keyPair)
	{
		String keyId;
		List msgList = new ArrayList();

		// Both key ids are checked separately, so up to two messages are returned.
		keyId = keyPair.getEncryptionKeyId();
		if( !_openPgpManager.isKeyAvailable(keyId) )
		{
			msgList.add("Encrypt/Decrypt key (" + keyId + ") was not found in database.");
		}

		keyId = keyPair.getSigningKeyId();
		if( !_openPgpManager.isKeyAvailable(keyId) )
		{
			msgList.add("Sign/Verify key (" + keyId + ") was not found in database.");
		}

		return msgList;
	}

	private String checkSshKey(Partner part)
	{
		// If not present, report an error instead of creating it
		KeySource authKey = part.getAuthentication().getKey();
		if( authKey instanceof FileSpecBase )
		{
			String missingHostKeyId = _sshKeyManager.findMissingKeyName((FileSpecBase)authKey);
			if( missingHostKeyId != null )
			{
				return "SSH Key (" + missingHostKeyId + ") was not found in database.";
			}
		}

		return null;
	}

	/**
	 * Returns null when all checks pass. Otherwise it returns the encryption, SSH and auth-key
	 * messages, joined in that order by IoUtil.appendMessage.
	 */
	private String validatePartner(Partner partner)
	{
		String error = null;
		List encryptionErrors = checkEncryptionKeys( partner.getKeyPair() );
		for( Iterator iter = encryptionErrors.iterator(); iter.hasNext(); )
		{
			error = IoUtil.appendMessage(error, (String) iter.next());
		}

		String sshErr = checkSshKey(partner);
		if( sshErr != null )
		{
			error = IoUtil.appendMessage(error, sshErr);
		}

		String authErr = checkAuthKey(partner);
		if( authErr != null )
		{
			error = IoUtil.appendMessage(error, authErr);
		}

		return error;
	}

}
