/*
 * Parses a firmware file name with REGEX_FILENAME into a release status, a hardware revision from
 * 0 to 7 and a three-part version. It then derives a password from those parts through
 * PasswordGenerator. The constructor throws for names that do not match, which is how
 * getAllBootloaderFIles skips other files. compareSoftwareVersion orders items newest first for
 * getLatestUpdateVersionStatus.
 */
package ca.renbevik.xlseat.Connection.Bootloader;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

public class BootloaderAppFileItem
{

    /**
     * The starter of the file name, prepend by the specify letter "U" for public release, "T" for test release, "D" for deprecated version
     */
    public static final String TEMPLATE_STARTER_DEPRECATED = "D";
    public static final String TEMPLATE_STARTER_UPDATE     = "U";
    public static final String TEMPLATE_STARTER_TEST       = "T";

    /**
     * Example: U_3_XLSEAT_V_1.2.10.cyacd yields status U, hardware 3 and version 1.2.10; each
     * version part has one or two digits.
     */
    public static final String REGEX_FILENAME = "([UDT])_([0-7])_XLSEAT_V_([0-9]{1,2}).([0-9]{1,2}).([0-9]{1,2})(.cyacd|.CYACD)";
    /**
     * Group indices into REGEX_FILENAME; group 6, the extension, is not read.
     */
    public static final int REGEX_FILENAME_STATUS           = 1;
    public static final int REGEX_FILENAME_HARDWAREREVISION = 2;
    public static final int REGEX_FILENAME_VERMAJOR         = 3;
    public static final int REGEX_FILENAME_VERMINOR         = 4;
    public static final int REGEX_FILENAME_VERREVISION      = 5;

    /**
     * Helper to compare two software version
     * @param lhs first file item
     * @param rhs second file item
     * @return -1 if the first item is more recent, 0 if the same and 1 if the second object is more recent
     */
    static public int compareSoftwareVersion(BootloaderAppFileItem lhs, BootloaderAppFileItem rhs)
    {
        // Returns -1 when lhs is newer, so an ascending sort puts the newest first. Example: 2.0.5
        // against 2.1.0 ties on major, then minor 0 < 1 returns 1.
        if (lhs.mVerMajor < rhs.mVerMajor)
        {
            return  1;
        }

        if (lhs.mVerMajor > rhs.mVerMajor)
        {
            return -1;
        }

        if (lhs.mVerMinor < rhs.mVerMinor)
        {
            return  1;
        }

        if (lhs.mVerMinor > rhs.mVerMinor)
        {
            return -1;
        }

        if (lhs.mVerRevision < rhs.mVerRevision)
        {
            return  1;
        }

        if (lhs.mVerRevision > rhs.mVerRevision)
        {
            return -1;
        }

        return 0;
    }

    private File mFile             = null;
    /**
     * The default is replaced in every case, since the pattern only accepts U, D or T.
     */
    private EFileStatus mFileStatus          = EFileStatus.DEPRECATED;

    private int mHardwareVersion  = 0;

    private int mVerMajor         = 0;
    private int mVerMinor         = 0;
    private int mVerRevision      = 0;

    private String mSoftwareVersion  = "";
    private String mPassword         = "";

    BootloaderAppFileItem(File file) throws Exception
    {
        mFile = file;

        // Extract information
        Pattern pattern = Pattern.compile(REGEX_FILENAME);
        Matcher matcher = pattern.matcher(file.getName());

        // The pattern has six groups, so only a failed match throws here.
        if(!matcher.matches() || REGEX_FILENAME_VERREVISION >= matcher.groupCount())
        {
            //No match
            throw new Exception("Invalid file");
        }

        String status           = matcher.group(REGEX_FILENAME_STATUS);
        String hardwareRevision = matcher.group(REGEX_FILENAME_HARDWAREREVISION);
        String major            = matcher.group(REGEX_FILENAME_VERMAJOR);
        String minor            = matcher.group(REGEX_FILENAME_VERMINOR);
        String revision         = matcher.group(REGEX_FILENAME_VERREVISION);

        switch (status)
        {
            case TEMPLATE_STARTER_DEPRECATED:
                mFileStatus = EFileStatus.DEPRECATED;
                break;

            case TEMPLATE_STARTER_UPDATE:
                mFileStatus = EFileStatus.UPDATE;
                break;

            case TEMPLATE_STARTER_TEST:
                mFileStatus = EFileStatus.TEST;
                break;
        }

        mHardwareVersion = Integer.valueOf(hardwareRevision);

        // Each group holds only digits, so valueOf cannot fail here; "07" parses as 7.
        mVerMajor = Integer.valueOf(major);
        mVerMinor = Integer.valueOf(minor);
        mVerRevision = Integer.valueOf(revision);

        // Built from the raw group text, so leading zeros stay: a major of "01" gives "01.2.3"
        // while mVerMajor is 1.
        mSoftwareVersion = String.format("%s.%s.%s", major, minor, revision);
        // Must come last, because the generator reads the name, hardware version and dotless
        // version set above through this object.
        mPassword = PasswordGenerator.generatePassword(this);
    }

    public File getFile()
    {
        return mFile;
    }

    public String getName()
    {
        return mFile.getName();
    }

    public String getNameWithoutExtension()
    {
        return FilenameUtils.removeExtension(mFile.getName());
    }

    public String getPassword()
    {
        return mPassword;
    }

    public String getAbsolutePath()
    {
        return mFile.getAbsolutePath();
    }

    public int getHardwareVersion()
    {
        return mHardwareVersion;
    }

    public String getSoftwareVersion()
    {
        return mSoftwareVersion;
    }

    public String getSoftwareVersion_WitoutDot()
    {
        // Example: "1.2.10" becomes "1210".
        return mSoftwareVersion.replace(".", "");
    }

    public EFileStatus getFileStatus()
    {
        return mFileStatus;
    }
}
