/*
 * Shows ready-made alert dialogs for fan learn, calibration and status waits, plus a spinner shown
 * while a command is sent. Each prompt is built and shown at once and passes the button press to
 * the caller's listener. The prompt methods return nothing, so callers hold no handle to dismiss
 * those dialogs.
 */
package com.lorbevia.fansync.utility;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtil {
    public static void promptCV80Learn(Context context, DialogInterface.OnClickListener bit4ClickListener, DialogInterface.OnClickListener bit16ClickListener) {
        // The positive button maps to the 16-bit listener and the negative button to the 4-bit
        // one, the reverse of the parameter order.
        new AlertDialog.Builder(context)
                .setTitle("CV80 Learn")
                .setMessage("Select bit type")
                .setPositiveButton("16-bit", bit16ClickListener)
                .setNegativeButton("4-bit", bit4ClickListener)
                .show();
    }

    public static void promptDCLearnInProcess(Context context, DialogInterface.OnClickListener clickListener) {
        new AlertDialog.Builder(context)
                .setTitle("DC Fan Learn")
                .setMessage("Please wait until the calibration process completes.")
                .setPositiveButton("Ok", clickListener)
                .show();
    }

    /**
     * Shown when calibration did not begin; the text asks the user to put the fan in learn mode
     * and try again.
     */
    public static void promptCalibrateError(Context context, DialogInterface.OnClickListener clickListener) {
        new AlertDialog.Builder(context)
                .setTitle("DC Fan Calibrate")
                .setMessage("The fan did not start calibrating. Please ensure it is in learn mode, then try to calibrate again.")
                .setPositiveButton("Ok", clickListener)
                .show();
    }

    public static void promptStillRetreivingStatus(Context context, DialogInterface.OnClickListener clickListener) {
        new AlertDialog.Builder(context)
                .setTitle("Retreiving Fan Status")
                .setMessage("Waiting on fan status update")
                .setPositiveButton("Ok", clickListener)
                .show();
    }

    /**
     * Returns null when the context is null, so callers must check before dismissing. The dialog
     * cannot be cancelled by the user, so it stays on screen until the caller dismisses the
     * returned instance.
     */
    public static ProgressDialog showBusyDialog (Context context) {
        ProgressDialog progressDialog = null;

        if (context != null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle("Sending command");
            progressDialog.show();
        }

        return progressDialog;
    }
}
