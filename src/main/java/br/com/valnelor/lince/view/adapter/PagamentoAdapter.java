/*
 * Lists payments, one lista_pagamentos row per Pagamento, showing its date and its value in the
 * default locale's currency format. getView reuses the recycled row when one is given, or else
 * inflates a new one, and hands it to populateView. Rows have no click handling.
 */
package br.com.valnelor.lince.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.model.Pagamento;

import java.text.NumberFormat;
import java.util.List;

public class PagamentoAdapter extends BaseAdapter {
    
    private List<Pagamento> objects;
    private Activity activity;
    private LayoutInflater inflater;
    private int IDMarcado = 0;
    
    public PagamentoAdapter(Activity context, List<Pagamento> objs) {
        this.objects = objs;
        this.activity = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Sets the background of each direct child of the group to transparent.
     */
    public void resetBackgrounds(ViewGroup objeto) {
        int tFilhos = objeto.getChildCount();
        for (int i = 0; i < tFilhos; i++) {
            objeto.getChildAt(i).setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
        }
    }

    public void populateView(View v, Pagamento item) {
        // A new formatter is made for each row; a Valor of 10 appears as 10 in the device locale's
        // currency, with its symbol and separators.
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        ((TextView) v.findViewById(R.id.pagamento_data)).setText(item.getData());
        ((TextView) v.findViewById(R.id.pagamento_valor)).setText(formatter.format(item.Valor));
    }

    public View getView(int posicao, View convertView, ViewGroup parent) {
        View v;
        final Pagamento item = objects.get(posicao);
        if (convertView == null)
            v = inflater.inflate(R.layout.lista_pagamentos, parent, false);
        else
            v = convertView;
        populateView(v, item);
        return v;
    }

    public int getCount() {
        return objects.size();
    }

    public Pagamento getItem(int posicao) {
        return objects.get(posicao);
    }

    public long getItemId(int posicao) {
        // All rows share id 0.
        return 0;
    }
}
