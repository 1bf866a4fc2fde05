/*
 * Fetches the device's logs and saves them as a CSV file, with a progress bar while they arrive.
 * Creating the dialog sizes its window from the arguments, stores the instance returned by
 * Instance(), and queues a receive-log command on the Bluetooth protocol handler. Each frame given
 * to OnDataReceived either advances the progress bar or, for any other frame, is taken as the full
 * log. That full log goes through SaveLog, which parses it, writes a uniquely named file and opens
 * an email chooser with the file attached. On dismissal, m_Message goes to the listener as the
 * outcome.
 */
package ca.renbevik.xlseat.Dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import ca.renbevik.xlseat.Connection.BluetoothConnectionService;
import ca.renbevik.xlseat.Connection.Protocol.Command;
import ca.renbevik.xlseat.Connection.Protocol.E_LINK_COMMAND;
import ca.renbevik.xlseat.LogsManager;
import ca.renbevik.xlseat.MainActivity;
import ca.renbevik.xlseat.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;

public class ReceiveLogsDialog extends DialogFragment {
    public static Activity act;
    /**
     * Overwritten each time onCreateDialog runs and not cleared on dismiss, so it refers to the
     * latest dialog created.
     */
    private static ReceiveLogsDialog m_self;
    public static ReceiveLogsDialog Instance(){ return m_self;}

    private ProgressBar pbProgress;

    /**
     * Outcome text for the dismiss listener: the success string, an exception message, or the
     * progress-failure text; null if the dialog closes before any of these is set.
     */
    private String m_Message;
    private OnDismissDialogEventListener mListener;

    private String cycleValue;
    private String linkVersionValue;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Set before StartWork queues the command, so Instance() already returns this dialog when
        // the request goes out.
        m_self = this;
        Bundle args = getArguments();

        // Inflate the layout to use as dialog or embedded fragment
        LayoutInflater inflater = MainActivity.getActivity().getLayoutInflater();
        // Pass null as the parent view because its going in the dialog layout
        View mView = inflater.inflate(R.layout.receive_log_layout, null);

        // The maximum stays at its layout value until the first progress frame sets it to the
        // total log count.
        pbProgress = mView.findViewById(R.id.prgBar);
        pbProgress.setProgress(0);

        Dialog dialog = new Dialog(MainActivity.getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(mView);
        dialog.getWindow().setBackgroundDrawableResource(R.color.color_black);

        // getArguments() is used without a null check, so the dialog must be shown with an
        // arguments Bundle.
        cycleValue = args.getString("CyclesValue");
        linkVersionValue = args.getString("LinkVersionValue");

        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.x = args.getInt(getString(R.string.ARGS_POS_X));
        wmlp.y = args.getInt(getString(R.string.ARGS_POS_Y));
        wmlp.width = args.getInt(getString(R.string.ARGS_WIDTH));
        wmlp.height = args.getInt(getString(R.string.ARGS_HEIGHT));
        // With TOP|LEFT gravity, x and y are pixel offsets from the top-left corner.
        wmlp.gravity = Gravity.TOP | Gravity.LEFT;

        // Lets the window extend past the screen edges, so the given position and size are used as
        // they are.
        wmlp.flags  |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        // Runs on every dialog creation, so a re-created dialog sends a new request.
        StartWork();
        return dialog;
    }

    private void StartWork() {
        pbProgress.setProgress(0);
        BluetoothConnectionService.getInstance().ProtocolHandler().addCommand(new Command(E_LINK_COMMAND.Comm_Receive_LOG, new byte[]{}));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(mListener != null){
            mListener.onEvent(m_Message);
        }
    }

    public interface OnDismissDialogEventListener{
        void onEvent(String message);
    }

    public void setOnDismissDialogEventListener(OnDismissDialogEventListener listener){
        mListener = listener;
    }

    /**
     * Progress widgets must be changed on the UI thread, so the work is posted there. Example:
     * index 3 of 10 sets max to 10 (only if it differs) and progress to 3. Any failure sets
     * m_Message and closes the dialog.
     */
    private void LogReceived(final int index, final int totalLogs){
        MainActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    if(pbProgress.getMax() != totalLogs)
                        pbProgress.setMax(totalLogs);
                    pbProgress.setProgress(index);
                }catch (Exception e){
                    m_Message = "FAIL LOGRECEIVED_EVENT " + index + totalLogs;
                    dismiss();
                }
            }
        });
    }

    /**
     * The success message is set first and replaced by the exception text if saving fails. The
     * dialog is dismissed either way, so the listener always gets an outcome.
     */
    private void AllLogsReceived(byte[] bytes) {
        pbProgress.setProgress(100);
        m_Message = MainActivity.getActivity().getString(R.string.All_Logs_Received);

        try {
            SaveLog(bytes, cycleValue, linkVersionValue);
        } catch (Exception e) {
            e.printStackTrace();
            m_Message = e.getMessage();
        }

        dismiss();
    }

    /**
     * Each failing step is rethrown as an Exception with a short message, which callers can show.
     * On success it returns "Saved to " plus the path.
     */
    public static String SaveLog(byte[] logData,String cycleValue, String linkVersionValue) throws Exception

    {
        LogsManager logManager;

        try {
            logManager = new LogsManager(logData);
        }catch (Exception e){
            // A null payload gets its own message; any other parse error is rethrown unchanged.
            if(logData == null)
                throw new Exception("RAW DATA NULL");
            else throw e ;
        }

        //save in file and mail
        // Create a path where we will place our private file on external
        // storage.
        String date = DateFormat.format("dd-MM-yyyy", Calendar.getInstance().getTime()).toString();
        // Path form: <external files dir>/<XLSeatLogs string>/LOG_<dd-MM-yyyy>_ASENTO_DAY_<actual
        // day>.csv, e.g. day 7 ends in "_ASENTO_DAY_7.csv".
        String newLOGFileName = String.format("%s/%s/LOG_%s_ASENTO_DAY_%d.csv", MainActivity.getActivity().getExternalFilesDir(null).getPath(),MainActivity.getActivity().getResources().getString(R.string.XLSeatLogs), date, logManager.getActualDay());

        File file = new File(newLOGFileName);
        // Creates the logs folder when it is missing; the result is ignored and a failure shows up
        // at createNewFile.
        file.getParentFile().mkdirs();

        // Each try cuts the 4-character ".csv" from the base name and adds _Copy(i).csv, giving
        // _Copy(1).csv, then _Copy(2).csv, and so on until a name is free. Copies are always built
        // from the base name, never from an earlier copy.
        for(int i = 1; file.exists(); i++){
            String copyFileName = String.format("%s_Copy(%d).csv", newLOGFileName.substring(0, newLOGFileName.length() - 4), i);
            file = new File(copyFileName);
        }

        try{
            file.createNewFile();
        }
        catch (IOException e){
            throw new Exception("Error creating file");
        }

        //To String
        String stringToFile = "";
        try {
            stringToFile = logManager.toCSVString(cycleValue, linkVersionValue);
        }
        catch(Exception e){
            throw new Exception("ERROR putting logs in to csv format");
        }

        try {
            // The writer is closed before the stream it wraps, which flushes the CSV text into the
            // file first.
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter w = new OutputStreamWriter(fos);
            w.write(stringToFile);
            w.close();
            fos.close();

            // Mail is offered only after the file is fully written. Any failure here, including
            // from SendMail, is reported as a write error.
            SendMail(new String[]{MainActivity.getActivity().getString(R.string.tech_mail)}, String.format("LOG_%s",file.getName()), file);
            return "Saved to " + file.getPath();

        }catch (Exception e){
            Log.e("ERROR FILE", e.getMessage());
            throw new Exception("ERROR WRITING TO FILE");
        }
    }

    /**
     * A null frame is ignored. Any frame whose first byte is not 0x50 is treated as the complete
     * log dump. An empty array would throw at bytes[0].
     */
    public void OnDataReceived(byte[] bytes) {
        if(bytes == null) return;
        // 0x50 marks a progress event: [1] = current log index, [2] = total logs
        if(bytes[0] == (byte)0x50) LogReceived(bytes[1], bytes[2]);
        else AllLogsReceived(bytes);
    }

    /**
     * The authority string must match a FileProvider declared for the app. The read-URI grant lets
     * the chosen mail app open the attachment.
     */
    private static void SendMail(String[] emailAddresses, String subject, File file){

        Uri uri = FileProvider.getUriForFile(
                MainActivity.getActivity().getApplicationContext(),
                "xlseat.fileprovider",
                file);

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("vnd.android.cursor.dir/email");
        i.putExtra(Intent.EXTRA_EMAIL  , emailAddresses);
        i.putExtra(Intent.EXTRA_STREAM, uri);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        MainActivity.getActivity().startActivity(Intent.createChooser(i, "Send Mail..."));
    }
}
