/*
 * Accepts file names that end exactly in the license extension.
 */
package diplomat.server.managers;

import java.io.File;
import java.io.FilenameFilter;

class LicenseFileFilter implements FilenameFilter
{
    final CacheManager serverCore;
    private static final String LICENSE_FILE_EXTENSION = ".lic";


    LicenseFileFilter( CacheManager mgr )
    {
        serverCore = mgr;
    }


    @Override
    public boolean accept( File dir, String name )
    {
        boolean result = false;

        int pos = name.lastIndexOf( LICENSE_FILE_EXTENSION );
        // Accepted only if the last ".lic" sits at the very end. For "a.lic" (length 5), pos 1
        // equals 5 minus 4, so it is accepted. For "a.lic.bak" (length 9), pos 1 is not 5, so it
        // is rejected. The match is case-sensitive, and the bare name ".lic" passes with pos 0.
        result = ( pos != -1 ) && ( pos == name.length() - LICENSE_FILE_EXTENSION.length() );

        return result;
    }
}
