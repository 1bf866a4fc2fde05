/*
 * Parses a device log dump: a 10-byte header (actual day, then three percentages), followed by 80
 * entries of 21 bytes each. Each entry becomes a LinkLog, and toCSVString exports the header
 * values and every non-empty entry as text. Any parsing failure is rethrown as an Exception whose
 * message names the failing stage and entry.
 */
package ca.renbevik.xlseat;

import ca.renbevik.xlseat.Helper.BinaryHelper;

public class LogsManager
{
    /**
     * 80 entries of 21 bytes make 1680 bytes of entries after the 10-byte header.
     */
    public static final int TOTAL_LOGS = 80;
    private static final int TOTAL_LOG_LENGTH = 21;
    private LinkLog[] m_Link_Logs;
    private int m_ActualDay;
    private short mTravelPercent;
    private short mTiltPercent;
    private short mPivotPercent;

    /**
     * Every slot stays null, so toCSVString on such an instance throws NullPointerException at the
     * first slot.
     */
    public LogsManager()
    {
        m_Link_Logs = new LinkLog[TOTAL_LOGS];
    }

    public LogsManager(byte[] rawData) throws Exception
    {
        // ErrorKind is set before each step, and LogNumber is declared outside the try. This lets
        // the catch report the stage and the entry index that failed.
        String ErrorKind="";
        byte [] LogOnly = null;
        int LogNumber = 0;
        try
        {
            m_Link_Logs = new LinkLog[TOTAL_LOGS];

            ErrorKind = "ERROR WITH ACTUAL DAY";
            m_ActualDay = BinaryHelper.getIntFromByteHexString(rawData,0,4);

            // The travel, tilt and pivot percentages sit at offsets 4, 6 and 8, each 2 wide.
            mTravelPercent = BinaryHelper.getShortFromByteHexString(rawData, 4, 2);
            mTiltPercent = BinaryHelper.getShortFromByteHexString(rawData, 6, 2);
            mPivotPercent = BinaryHelper.getShortFromByteHexString(rawData, 8, 2);

            // Copy the log entries that follow the 10-byte header
            LogOnly = new byte[TOTAL_LOGS * TOTAL_LOG_LENGTH];
            ErrorKind = "SPLITTING ARRAY";
            // Fails if rawData has fewer than 1690 bytes. Bytes past that are ignored.
            System.arraycopy(rawData, 10, LogOnly, 0, TOTAL_LOGS * TOTAL_LOG_LENGTH);

            for(; LogNumber < m_Link_Logs.length; LogNumber++)
            {
                ErrorKind = "ERROR WITH LOG CODE";
                // Within each 21-byte entry, the code is at 0–1, the data at 2–16 and the day at
                // 17–20. For example, entry 3 starts at 63: code at 63, data from 65 to 79, day at
                // 80.
                short logCode_ = BinaryHelper.getShortFromByteHexString(LogOnly, TOTAL_LOG_LENGTH * LogNumber, 2);

                ErrorKind = "ERROR WITH LOG DATA";
                byte[] data_ = new byte[15];
                System.arraycopy(LogOnly, TOTAL_LOG_LENGTH * LogNumber + 2, data_, 0, 15);

                ErrorKind = "ERROR WITH LOG DAY";
                int day_ = BinaryHelper.getIntFromByteHexString(LogOnly, TOTAL_LOG_LENGTH * LogNumber + 17, 4);

                m_Link_Logs[LogNumber] = new LinkLog(logCode_, data_, day_);
            }
        }
        catch(Exception e)
        {
            String message = String.format("LogOnly/RawData %d/%d - LOG #%d - Error KIND: %s - RAW DATA: %s - Total Log Length: %d",
                    LogOnly==null?0:LogOnly.length,
                    rawData.length,
                    LogNumber,
                    ErrorKind,
                    BinaryHelper.getStringFromBytes(LogOnly,LogNumber * TOTAL_LOG_LENGTH,TOTAL_LOG_LENGTH),
                    TOTAL_LOGS * TOTAL_LOG_LENGTH);

            // Only the message is kept; the caught exception is not attached as a cause.
            throw new Exception(message);
        }
    }

    public LinkLog[] getLogs()
    {
        return m_Link_Logs;
    }

    public int getActualDay()
    {
        return m_ActualDay;
    }

    public void setActualDay(int value)
    {
        m_ActualDay = value;
    }

    /**
     * Writes header lines ending in the platform line separator, then the column header. Each
     * exported entry is prefixed by a separator, so the text has no trailing newline.
     */
    public String toCSVString(String cycles, String linkVersion) throws Exception
    {
        StringBuilder sb = new StringBuilder();

        sb.append("XLSeat Version :");
        sb.append(linkVersion); sb.append(System.getProperty("line.separator"));
        sb.append("Cycles :");
        sb.append(cycles); sb.append(System.getProperty("line.separator"));
        sb.append("Actual Day :");
        sb.append(m_ActualDay); sb.append(System.getProperty("line.separator"));
        sb.append("Travel% :");
        sb.append(mTravelPercent); sb.append(System.getProperty("line.separator"));
        sb.append("Tilt% :");
        sb.append(mTiltPercent); sb.append(System.getProperty("line.separator"));
        sb.append("Pivot% :");
        sb.append(mPivotPercent); sb.append(System.getProperty("line.separator"));

        sb.append("LOG_TYPE;DATA;DAY");

        int number=0;
        for(LinkLog log : m_Link_Logs)
        {
            if(log.getLogType()!= LinkLog.E_LOG_TYPE.EMPTY_LOG)
            {
                sb.append(System.getProperty("line.separator"));

                // number counts exported entries only. If slot 0 is empty and slot 1 fails, the
                // message reads "LOG# 1".
                number++;
                try
                {
                    sb.append(log.toCSVString());
                }catch(Exception e)
                {
                    String message = String.format("LOG# %d - RAW DATA: %s",number,BinaryHelper.getStringFromBytes(log.getData()));
                    throw new Exception(message);
                }
            }
        }

        return sb.toString();
    }
}
