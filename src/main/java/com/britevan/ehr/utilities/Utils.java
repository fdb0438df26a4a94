package com.britevan.ehr.utilities;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.britevan.ehr.app.TiaPerpheralApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils {

    public interface Predicate<T> {
        boolean apply(T type);
    }

    /**
     * The elements of list for which predicate applies, in their order.
     */
    public static <T> List<T> filter(List<T> list, Predicate<T> predicate) {
        ArrayList<T> result = new ArrayList<>();
        for (T element : list) {
            if (predicate.apply(element)) {
                result.add(element);
            }
        }
        return result;
    }

    public static ProgressDialog showLoadingDialog(Context context, String message) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Rewrites date from the inFormat pattern to the outFormat pattern; a date that does not parse
     * is returned as it is.
     */
    public static String convertDateFromTimezone(String inFormat, String date, String outFormat) {
        try {
            Date parsed = new SimpleDateFormat(inFormat, Locale.US).parse(date);
            return new SimpleDateFormat(outFormat, Locale.US).format(parsed);
        } catch (ParseException e) {
            return date;
        }
    }

    public static void cancelAllNotifications() {
        ((NotificationManager) TiaPerpheralApp.getAppContext()
                .getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public static boolean isNetworkOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Today as the screens show it, such as 16-12-2026.
     */
    public static String fetchCurrentDate() {
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
    }

    /**
     * Now with the time, such as 2026-12-16 09:30:00, for a reading's time stamp.
     */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
