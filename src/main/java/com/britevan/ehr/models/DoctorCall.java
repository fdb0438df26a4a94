package com.britevan.ehr.models;

/**
 * The call this user places to a doctor about a patient.
 */
public class DoctorCall {
    private final String doctorId;
    private final String patientId;

    public DoctorCall(String doctorId, String patientId) {
        this.doctorId = doctorId;
        this.patientId = patientId;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public String getPatientId() {
        return patientId;
    }
}
