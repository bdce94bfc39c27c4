package diplomat.model;

import diplomat.common.ActivityFilter;
import diplomat.common.UserActivity;

/**
 * Keeps the user activities whose user address contains the given text.
 */
public class UserIpFilter extends ActivityFilter {

    private final String userIpAddress;

    public UserIpFilter(String userIpAddress) {
        this.userIpAddress = userIpAddress;
    }

    public String getUserIpAddress() {
        return userIpAddress;
    }

    @Override
    public boolean matches(UserActivity activity) {
        return contains(activity.getUserIpAddress(), userIpAddress);
    }
}
