package diplomat.model;

import diplomat.common.ActivityFilter;
import diplomat.common.UserActivity;

/**
 * Keeps the user activities whose user id contains the given text.
 */
public class UserIdFilter extends ActivityFilter {

    private final String userId;

    public UserIdFilter(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public boolean matches(UserActivity activity) {
        return contains(activity.getUserId(), userId);
    }
}
