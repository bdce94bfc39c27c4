package diplomat.model;

import diplomat.common.ActivityFilter;
import diplomat.common.UserActivity;

/**
 * Keeps the user activities whose object id contains the given text.
 */
public class ObjectIdFilter extends ActivityFilter {

    private final String objectId;

    public ObjectIdFilter(String objectId) {
        this.objectId = objectId;
    }

    public String getObjectId() {
        return objectId;
    }

    @Override
    public boolean matches(UserActivity activity) {
        return contains(activity.getObjectId(), objectId);
    }
}
