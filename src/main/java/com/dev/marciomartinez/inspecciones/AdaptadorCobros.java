/*
 * RecyclerView adapter that shows each ModeloComboBox as a ly_item_registro row with its id and
 * its text. It keeps the list reference it is given, so changes made to that list appear after the
 * adapter is notified.
 */
package com.dev.marciomartinez.inspecciones;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class AdaptadorCobros extends RecyclerView.Adapter<AdaptadorCobros.ViewHolder> {
    public List<ModeloComboBox> ListaDatos;

    public AdaptadorCobros(List<ModeloComboBox> ListaDatos) {
        this.ListaDatos = ListaDatos;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ly_item_registro, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Values are read by position on each bind; the row's TextViews were looked up once in
        // ViewHolder.
        holder.txtIdMiembro.setText(ListaDatos.get(position).getIdMiembro());
        holder.txtTextoMiembro.setText(ListaDatos.get(position).getTextoMiembro());
    }

    @Override
    public int getItemCount() {
        return ListaDatos.size();
    }

    /**
     * Caches the two TextViews so findViewById runs once per created row, not on every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtIdMiembro;
        TextView txtTextoMiembro;

        public ViewHolder(View itemView) {
            super(itemView);
            txtIdMiembro = (TextView) itemView.findViewById(R.id.txtIdMiembro);
            txtTextoMiembro = (TextView) itemView.findViewById(R.id.txtTextoMiembro);
        }
    }
}
