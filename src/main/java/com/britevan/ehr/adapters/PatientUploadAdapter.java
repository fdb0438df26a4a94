/*
 * A RecyclerView adapter for the patient's records, where each row holds a photo loaded with
 * Picasso, the record's note, and an edit button. Taps on the button go to the listener with the
 * row's position, and update swaps in a new list and redraws all rows.
 */
package com.britevan.ehr.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.britevan.ehr.R;
import com.britevan.ehr.models.PatientRecord;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The patient's uploaded records: the photo from its URL, its note and an edit button.
 */
public class PatientUploadAdapter extends RecyclerView.Adapter<PatientUploadAdapter.ViewHolder> {

    /**
     * Implemented by the screen that owns the list, which maps the position back to its record.
     */
    public interface UploadEventListener {
        void onEditTapped(int position);
    }

    private final Context context;
    /**
     * Not final, because update replaces it.
     */
    private ArrayList<PatientRecord> records;
    private final UploadEventListener listener;

    public PatientUploadAdapter(Context context, ArrayList<PatientRecord> records, UploadEventListener listener) {
        this.context = context;
        this.records = records;
        this.listener = listener;
    }

    /**
     * notifyDataSetChanged rebinds every visible row, since no finer change is known.
     */
    public void update(ArrayList<PatientRecord> records) {
        this.records = records;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_patient_record, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PatientRecord record = records.get(position);
        Picasso.with(context).load(record.getImageUrl()).into(holder.image);
        holder.description.setText(record.getDescription());
        // The position is read at tap time rather than captured at bind time, so it stays right
        // after rows move; it can be RecyclerView.NO_POSITION (-1) while the row is being removed.
        holder.edit.setOnClickListener(view -> listener.onEditTapped(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    /**
     * Caches a row's image, note and button.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView description;
        final Button edit;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image_record);
            description = itemView.findViewById(R.id.text_description);
            edit = itemView.findViewById(R.id.btn_edit);
        }
    }
}
