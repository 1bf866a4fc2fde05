package ca.renbevik.xlseat;

import android.widget.TextView;

import ca.renbevik.xlseat.Dialog.BigWarningDialog;
import ca.renbevik.xlseat.stubs.StandInSeat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric with the stand-in seat (software 1.4.10, raw hardware 130)
 * paired, runs it for -Dstart.seconds (10 by default), and prints each new text of the status bar
 * and the info text. With -Dstart.update=true it accepts the out-of-date warning, as the user would.
 * Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void run() throws Exception
    {
        ActivityController<MainActivity> controller = AppHost.created(new StandInSeat(1, 4, 10, 130));
        print(controller.get().findViewById(R.id.activity_main_titleBarText), "left");
        print(controller.get().findViewById(R.id.activity_main_btStatusButton), "status");
        controller.start().postCreate(null).resume().visible();
        print(controller.get().findViewById(R.id.tvRightInfo), "info");
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 10);
        AppHost.pumpUntil(() -> {
            if (Boolean.getBoolean("start.update") && controller.get().getFragmentManager().findFragmentByTag("dialog") instanceof BigWarningDialog)
            {
                System.out.println("user: accepts the update");
                ((BigWarningDialog) controller.get().getFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.btnAccept).performClick();
            }
            return System.currentTimeMillis() > end;
        }, Long.MAX_VALUE);
        AppHost.stop(controller);
    }

    private static void print(TextView view, String name)
    {
        System.out.println(name + ": " + view.getText().toString().replace("\n", " | "));
        AppHost.watch(view, text -> System.out.println(name + ": " + text.replace("\n", " | ")));
    }
}
