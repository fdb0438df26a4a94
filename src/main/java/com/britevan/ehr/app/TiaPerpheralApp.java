/*
 * Application subclass that builds the Session with the application context when the process
 * starts and resets the Session call flags. When a session id and timeout are stored, it also
 * starts a repeating inactivity timer. It serves as a process-wide store: static fields expose the
 * context, the current activity and the socket service intent, and the instance holds the patient
 * and contact lists and the current call request and event. The list getters return shallow
 * copies, so callers can change the returned list without touching the stored one, though the
 * elements are shared.
 */
package com.britevan.ehr.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.britevan.ehr.Services.SocketService;
import com.britevan.ehr.Sessions.Session;
import com.britevan.ehr.models.CallEvent;
import com.britevan.ehr.models.Contact;
import com.britevan.ehr.models.DoctorCall;
import com.britevan.ehr.models.Patient;

import java.util.ArrayList;

public class TiaPerpheralApp extends Application {

    private static TiaPerpheralApp sInstance;
    public ArrayList<Patient> patientArrayList;
    public ArrayList<Patient> patientSearchResultArrayList;
    public ArrayList<Contact> contactArrayList;
    public ArrayList<Contact> contactGroupArrayList;
    public static Context appContext;
    public DoctorCall doctorCall;
    public CallEvent callEvent;
    public static Activity currentActivity;
    public static Intent intentService;


    /**
     * Counts timer ticks, one per ten minutes; startTimer and reaching the timeout both reset it
     * to zero.
     */
    public static int TIME = 0;
    /**
     * Set to true once TIME reaches the stored timeout; this class only ever assigns it true.
     */
    public static boolean TIMER_STATUS = false;
    public static Handler handler = new Handler();
    public static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            TIME++;
            Log.d("TIMERR", " : " + TIME + " , Status : " + TIMER_STATUS);

            // Session.getTimeOut() is parsed as a count of ten-minute ticks. With a timeout of
            // "3", the third run, 30 minutes after startTimer, sets TIMER_STATUS and stops
            // rescheduling. A non-numeric timeout throws NumberFormatException here.
            if (Integer.parseInt(Session.getTimeOut()) <= TIME) {

                TIMER_STATUS = true;
                handler.removeCallbacks(runnable);
                TIME = 0;
            } else {
                // Reschedules itself, so the handler keeps one pending tick until the timeout is
                // reached.
                handler.postDelayed(runnable, 10 * 60000);

            }

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = this;
        sInstance = this;
        // Runs before the Session lookups below, so Session has already been constructed with the
        // application context when getSessionId and getTimeOut are read.
        sInstance.initializeInstance();

        // The timer starts only when both a session id and a timeout are stored.
        if (!TextUtils.isEmpty(Session.getSessionId()) && !TextUtils.isEmpty(Session.getTimeOut()))
            startTimer();


        Log.d("peripheralssocket", "StrokeTeamApp : onCreate...");
        Session.setIsCalling(false);
        Session.setIsNormalCallFromWeb(false);
        Session.setIsCallForwarding(false);


        Session.setCallFromWebRR(false);
        Session.setCallFromRC(false);

        Session.setCallToDoctor(false);

    }

    public static Context getAppContext() {
        return appContext;
    }


    public static TiaPerpheralApp getInstance() {
        return sInstance;
    }


    public void setSocketConnection(){
            // Stored in a static field, so it stays reachable from anywhere in the process after
            // the service is started.
            intentService = new Intent(getApplicationContext(), SocketService.class);
            startService(intentService);
    }

    public void initializeInstance() {
        appContext = getApplicationContext();

        new Session(appContext);


        patientArrayList = new ArrayList<>();
        patientSearchResultArrayList = new ArrayList<>();
        contactArrayList = new ArrayList<>();
        contactGroupArrayList = new ArrayList<>();
    }

    public void clearContactList() {
        contactArrayList = new ArrayList<>();
    }

    public void insertToContactList(ArrayList<Contact> contact) {
        contactArrayList.addAll(contact);
    }

    public ArrayList<Contact> getContactList() {
        // clone() makes a shallow copy: adding or removing items on the result leaves the stored
        // list unchanged, but the Contact objects are the same instances.
        return (ArrayList<Contact>) contactArrayList.clone();
    }


    public void clearContactCategoryList() {
        contactGroupArrayList = new ArrayList<>();
    }

    /**
     * Wraps the given groups with an "ALL" entry first and a "SCHEDULED" entry last. The list is
     * not cleared here, so two calls without clearContactCategoryList in between yield two ALL and
     * two SCHEDULED entries.
     */
    public void insertToContactCategoryList(ArrayList<Contact> contact) {


        Contact allContactGrp = new Contact();
        allContactGrp.setGroupId("");
        allContactGrp.setGroupName("ALL");
        contactGroupArrayList.add(allContactGrp);

        contactGroupArrayList.addAll(contact);


        Contact schContactGrp = new Contact();
        schContactGrp.setGroupId("scheduled");
        schContactGrp.setGroupName("SCHEDULED");
        contactGroupArrayList.add(schContactGrp);


    }

    public ArrayList<Contact> getContactCategoryList() {
        return (ArrayList<Contact>) contactGroupArrayList.clone();
    }

    public CallEvent getCallEvent() {
        return callEvent;
    }


    public void setCallRequest(DoctorCall doctorCall) {
        this.doctorCall = doctorCall;
    }

    public DoctorCall getCallRequest() {
        return this.doctorCall;
    }


    public void setCallEvent(CallEvent event) {

        this.callEvent = event;

    }

    public void insertToPatientList(ArrayList<Patient> patients) {
        // Appends to the existing list, so repeated calls accumulate patients.
        patientArrayList.addAll(patients);
    }

    public ArrayList<Patient> getPatientList() {
        return (ArrayList<Patient>) patientArrayList.clone();
    }


    public void clearSearchPatientList() {
        patientSearchResultArrayList = new ArrayList<>();
    }

    public void insertToSearchPatientList(ArrayList<Patient> patients) {
        // Replaces the search results in place rather than appending.
        patientSearchResultArrayList.clear();
        patientSearchResultArrayList.addAll(patients);
    }

    public ArrayList<Patient> getPatientSearchList() {
        return (ArrayList<Patient>) patientSearchResultArrayList.clone();
    }


    public static void startTimer() {
        // Removing pending callbacks first means a second call restarts the countdown from zero
        // instead of starting a second chain of ticks.
        handler.removeCallbacks(runnable);
        TIME = 0;
        handler.postDelayed(runnable, 10 * 60000);

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);


    }


}
