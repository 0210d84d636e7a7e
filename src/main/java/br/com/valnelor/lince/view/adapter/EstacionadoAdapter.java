/*
 * Shows past parkings as receipt rows and opens the payment code screen when a row is tapped.
 * getView reuses or inflates a lista_recibos row and attaches a click listener bound to that row's
 * Estacionado. populateView then fills in place, date, duration, plate and amount paid. The
 * adapter reads straight from the list it was given.
 */
package br.com.valnelor.lince.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.model.Estacionado;
import br.com.valnelor.lince.view.activity.Codigo;

import java.text.NumberFormat;
import java.util.List;

public class EstacionadoAdapter extends BaseAdapter {
    
    private List<Estacionado> objects;
    private Activity activity;
    private LayoutInflater inflater;
    private int IDMarcado = 0;
    
    public EstacionadoAdapter(Activity context, List<Estacionado> objs) {
        this.objects = objs;
        this.activity = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Makes each direct child of the group transparent; nested views are left as they are.
     */
    public void resetBackgrounds(ViewGroup objeto) {
        int tFilhos = objeto.getChildCount();
        for (int i = 0; i < tFilhos; i++) {
            objeto.getChildAt(i).setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
        }
    }

    public void populateView(View v, Estacionado item) {
        // Uses the default locale's currency format for ValorPago.
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        ((TextView) v.findViewById(R.id.recibo_estacionamento)).setText(item.EstacionamentoNome);
        ((TextView) v.findViewById(R.id.recibo_data)).setText(item.getData());
        ((TextView) v.findViewById(R.id.recibo_duracao)).setText(item.Tempo);
        ((TextView) v.findViewById(R.id.recibo_placa)).setText(item.VeiculoPlaca);
        ((TextView) v.findViewById(R.id.recibo_valor)).setText(formatter.format(item.ValorPago));
    }

    public View getView(int posicao, View convertView, ViewGroup parent) {
        final Estacionado item = objects.get(posicao);
        View v;
        if (convertView == null)
            v = inflater.inflate(R.layout.lista_recibos, parent, false);
        else
            v = convertView;
        
        // The listener is replaced on every call, so a reused row opens the code of the item it
        // now shows, not the one it showed before.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(activity, Codigo.class);
                Bundle b = new Bundle();
                // Codigo receives the payment code under the key "Codigo".
                b.putString("Codigo",item.CodigoPagamento);
                i.putExtras(b);
                activity.startActivity(i);
            }
        });
        
        populateView(v, item);
        return v;
    }

    public int getCount() {
        return objects.size();
    }

    public Estacionado getItem(int posicao) {
        return objects.get(posicao);
    }

    public long getItemId(int posicao) {
        // Each row reports id 0.
        return 0;
    }
}
