package diplomat.server.db.diplomat.export.reader;

import diplomat.common.SchedulePolicy;
import diplomat.common.DayOfMonth;
import diplomat.common.PollingType;
import diplomat.common.ServerException;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The Diplomat SchedulePolicyReader class reads a schedule policy section of an XML file, as SchedulePolicyWriter writes it.
 *
 */
public class SchedulePolicyReader {
    /**
     * Default constructor.
     *
     */
    public SchedulePolicyReader() {
    }

    /**
     * This method reads a schedule section. Absent elements keep the
     * schedule's defaults.
     *
     * @param  section  the schedule element, or null
     * @return  the schedule policy, or null when there is no section
     * @exception  ServerException  for an unknown polling type or day, or a
     *             third-party password that cannot be decrypted
     */
    public SchedulePolicy readSection(Element section) throws ServerException {
        if (section == null) {
            return null;
        }
        SchedulePolicy schedule = new SchedulePolicy();
        String pollingType = XmlElements.text(section, "pollingType");
        if (pollingType != null) {
            PollingType type = PollingType.fromString(pollingType);
            if (type == null) {
                throw new ServerException("Unknown polling type " + pollingType);
            }
            schedule.setPollingType(type);
        }
        schedule.setPollingInterval(XmlElements.integer(section, "pollingInterval", schedule.getPollingInterval()));
        String dayOfMonth = XmlElements.text(section, "dayOfMonth");
        if (dayOfMonth != null) {
            try {
                schedule.setDayOfMonth(DayOfMonth.valueOf(dayOfMonth.trim()));
            } catch (IllegalArgumentException e) {
                throw new ServerException("Unknown day of month " + dayOfMonth);
            }
        }
        if (XmlElements.child(section, "pickupTime") != null) {
            schedule.setPickupTime(new Date(XmlElements.longValue(section, "pickupTime", 0L)));
        }
        schedule.setRetryInterval(XmlElements.integer(section, "retryInterval", schedule.getRetryInterval()));
        schedule.setNumberRetries(XmlElements.integer(section, "numberRetries", schedule.getNumberRetries()));
        schedule.setNotifyOnRetry(XmlElements.bool(section, "notifyOnRetry", false));
        if (XmlElements.child(section, "startTime") != null) {
            schedule.setStartTime(new Date(XmlElements.longValue(section, "startTime", 0L)));
        }
        schedule.setDoNotRun(XmlElements.bool(section, "doNotRun", false));
        schedule.setDisabled(XmlElements.bool(section, "disabled", false));
        schedule.setAllowThirdParty(XmlElements.bool(section, "allowThirdParty", false));
        char[] password = XmlElements.passphrase(section, "thirdPartyPassword");
        if (password != null) {
            schedule.setThirdPartyPassword(password);
        }
        String exclusions = XmlElements.text(section, "exclusions");
        if (exclusions != null) {
            schedule.setExclusions(parseExclusions(exclusions));
        }
        return schedule;
    }

    /**
     * This method parses the exclusion flags: each flag followed by ", ",
     * including the last ("true, false, ").
     */
    private static boolean[] parseExclusions(String text) {
        List<Boolean> flags = new ArrayList<Boolean>();
        String[] parts = text.split(",");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.length() > 0) {
                flags.add(Boolean.valueOf(part));
            }
        }
        boolean[] exclusions = new boolean[flags.size()];
        for (int i = 0; i < exclusions.length; i++) {
            exclusions[i] = flags.get(i).booleanValue();
        }
        return exclusions;
    }

}
