/*
 * Builds the reservation form, fills name and phone from the session user, and opens location,
 * date and time pickers whose results come back through onLocationSelected, onDateSet and
 * onTimeSet. Each picked value starts at -1 until a picker reports it. submitForm checks every
 * field in one pass so all errors show together and writes name or phone changes back to the
 * session. It then checks the combined date and time against the service clock and the location's
 * opening hours, and finally swaps the form for a loading view and calls the listener. The
 * inflated view is kept across view recreation, so the form keeps its contents.
 */
package com.evleto.android.core.ui.reservation;

import android.app.DatePickerDialog;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.data.ValidationResult;
import com.evleto.android.core.format.RestaurantHours;
import com.evleto.android.core.format.ServiceHours;
import com.evleto.android.core.model.OpeningHours;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.CurrencySymbols;
import com.evleto.android.core.utils.ToastUtils;
import com.lormevo.android.widgets.LoadingView;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

import java.util.Calendar;
import java.util.List;

/**
 * Reservation form: gathers contact, location, party size, date and time, validates them and hands
 * the result to a ReservationSubmitListener. The listener is held in a field rather than in
 * arguments, so after the system recreates the fragment it is taken from the parent fragment or
 * activity when either implements ReservationSubmitListener.
 */
public class ReservationFragment extends Fragment implements
        DatePickerDialog.OnDateSetListener,
        ColumnTimePickerDialog.OnTimeSetCallback,
        LocationSelectListener {

    private EditText nameInput;
    private EditText locationInput;
    private EditText personsInput;
    private EditText phoneInput;
    private EditText dateInput;
    private EditText timeInput;
    private EditText instructionsInput;
    /**
     * Supplied by setLocations; feeds the location picker and, when nothing is selected, the time
     * range.
     */
    private List<Branch> locations;

    private Switch extraSwitch;

    private LoadingView loadingIndicator;
    private View loadingView;
    private View formView;
    private View rootView;

    private LocationPickerFragment locationPicker;

    /**
     * Picked date and time stay at -1 until a picker reports them; month is zero-based, as in
     * Calendar and DatePicker.
     */
    private int pickedDay = -1;
    private int pickedMonth = -1;
    private int pickedYear = -1;
    private int pickedHour = -1;
    private int pickedMinute = -1;

    /**
     * Set only by onLocationSelected; submitting requires it and sends its name and id.
     */
    private Product selectedLocation = null;

    private ReservationSubmitListener listener;

    public static ReservationFragment newInstance(ReservationSubmitListener listener) {
        ReservationFragment formFragment = new ReservationFragment();
        formFragment.setListener(listener);
        return formFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (listener == null) {
            if (getParentFragment() instanceof ReservationSubmitListener) {
                listener = (ReservationSubmitListener) getParentFragment();
            } else if (getActivity() instanceof ReservationSubmitListener) {
                listener = (ReservationSubmitListener) getActivity();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // The root view is inflated once and reused, so returning to this fragment keeps the
        // entered text and picked values instead of rebuilding the form.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.reservation, container, false);
            initViews();
        }

        return rootView;
    }


    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        this.pickedDay = day;
        this.pickedMonth = month;
        this.pickedYear = year;

        Calendar c = ServiceHours.getInstance().createCalendar();
        c.set(year, pickedMonth, pickedDay);

        // The year is shown only when it differs from the service calendar's current year, so a
        // date this year reads like "5 Mar" and one in another year gets the year appended.
        if (ServiceHours.getInstance().getCalendar().get(Calendar.YEAR) == year) {
            dateInput.setText(DateFormat.format("d MMM", c));
        } else {
            dateInput.setText(DateFormat.format("d MMM, yyyy", c));
        }

        // Passing null clears any required-field error left by an earlier submit.
        showFieldError(dateInput, null);
    }

    @Override
    public void onTimeSet(View view, int hour, int minute) {
        this.pickedHour = hour;
        this.pickedMinute = minute;

        // Minutes are zero-padded and hours are not, so hour 9 and minute 5 give "9:05".
        timeInput.setText(TextUtils.concat(String.valueOf(hour), ":", String.format("%02d", minute)));
        showFieldError(timeInput, null);
    }

    public void setListener(ReservationSubmitListener listener) {
        this.listener = listener;
    }

    public void setLocations(List<Branch> locations) {
        this.locations = locations;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resetting here and in onHiddenChanged makes the activity show the form's title whenever
        // this fragment becomes visible.
        getActivity().setTitle(R.string.reservation_form_title);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            getActivity().setTitle(R.string.reservation_form_title);
        }
    }

    @Override
    public void onLocationSelected(Product location) {
        selectedLocation = location;

        locationInput.setText(location.getName());

        // The picker exists only after the location field has been tapped, and a selection closes
        // it.
        if (locationPicker != null) {
            locationPicker.dismiss();
        }
    }

    private void initViews() {
        nameInput = (EditText) rootView.findViewById(R.id.res_name);
        locationInput = (EditText) rootView.findViewById(R.id.res_choose_location);
        personsInput = (EditText) rootView.findViewById(R.id.res_persons);
        phoneInput = (EditText) rootView.findViewById(R.id.res_phone);
        dateInput = (EditText) rootView.findViewById(R.id.res_date);
        timeInput = (EditText) rootView.findViewById(R.id.res_time);
        instructionsInput = (EditText) rootView.findViewById(R.id.res_special_instructions);
        extraSwitch = (Switch) rootView.findViewById(R.id.res_extra);

        formView = rootView.findViewById(R.id.res_form);
        loadingView = rootView.findViewById(R.id.res_loading);
        loadingIndicator = (LoadingView) rootView.findViewById(R.id.res_loading_view);

        TextView loadingIndicatorText = (TextView) rootView.findViewById(R.id.res_loading_text);
        loadingIndicatorText.setTextColor(CoreManager.getInstance().getAnalytics().getStyle().getTextColor());

        locationInput.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                // A new picker is built on each tap with the current selection, so it can mark
                // that row.
                locationPicker = new LocationPickerFragment(locations, ReservationFragment.this, selectedLocation);
                locationPicker.show(getActivity().getSupportFragmentManager(), "locationPicker");
            }
        });

        dateInput.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                DialogFragment newFragment = new DatePickerFragment(pickedDay, pickedMonth, pickedYear, ReservationFragment.this);
                newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });

        timeInput.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                int[] range = getTimeRange();

                Calendar now = ServiceHours.getInstance().getNowCalendar();

                // When the picked date is today, the earliest time is raised to now: a 660 to 1380
                // range at 14:37 becomes 877 to 1380. With no date picked, the -1 fields never
                // match and the full range is kept.
                if (now.get(Calendar.DAY_OF_MONTH) == pickedDay
                        && now.get(Calendar.MONTH) == pickedMonth
                        && now.get(Calendar.YEAR) == pickedYear) {
                    int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
                    range[0] = Math.max(nowMinutes, range[0]);
                }

                // Hour and minute are -1 when nothing was picked yet, which lets the picker choose
                // its own default.
                DialogFragment newFragment = new TimePickerFragment(pickedHour, pickedMinute, range[0], range[1], ReservationFragment.this);
                newFragment.show(getActivity().getSupportFragmentManager(), "timePicker");
            }
        });

        CustomButton confirmButton = (CustomButton) rootView.findViewById(R.id.res_confirm);
        confirmButton.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
        confirmButton.setColors(getResources().getColor(R.color.main_color), getResources().getColor(R.color.sp_bg_button_pressed));
        confirmButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View buttonView) {
                submitForm();
            }
        });

        // Contact fields are prefilled from the session's stored user.
        UserInfo userInfo = getSession().getCart();
        nameInput.setText(userInfo.getName());
        phoneInput.setText(userInfo.getPhone());

        FontLoader.Companion.getInstance()
                .applyFont(FontFace.SANS_LIGHT,
                        (TextView) rootView.findViewById(R.id.res_contact_title),
                        (TextView) rootView.findViewById(R.id.res_metadata_title)
                );

        FontLoader.Companion.getInstance()
                .applyFont(FontFace.SANS_REGULAR,
                        nameInput,
                        personsInput,
                        phoneInput,
                        timeInput,
                        dateInput,
                        extraSwitch,
                        instructionsInput
                );
    }

    private void submitForm() {
        String name = nameInput.getText().toString();
        String phone = phoneInput.getText().toString();
        // Holds the persons field text, which is passed on as the persons argument.
        String companyName = personsInput.getText().toString();
        String instructions = instructionsInput.getText().toString();

        String company = getSession().getCart().getCompany();

        // The name is split with splitAmountAndCurrency; first is used as the first name and
        // second as the last name.
        Pair<String, String> parsedName = CurrencySymbols.splitAmountAndCurrency(name);

        UserInfo userInfo = getSession().getCart();
        boolean extra = extraSwitch.isChecked();

        // No check returns early, so every failing field shows its error at once.
        boolean isValid = true;

        if (TextUtils.isEmpty(nameInput.getText().toString().trim())) {
            showFieldError(nameInput, getString(R.string.error_requiredField));
            isValid = false;
        }

        // The typed name is saved and tracked only when the session user has no name yet, and this
        // runs even when other fields fail.
        if (!TextUtils.isEmpty(nameInput.getText()) && TextUtils.isEmpty(userInfo.getName())) {
            userInfo.setFirstName(parsedName.first);
            userInfo.setLastName(parsedName.second);

            getSession().getTotals().saveUserAndTrack(userInfo, true, 1);
            getSession().getDelivery().setCurrentOrder(userInfo);
            getSession().getDelivery().updateDinerOnTable();
        }

        if (TextUtils.isEmpty(phone.trim())) {
            showFieldError(phoneInput, getString(R.string.error_requiredField));
            isValid = false;
        } else if (!userInfo.isMarketingOptIn()) {
            userInfo.setPhone(phone);

            getSession().getTotals().saveUserAndTrack(userInfo, false, 4);
        }

        // Text in the field is not enough; a location must also have come from the picker.
        if (TextUtils.isEmpty(locationInput.getText()) || selectedLocation == null) {
            showFieldError(locationInput, getString(R.string.error_requiredField));
            isValid = false;
        }

        if (TextUtils.isEmpty(timeInput.getText())) {
            showFieldError(timeInput, getString(R.string.error_requiredField));
            isValid = false;
        }

        if (TextUtils.isEmpty(dateInput.getText())) {
            showFieldError(dateInput, getString(R.string.error_requiredField));
            isValid = false;
        }

        if (!TextUtils.isEmpty(personsInput.getText())) {
            int pCount = 0;

            // Unparsable text leaves pCount at 0, so "abc" and "0" both fail with the
            // invalid-number error while "4" passes.
            try {
                pCount = Integer.parseInt(personsInput.getText().toString());
            } catch (NumberFormatException e) {
                // ignore
            }

            if (pCount < 1) {
                showFieldError(personsInput, getString(R.string.reservation_form_invalidNumber));
                isValid = false;
            }
        } else {
            showFieldError(personsInput, getString(R.string.error_requiredField));
            isValid = false;
        }

        // The calendar is built from the picked fields with seconds zeroed, and it is read only
        // after every field check has passed.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, pickedYear);
        cal.set(Calendar.MONTH, pickedMonth);
        cal.set(Calendar.DAY_OF_MONTH, pickedDay);
        cal.set(Calendar.HOUR_OF_DAY, pickedHour);
        cal.set(Calendar.MINUTE, pickedMinute);
        cal.set(Calendar.SECOND, 0);

        if (isValid) {
            // Date and time are checked only once the fields are valid, and any error is shown as
            // a top toast.
            String dateError = validateDateTime(cal);

            if (!TextUtils.isEmpty(dateError)) {
                ToastUtils.showTopToast(getActivity(), dateError);
                isValid = false;
            }
        }

        if (isValid && listener != null) {
            CoreUtils.hideKeyboard(loadingView);
            // The form is hidden and the loading indicator started before the listener is called.
            formView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            loadingIndicator.startLoading();

            // Arguments follow the listener's order: the second part of the name as name, the
            // first part as firstName, the session company, and openTab always false.
            listener.submitReservation(
                    selectedLocation.getName(),
                    parsedName.second,
                    parsedName.first,
                    company,
                    phone,
                    companyName,
                    extra,
                    false,
                    cal.getTimeInMillis(),
                    instructions,
                    selectedLocation.getId()
            );
        }
    }

    /**
     * Returns null when the time is acceptable. It returns the past-time message, also set on the
     * time field, when the time is before ServiceHours' current date. Otherwise it returns the
     * message from RestaurantHours.openingInfo when the location's hours reject the time.
     */
    private String validateDateTime(Calendar cal) {
        String error = null;

        if (ServiceHours.getInstance().getCurrentDate().getTime() > cal.getTime().getTime()) {
            error = getString(R.string.reservation_form_timePast);
            showFieldError(timeInput, error);
        } else {
            ValidationResult openingValidationStatus = RestaurantHours.openingInfo(
                    selectedLocation.getBasePrice(),
                    selectedLocation.getSteps(),
                    false,
                    getActivity(),
                    selectedLocation.getName(),
                    cal.getTimeInMillis()
            );

            if (!openingValidationStatus.isSuccess()) {
                error = openingValidationStatus.getMessage();
            }
        }

        return error;
    }

    private int[] getTimeRange() {
        // Times are minutes since midnight, and the whole day, 0 to 1440, is the fallback.
        int[] fallback = new int[]{0, 24 * 60};

        OpeningHours timeInfo = null;
        // Hours come from the selected location, or else from the first listed branch.
        if (selectedLocation != null) {
            timeInfo = selectedLocation.getBasePrice();
        } else if (locations != null && !locations.isEmpty()) {
            timeInfo = locations.get(0).getBasePrice();
        }

        if (timeInfo != null) {
            int min = 24 * 60;
            int max = 0;

            // Takes the earliest opening and latest closing over the seven days, skipping days
            // whose start equals their end; ranges 600-1320 and 720-1440 give 600 to 1440.
            for (int day = 0; day < 7; day++) {
                int[] times = timeInfo.getDayRange(day);

                if (times[0] == times[1]) {
                    continue;
                }

                if (times[0] < min) {
                    min = times[0];
                }

                if (times[1] > max) {
                    max = times[1];
                }
            }

            // If every day was skipped, min stays 1440 and max stays 0, so the fallback is
            // returned.
            if (min < max) {
                fallback[0] = min;
                fallback[1] = max;
            }
        }

        return fallback;
    }

    private void showFieldError(EditText inputView, String error) {
        if (error != null) {
            Drawable errorIcon = getResources().getDrawable(R.drawable.validation_error);

            // TextView.setError with a Drawable needs its bounds set first, so the icon gets its
            // intrinsic size.
            errorIcon.setBounds(new Rect(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight()));
            inputView.setError(error, errorIcon);
        } else {
            // Null clears both the message and the icon.
            inputView.setError(null, null);
        }
    }

    /**
     * All session reads and writes in this form go through the CoreManager session.
     */
    private CheckoutScreen getSession() {
        return CoreManager.getInstance().getSession();
    }
}
