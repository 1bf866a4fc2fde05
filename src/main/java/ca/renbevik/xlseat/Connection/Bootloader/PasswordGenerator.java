package ca.renbevik.xlseat.Connection.Bootloader;

class PasswordGenerator
{
    public static String generatePassword(BootloaderAppFileItem fi)
    {
        String str = fi.getNameWithoutExtension();
        String result = "";

        // Example: "T_3_XLSEAT_V_1.2.5" gives "T3125".
        if (str.startsWith(BootloaderAppFileItem.TEMPLATE_STARTER_TEST))
        {
            // Test version: first letter + hardware version + software version without dots
            result = "";
            result += str.charAt(0);
            result += String.valueOf(fi.getHardwareVersion());
            result += fi.getSoftwareVersion_WitoutDot();
        }
        else
        if (str.startsWith(BootloaderAppFileItem.TEMPLATE_STARTER_UPDATE))
        {
            // Update version: sum of the name characters before the first dot, combined with the software version
            int fileNumber = Integer.valueOf(fi.getSoftwareVersion_WitoutDot());
            int s = 0;
            // Stops one character before the first dot, so that character is not summed.
            int endFileName = str.indexOf(".") - 1;
            for(int i = 0; i < endFileName; ++i)
            {
                s += str.charAt(i);
            }

            // Example: version 1.2.3 gives fileNumber 123 and a result of (s + 123) * 123.
            result = Integer.toString((s + fileNumber) * fileNumber);
        }

        // Deprecated (D) files get an empty password.
        return result;
    }
}
