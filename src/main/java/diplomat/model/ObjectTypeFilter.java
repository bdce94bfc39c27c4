/*
 * Serves as an activity filter whose matches test compares each entry's object type with the one
 * given at construction.
 */
package diplomat.model;

import diplomat.common.ActivityFilter;
import diplomat.common.UserActivity;

/**
 * Keeps the user activities about one kind of object.
 */
public class ObjectTypeFilter extends ActivityFilter {

    private final ObjectType objectType;

    public ObjectTypeFilter(ObjectType objectType) {
        this.objectType = objectType;
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    @Override
    public boolean matches(UserActivity activity) {
        // Enum constants compare by identity, so a null filter type keeps only entries whose type
        // is null.
        return activity.getObjectType() == objectType;
    }
}
