/*
 * Validates a whole file-transfer transaction and returns the first error message found, or null
 * when it passes. validate runs its stages in order, each only while no error is set: per-filter
 * source and destination filename rules in sourceFilenamesError, directory bans for FTP servers
 * without directory support and for email transport, a PartnerKeyValidator for each partner, the
 * PGP settings, and last a ScheduleValidator. The private helpers scan filename strings for the
 * <DATE>, <SEQ>, '|', '*' and '?' markers and for directory separators, and read the transaction
 * field for its sequence and date settings.
 */
package diplomat.server.validation;

import diplomat.common.SequenceSpec;
import diplomat.common.Partner;
import diplomat.common.FileFilter;
import diplomat.common.DestinationType;
import diplomat.common.EncryptionType;
import diplomat.common.OpenPgpServerType;
import diplomat.model.Direction;
import diplomat.common.DateTokenizer;
import diplomat.common.DateFormatRules;
import diplomat.common.FilenameParams;
import diplomat.common.Fingerprints;
import diplomat.common.DateSource;
import diplomat.common.KeyReference;

import java.util.Iterator;
import java.util.List;

public class TransactionValidator {
    
    private String transactionName;
    private KeyReference transaction;
    
    public TransactionValidator(KeyReference transaction) {
        this.transaction = transaction;
        this.transactionName = transaction.getName();
    }
    
    public String validate() {
        String error = null;
        if (transaction == null) {
            error = "Transaction " + transactionName + " not found.";
        } else {
            // Filename rules run first; any message from them skips every later stage.
            error = sourceFilenamesError();
        }
        Partner sourcePartner = transaction.getSourcePartner();
        Partner destinationPartner = transaction.getDestinationPartner();
        // The filter list is read once and walked by each of the four directory checks below.
        List filterList = transaction.getFileFilters();
        // Filenames may only include directories where the server supports them.
        if (error == null && sourcePartner.getTransportMethod().isFtp() && !sourcePartner.getTransport().getSpec().getServerType().supportsDirectories()) {
            // The loop does not stop at a match, so the message names the last offending source
            // filename.
            for (Iterator i = filterList.iterator(); i.hasNext();) {
                FileFilter filter = (FileFilter) i.next();
                String sourceFilename = filter.getSourceFilename();
                if (containsDirectory(sourceFilename)) {
                    error = "Source filename cannot include directory on " + sourcePartner.getTransport().getSpec().getServerType().toString() + " server: " + sourceFilename;
                }
            }
        } 
        // Same directory ban for the destination side; its message carries no filename, so which
        // filter failed is not reported.
        if (error == null && destinationPartner.getTransportMethod().isFtp() && !destinationPartner.getTransport().getSpec().getServerType().supportsDirectories()) {
            for (Iterator i = filterList.iterator(); i.hasNext();) {
                FileFilter filter = (FileFilter) i.next();
                String destinationFilename = filter.getDestinationFilename();
                if (containsDirectory(destinationFilename)) {
                    error = "Destination filename cannot include directory on " + destinationPartner.getTransport().getSpec().getServerType().toString() + " server";
                }
            }
        } 
        // Email transport takes no directories in either filename, whatever the server type.
        if (error == null && sourcePartner.getTransportMethod().isEmail()) {
            for (Iterator i = filterList.iterator(); i.hasNext();) {
                FileFilter filter = (FileFilter) i.next();
                String sourceFilename = filter.getSourceFilename();
                if (containsDirectory(sourceFilename)) {
                    error = "Source filename cannot include directory when using Email transport";
                }
            }
        }
        if (error == null && destinationPartner.getTransportMethod().isEmail()) {
            for (Iterator i = filterList.iterator(); i.hasNext();) {
                FileFilter filter = (FileFilter) i.next();
                String destinationFilename = filter.getDestinationFilename();
                if (containsDirectory(destinationFilename)) {
                    error = "Destination filename cannot include directory when using Email transport";
                }
            }
        }
        if (error == null) {
            // Each partner is checked on its own side, so the source partner is held to
            // signature-key rules and the destination partner to encryption-key rules.
            error = new PartnerKeyValidator(transaction.getSourcePartner(), DestinationType.SOURCE, transaction).validate();
        }
        if (error == null) {
            error = new PartnerKeyValidator(transaction.getDestinationPartner(), DestinationType.DESTINATION, transaction).validate();
        }
        if (error == null) {
            // Without command-line PGP only outbound transactions get key checks here: encryption
            // needs the destination partner's key or at least one key on the transaction, and
            // signing is checked only when encryption is off.
            if (!transaction.usesCommandLinePgp()) {
                if (transaction.getDirection() == Direction.OUTBOUND) {
                    if (transaction.isEncrypt()) {
                        if (destinationPartner.getEncryptionKey() == null && transaction.getEncryptionKeys().size() <= 0) {
                            error = "If encryption is not skipped you must supply an encryption key";
                        }
                    } else {
                        if (transaction.isSign() && sourcePartner.getSignatureKey() == null) {
                            error = "If signature is not skipped you must supply a signature key";
                        }
                    }
                }
            } else {
                // With command-line PGP a server must be chosen; the rules then depend on
                // direction and on that direction's encryption type, and a type outside the listed
                // ones adds no error.
                if (transaction.getOpenPgpServer() == OpenPgpServerType.NONE) {
                    error = "You must select an OpenPGP Command Line Server";
                } else if (transaction.getDirection() == Direction.INBOUND) {
                    if (transaction.getInboundEncryptionType() == EncryptionType.OPENPGP) {
                        // Inbound OpenPGP needs at least one of decrypt, verify or de-armor, and
                        // only decrypting needs the passphrase.
                        if (transaction.isEncrypt() || transaction.isSign() || transaction.isArmor()) {
                            if (transaction.isEncrypt()) {
                                error = passphraseError(transaction.getPassphrase(), "Decrypt");
                            }
                        } else {
                            error = "You must choose to decrypt, verify or remove ASCII-armoring";
                        }
                    } else if (transaction.getInboundEncryptionType() == EncryptionType.CONVENTIONAL) {
                        error = passphraseError(transaction.getConventionalPassphrase(), "Conventional/Symmetric");
                    }
                } else {
                    if (transaction.getOutboundEncryptionType() == EncryptionType.OPENPGP) {
                        if (!transaction.isEncrypt() && !transaction.isSign() && !transaction.isArmor()) {
                            error = "You must choose to encrypt, sign or ASCII-armor";
                        } else {
                            // Outbound OpenPGP encryption needs a key ID or the default-key flag;
                            // signing needs the same and then a non-empty passphrase.
                            if (transaction.isEncrypt() && transaction.getEncryptionKeyId().length() == 0 && !transaction.isUseDefaultEncryptionKey()) {
                                error = "You must supply an encryption key ID or check \"Use Default Key\"";
                            }
                            if (error == null && transaction.isSign()) {
                                if (transaction.getSignatureKeyId().length() == 0 && !transaction.isUseDefaultSignatureKey()) {
                                    error = "You must supply a signature key ID or check \"Use Default Key\"";
                                } else {
                                    error = passphraseError(transaction.getPassphrase(), "Signature");
                                }
                            }
                        }
                    } else if (transaction.getOutboundEncryptionType() == EncryptionType.PGP_ARCHIVE || 
                            transaction.getOutboundEncryptionType() == EncryptionType.SDA) {
                        // PGP_ARCHIVE and SDA both draw on the archive passphrase.
                        error = passphraseError(transaction.getArchivePassphrase(), "Archive");
                    } else if (transaction.getOutboundEncryptionType() == EncryptionType.CONVENTIONAL) {
                        error = passphraseError(transaction.getConventionalPassphrase(), "Conventional/Symmetric");
                    }
                }
            }
        }
        if (error == null) {
            // Schedule rules run last, only once every filename and key setting has passed.
            error = new ScheduleValidator(transaction.getSchedule()).validate();
        }
        return error;
    }
    
    /**
     * True when the string has a forward or back slash anywhere, so a name like "in/a.txt" counts
     * as including a directory.
     */
    private boolean containsDirectory(String filenamePart) {
        if (filenamePart.indexOf('\\') > -1 || filenamePart.indexOf('/') > -1) {
            return true;
        }
        return false;
    }
    
    /**
     * True when a '*' or '?' sits directly before or after the <SEQ> marker; sourceFilenameError
     * calls it on one dot-separated segment at a time.
     */
    private boolean hasWildcards(String filenamePart) {
        if (isAdjacentToSequence(filenamePart, "*") || isAdjacentToSequence(filenamePart, "?"))
            return true;
        return false;
    }
    /**
     * Compares only the first <SEQ> and the first occurrence of the wildcard. For "a*<SEQ>" the
     * marker is at 2 and '*' at 1, one before it, so true; for "<SEQ>?" the '?' is at 5, just past
     * the five-character marker, so also true.
     */
    private boolean isAdjacentToSequence(String filenamePart, String wildcard) {
        boolean isAdjacent = false;
        int seqIndex = filenamePart.indexOf("<SEQ>");
        if (seqIndex != -1) {
            int wildcardIndex = filenamePart.indexOf(wildcard);
            if (wildcardIndex != -1) {
                if (wildcardIndex == seqIndex - 1)
                    isAdjacent = true;
                else if (wildcardIndex == seqIndex+"<SEQ>".length())
                    isAdjacent = true;
            }
        }
        return isAdjacent;
    }
    /**
     * Decides, for the HTTP check, whether a source name varies: wildcards or a sequence always
     * count; a date counts only when the transaction has a sequence spec that is not finite; an
     * empty name never counts.
     */
    private boolean hasDynamicParts(String filename) {
        boolean hasParts	= false;
        if (filename.length() > 0 ) {
            if (filename.indexOf("*")>-1 || filename.indexOf("?")>-1 || FilenameParams.containsSequence(filename)) {
                hasParts	= true;
            } else
                if (DateFormatRules.containsDate(filename)) {
                    SequenceSpec seqSpec = transaction.getSequenceSpec();
                    if (seqSpec != null)
                        hasParts = !seqSpec.isFinite();
                }
        }
        return hasParts;
    }
    /**
     * Like hasDynamicParts, but any date parameter counts without looking at the sequence spec; an
     * empty name gives false.
     */
    private boolean hasAnyParams(String filename) {
        if (filename.length() > 0
                && (   (filename.indexOf("*")>-1 || filename.indexOf("?")>-1)
                        || DateFormatRules.containsDate(filename)
                        || FilenameParams.containsSequence(filename)
                )) {
            return true;
        } 
        return false;
    }
    /**
     * Detects presence of wildcards or date params in /directory/ portion of filename.
     * For destinations, date params are allowed.
     */
    private boolean hasFilenameParams(String filename, boolean isSource) {
        // Only the directory part is examined. '*', '?' and '|' count on either side; a source
        // also counts date and sequence markers, a destination counts substitution markers
        // instead.
        filename = Fingerprints.getDirectoryPart(filename);
        boolean hasParams = (filename.indexOf("*") != -1) || (filename.indexOf("?") != -1);
        hasParams = hasParams ? true : filename.indexOf('|') != -1;
        if (!hasParams)
            if (isSource) {
                hasParams = DateFormatRules.containsDate(filename) || FilenameParams.containsSequence(filename);
            } else {
                hasParams = FilenameParams.containsSubstitution(filename);
            }
        return hasParams;
    }
    
    /**
     * Detects simple errors in date format string.
     */
    private String dateFormatError(String dateFormat, String side) {
        String error = null;
        DateTokenizer tokenizer = new DateTokenizer(dateFormat);
        boolean hasYear = false;
        boolean hasMonth = false;
        boolean hasDay = false;
        boolean hasHour = false;
        boolean hasMinute = false;
        boolean hasSecond = false;
        boolean hasJulian = false;
        // Each token is classed by DateFormatRules and every field may appear once; a julian
        // element excludes both month and day whichever comes first, tokens of no listed kind
        // pass, and the loop stops at the first error.
        for (String token = tokenizer.nextToken(); token != null && error == null; token = tokenizer.nextToken()) {
            if (DateFormatRules.isYear(token)) {
                if (hasYear) {
                    error = side + " date format contains more than 1 year element";
                } else 
                    hasYear = true;
            } else if (DateFormatRules.isMonth(token)) {
                if (hasMonth) {
                    error = side + " date format contains more than 1 month element";
                } else if (hasJulian){
                    error = side + " date format contains a month element and a julian element";
                } else 
                    hasMonth = true;
            } else if (DateFormatRules.isDay(token)) {
                if (hasDay) {
                    error = side + " date format contains more than 1 day element";
                } else if (hasJulian){
                    error = side + " date format contains a day element and a julian element";
                } else 
                    hasDay = true;
            } else if (DateFormatRules.isHour(token)) {
                if (hasHour) {
                    error = side + " date format contains more than 1 hour element";
                } else 
                    hasHour = true;
            } else if (DateFormatRules.isMinute(token)) {
                if (hasMinute) {
                    error = side + " date format contains more than 1 minute element";
                } else 
                    hasMinute = true;
            } else if (DateFormatRules.isSecond(token)) {
                if (hasSecond) {
                    error = side + " date format contains more than 1 second element";
                } else 
                    hasSecond = true;
            } else if (DateFormatRules.isJulian(token)) {
                if (hasJulian) {
                    error = side + " date format contains more than 1 julian element";
                } else if (hasMonth){
                    error = side + " date format contains a month element and a julian element";
                } else if (hasDay){
                    error = side + " date format contains a day element and a julian element";
                } else 
                    hasJulian = true;
            }
        }
        return error;
    }
    private String destinationFilenameError(String destinationFilename, String sourceFilename, String destinationDateFormat) {
        /**
         * Detects all errors in Destination filename field.
         * Destination date field is also checked.
         */
        String strippedDest	= Fingerprints.getFileNamePart(destinationFilename);
        // strippedDest holds only the filename part, so the single-<DATE> rule below ignores
        // markers in the directory part.
        String error = null;
        // A blank destination passes with no checks.
        if (destinationFilename.length() > 0) {
            String side = "Destination";
            if (destinationFilename.indexOf('/') == 0 || destinationFilename.indexOf('\\') == 0) {
                error = side + " filename cannot start with / or \\";
            }
            if (error == null && hasFilenameParams(destinationFilename, false)) {
                error = side + " filename cannot contain wildcards or sequence parameters within directory names: " + destinationFilename;
            }
            if (error == null) {	
                // At most one '|' is allowed: in "a|b|c" the first pipe is at 1 and a second one
                // at 3, so it fails.
                int pipeIndex = destinationFilename.indexOf('|');
                if (pipeIndex != -1) {
                    int otherPipeIndex = destinationFilename.indexOf('|', pipeIndex+1);
                    if (otherPipeIndex != -1) {	
                        error = side + " filename cannot contain more than 1 wildcard character (|)";
                    }
                }
            }
            String dateParam = "<DATE>";
            // A <DATE> anywhere in the destination, directory included, needs a non-blank
            // destination date format, which dateFormatError then checks.
            if (error == null && destinationFilename.indexOf(dateParam) != -1) {
                if (destinationDateFormat == null || destinationDateFormat.trim().length() <= 0)
                    error = "When " + dateParam + " is used in " + side.toLowerCase() + " filename the date format field cannot be blank";
                else
                    error = dateFormatError(destinationDateFormat, side);
            } 
            if (error == null) {
                int dateIndex1 = strippedDest.indexOf(dateParam);
                if (dateIndex1 != -1) {
                    // Searches only the text after the first marker: for "<DATE>_<DATE>.txt" the
                    // first is at 0 and the text from index 6 holds another, so it fails.
                    int dateIndex2 = strippedDest.substring(dateIndex1+dateParam.length()).indexOf(dateParam);
                    if (dateIndex2 != -1)
                        error = side + " filename cannot contain more than 1 " + dateParam + " parameter: " + destinationFilename;
                }
            }
        }
        return error;
    }
    private String sourceFilenamesError() {
        String error = null;
        List filterList = transaction.getFileFilters();
        // This first pass only confirms that some filter has a non-blank source name and stops at
        // the first one.
        boolean hasSignificantFilename = false;
        for (int i = 0; i < filterList.size() && !hasSignificantFilename; i++) {
            FileFilter filter = (FileFilter) filterList.get(i);
            hasSignificantFilename = filter.getSourceFilename().length() > 0;
        }
        if (!hasSignificantFilename) {
            error = "At least one non-blank source filename must be supplied";
        }
        // The second pass checks each filter with a non-blank source, stopping at the first error;
        // a filter with a blank source is skipped, its destination included.
        for (int i = 0; i < filterList.size() && error == null; i++) {
            FileFilter filter = (FileFilter) filterList.get(i);
            if (filter.getSourceFilename().length() > 0) {
                String sourceFilename = filter.getSourceFilename();
                String destinationFilename = filter.getDestinationFilename();
                error = sourceFilenameError(sourceFilename, transaction.getSourceDateFormat());
                if (error == null)
                    error = destinationFilenameError(destinationFilename, sourceFilename, transaction.getDestinationDateFormat());
                if (error == null) {
                    // A destination date taken from the source date needs a <DATE> in the source
                    // whenever the destination filename part has one.
                    if (transaction.getDestinationDateSource() == DateSource.SOURCE_DATE
                            && DateFormatRules.containsDate(Fingerprints.getFileNamePart(destinationFilename))
                            && !DateFormatRules.containsDate(sourceFilename))
                        error = "When Destination Date is set to \"" + DateSource.SOURCE_DATE.toString() + "\"" +
                        " there cannot be a Destination File(s) field that contains " +
                        "a " + "<DATE>" + " param when its associated Source File(s) field " +
                        "does not.";
                }
                if (error == null) {
                    // Substitution markers in the destination require a <SEQ> in the paired source
                    // filename.
                    if (FilenameParams.containsSubstitution(destinationFilename) && !FilenameParams.containsSequence(sourceFilename))
                        error = "When " +  "Destination File(s) contains a " + 
                        "<SEQ>" + ", " +
                        "<LL...>" + " or " + 
                        "<R...>" + " parameter, its associated Source File(s) field " +
                        " must contain a " + "<SEQ>" + " parameter.";
                }
                // Wildcards & DATE params in source filename can result in more than one source file.
                if (error == null && hasAnyParams(sourceFilename)
                        && filter.getSourceFileCount() > 1
                        && (destinationFilename.indexOf("|") == -1)
                        && !FilenameParams.containsSubstitution(destinationFilename)
                        && (DateFormatRules.containsDate(Fingerprints.getFileNamePart(destinationFilename)))
                        )
                    if (DateFormatRules.containsDate(sourceFilename)) {
                        // Reached when the source may match several files and the destination has
                        // no '|' or substitution but a date in its filename part; with a <DATE> in
                        // the source, the destination date must come from a source-based setting.
                        if (transaction.getDestinationDateSource() == null || !transaction.getDestinationDateSource().isSourceBased()) {
                            error =	"More than one source file can be found for source filter" +
                                    " (" + sourceFilename + "). " + "Destination" + "\n" +
                                    "file field must be blank OR contain a wildcard '" + 
                                    "|" + "', sequence number or date parameter." + "\n" +
                                    "If only date parameter in destination file " +
                                    "field and date parameter is in source " + " file field," + "\n" +
                                    "Destination Date limited to Source Filename Date or Source Modified Date.";
                        }
                    } else if (transaction.getDestinationDateSource() == null || transaction.getDestinationDateSource() != DateSource.SOURCE_MODIFY_DATE) {
                        // Without a <DATE> in the source, only the source modify date is accepted
                        // as the destination date.
                        error = "More than one source file can be found for source filter" +
                                " (" + sourceFilename + "). " + "Destination" + "\n" +
                                "file field must be blank OR contain a wildcard '" + 
                                "|" + "', sequence number, or date parameter." + "\n" +
                                "If only date parameter in destination file " +
                                "field and no date parameter is in source " + "file field," + "\n" +
                                "Destination Date limited to Source Modified Date.";
                    }
            }
        }
        // With the destination date set to the source date, DateFormatRules compares the source
        // and destination date formats once, after every filter passes.
        if (error == null && transaction.getDestinationDateSource() == DateSource.SOURCE_DATE) {
            error = DateFormatRules.validateSourceDate(transaction.getSourceDateFormat(), transaction.getDestinationDateFormat());
        }
        return error;
    }
    private String passphraseError(char[] passphrase, String keyType) {
        String error = null;
        // Only an empty array fails; keyType goes into the message, so "Decrypt" gives "You must
        // enter the Decrypt key passphrase".
        if (passphrase.length == 0) {
            error = "You must enter the " + keyType + " key passphrase";
        }
        return error;
    }
    private String sourceFilenameError(String sourceFilename, String sourceDateFormat) {
        String error = null;
        // For an HTTP source hasDynamicParts decides: wildcards, sequences and dates under a
        // non-finite sequence spec fail.
        if (transaction.getSourcePartner().getTransportMethod().isHttp() && hasDynamicParts(sourceFilename)) {
            error = "Source filename cannot contain wildcards, non-finite date parameters or sequence parameters when transport method is HTTP or HTTPS";
        }
        if (error == null&& hasFilenameParams(sourceFilename, true)) {
            error = "Source filename cannot contain wildcards, date parameters or sequence parameters within directory names: " + sourceFilename;
        }
        if (error == null && (sourceFilename.indexOf('/') == 0 || sourceFilename.indexOf('\\') == 0)) {
            error = "Source filename cannot start with / or \\: " + sourceFilename;
        }
        String dateParam = "<DATE>";
        if (error == null) {
            int dateIndex1 = sourceFilename.indexOf(dateParam);
            if (dateIndex1 != -1) {
                // A second <DATE> after the first fails; a single one needs a non-blank source
                // date format, which dateFormatError then checks.
                int dateIndex2 = sourceFilename.substring(dateIndex1+dateParam.length()).indexOf(dateParam);
                if (dateIndex2 != -1)
                    error = "Source filename cannot contain more than 1" + dateParam + " parameter: " + sourceFilename;
                else if (sourceDateFormat == null || sourceDateFormat.trim().length() <= 0)
                    error = "When " + dateParam + " is used in source filename the date format field cannot be blank";
                else
                    error = dateFormatError(sourceDateFormat, "Source");
            } 
        }
        if (error == null) {
            String seqParam = "<SEQ>";
            int seqIndex1 = sourceFilename.indexOf(seqParam);
            if (seqIndex1 != -1) {
                int seqIndex2 = sourceFilename.substring(seqIndex1+seqParam.length()).indexOf(seqParam);
                if (seqIndex2 != -1)
                    error = "Source filename cannot contain more than 1 " + seqParam + " parameter: " + sourceFilename;
                else {
                    // The filename part starts after the last slash or backslash; with neither,
                    // the whole name is used.
                    int fileNameStart = Math.max(sourceFilename.lastIndexOf('\\'), 
                            sourceFilename.lastIndexOf('/'));
                    String fileNamePart = (fileNameStart == -1) ? sourceFilename  : sourceFilename.substring(fileNameStart+1);
                    // Each dot-separated segment is tested on its own: in "file*<SEQ>.txt" the
                    // segment "file*<SEQ>" has '*' at 4 just before <SEQ> at 5, so it fails.
                    int dotIndex = fileNamePart.indexOf('.');
                    while(dotIndex != -1 && error == null) {
                        String filenamePart = fileNamePart.substring(0, dotIndex);
                        if (hasWildcards(filenamePart))
                            error = "Wildcards cannot be adjacent to " + seqParam + " parameter: " + sourceFilename;
                        if (error == null) {
                            fileNamePart = fileNamePart.substring(dotIndex+1);
                            dotIndex = fileNamePart.indexOf('.');
                        }
                    } 
                    // The text after the last dot, or the whole name when it has no dot, gets the
                    // same test.
                    if (error == null && fileNamePart.length() > 0 && hasWildcards(fileNamePart))
                        error = "Wildcards cannot be adjacent to " + seqParam + " parameter: " + sourceFilename;
                }
            }
        }
        return error;
    }
}
