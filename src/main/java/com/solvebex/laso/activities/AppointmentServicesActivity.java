/*
 * Hosts a ServicesFragment as a pick-one-service screen for AppointmentActivity. onCreate passes
 * it the salon, the ids already selected, any cached category list, a service to start from and
 * the stylist, all read from the intent; a missing salon closes the screen at once. When the
 * fragment reports a choice, the service gets its group id from the local database and is returned
 * with the fragment's category data as RESULT_OK.
 */
package com.solvebex.laso.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solvebex.laso.R;
import com.solvebex.laso.fragments.ServicesFragment;
import com.solvebex.laso.models.Salon;
import com.solvebex.laso.models.Service;
import com.solvebex.laso.models.ServiceCategory;
import com.solvebex.laso.models.Stylist;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AppointmentServicesActivity extends BaseMenuActivity implements ServicesFragment.OnServiceSelectedListener {

    public static final String EXTRA_SALON = "salon";
    public static final String EXTRA_SELECTION = "selection";
    public static final String EXTRA_CACHED_DATA = "cached_data";
    public static final String EXTRA_SERVICE = "service";
    public static final String EXTRA_STYLIST = "stylist";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_appointment_services);

        // The fragment is looked up after setContentView. Every call on it is still guarded
        // against null.
        ServicesFragment servicesFragment = (ServicesFragment) getSupportFragmentManager().findFragmentById(R.id.services_fragment);
        if (servicesFragment != null) {
            servicesFragment.setOnServiceSelectedListener(this);
        }

        Salon salon = (Salon) getIntent().getSerializableExtra(AppointmentServicesActivity.EXTRA_SALON);
        if (salon == null) {
            finish();
            return;
        }

        if (servicesFragment != null) {
            servicesFragment.setSalon(salon);
        }

        // The selected ids arrive as a primitive array and are boxed into a set for the fragment.
        long[] selection = getIntent().getLongArrayExtra(AppointmentServicesActivity.EXTRA_SELECTION);
        if (selection != null) {
            HashSet<Long> hashSet = new HashSet<>();
            for (long serviceId : selection) {
                hashSet.add(serviceId);
            }
            if (servicesFragment != null) {
                servicesFragment.setSelected(hashSet);
            }
        }
        List<ServiceCategory> categories = null;
        Serializable serializable = getIntent().getSerializableExtra(AppointmentServicesActivity.EXTRA_CACHED_DATA);
        // This uses the same filter as AppointmentActivity: only an exact ArrayList is accepted,
        // and only its ServiceCategory elements are kept.
        if (serializable != null && serializable.getClass() == ArrayList.class) {
            List list = (List) serializable;
            categories = new ArrayList<>();
            for (Object o : list) {
                if (o instanceof ServiceCategory) {
                    categories.add((ServiceCategory) o);
                }
            }
        }
        if (categories != null && servicesFragment != null) {
            servicesFragment.setData(categories);
        }

        Service needService = (Service) getIntent().getSerializableExtra(AppointmentServicesActivity.EXTRA_SERVICE);
        if (needService != null && servicesFragment != null) {
            servicesFragment.setNeededService(needService);
        }
        // The stylist is passed even when it is null.
        Stylist stylist = (Stylist) getIntent().getSerializableExtra(EXTRA_STYLIST);
        if (servicesFragment != null) {
            servicesFragment.setStylist(stylist);
        }
    }

    /**
     * Takes the group id from the database record when one exists. It then returns the service and
     * the fragment's current categories, which AppointmentActivity caches for its next picker
     * launch, and closes.
     */
    @Override
    public void onServiceSelected(Service service) {
        Intent intent = new Intent();
        Service dbService = mDBHandler.getService(service.getId());
        if (dbService != null) {
            service.setGroupId(dbService.getGroupId());
        }
        intent.putExtra(EXTRA_SERVICE, (Serializable) service);
        ServicesFragment servicesFragment = (ServicesFragment) getSupportFragmentManager().findFragmentById(R.id.services_fragment);
        if (servicesFragment != null) {
            intent.putExtra(EXTRA_CACHED_DATA, (Serializable) servicesFragment.getData());
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
