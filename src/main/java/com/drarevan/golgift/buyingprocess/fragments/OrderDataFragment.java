/*
 * Collects the receiver's details on the first page and copies them into the shared ThisApp.order
 * only when Next passes its check. onCreateView binds the views, fills the city spinner from the
 * active entries of ThisApp.citiesList and the hour spinner from ThisApp.defaults, then calls
 * onCityChanged, which also runs on each city selection and keeps earliestDate, receiveDate and
 * the surprise controls in step with the city. The date picker reads and writes receiveDate,
 * bounded below by earliestDate, so onCityChanged has to run before the picker can open. On Next,
 * updateOrderObject writes the order and the host activity, which must implement the nested
 * listener, is told to move on.
 */
package com.drarevan.golgift.buyingprocess.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.drarevan.golgift.R;
import com.drarevan.golgift.ThisApp;
import com.drarevan.golgift.model.City;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * First step of the buying process: receiver, city, delivery date, surprise option and address,
 * stored in ThisApp.order when Next is pressed.
 */
public class OrderDataFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private OnOrderDataFragmentInteractionListener listener;

    private EditText receiverName;
    private EditText receiverPhone;
    private Spinner citySpinner;
    private TextView receiveDateText;
    private CheckBox surpriseCheck;
    private Spinner surpriseHourSpinner;
    private EditText receiverAddress;
    private EditText receiverPostalCode;
    private EditText description;

    /**
     * Only the active cities are offered; the spinner positions index this list.
     */
    private ArrayList<City> cities = new ArrayList<>();
    /**
     * Midnight of today plus the delivery delay; both the lower bound of the picker and the floor
     * for receiveDate.
     */
    private Date earliestDate;
    /**
     * Null until the first onCityChanged; after that it is never before earliestDate when set by
     * onCityChanged, and the picker's minimum date keeps picked days on or after it.
     */
    private Date receiveDate;
    /**
     * Lives on the fragment rather than the view, so when the pager re-creates the view on the
     * same instance the popup is not shown a second time.
     */
    private boolean popupShown = false;
    /**
     * Formats a date as a four-digit year, then month and day, each two digits, separated by
     * dashes, for the date text view.
     */
    private DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

    public OrderDataFragment() {
        // Required empty public constructor
    }

    public static OrderDataFragment newInstance() {
        return new OrderDataFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_order_data, container, false);

        receiverName = (EditText) parent.findViewById(R.id.fragment_order_data_name);
        receiverPhone = (EditText) parent.findViewById(R.id.fragment_order_data_phone);
        citySpinner = (Spinner) parent.findViewById(R.id.fragment_order_data_city);
        receiveDateText = (TextView) parent.findViewById(R.id.fragment_order_data_date);
        surpriseCheck = (CheckBox) parent.findViewById(R.id.fragment_order_data_surprise);
        surpriseHourSpinner = (Spinner) parent.findViewById(R.id.fragment_order_data_surprise_hour);
        receiverAddress = (EditText) parent.findViewById(R.id.fragment_order_data_address);
        receiverPostalCode = (EditText) parent.findViewById(R.id.fragment_order_data_postal_code);
        description = (EditText) parent.findViewById(R.id.fragment_order_data_description);

        //Cities
        cities.clear();
        ArrayList<String> cityNames = new ArrayList<>();
        // The cities list is cleared above because onCreateView can run again on the same
        // instance; without that the list would gain duplicates and no longer line up with the
        // spinner positions, which index both it and cityNames.
        for (City city : ThisApp.citiesList) {
            if (city.isActive()) {
                cities.add(city);
                cityNames.add(city.getName());
            }
        }
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, cityNames);
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        citySpinner.setAdapter(cityAdapter);
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Each selection recomputes the earliest date and the surprise options for the new
                // city.
                onCityChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        //Surprise hours
        ArrayAdapter<String> hourAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, ThisApp.defaults.getSurpriseTimes());
        // The hour spinner lists ThisApp.defaults.getSurpriseTimes(); the chosen string is stored
        // as is in the order.
        hourAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        surpriseHourSpinner.setAdapter(hourAdapter);

        //Delivery date
        receiveDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        // Set the date and surprise options for the preselected city at once, without waiting
        // for the spinner's selection callback.
        onCityChanged();

        LinearLayout nextBtn = (LinearLayout) parent.findViewById(R.id.order_data_next);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // String.matches("") is true only for an empty string, so a field holding only
                // spaces passes this check; postal code and description are optional and not
                // checked.
                if (receiverName.getText().toString().matches("")
                        || receiverPhone.getText().toString().matches("")
                        || receiverAddress.getText().toString().matches("")) {
                    Toast.makeText(getActivity(), getString(R.string.empty_data_problem), Toast.LENGTH_SHORT).show();
                } else {
                    // The order is written before the listener is told, so the next page already
                    // sees these values.
                    updateOrderObject();
                    listener.onNextButtonClick();
                }
            }
        });

        if (!popupShown) {
            popupShown = true;
            showPopup();
        }
        return parent;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is the listener; any other host fails here with a RuntimeException at
        // attach time.
        if (context instanceof OnOrderDataFragmentInteractionListener) {
            listener = (OnOrderDataFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private City selectedCity() {
        // The spinner reports -1 when it has no selection, e.g. when no city is active, and the
        // bounds check turns that into null.
        int position = citySpinner.getSelectedItemPosition();
        return (position >= 0 && position < cities.size()) ? cities.get(position) : null;
    }

    /**
     * The earliest delivery day is today plus the larger of the shop's and the city's shipping
     * delay; a chosen date before it moves up to it. Surprise is offered only where the city
     * allows it.
     */
    private void onCityChanged() {
        City city = selectedCity();
        // Example: shop delay 1 and city delay 3 give max 3, so the earliest day is today's
        // midnight plus three days; with no city only the shop delay applies.
        int delay = ThisApp.defaults.getShippingDelayDays();
        if (city != null) {
            delay = Math.max(delay, city.getShippingDelayDays());
        }
        Calendar calendar = Calendar.getInstance();
        // Clearing the time of day makes earliestDate a midnight, so before() compares whole days
        // with dates from the picker, which are midnights too.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, delay);
        earliestDate = calendar.getTime();
        // A date still at or after the new earliest day is kept; an earlier one, or none, moves up
        // to the earliest day.
        if (receiveDate == null || receiveDate.before(earliestDate)) {
            receiveDate = earliestDate;
        }
        receiveDateText.setText(df.format(receiveDate));

        // A null city counts as no surprise; unchecking before disabling means a disabled box is
        // never left checked.
        boolean surpriseAvailable = city != null && city.isSurpriseAvailable();
        if (!surpriseAvailable) {
            surpriseCheck.setChecked(false);
        }
        surpriseCheck.setEnabled(surpriseAvailable);
        surpriseHourSpinner.setEnabled(surpriseAvailable);
    }

    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(receiveDate);
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                Calendar chosen = Calendar.getInstance();
                // clear() zeroes the time fields, so the stored date is midnight of the picked
                // day, matching how earliestDate is built; month is zero-based in both DatePicker
                // and Calendar.
                chosen.clear();
                chosen.set(year, month, day);
                receiveDate = chosen.getTime();
                receiveDateText.setText(df.format(receiveDate));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Days before earliestDate cannot be picked, which keeps receiveDate at or after it.
        dialog.getDatePicker().setMinDate(earliestDate.getTime());
        dialog.show();
    }

    private void showPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(ThisApp.defaults.getOrderReceiverPagePopupText());
        // A null listener on the OK button just dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

    /**
     * Empty optional fields are stored as null so they are left out of the order post.
     */
    private void updateOrderObject() {
        ThisApp.order.setReceiverName(receiverName.getText().toString());
        ThisApp.order.setReceiverPhone(receiverPhone.getText().toString());
        ThisApp.order.setReceiverCity(selectedCity());
        ThisApp.order.setReceiveDate(receiveDate);
        // Requiring isEnabled as well keeps a surprise from being stored for a city that does not
        // allow it.
        boolean surprise = surpriseCheck.isEnabled() && surpriseCheck.isChecked();
        ThisApp.order.setSurprise(surprise);
        // The hour is written only with a surprise, so surpriseHour is null whenever surprise is
        // false.
        ThisApp.order.setSurpriseHour(surprise ? (String) surpriseHourSpinner.getSelectedItem() : null);
        ThisApp.order.setReceiverAddress(receiverAddress.getText().toString());
        String postalCode = receiverPostalCode.getText().toString();
        ThisApp.order.setReceiverPostalCode(postalCode.matches("") ? null : postalCode);
        String desc = description.getText().toString();
        ThisApp.order.setDescription(desc.matches("") ? null : desc);
    }

    public interface OnOrderDataFragmentInteractionListener {
        void onNextButtonClick();
    }
}
