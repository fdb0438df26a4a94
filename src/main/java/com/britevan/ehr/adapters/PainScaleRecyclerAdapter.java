/*
 * A RecyclerView adapter over a list it keeps as passed, not copied, so any change to that list
 * must be followed by a notify call from its owner. Each bind loads the row's image with Picasso,
 * which fills the view asynchronously, and rewrites its date from year-first to day-first.
 */
package com.britevan.ehr.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.britevan.ehr.R;
import com.britevan.ehr.models.MarkedImage;
import com.britevan.ehr.utilities.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The patient's marked images, each row the picture loaded from its URL and the day it was saved.
 */
public class PainScaleRecyclerAdapter extends RecyclerView.Adapter<PainScaleRecyclerAdapter.ViewHolder> {

    private final ArrayList<MarkedImage> markedImages;
    private final Context context;

    public PainScaleRecyclerAdapter(ArrayList<MarkedImage> markedImages, Context context) {
        this.markedImages = markedImages;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because the RecyclerView adds the row itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_marked_image, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MarkedImage markedImage = markedImages.get(position);
        Picasso.with(context).load(markedImage.getImageUrl()).into(holder.image);
        // e.g. "2021-03-05" is shown as "05-03-2021".
        holder.date.setText(Utils.convertDateFromTimezone("yyyy-MM-dd", markedImage.getDate(), "dd-MM-yyyy"));
    }

    @Override
    public int getItemCount() {
        return markedImages.size();
    }

    /**
     * Holds a row's views so binding does not search the layout each time.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView date;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image_marked);
            date = itemView.findViewById(R.id.text_date);
        }
    }
}
