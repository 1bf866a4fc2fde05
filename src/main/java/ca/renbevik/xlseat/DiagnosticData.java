/*
 * Decodes a fixed-layout diagnostic reply into nine immutable fields and formats them as labelled
 * text. The fields are read in order from a running offset.
 */
package ca.renbevik.xlseat;

import ca.renbevik.xlseat.Helper.BinaryHelper;

public class DiagnosticData
{
    public final int ButtonPressed;
    public final int Position;
    public final int TopStopper;
    public final int BottomStopper;
    /**
     * Only the low 16 bits of the 4-wide PWM value are kept, so the result can be negative.
     */
    public final short PWM;
    /**
     * The four float fields cast to short before dividing by ten, because the cast binds tighter
     * than the division. A raw 123 becomes 12.3, and a raw value whose low 16 bits are 0xFFFF
     * becomes -0.1.
     */
    public final float MotorCurrent;
    public final float InputVoltage;
    public final float ButtonInput1Voltage;
    public final float ButtonInput2Voltage;

    /**
     * Widths 2, 8, 8, 8, 4, 4, 4, 4 and 4 give start offsets 0, 2, 10, 18, 26, 30, 34, 38 and 42.
     * The data array must therefore cover at least 46 positions.
     */
    public DiagnosticData(byte[] data)
    {
        int offset=0;
        //get Button Pressed
        ButtonPressed=BinaryHelper.getIntFromByteHexString(data,offset,2); offset+=2;
        //Get Motor Position
        Position=BinaryHelper.getIntFromByteHexString(data,offset,8); offset+=8;
        //get Top Stopper
        TopStopper=BinaryHelper.getIntFromByteHexString(data,offset,8); offset+=8;
        //get Bottom Stopper
        BottomStopper=BinaryHelper.getIntFromByteHexString(data,offset,8); offset+=8;
        //get PWM
        PWM=(short)BinaryHelper.getIntFromByteHexString(data,offset,4); offset+=4;
        //get Motor Current
        MotorCurrent=(short)BinaryHelper.getIntFromByteHexString(data,offset,4)/10f; offset+=4;
        //get Input Voltage
        InputVoltage=(short)BinaryHelper.getIntFromByteHexString(data,offset,4)/10f; offset+=4;
        //get Button Input1 Voltage
        ButtonInput1Voltage=(short)BinaryHelper.getIntFromByteHexString(data,offset,4)/10f; offset+=4;
        //get Button Input2 Voltage
        ButtonInput2Voltage=(short)BinaryHelper.getIntFromByteHexString(data,offset,4)/10f;
    }

    @Override
    public String toString()
    {

        // Prints one value per line, and the four float fields get one decimal place.
        return String.format("Button pressed : %d\nPosition       : %d\nTop stopper    : %d\nBottom stopper : %d\nPWM            : %d\nMotor current  : %.1f\nInput voltage  : %.1f\nButton input 1 voltage : %.1f\nButton input 2 voltage : %.1f\n",
                ButtonPressed,
                Position,
                TopStopper,
                BottomStopper,
                PWM,
                MotorCurrent,
                InputVoltage,
                ButtonInput1Voltage,
                ButtonInput2Voltage);
    }
}
