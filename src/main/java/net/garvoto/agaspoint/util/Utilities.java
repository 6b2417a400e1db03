/*
 * Static helpers for the Android UI: fragment navigation that keeps MainActivity's back button in
 * step with the back stack, alert and blocking progress dialogs, keyboard hiding, date and time
 * formatting, and bitmap scaling and rotation. The progress dialog is the only shared state: show
 * replaces any dialog still open, and hide dismisses it and can be called repeatedly.
 */
package net.garvoto.agaspoint.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.garvoto.agaspoint.activity.MainActivity;
import net.garvoto.android.agaspoint.R;

public class Utilities {

    /**
     * Holds the one progress dialog opened through this class, or null when none is showing.
     */
    private static ProgressDialog mProgressDialog;

    public static void clearBackStack(final FragmentActivity activity) {
        // Each immediate pop removes one entry right away, so the count drops on every pass and
        // the loop stops at zero.
        while (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            activity.getSupportFragmentManager().popBackStackImmediate();
        }
    }

    public static void showFragment(MainActivity activity, Fragment fragment, String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // A null tag replaces the content without a back stack entry and hides the back button;
        // any other tag adds an entry and shows it.
        if (tag != null) {
            ft.addToBackStack(tag);
        }
        ft.replace(R.id.content, fragment);
        ft.commit();

        if (tag != null) {
            activity.showBack(true);
        } else {
            activity.showBack(false);
        }

    }

    public static void showAlert(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setNegativeButton("OK", null)
                .show();
    }

    public static void hideSoftKeyboard(Context context, View view){
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String formatDate(Date date) {
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe;
        // it uses the default locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        return formatter.format(date);
    }

    public static String formatTime(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        return  formatter.format(date);
    }

    public static void showProgressDialog(Context context, String message)
    {
        // Dismiss the earlier dialog first so it is not left on screen with no reference to close
        // it.
        hideProgressDialog();
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    public static void hideProgressDialog()
    {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    public static Bitmap createScaledBitmap(Bitmap bitmap, int width, int height) {
        // The bitmap is copied unscaled only when both sides are smaller than the target.
        if (bitmap.getWidth() < width && bitmap.getHeight() < height) {
            return Bitmap.createBitmap(bitmap);
        }

        // At least one ratio is at most 1 here, so the image never grows; for example, 80x200 into
        // 100x50 gives min(1.25, 0.25) = 0.25, which yields 20x50.
        double scale = Math.min(1.0 * width / bitmap.getWidth(), 1.0 * height / bitmap.getHeight());

        return Bitmap.createScaledBitmap(bitmap, (int) Math.floor(bitmap.getWidth() * scale), (int) Math.floor(bitmap.getHeight() * scale), false);
    }

    public static Bitmap rotateImage(Bitmap orgBitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        return Bitmap.createBitmap(orgBitmap, 0, 0, orgBitmap.getWidth(), orgBitmap.getHeight(), matrix, true);
    }
}
