/*
 * Records user actions on certificates, users or whole categories as UserActivity objects. Each
 * public entry point builds an activity and hands it to logIfEnabled, which does nothing unless
 * the USER_ACTIVITY feature flag is on. When the flag is on, it writes a one-line summary to the
 * server log and then stores the activity in the audit trail. The audit-trail store is skipped for
 * transient partners. initDependencies must run before any logging call, because the managers it
 * fills in are static fields that start out null.
 */
package diplomat.server.managers;

import diplomat.common.ActionType;
import diplomat.common.CertificateInfo;
import diplomat.common.FeatureFlag;
import diplomat.common.Partner;
import diplomat.common.Requester;
import diplomat.common.ServerException;
import diplomat.common.UserActivity;
import diplomat.common.UserRef;
import diplomat.common.exceptions.CertificateOperationException;
import diplomat.model.ActivityCategory;
import diplomat.model.ObjectType;
import diplomat.server.log.Logger;

public class ActivityManager
{
	private static ActivityManager _instance = null;
	/**
	 * Audit trail and feature-flag source, shared by all instances and assigned only by
	 * initDependencies.
	 */
	private static AuditTrailManager _activityDb;
	private static CacheManager _features;

	private ActivityManager()
	{
		// Deliberately empty
	}

	public static ActivityManager getInstance()
	{
		if( _instance == null )
		{
			_instance = new ActivityManager();
		}

		return _instance;
	}
	public synchronized void reset()
	{
		// nothing to do
	}

	public synchronized static void initDependencies()
	{
		_activityDb = AuditTrailManager.getInstance();
		_features = CacheManager.getInstance();
	}

	public void logActivity(CertificateInfo entity, Requester req, ActionType actionType)
	{
		// The empty message is never appended to the log line, because writeActivityLog needs a
		// trimmed message longer than one character.
		logActivityWithMessage(entity, req, actionType, "");
	}

	public void logActivityWithMessage(CertificateInfo entity, Requester req, ActionType actionType, String message)
	{
		logIfEnabled( new UserActivity(entity, req, actionType, message), entity );
	}

	public void logUserActivity(UserRef userRef, String name, Requester req, ActionType action, String msg)
	{
		logIfEnabled( new UserActivity(userRef, name, req, action, msg), null );
	}

	/**
	 * An activity that concerns no single entity, such as a global job suspension; name says what
	 * it concerns and is stored as the object id.
	 */
	public void logActivity(ActivityCategory category, String name, Requester req, ActionType action, String msg)
	{
		// The UserRef cast picks the constructor overload, and the category name must also be a
		// valid ObjectType name for valueOf to succeed.
		UserActivity activity = new UserActivity((UserRef)null, name, req, action, msg);
		activity.setObjectType(ObjectType.valueOf(category.name()));
		activity.setObjectId(name.trim());
		logIfEnabled( activity, null );
	}

	private void storeActivity(UserActivity activity)
	{
		try
		{
			_activityDb.addUserActivity(activity);
		}
		catch( ServerException e )
		{
			// Callers such as PartnerManager catch this exception per partner and continue their
			// batch before rethrowing.
			throw new CertificateOperationException("Error updating User Activity DB");
		}
	}

	private void writeActivityLog(UserActivity activity)
	{
		// Builds, for example, <action> "Foo": p1 by admin - retry, from name " Foo ", object id
		// p1, requester "admin" and message "retry"; blank or null parts are left out.
		String msg = activity.getActionType().toString();
		String name = activity.getName();
		if( name != null && name.trim().length() > 0 )
		{
			msg += " \"" + name.trim() + "\"";
		}
		msg += ": " + activity.getObjectId();
		String user = activity.getRequesterName();
		if( user != null && user.trim().length() > 0 )
		{
			msg += " by " + user.trim();
		}
		String message = activity.getMessage();
		// Because the test is > 1, a one-character message such as "x" is not appended.
		if( message != null && message.trim().length() > 1 )
		{
			msg += " - " + message.trim();
		}

		Logger.info(msg);
	}

	private void logIfEnabled(UserActivity activity, CertificateInfo entity)
	{
		if( _features.isEnabled(FeatureFlag.USER_ACTIVITY) )
		{
			writeActivityLog( activity );

			// Skip DB for transient Partners
			if( !(entity instanceof Partner) || !((Partner)entity).isTransient() )
			{
				storeActivity(activity);
			}
		}
	}

}
