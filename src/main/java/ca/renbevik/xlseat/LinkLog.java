/*
 * Holds one device log entry (type code, 15 data bytes, day) and renders it as a "TYPE;DATA;DAY"
 * line. The nested enums map numeric codes to labels.
 */
package ca.renbevik.xlseat;

import ca.renbevik.xlseat.Helper.BinaryHelper;

public class LinkLog
{
    /**
     * An unknown code leaves this null. toCSVString then throws NullPointerException at its
     * switch, and LogsManager wraps that in its own error.
     */
    private final E_LOG_TYPE m_LogType; // 2 Bytes
    private final byte[] mData; // 15 Bytes
    private final int m_Day; // 4 Bytes

    public LinkLog(short logCode_, byte[] data_,int day_)
    {
        m_LogType = E_LOG_TYPE.fromShort(logCode_);
        // The array is stored as given, and getData returns that same array.
        mData = data_;
        m_Day = day_;
    }

    public E_LOG_TYPE getLogType()
    {
        return m_LogType;
    }

    public byte[] getData()
    {
        return mData;
    }

    public int getDay()
    {
        return m_Day;
    }

    /**
     * Only RESET entries decode their data bytes; every other type leaves the DATA column empty.
     */
    public String toCSVString()
    {
        StringBuilder sb = new StringBuilder();

        switch(m_LogType)
        {
            case RESET:
                // The first 2 data bytes become the data column, giving for example
                // "RESET;<value>;<day>".
                short StartBK = BinaryHelper.getShortFromByteString(mData, 0, 2);

                sb.append(m_LogType.toString());
                sb.append(";");
                sb.append(StartBK);
                sb.append(";");
                sb.append(m_Day);
                break;
            default:
                // The empty column still takes its separator, giving for example "POWER LOSS;;12".
                sb.append(m_LogType.toString()); sb.append(";");
                sb.append(";"); // No data;
                sb.append(m_Day);
                break;
        }

        return sb.toString();
    }

    /**
     * fromShort maps codes 1 to 3 onto intValue and returns null for any other code.
     */
    public enum E_MOTOR_TYPES
    {
        TRAVEL("TRAVEL",1),
        TILT("TILT",2),
        PIVOT("PIVOT",3);

        public final String stringValue;
        public final int intValue;

        E_MOTOR_TYPES(String label, int value)
        {
            stringValue = label;
            intValue = value;
        }

        public static E_MOTOR_TYPES fromShort(short code)
        {
            switch(code)
            {
                case 1: return TRAVEL;
                case 2: return TILT;
                case 3: return PIVOT;

                default: return null;
            }
        }

        @Override
        public String toString()
        {
            return stringValue;
        }
    }

    /**
     * fromShort returns null for any code outside 1 to 3.
     */
    public enum E_PRESET_MODIFIED_ACTION
    {
        POSITION_DELETED("POSITION DELETED",1),
        POSITION_MODIFIED("POSITION MODIFIED",2),
        POSITION_ADDED("POSITION ADDED",3);


        public final String stringValue;
        public final int intValue;

        E_PRESET_MODIFIED_ACTION(String label, int value)
        {
            stringValue = label;
            intValue = value;
        }

        public static E_PRESET_MODIFIED_ACTION fromShort(short code)
        {
            switch(code)
            {
                case 1: return POSITION_DELETED;
                case 2: return POSITION_MODIFIED;
                case 3: return POSITION_ADDED;

                default: return null;
            }
        }

        @Override
        public String toString()
        {
            return stringValue;
        }
    }

    /**
     * Code 0 means an unused slot; LogsManager skips EMPTY_LOG entries when exporting.
     */
    public enum E_LOG_TYPE
    {
        EMPTY_LOG("EMPTY LOG",0),
        RESET("RESET", 1),
        POWER_LOSS("POWER LOSS", 2),
        MANUAL_RESET("MANUAL RESET", 3),
        ENCODER_ERROR("ENCODER ERROR", 4),
        NORMAL_MODE("ENTERED NORMAL MODE", 5);

        public final String stringValue;
        public final int intValue;

        E_LOG_TYPE(String label, int value)
        {
            stringValue=label;
            intValue=value;
        }

        public static E_LOG_TYPE fromShort(short logType)
        {
            switch (logType)
            {
                case 1: return RESET;
                case 2: return POWER_LOSS;
                case 3: return MANUAL_RESET;
                case 4: return ENCODER_ERROR;
                case 5: return NORMAL_MODE;
                case 0: return EMPTY_LOG;
            }

            // Reached for any code outside 0 to 5.
            return null;
        }

        @Override
        public String toString()
        {
            return stringValue;
        }
    }
}
