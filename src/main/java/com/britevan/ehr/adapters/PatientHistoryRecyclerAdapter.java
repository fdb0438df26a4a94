/*
 * A RecyclerView adapter over a list it keeps as passed. Each bind fills one row from one
 * PatientHistory: the date turned from year-first to day-first, the intake percentage and upload
 * count each followed by a fixed text from resources, and a recorded or not-recorded label for the
 * vitals.
 */
package com.britevan.ehr.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.britevan.ehr.R;
import com.britevan.ehr.models.PatientHistory;
import com.britevan.ehr.utilities.Utils;

import java.util.ArrayList;

/**
 * The patient's earlier days, each row that day's intake %, vitals and record count.
 */
public class PatientHistoryRecyclerAdapter extends RecyclerView.Adapter<PatientHistoryRecyclerAdapter.ViewHolder> {

    private final ArrayList<PatientHistory> histories;
    private final Context context;

    public PatientHistoryRecyclerAdapter(ArrayList<PatientHistory> histories, Context context) {
        this.histories = histories;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_patient_history, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PatientHistory history = histories.get(position);
        // e.g. "2021-03-05" is shown as "05-03-2021".
        holder.date.setText(Utils.convertDateFromTimezone("yyyy-MM-dd", history.getDate(), "dd-MM-yyyy"));
        // The value is joined straight to the resource text, so that text supplies its own
        // spacing.
        holder.intake.setText(history.getIntakePerc() + context.getString(R.string.perc_completed));
        // Only the exact string "true" counts as recorded; null or any other value shows not
        // recorded.
        holder.vital.setText(context.getString("true".equals(history.getIsVitalRecorded()) ? R.string.recorded : R.string.not_recorded));
        holder.upload.setText(history.getUploadedImageCount() + context.getString(R.string.records));
    }

    @Override
    public int getItemCount() {
        return histories.size();
    }

    /**
     * Caches a row's four text views for rebinding.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView date, intake, vital, upload;

        ViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.text_date);
            intake = itemView.findViewById(R.id.text_intake);
            vital = itemView.findViewById(R.id.text_vital);
            upload = itemView.findViewById(R.id.text_upload);
        }
    }
}
