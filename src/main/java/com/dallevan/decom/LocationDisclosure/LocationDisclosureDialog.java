/*
 * Shows a non-cancelable dialog that discloses location use and offers turn-on and cancel buttons,
 * and reports whether location access should be asked for. On API 23 and above, the turn-on button
 * dismisses the dialog and then takes one of two paths. If fine location is missing, it requests
 * it under REQUEST_ENABLE_LOCATION. If it is granted, it asks the network provider for one update.
 * wasLocationRequested combines the permission state, a GPS provider query and a stored
 * first-request flag. That flag is kept through ParameterData under key 14. The static
 * dialogFragment is shared: getInstance creates it when empty, and every constructor call
 * overwrites it with the newest instance.
 */
package com.dallevan.decom.LocationDisclosure;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.dallevan.decom.R;
import com.dallevan.decom.models.Parameter;
import com.dallevan.decom.models.ParameterData;

/**
 * LocationDisclosureDialog class.
 * This dialog discloses location usage and requests the location permission
 */
public class LocationDisclosureDialog extends DialogFragment {

    /**
     * The activity's permission-result callback receives this code.
     */
    static final int REQUEST_ENABLE_LOCATION = 2;
    /**
     * Each constructor call replaces this, so getInstance returns the most recently built
     * instance, including one built outside getInstance.
     */
    private static LocationDisclosureDialog dialogFragment;
    /**
     * Row key in ParameterData for the first-request flag read and written by wasFistAccess.
     */
    private static int locationPermissionDbKey = 14;
    private Context context;

    /**
     * LocationDisclosureDialog default constructor
     */
    public LocationDisclosureDialog() {
        // A fragment is not attached during construction, so getActivity() yields null here.
        // setContext must be called before wasLocationRequested or wasFistAccess, which use
        // context.
        context = this.getActivity();
        dialogFragment = this;
    }

    /**
     * This method sets the class context
     *
     * @param context Fragment Context
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Static method to get singleton instance of this class
     *
     * @return Object class instance
     */
    public static LocationDisclosureDialog getInstance() {
        // Lazy creation with no synchronization.
        if (dialogFragment == null) {
            dialogFragment = new LocationDisclosureDialog();
        }
        return dialogFragment;
    }

    /**
     * Creates dialog for GPS power-on
     *
     * @param savedInstanceState Saved Instance State
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.measurementBuilderTutorial);
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        // With a null root, the view gets no parent layout params and is placed by the AlertDialog
        // through setView.
        View v = inflater.inflate(R.layout.location_disclosure, null, false);

        TextView turnOnLocationButton = v.findViewById(R.id.btn_turn_on_location);
        TextView cancelLocationButton = v.findViewById(R.id.btn_cancel_location);

        // Back presses and outside touches do not close the dialog, so only the two buttons
        // dismiss it.
        builder.setCancelable(false);
        builder.setView(v);
        onClickListenerTurnOn(turnOnLocationButton);

        cancelLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return builder.create();
    }

    /**
     * This method turn on the on-click event
     *
     * @param turnOnButton Button UI element
     */
    public void onClickListenerTurnOn(TextView turnOnButton) {
        turnOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first in both branches. Below API 23, a click does
                // nothing else.
                dismiss();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED) {
                        // Below Android 11, fine and background location are requested together
                        // under one request code; from Android 11 only fine location is requested.
                        ActivityCompat.requestPermissions(getActivity(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION}
                                : new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        }, REQUEST_ENABLE_LOCATION);
                    } else {
                        // The listener ignores every callback; it only exists to be passed to
                        // requestSingleUpdate.
                        LocationListener locationListener = new LocationListener() {
                            public void onLocationChanged(Location location) {
                            }

                            public void onStatusChanged(String provider, int status, Bundle extras) {
                            }

                            public void onProviderEnabled(String provider) {
                            }

                            public void onProviderDisabled(String provider) {
                            }
                        };
                        // Fine location is known to be granted in this branch.
                        LocationManager myLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                        // Requests a single update from the "network" provider; the listener
                        // ignores it and is released once it arrives.
                        myLocationManager.requestSingleUpdate("network", locationListener, null);
                    }
                }
            }
        });
    }

    /**
     * This returns if location request was done
     *
     * @return location request state
     */
    public Boolean wasLocationRequested() {
        // Set to true when fine location is not granted or when querying the GPS provider throws.
        Boolean askForPermission = false;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            try {
                // The returned enabled state is discarded; only a thrown exception changes the
                // outcome.
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
                askForPermission = true;
            }
        } else {
            askForPermission = true;
        }

        // Permission granted and the query succeeded, so true is returned without touching the
        // stored flag.
        if (!askForPermission) {
            return true;
        }

        // Otherwise the answer depends on the stored first-request flag.
        return wasFistAccess();
    }

    public boolean wasFistAccess() {
        // The first call finds no row, saves "yes" and returns false. Every later call returns
        // true while the value stays "yes".
        boolean resp = false;
        ParameterData parameterData = new ParameterData(context);
        Parameter parameter = parameterData.getParameter(locationPermissionDbKey);
        if (parameter == null) {
            parameter = new Parameter(locationPermissionDbKey, "first_location_request", "yes");
            parameterData.save(parameter);
        } else {
            resp = parameter.getValue().equals("yes");
        }

        return resp;
    }
}
