/*
 * Binds a JSONArray of doctype objects to a RecyclerView: each row is an inflated item_doctype
 * layout whose root is used directly as the TextView, and it shows the object's name field for
 * that position.
 */
package com.galrifen.mobilecapture2.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrifen.mobilecapture2.R;

import org.json.JSONArray;

/**
 * Zeigt die Namen der Doctypen in einer Liste, aus der der Benutzer einen auswählt.
 */
public class DoctypesRecyclerAdapter extends RecyclerView.Adapter<DoctypesRecyclerAdapter.ViewHolder> {
    /**
     * Read by position on every bind and for the count, so the rows show whatever this array holds
     * when RecyclerView asks.
     */
    private final JSONArray doctypes;
    private final Context context;

    public DoctypesRecyclerAdapter(JSONArray doctypes, Context context) {
        this.doctypes = doctypes;
        this.context = context;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txtName;

        ViewHolder(TextView itemView) {
            super(itemView);
            txtName = itemView;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cast requires the root of item_doctype to be a TextView; attachToRoot is false
        // because RecyclerView adds the row itself.
        return new ViewHolder((TextView) LayoutInflater.from(context).inflate(R.layout.item_doctype, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // optString gives an empty text when an object has no name, so such a row stays blank
        // instead of failing.
        holder.txtName.setText(doctypes.optJSONObject(position).optString("name"));
    }

    @Override
    public int getItemCount() {
        return doctypes.length();
    }
}
