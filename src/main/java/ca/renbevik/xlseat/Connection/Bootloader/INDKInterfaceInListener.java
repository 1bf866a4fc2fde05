/*
 * Callbacks the native bootloader invokes through NKDInterface_IN. Read and Write return 0 on
 * success and other values on failure.
 */
package ca.renbevik.xlseat.Connection.Bootloader;

public interface INDKInterfaceInListener
{
    int Bootloader_Open();

    int Bootloader_Close();

    int Bootloader_Read(byte[] buffer, int count);

    int Bootloader_Write(byte[] buffer, int count);

    void Bootloader_ProgressUpdate();

    void Bootloader_Finished();
    
    void Bootloader_ErrorMessage(String message);
}
