package com.britevan.ehr.Connectors;

import android.os.Handler;
import android.os.Looper;

import com.britevan.ehr.Sessions.Session;
import com.britevan.ehr.models.ApiResponse;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Retrofit client on Session's server address; it is built again when the address changes.
 * Answers come back on the main thread.
 */
public class ApiClient {

    private static ApiService service;
    private static String serviceUrl;

    public interface Success<T> {
        void onSuccess(ApiResponse<T> response);
    }

    public interface Failure {
        void onFailure(String message);
    }

    public static synchronized ApiService getService() {
        String url = Session.getServerUrl();
        if (service == null || !url.equals(serviceUrl)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                            .header("session_id", Session.getSessionId()).build()))
                    .build();
            service = new Retrofit.Builder().baseUrl(url).client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post).build()
                    .create(ApiService.class);
            serviceUrl = url;
        }
        return service;
    }

    /**
     * Runs the call; a response with status true goes to success, anything else to failure with
     * the server's message or the reason it could not be reached.
     */
    public static <T> void enqueue(Call<ApiResponse<T>> call, Success<T> success, Failure failure) {
        call.enqueue(new Callback<ApiResponse<T>>() {
            @Override
            public void onResponse(Call<ApiResponse<T>> call, Response<ApiResponse<T>> response) {
                ApiResponse<T> body = response.body();
                if (body == null) {
                    failure.onFailure("Server error " + response.code());
                } else if (body.status) {
                    success.onSuccess(body);
                } else {
                    failure.onFailure(body.message);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<T>> call, Throwable t) {
                failure.onFailure("Unable to reach the server: " + t.getMessage());
            }
        });
    }
}
