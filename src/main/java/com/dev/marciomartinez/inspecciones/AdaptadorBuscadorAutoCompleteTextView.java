/*
 * Adapts ModeloComboBox items for an autocomplete field, drawing each row from ly_item_cliente
 * with the item's getTextoMiembro text.
 */
package com.dev.marciomartinez.inspecciones;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

// Lista desplegable de clientes; el filtro de ArrayAdapter busca por el nombre mientras se escribe
public class AdaptadorBuscadorAutoCompleteTextView extends ArrayAdapter<ModeloComboBox> {
    /**
     * Id of the TextView inside each row that receives the text; it is also passed to
     * ArrayAdapter.
     */
    private final int idTexto;

    public AdaptadorBuscadorAutoCompleteTextView(Context context, int resource, int textViewResourceId, List<ModeloComboBox> items) {
        super(context, resource, textViewResourceId, items);
        this.idTexto = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Rows are inflated from ly_item_cliente only when there is no view to reuse, whatever
        // resource the constructor received.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.ly_item_cliente, parent, false);
        }
        ((TextView) view.findViewById(idTexto)).setText(getItem(position).getTextoMiembro());
        return view;
    }
}
