/*
 * Declares the server's REST endpoints as Retrofit calls, each answering with an ApiResponse
 * wrapper whose payload type is set per call. ApiClient.getService builds the implementation on
 * the session's server address, and a returned Call sends nothing until it is enqueued, normally
 * through ApiClient.enqueue. Form posts put their map entries into a url-encoded body, GET maps
 * become query parameters, and the two multipart calls send files as parts next to text fields.
 */
package com.britevan.ehr.Connectors;

import com.britevan.ehr.models.ApiResponse;
import com.britevan.ehr.models.Appointment;
import com.britevan.ehr.models.Contact;
import com.britevan.ehr.models.ICDCode;
import com.britevan.ehr.models.LoginData;
import com.britevan.ehr.models.MarkedImage;
import com.britevan.ehr.models.Patient;
import com.britevan.ehr.models.PatientHistory;
import com.britevan.ehr.models.PatientRecord;

import java.util.ArrayList;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * The server's REST calls. ApiClient adds the session id to each of them.
 */
public interface ApiService {

    @FormUrlEncoded
    @POST("login")
    Call<ApiResponse<LoginData>> login(@FieldMap Map<String, String> credentials);

    @POST("logout")
    Call<ApiResponse<Object>> logout();

    @FormUrlEncoded
    @POST("change_password")
    Call<ApiResponse<Object>> changePassword(@FieldMap Map<String, String> passwords);

    @GET("appointments")
    Call<ApiResponse<ArrayList<Appointment>>> appointments();

    /**
     * A null search is left out of the query by Retrofit, so the bare path is requested.
     */
    @GET("patients")
    Call<ApiResponse<ArrayList<Patient>>> patients(@Query("search") String search);

    @GET("patient_history")
    Call<ApiResponse<PatientHistory>> patientHistory(@Query("patient_id") String patientId);

    /**
     * Each element of files becomes its own part, sent after the patient_id text part.
     */
    @Multipart
    @POST("marked_images")
    Call<ApiResponse<Object>> saveMarkedImages(@Part("patient_id") RequestBody patientId, @Part MultipartBody.Part[] files);

    @GET("marked_images")
    Call<ApiResponse<ArrayList<MarkedImage>>> markedImages(@Query("patient_id") String patientId);

    /**
     * Every map entry becomes one query parameter; the same path takes uploads as a multipart POST
     * below.
     */
    @GET("records")
    Call<ApiResponse<ArrayList<PatientRecord>>> records(@QueryMap Map<String, String> params);

    /**
     * Each map key names a text part, and the file goes as one more part.
     */
    @Multipart
    @POST("records")
    Call<ApiResponse<Object>> uploadRecord(@PartMap Map<String, RequestBody> fields, @Part MultipartBody.Part file);

    @GET("problems")
    Call<ApiResponse<ArrayList<ICDCode>>> problems(@QueryMap Map<String, String> params);

    @FormUrlEncoded
    @POST("problems")
    Call<ApiResponse<Object>> saveProblems(@FieldMap Map<String, String> params);

    /**
     * Deleting is a form POST to a sub-path, not an HTTP DELETE.
     */
    @FormUrlEncoded
    @POST("problems/delete")
    Call<ApiResponse<Object>> deleteProblem(@FieldMap Map<String, String> params);

    @GET("icd_codes")
    Call<ApiResponse<ArrayList<ICDCode>>> searchIcdCodes(@Query("search") String search);

    /**
     * The answer is one Doctors object holding two lists, not a list itself.
     */
    @GET("doctors")
    Call<ApiResponse<Doctors>> doctors();

    @FormUrlEncoded
    @POST("vitals")
    Call<ApiResponse<Object>> saveVitals(@FieldMap Map<String, String> vitals);

    /**
     * The doctors' answer: the server's groups and every doctor.
     */
    class Doctors {
        /**
         * Gson fills these fields by name, so the JSON keys must be groups and doctors.
         */
        public ArrayList<Contact> groups;
        public ArrayList<Contact> doctors;
    }
}
