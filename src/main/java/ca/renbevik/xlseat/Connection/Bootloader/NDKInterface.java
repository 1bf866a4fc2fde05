package ca.renbevik.xlseat.Connection.Bootloader;

/**
 * The BootloaderHandler library must be loaded before any native method is called, or the call
 * throws UnsatisfiedLinkError.
 */
public class NDKInterface
{
    private NDKInterface(){}

    /**
     * Use to load the library and setup c++ along side bootloader layer
     */
    public static void setupBootLoaderLibrary() {
        //Load native library
        System.loadLibrary("BootloaderHandler");
    }
}
