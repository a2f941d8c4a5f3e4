package com.solvebex.laso.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;

import androidx.appcompat.app.AlertDialog;

import com.solvebex.laso.R;
import com.solvebex.laso.activities.RecomendSalonActivity;
import com.solvebex.laso.models.Salon;

public class Utils {

    /**
     * Answer of the recommend salon dialog. Only the first choice is passed back; the other one
     * opens the recommend screen itself.
     */
    public interface responseAlert {
        void onChooseFirst();
    }

    /**
     * True when neither the GPS nor the network provider is on, so no location fix can come.
     */
    public static boolean isLocationDisabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Shown for salons that are not partners (type 0), which cannot be booked. The first choice
     * goes to the caller, which opens the salon's details or, on the details screen itself, does
     * nothing. The other choice opens the recommend screen prefilled with the salon, which may be
     * null.
     */
    public static void showRecommendSalonDialog(final Activity activity, final Salon salon, final responseAlert listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.setMessage(R.string.recommend_salon_message);
        builder.setPositiveButton(R.string.recommend_salon_details, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onChooseFirst();
            }
        });
        builder.setNegativeButton(R.string.recommend_salon_recommend, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(activity, RecomendSalonActivity.class);
                intent.putExtra(RecomendSalonActivity.EXTRA_UNREGISTERED, salon);
                activity.startActivity(intent);
            }
        });
        builder.show();
    }
}
