package diplomat.server.db.diplomat.export;

import diplomat.common.SchedulePolicy;
import diplomat.common.ServerException;
import diplomat.server.Codec;
import diplomat.server.db.diplomat.export.reader.SchedulePolicyReader;
import diplomat.server.db.xml.XmlFileWriter;
import diplomat.server.log.Logger;

import java.io.PrintWriter;

/**
 * The Diplomat SchedulePolicyWriter class is used to write a schedule
 * policy to an XML file.
 *
 */
public class SchedulePolicyWriter extends XmlFileWriter {
    private SchedulePolicyReader schedulePolicyReader;

    /**
     * Default constructor.
     *
     */
    public SchedulePolicyWriter() {
        schedulePolicyReader = new SchedulePolicyReader();
    }

    /**
     * This method returns the index of the schedule policy reader.
     *
     * @return  the schedule policy reader index
     */
    public SchedulePolicyReader getIndex() {
        return schedulePolicyReader;
    }

    /**
     * This method writes database values to an XML file.
     *
     * @param  value        the object with the data
     * @param  name         the XML element name
     * @param  writer       the XML output stream
     * @param  currentDepth the XML output stream tab depth
     */
    public void writeSection(Object value, String name, PrintWriter writer, int currentDepth) {
        SchedulePolicy schedulePolicy = (SchedulePolicy)value;
        this.writer = writer;
        this.depth = currentDepth;
        startElement(name);
        depth++;
        writeElement("pollingType", schedulePolicy.getPollingType().toString());
        writeElement("pollingInterval", Integer.toString(schedulePolicy.getPollingInterval()));
        writeElement("dayOfMonth", schedulePolicy.getDayOfMonth().toString());
        // Times are stored as millisecond counts from getTime(); for example, the epoch start is
        // written as "0".
        writeElement("pickupTime", Long.toString(schedulePolicy.getPickupTime().getTime()));
        writeElement("retryInterval", Integer.toString(schedulePolicy.getRetryInterval()));
        writeElement("numberRetries", Integer.toString(schedulePolicy.getNumberRetries()));
        writeElement("notifyOnRetry", Boolean.toString(schedulePolicy.isNotifyOnRetry()));
        writeElement("startTime", Long.toString(schedulePolicy.getStartTime().getTime()));
        writeElement("doNotRun", Boolean.toString(schedulePolicy.isDoNotRun()));
        writeElement("disabled", Boolean.toString(schedulePolicy.isDisabled()));
        writeElement("allowThirdParty", Boolean.toString(schedulePolicy.isAllowThirdParty()));
        try {
            // If encryption fails, the failure is logged and the element left out; the remaining
            // schedule fields are still written.
            writeElement("thirdPartyPassword", Codec.encrypt(new String(schedulePolicy.getThirdPartyPassword())));
        } catch (ServerException sex) {
            Logger.error("Error encrypting third party password", sex);
        }
        boolean[] exclusions = schedulePolicy.getExclusions();
        StringBuffer data = new StringBuffer();
        // Every flag is followed by ", ", including the last one: {true, false} gives "true,
        // false, ". An empty array gives an empty string.
        for (int i=0; i<exclusions.length; i++) {
            data.append(Boolean.toString(exclusions[i])+", ");
        }
        writeElement("exclusions", data.toString());
        depth--;
        endElement(name);
    }

}
