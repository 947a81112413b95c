/*
 * RecyclerView adapter that shows a list of Bitmaps, one per ly_item_foto row, whose root view is
 * the ImageView. The adapter registers itself as the click and long-click listener of every row
 * and forwards events to the listeners set through its two setters. Callers receive the row View,
 * not a position, and must work out the position from that view.
 */
package com.dev.marciomartinez.inspecciones;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

public class AdaptadorFotos extends RecyclerView.Adapter<AdaptadorFotos.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {
    public List<Bitmap> ListaDatos;
    private View.OnClickListener CLKlistener;
    private View.OnLongClickListener CLKlistener2;

    public AdaptadorFotos(List<Bitmap> ListaDatos) {
        this.ListaDatos = ListaDatos;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ly_item_foto, parent, false);
        // Set once per created row; forwarding reads the fields at click time, so listeners set
        // after rows exist still receive the events.
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.imgFoto.setImageBitmap(ListaDatos.get(position));
    }

    @Override
    public int getItemCount() {
        return ListaDatos.size();
    }

    public void setOnClickListenerCreado(View.OnClickListener listener) {
        this.CLKlistener = listener;
    }

    @Override
    public void onClick(View v) {
        if (CLKlistener != null) {
            CLKlistener.onClick(v);
        }
    }

    public void setOnLongClickListenerCreado(View.OnLongClickListener listener) {
        this.CLKlistener2 = listener;
    }

    @Override
    public boolean onLongClick(View v) {
        if (CLKlistener2 != null) {
            // With no listener set, it returns false and the long click is reported as not
            // handled.
            return CLKlistener2.onLongClick(v);
        }
        return false;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgFoto;

        public ViewHolder(View itemView) {
            super(itemView);
            // Casts the row root directly, so ly_item_foto's root must be an ImageView or this
            // throws ClassCastException.
            imgFoto = (ImageView) itemView;
        }
    }
}
