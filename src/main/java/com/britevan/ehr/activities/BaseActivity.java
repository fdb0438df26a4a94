/*
 * A base screen that other activities extend, bundling session-timeout polling, logout, a
 * socket-status indicator, toolbar and drawer setup, loading dialogs, a date picker and fragment
 * swapping. A main-thread Handler checks the global TiaPerpheralApp.TIMER_STATUS flag every 5
 * seconds; once it is true, the session id is cleared and a dialog that cannot be cancelled lets
 * the user log out through LoginPresenter. The presenter reports back through onLogOutSuccess or
 * onError, which close the loading dialog. Subclasses must call initConnectionStatusViews before
 * any socket broadcast reaches the receiver from registerReceiver, because the receiver drives the
 * bottom sheet that method sets up.
 */
package com.britevan.ehr.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;
import com.britevan.ehr.Connectors.SocketConnection;
import com.britevan.ehr.R;
import com.britevan.ehr.Sessions.Session;
import com.britevan.ehr.app.TiaPerpheralApp;
import com.britevan.ehr.presenters.LoginPresenter;
import com.britevan.ehr.utilities.Utils;
import com.britevan.ehr.views.LoginView;

import java.util.Calendar;
import java.util.Date;

public class BaseActivity extends AppCompatActivity implements LoginView {
    /**
     * Holds only the receiver created by the latest registerReceiver call, and
     * unRegisterConnectionReceiver unregisters exactly this instance.
     */
    private BroadcastReceiver connectionReceiver;
    private CoordinatorLayout parentLayout;
    private FrameLayout frameLayoutOptions;
    /**
     * Set by initConnectionStatusViews. The broadcast receiver dereferences it, so a broadcast
     * arriving before that call fails.
     */
    private BottomSheetBehavior bottomSheetBehaviorOptions;
    private Toolbar toolbar;
    private DrawerLayout drawer;
    /**
     * At most one loading dialog is tracked. showLoading dismisses the current one before storing
     * a new one.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Overwritten with today's date on every showDatePickerDialog call, so the picker's bounds are
     * always based on the current day.
     */
    private int year;
    private int month;
    private int day;
    /**
     * Created again each time a logout dialog opens. Passing this activity as the LoginView sends
     * the presenter's results to onLogOutSuccess and onError.
     */
    private LoginPresenter loginPresenter;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, which is
     * the main thread, so the timeout dialog can be shown straight from the runnable.
     */
    private Handler timeHandler = new Handler();
    /**
     * Re-posts itself every 5000 ms until the flag is seen. After that it stops, so the dialog
     * appears once per chain of posts.
     */
    public Runnable timeRunnable = new Runnable() {

        @Override
        public void run() {
            Log.d("timer", "timer status : " + TiaPerpheralApp.TIMER_STATUS + "/current time : " + TiaPerpheralApp.TIME + "/ total time :" + Session.getTimeOut());
            // onLogOutSuccess resets this flag to false, so the next screen's poller does not fire
            // again right away.
            if (TiaPerpheralApp.TIMER_STATUS) {

                // The session id is emptied before the dialog appears, so the session is dropped
                // even if the user never presses the button.
                Session.setSessionId("");
                showTimeOutDialog();
                // Removes any post still queued, such as one added by onRestart, so no second
                // check runs behind the dialog.
                timeHandler.removeCallbacks(timeRunnable);
            } else {
                // A fixed 5 s interval means a timeout can be noticed up to about 5 seconds late.
                timeHandler.postDelayed(timeRunnable, 5000);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onStart is not used, so only onCreate and onRestart start a chain of checks.
        super.onCreate(savedInstanceState);
        // The first check runs 5 s after creation. onStop removes it and onRestart posts it again.
        timeHandler.postDelayed(timeRunnable, 5000);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Pairs with onStop: the chain is removed when the screen is hidden and starts again with
        // a full 5 s delay when it returns.
        timeHandler.postDelayed(timeRunnable, 5000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // removeCallbacks also clears a chain that has already stopped, so calling it with nothing
        // pending is harmless.
        if (timeHandler != null && timeRunnable != null)
            timeHandler.removeCallbacks(timeRunnable);
    }

    /**
     * Builds the timeout dialog from R.layout.dialog_time_out. Its button is the only way out of
     * the dialog.
     */
    private void showTimeOutDialog() {
        loginPresenter = new LoginPresenter(this);
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_time_out, null);

        builder.setView(dialogView);
        TextView txtHead = dialogView.findViewById(R.id.txtHead);
        MaterialButton btnTimeOut = dialogView.findViewById(R.id.btnTimeOut);


        Dialog dialog = builder.create();
        // The window exists only after create(), which is why styling comes after builder.create()
        // and before show().
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // With cancel disabled, neither the back key nor a tap outside closes the dialog.
        dialog.setCancelable(false);
        dialog.show();

        btnTimeOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The loading dialog stays up until the presenter calls onLogOutSuccess or
                // onError, and both of them call hideLoading.
                showLoading(BaseActivity.this, getResources().getString(R.string.logging_out));
                loginPresenter.logOut();
                dialog.dismiss();
            }
        });


    }


    protected void setToolBar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Expects the layout to contain both toolbar and toolbar_title; a missing id makes
     * findViewById return null and setText throw.
     */
    protected void setToolBar(String title) {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView titleText = findViewById(R.id.toolbar_title);
        titleText.setText(title);
    }

    protected void changeToolBarTitle(String title) {
        TextView titleText = findViewById(R.id.toolbar_title);
        titleText.setText(title);
    }

    /**
     * Hides the sheet at the start, so the disconnected panel shows only after an error broadcast.
     */
    public void initConnectionStatusViews() {
        parentLayout = findViewById(R.id.parentLayout);
        frameLayoutOptions = parentLayout.findViewById(R.id.frameLayoutOptions);
        bottomSheetBehaviorOptions = BottomSheetBehavior.from(frameLayoutOptions);

        bottomSheetBehaviorOptions.setState(BottomSheetBehavior.STATE_HIDDEN);

    }

    /**
     * The context must be the one used in registerReceiver. Android throws
     * IllegalArgumentException for a receiver that is not registered with it.
     */
    public void unRegisterConnectionReceiver(Context context) {
        context.unregisterReceiver(connectionReceiver);
    }

    /**
     * Each call replaces connectionReceiver. Unregister with the same context before registering
     * again, or the earlier receiver can no longer be unregistered.
     */
    public void registerReceiver(Context context) {
        //Broadcast for showing the socket connection status.
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d("TiaMD ", "Call Fragment Broadcast Received" + action);
                // Connected and reconnected actions hide the sheet and show the connectivity icon;
                // the disconnect and error actions expand the sheet and hide the icon.
                switch (action) {

                    case "com.britevan.rapidresponzcph.Services.socketconnected":
                    case "com.britevan.rapidresponzcph.Services.socketReconnected":
                        bottomSheetBehaviorOptions.setState(BottomSheetBehavior.STATE_HIDDEN);
                        setConnectionVisibility(true);
                        break;
                    case "com.britevan.rapidresponzcph.Services.socketdisconnected":
                    case "connect_error":
                    case "com.britevan.rapidresponzcph.Services.socketConnectError":
                    case "com.britevan.rapidresponzcph.Services.socketReConnectError":
                        // The state is checked first, so repeated error broadcasts do not set the
                        // sheet to expanded again.
                        if (bottomSheetBehaviorOptions.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                            bottomSheetBehaviorOptions.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                        setConnectionVisibility(false);
                        break;
                }
            }
        };
        // Only actions added here reach onReceive through this registration.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.britevan.rapidresponzcph.Services.socketconnected");
        filter.addAction("com.britevan.rapidresponzcph.Services.socketdisconnected");
        filter.addAction("com.britevan.rapidresponzcph.Services.socketReconnected");
        filter.addAction("com.britevan.rapidresponzcph.Services.socketConnectError");
        filter.addAction("com.britevan.rapidresponzcph.Services.socketReConnectError");
        context.registerReceiver(connectionReceiver, filter);
    }

    /**
     * Sizes the drawer to a fraction of the screen width, shows the user name and wires the menu.
     * The layout must contain nav_view, text_profile_name and drawer_layout.
     */
    protected void setNavigationDrawer() {
        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int displayViewWidth = size.x;
        NavigationView navigationView = findViewById(R.id.nav_view);

        //set navigation menu
        ((TextView) findViewById(R.id.text_profile_name)).setText(Session.getUserName());

        //Change drawer view width
        ViewGroup.LayoutParams params = navigationView.getLayoutParams();
        // Dividing by 1.6 gives about 62% of the width, and the cast truncates: a 1080 px wide
        // display gives a 675 px drawer.
        params.width = (int) (displayViewWidth / 1.6);
        navigationView.setLayoutParams(params);

        //Set Drawer
        drawer = findViewById(R.id.drawer_layout);

        //Set onclick listeners
        setNavigationDrawerOptionClickListeners();

    }

    public void setConnectionVisibility(boolean isVisible) {
        // GONE, not INVISIBLE, so the icon gives up its layout space while disconnected.
        findViewById(R.id.imgConnectivity).setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setBackNavigation() {
        findViewById(R.id.imgNavBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Each menu item closes the drawer before navigating. text_menu2 and text_menu4 both open
     * PatientSelectionActivity, and text_menu6 asks for logout confirmation instead of navigating.
     */
    protected void setNavigationDrawerOptionClickListeners() {
        findViewById(R.id.imgDrawerIcon).setOnClickListener(view -> {
            if (!drawer.isDrawerOpen(Gravity.START)) {
                drawer.openDrawer(Gravity.START);

            } else {
                drawer.closeDrawer(Gravity.START);
            }
        });

        // Also requires imgNavBack in the layout; its click only finishes this activity.
        setBackNavigation();

        findViewById(R.id.text_menu1).setOnClickListener(view -> {
            drawer.closeDrawer(Gravity.START);
            gotoFreshActivity(AppointmentListActivity.class);
        });
        findViewById(R.id.text_menu2).setOnClickListener(view -> {
            drawer.closeDrawer(Gravity.START);
            gotoFreshActivity(PatientSelectionActivity.class);
        });
        findViewById(R.id.text_menu3).setOnClickListener(view -> {
            drawer.closeDrawer(Gravity.START);
            gotoFreshActivity(SettingsActivity.class);
        });
        findViewById(R.id.text_menu4).setOnClickListener(view -> {
            drawer.closeDrawer(Gravity.START);
            gotoFreshActivity(PatientSelectionActivity.class);
        });
        findViewById(R.id.text_menu5).setOnClickListener(view -> {
            drawer.closeDrawer(Gravity.START);
            gotoFreshActivity(DoctorsListActivity.class);
        });
        findViewById(R.id.text_menu6).setOnClickListener(view -> {
            drawer.closeDrawer(Gravity.START);
            showConfirmDialog();
        });
        findViewById(R.id.text_menu7).setOnClickListener(view -> {
            drawer.closeDrawer(Gravity.START);
            gotoFreshActivity(HomeConfigurationActivity.class);
        });
    }

    protected void goToHomeActivity() {

        // Session.getHomeScreen is compared as a string. Any value other than "1", "2" or "3",
        // including an empty one, leaves the user on the current screen.
        switch (Session.getHomeScreen()) {
            case "1":
                gotoFreshActivity(AppointmentListActivity.class);
                break;
            case "2":
                gotoFreshActivity(PatientSelectionActivity.class);
                break;
            case "3":
                gotoFreshActivity(DoctorsListActivity.class);
                break;

        }

    }

    private void showConfirmDialog() {
        loginPresenter = new LoginPresenter(BaseActivity.this);
        // Uses the framework AlertDialog rather than the AppCompat one used for the timeout. It
        // stays cancellable, so the back key acts like Cancel.
        android.app.AlertDialog myQuittingDialogBox = new android.app.AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.confirm_logout))
                .setMessage(getResources().getString(R.string.logout_confirmation_msg))
                .setIcon(R.drawable.ic_logout)

                .setPositiveButton(getResources().getString(R.string.ok), (dialog, whichButton) -> {
                    showLoading(BaseActivity.this, getResources().getString(R.string.logging_out));
                    loginPresenter.logOut();
                    dialog.dismiss();
                })
                .setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> {
                    dialog.dismiss();
                })
                .create();
        myQuittingDialogBox.show();
    }


    @Override
    public void onLogOutSuccess(String status) {
        hideLoading();
        // Resetting the flag comes before navigation, so the poller in the next activity starts
        // from a cleared state.
        TiaPerpheralApp.TIMER_STATUS = false;
        SocketConnection.socketLogout();
        // Clears the id, user id, name and timeout, but the home-screen setting stays.
        clearSessionDetails();
        Intent intent = new Intent(this, QrCodeScannerActivity.class);
        // NEW_TASK with CLEAR_TASK clears the whole task, so Back cannot return to a logged-in
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onError(String errorMessage) {
        // The session data is kept on failure. The user only sees the presenter's message as a
        // toast.
        hideLoading();
        showToast(errorMessage);

    }

    private void clearSessionDetails() {
        Session.setSessionId("");
        Session.setUserId("");
        Session.setUserName("");
        Session.setTimeOut("");
    }

    protected void showToast(String string) {
        Toast.makeText(this, string, Toast.LENGTH_LONG).show();
    }

    /**
     * Expects a view to have focus, because getCurrentFocus() can return null and the call would
     * then throw; hideKeyboard below guards against that case.
     */
    public void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), 0);
    }

    public void showSoftKeyboard(EditText edt, Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // This toggles the keyboard, so if it is already visible the call hides it.
        inputMethodManager.toggleSoftInputFromWindow(edt.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }


    public void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public void hideLoading() {
        // The reference is cleared only when the dialog was showing. A created but hidden dialog
        // is kept until showLoading replaces it.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    public void showLoading(Context context, String message) {
        hideLoading();
        mProgressDialog = Utils.showLoadingDialog(context, message);
    }


    protected void gotoFreshActivity(Class destinationClass) {
        // CLEAR_TOP finishes any activities above an existing instance of the destination in the
        // task, so menu jumps do not pile up copies of the same screen.
        startActivity(new Intent(this, destinationClass).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void showDatePickerDialog(View v, boolean isMinimum, boolean isMaximum, DatePickerDialog.OnDateSetListener onDateSetListener) {
        Date date = new Date();
        // Today's date is read as strings and parsed. The month comes back 1-based, for example
        // "03" becomes 3, and 1 is subtracted below because DatePickerDialog uses 0-based months.
        String intMonth = (String) android.text.format.DateFormat.format("MM", date);
        String inyear = (String) android.text.format.DateFormat.format("yyyy", date);
        String inday = (String) android.text.format.DateFormat.format("dd", date);

        year = Integer.valueOf(inyear);
        month = Integer.valueOf(intMonth);
        day = Integer.valueOf(inday);
        DatePickerDialog dpd = new DatePickerDialog(BaseActivity.this,
                onDateSetListener != null ? onDateSetListener : (view, year, month, dayOfMonth) -> {
                    TextView textDate = (TextView) v;
                    textDate.setText(Utils.convertDateFromTimezone("dd-MM-yyyy", String.valueOf(dayOfMonth) + "-" + String.valueOf(month + 1) + "-" + String.valueOf(year), "dd-MM-yyyy"));
                    // The lambda parameters hide the fields, hence this.year. The stored month
                    // here is the listener's 0-based value, unlike the 1-based value set above.
                    this.year = year;
                    this.month = month;
                    this.day = dayOfMonth;
                }, year, month - 1, day);


        // The upper bound is today at 23:59:59.999, so today can still be picked and later days
        // cannot.
        if (isMaximum) {
            Calendar cal = Calendar.getInstance();
            cal.set(year, month - 1, day);
            cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
            cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
            cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND));
            dpd.getDatePicker().setMaxDate(cal.getTimeInMillis());
        }

        // The lower bound is today at 00:00:00.000, so today can be picked and earlier days
        // cannot.
        if (isMinimum) {
            Calendar cal = Calendar.getInstance();
            cal.set(year, month - 1, day);
            cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
            cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
            cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND));
            dpd.getDatePicker().setMinDate(cal.getTimeInMillis());
        }


        dpd.show();
    }

    /**
     * The same tag names both the fragment and the back-stack entry. commit() is asynchronous and
     * throws IllegalStateException if it is called after the activity has saved its state.
     */
    public void replaceFragment(int container, Fragment selectedFragment, String tag, boolean
            isAddToBackStack) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragmentTransaction.replace(container, selectedFragment, tag);
        if (isAddToBackStack)
            fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commit();
    }
}
