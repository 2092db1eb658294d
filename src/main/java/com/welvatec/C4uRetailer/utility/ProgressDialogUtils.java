/*
 * Shows a dialog built from the custom progress layout with the given message and returns it so
 * the caller can dismiss it once the work ends.
 */
package com.welvatec.C4uRetailer.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welvatec.C4uRetailer.R;

public class ProgressDialogUtils {
    public static AlertDialog showProgressDialog(Context context, String msg, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent means the layout root's own layout parameters are not
        // applied.
        View myLayout = inflater.inflate(R.layout.progress_dialog_own, null);
        TextView progressDialogMsg = (TextView) myLayout.findViewById(R.id.progress_dialog_msg);
        progressDialogMsg.setText(msg);
        builder.setView(myLayout);
        // builder.show() builds and displays a new dialog, so the instance returned below is the
        // one on screen, not the one create() produced here.
        builder.setCancelable(cancelable).create();
        return builder.show();
    }
}
