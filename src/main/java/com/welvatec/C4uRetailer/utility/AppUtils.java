/*
 * Static helpers shared across screens: copying streams, showing and hiding the soft keyboard,
 * checking input formats and showing alert dialogs. The dialog helpers follow one pattern. They
 * build a non-cancelable themed AlertDialog, substitute a generic apology for an empty message,
 * and let the buttons decide what happens next. Most helpers swallow their own exceptions, so a
 * failure leaves the screen unchanged rather than crashing.
 */
package com.welvatec.C4uRetailer.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.activity.LoginActivity;
import com.welvatec.C4uRetailer.activity.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

public class AppUtils {

    /**
     * Copies in 2048-byte chunks until read returns -1, writing exactly count bytes each time,
     * then flushes. Both streams are closed in the finally block, so the caller's streams are
     * closed on return even after a failure. Read and write errors propagate, while close errors
     * are only logged.
     */
    public static void copyStream(InputStream is, OutputStream os) throws Exception
    {
        final int buffer_size = 2048;
        byte[] bytes=new byte[buffer_size];
        BufferedInputStream bufferedInputStream = new BufferedInputStream(is, buffer_size);
        BufferedOutputStream bufferedOutputStream =new BufferedOutputStream(os, buffer_size);
        try {
            for (;;)
            {
                int count = bufferedInputStream.read(bytes, 0, buffer_size);
                if (count==-1)
                    break;
                bufferedOutputStream.write(bytes, 0, count);
            }
            // Flushing before close ensures the final partial chunk, such as the last 100 bytes of
            // a 2148-byte input, reaches the output.
            bufferedOutputStream.flush();
        }
        finally {
            try {
                bufferedOutputStream.close();
            }
            catch (IOException e){
                Log.e(e.getMessage(), e.getMessage());
            }
            try {
                bufferedInputStream.close();
            }
            catch (IOException e){
                Log.e(e.getMessage(), e.getMessage());
            }
        }
    }

    /**
     * Hiding uses the view's window token, so the view must be attached. A null view does nothing,
     * and any exception is swallowed.
     */
    public static void hideKeyboard(View view, Context activity) {
        try{
            if (null != view) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

        }
        }catch (Exception e){

        }

    }

    public static boolean isNumeric(String number) {
        String regex = "^[0-9]*$";
        // The * quantifier lets an empty string match, so "" gives true, "123" true and "12a"
        // false; a null argument throws.
        return number.matches(regex);
    }

    /** A plain decimal number such as "3", "2.5", "2." or ".5"; "." alone and other text give false. */
    public static boolean isDecimal(String number) {
        // A leading sign such as "-2" or a comma separator fails the match, and a null argument
        // throws.
        return number.matches("\\d+\\.?\\d*|\\.\\d+");
    }

    public static void showAccountInaccessibleDialog(final Activity activity, final SharedPreferences.Editor editor) {
        new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setCancelable(false).setMessage("Your Account is not accessible, Please contact our customer support for assistance")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // commit() writes synchronously, so the cleared preferences are on storage
                        // before the login screen starts and the current activity finishes.
                        editor.clear().commit();
                        Intent in = new Intent(activity, LoginActivity.class);
                        activity.startActivity(in);
                        activity.finish();
                        dialog.dismiss();
                    }
                }).show();
    }
    public static void showMessageAndOpenIntent(String message,final  Activity activity,final  Intent intent,final boolean isFinish) {
        try {
            // A null message throws here and the catch below swallows it, so no dialog is shown at
            // all.
            if (message.length() == 0)
                message = "Sorry we are unable to process your request at the moment, Please try later.";
            new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                    .setCancelable(false).setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The intent starts only when OK is pressed. With isFinish false, the
                            // current activity stays on the back stack beneath the new one.
                            activity.startActivity(intent);
                            if(isFinish)
                                activity.finish();
                        }
                    }).show();
        }catch (Exception e){

        }
    }

    public static void showMessageAndFinish(String message, final Activity activity,final boolean isFinish) {
        try {
            if (message.length() == 0)
                message = "Sorry we are unable to process your request at the moment, Please try later.";
            new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                    .setCancelable(false).setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With isFinish false, OK just closes the dialog.
                            if (isFinish)
                                activity.finish();
                        }
                    }).show();
        }catch (Exception e){}
    }

    public static void showMessage(String message, final Context context) {
        try {
            if (message.length() == 0)
                message = "Sorry we are unable to process your request at the moment, Please try later.";
            // If show() throws, for example with a context that has no window to attach to, the
            // catch hides it and nothing appears.
            new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                    .setCancelable(false).setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }catch (Exception e){

        }
    }

    public static void showMessageWithOrderStatus(String message, final Context context) {
        try {
            if (message.length() == 0)
                message = "Sorry we are unable to process your request at the moment, Please try later.";
            new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                    .setCancelable(false).setMessage(message)
                    .setPositiveButton("Ok-Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setNegativeButton("Show Order Status", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reaches the running MainActivity through its static instance. When
                            // none is set, the button only closes the dialog.
                            MainActivity inst = MainActivity.instance;
                            if (inst != null) {
                                inst.showFragment(4, false);
                            }
                        }
                    })
                    .show();
        }catch (Exception e){

        }
    }

    public static void showKeyboard(final View v, final Context activity) {
        // The keyboard is requested only when the view actually took focus; SHOW_IMPLICIT lets the
        // system decline to show it.
        boolean isFocused = v.requestFocus();
        if (isFocused) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (null !=imm)
                imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern
            .compile(
                    "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" +
                            "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*"+
                            "(\\.[A-Za-z]{2,})$"
            );

    public static boolean isValidEmail(String email) {
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }
    //Function For Checking Valid Mobile
    public static boolean isValidMobile(String phone) {
        // Exactly ten digits starting with 6 to 9: "9000000000" passes, while "5000000000" and any
        // number with a country prefix fail.
        return phone.matches("[6-9][0-9]{9}");
    }
}
