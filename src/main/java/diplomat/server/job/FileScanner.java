package diplomat.server.job;

import diplomat.common.DestinationType;
import diplomat.common.FileFilter;
import diplomat.server.IoUtil;
import diplomat.server.agent.Agent;
import diplomat.server.agent.AgentFactory;
import diplomat.server.agent.SubDirectoryAgent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds a job's source files: connects to the source and matches its file names against each
 * filter's pattern (<tt>*</tt>, <tt>?</tt>, <tt>&lt;DATE&gt;</tt> in the source date format and
 * <tt>&lt;SEQ&gt;</tt>, digits), narrowed to the files a third-party request names.
 */
public class FileScanner {

    private final Transaction job;
    private Agent agent = null;

    /**
     * File names of each folder already listed, keyed by the folder ("" for the source folder).
     */
    private final Map listings = new HashMap();

    /**
     * Connects to the source. A failed connection fails the job, and every filter then finds
     * nothing.
     */
    public FileScanner(Transaction job) {
        this.job = job;
        try {
            agent = AgentFactory.createAgent(job, job.sourceSpec.getEndpoint(), DestinationType.SOURCE, false);
            if (agent == null)
                throw new IOException("No transfer agent for source " + job.sourceSpec.getId());
            agent.connect();
        }
        catch (IOException e) {
            IoUtil.close(agent);
            agent = null;
            job.failJob("Cannot connect to source " + job.sourceSpec.getId(), e);
        }
    }

    /**
     * The source, connected; null when the connection failed.
     */
    public Agent getAgent() {
        return agent;
    }

    /**
     * The definition's filters that name source files, in order.
     */
    public List getFilters() {
        List filters = new ArrayList();
        for (Iterator iter = job.definition.getFileFilters().iterator(); iter.hasNext(); ) {
            FileFilter filter = (FileFilter) iter.next();
            if (filter.getSourceFilename() != null && filter.getSourceFilename().trim().length() > 0)
                filters.add(filter);
        }
        return filters;
    }

    /**
     * True when a filter asks for an exact number of files.
     */
    public boolean hasRequiredFiles() {
        for (Iterator iter = getFilters().iterator(); iter.hasNext(); ) {
            FileFilter filter = (FileFilter) iter.next();
            if (filter.isRequired() && filter.getRequiredCount() > 0)
                return true;
        }
        return false;
    }

    /**
     * The source files (SourceFile) that match the filter, sorted by path. Files of zero length
     * are left out unless the definition allows them.
     */
    public List getFiles(FileFilter filter) {
        List result = new ArrayList();
        if (agent == null)
            return result;
        String pattern = filter.getSourceFilename().trim().replace('\\', '/');
        int slash = pattern.lastIndexOf('/');
        String folder = slash == -1 ? "" : pattern.substring(0, slash);
        String namePattern = pattern.substring(slash + 1);
        String dateFormat = job.definition.getSourceDateFormat();
        Pattern regex = toRegex(namePattern, dateFormat);
        try {
            List names;
            try {
                names = listNames(folder);
            }
            catch (UnsupportedOperationException e) {
                // No listing (HTTP): the filter names the file, which is there when its size is read
                names = null;
            }
            for (Iterator iter = (names != null ? names : Collections.singletonList(namePattern)).iterator(); iter.hasNext(); ) {
                String name = (String) iter.next();
                Matcher m = regex.matcher(name);
                if (!m.matches() || !isRequested(name))
                    continue;
                Date nameDate = null;
                String sequence = null;
                for (int g = 1; g <= m.groupCount(); g++) {
                    if (namePattern.indexOf("<DATE>") != -1 && nameDate == null && isDateGroup(namePattern, g)) {
                        nameDate = parseDate(m.group(g), dateFormat);
                        if (nameDate == null)
                            break;
                    }
                    else {
                        sequence = m.group(g);
                    }
                }
                if (namePattern.indexOf("<DATE>") != -1 && nameDate == null)
                    continue;
                String path = folder.length() == 0 ? name : folder + "/" + name;
                long size = -1;
                Date modified = null;
                try {
                    size = agent.getSize(path);
                    modified = agent.getModifiedDate(path);
                }
                catch (IOException e) {
                    job.logWarn("Cannot read the size or date of source file " + path + ": " + e.getMessage());
                    // Without a listing only "not found" means that the named file is not there
                    if (names == null && !(e instanceof FileNotFoundException))
                        job.failJob("Cannot read source file " + path, e);
                    if (names == null)
                        continue;
                }
                if (size == 0 && !job.definition.isAllowZeroLength()) {
                    job.logInfo("Source file " + path + " skipped because it is empty");
                    continue;
                }
                result.add(new SourceFile(name, path, size, modified, nameDate, sequence));
            }
        }
        catch (IOException e) {
            job.logError("Error listing source folder \"" + folder + "\"", e);
        }
        Collections.sort(result, (a, b) -> ((SourceFile) a).getPath().compareTo(((SourceFile) b).getPath()));
        return result;
    }

    /**
     * The names in a folder of the source, listed once per scanner.
     */
    private List listNames(String folder) throws IOException {
        List names = (List) listings.get(folder);
        if (names == null) {
            if (folder.length() == 0) {
                names = agent.listFilenames();
            }
            else {
                SubDirectoryAgent sub = AgentFactory.createSubDirectoryAgent(agent, folder);
                if (sub == null)
                    throw new IOException("The source cannot enter folder " + folder);
                try {
                    names = sub.listFilenames();
                }
                finally {
                    sub.leave();
                }
            }
            if (names == null)
                names = new ArrayList();
            listings.put(folder, names);
        }
        return names;
    }

    /**
     * A third-party request may name one file or a list of them (separated by ';', ',' or line
     * breaks); without either, every matching file is taken.
     */
    private boolean isRequested(String name) {
        if (job.fileSpec == null)
            return true;
        String single = job.fileSpec.getFileName();
        String list = job.fileSpec.getFileList();
        boolean hasSingle = single != null && single.trim().length() > 0;
        boolean hasList = list != null && list.trim().length() > 0;
        if (!hasSingle && !hasList)
            return true;
        if (hasSingle && single.trim().equals(name))
            return true;
        if (hasList) {
            String[] names = list.split("[;,\\r\\n]+");
            for (int i = 0; i < names.length; i++) {
                if (names[i].trim().equals(name))
                    return true;
            }
        }
        return false;
    }

    /**
     * True when capture group g (1-based) of the pattern is its <DATE> parameter.
     */
    private static boolean isDateGroup(String pattern, int g) {
        int group = 0;
        for (int i = 0; i < pattern.length(); i++) {
            if (pattern.startsWith("<DATE>", i)) {
                if (++group == g)
                    return true;
                i += 5;
            }
            else if (pattern.startsWith("<SEQ>", i)) {
                ++group;
                i += 4;
            }
        }
        return false;
    }

    /**
     * The regular expression of a name pattern: <tt>*</tt> any text, <tt>?</tt> one character,
     * <tt>&lt;DATE&gt;</tt> a date in the given format and <tt>&lt;SEQ&gt;</tt> one or more digits,
     * both captured.
     */
    static Pattern toRegex(String pattern, String dateFormat) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (pattern.startsWith("<DATE>", i)) {
                regex.append('(').append(dateRegex(dateFormat)).append(')');
                i += 5;
            }
            else if (pattern.startsWith("<SEQ>", i)) {
                regex.append("(\\d+)");
                i += 4;
            }
            else if (c == '*') {
                regex.append(".*");
            }
            else if (c == '?') {
                regex.append('.');
            }
            else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString());
    }

    /**
     * Numeric date letters take exactly their count of digits (a single letter one or two); text
     * fields (month names, weekdays, am/pm) take letters; quoted text and other characters stand
     * for themselves.
     */
    private static String dateRegex(String format) {
        if (format == null || format.trim().length() == 0)
            return ".+?";
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < format.length(); ) {
            char c = format.charAt(i);
            int j = i;
            if (c == '\'') {
                j = format.indexOf('\'', i + 1);
                if (j == -1)
                    j = format.length();
                regex.append(Pattern.quote(format.substring(i + 1, j)));
                i = j + 1;
                continue;
            }
            while (j < format.length() && format.charAt(j) == c)
                j++;
            int count = j - i;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                if (c == 'E' || c == 'a' || (c == 'M' && count >= 3))
                    regex.append("[A-Za-z]+");
                else if (count == 1)
                    regex.append("\\d{1,2}");
                else
                    regex.append("\\d{").append(count).append('}');
            }
            else {
                regex.append(Pattern.quote(format.substring(i, j)));
            }
            i = j;
        }
        return regex.toString();
    }

    /**
     * Null when the text is no valid date of the format.
     */
    private static Date parseDate(String text, String format) {
        if (format == null || format.trim().length() == 0)
            return null;
        try {
            SimpleDateFormat parser = new SimpleDateFormat(format);
            parser.setLenient(false);
            return parser.parse(text);
        }
        catch (ParseException | IllegalArgumentException e) {
            return null;
        }
    }
}
