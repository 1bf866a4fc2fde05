package ca.renbevik.xlseat.Connection.Bootloader;

/**
 * This class is used to execute function implemented in the native layer
 */
public class NDKInterface_Out
{
    /**
     * Register a listener with NKDInterface_IN before calling TransferData.
     */
    private NDKInterface_Out() {}

    // Helper method (JAVA -> C++)
    public static native void TransferData(String fileFullName, short fastBootSupported, int flashingRowSize);
}
