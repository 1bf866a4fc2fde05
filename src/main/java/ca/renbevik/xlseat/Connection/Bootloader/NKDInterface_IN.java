/*
 * Static entry points that the native code calls, each forwarding to the listener registered with
 * setBootloaderInstance. uploadBootloader registers one before starting the native transfer and
 * clears it afterwards.
 */
package ca.renbevik.xlseat.Connection.Bootloader;

/**
 * This class is used for function call from the CPP
 */
public class NKDInterface_IN
{
    /**
     * A single shared slot: registering replaces any previous listener. Every forwarding method
     * throws NullPointerException while the slot is null, so callbacks work only between
     * registration and clearing.
     */
    private static INDKInterfaceInListener mNDKInterfaceInListener = null;

    /**
     * Private constructor
     */
    private NKDInterface_IN(){}

    public static void setBootloaderInstance(INDKInterfaceInListener listener)
    {
        mNDKInterfaceInListener = listener;
    }

    public static void Bootloader_ErrorMessage(String message)
    {
        mNDKInterfaceInListener.Bootloader_ErrorMessage(message);
    }

    public static int Bootloader_Open()
    {
        return mNDKInterfaceInListener.Bootloader_Open();
    }

    private static int Bootloader_Close()
    {
        return mNDKInterfaceInListener.Bootloader_Close();
    }

    public static int Bootloader_Read(byte[] buffer, int count)
    {
        return mNDKInterfaceInListener.Bootloader_Read(buffer, count);
    }

    public static int Bootloader_Write(byte[] buffer, int count)
    {
        return mNDKInterfaceInListener.Bootloader_Write(buffer, count);
    }

    public static void Bootloader_ProgressUpdate()
    {
        mNDKInterfaceInListener.Bootloader_ProgressUpdate();
    }

    public static void Bootloader_Finished()
    {
        mNDKInterfaceInListener.Bootloader_Finished();
    }
}
