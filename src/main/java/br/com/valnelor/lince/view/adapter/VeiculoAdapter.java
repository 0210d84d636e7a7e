/*
 * Lists the user's vehicles with plate and picture, and opens EditarVeiculo for the one tapped.
 * The tapped Veiculo is not sent in the Intent. It is placed in the static
 * UsuarioRepositorio.VeiculoEditando before the screen starts, so the editor takes it from there.
 * Each position gets its own view type, so ListView never gives a row built for one position to
 * another.
 */
package br.com.valnelor.lince.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.model.Veiculo;
import br.com.valnelor.lince.service.UsuarioRepositorio;
import br.com.valnelor.lince.view.activity.EditarVeiculo;

import java.util.List;

public class VeiculoAdapter extends BaseAdapter {
    
    private List<Veiculo> objects;
    private Activity activity;
    private LayoutInflater inflater;
    private int IDMarcado = 0;
    
    public VeiculoAdapter(Activity context, List<Veiculo> objs) {
        this.objects = objs;
        this.activity = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void resetBackgrounds(ViewGroup objeto) {
        int tFilhos = objeto.getChildCount();
        for (int i = 0; i < tFilhos; i++) {
            objeto.getChildAt(i).setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
        }
    }

    public void populateView(View v, Veiculo item) {
        ((TextView) v.findViewById(R.id.veiculo_placa)).setText(item.Placa);
        // Tipo 1 shows the motorcycle image and Tipo 3 the large-vehicle image; any other Tipo
        // keeps the image the layout or an earlier fill gave it.
        if(item.Tipo == 1){ 
            ((ImageView) v.findViewById(R.id.veiculo_foto)).setImageResource(R.drawable.image_moto);
        }else if(item.Tipo == 3){
            ((ImageView) v.findViewById(R.id.veiculo_foto)).setImageResource(R.drawable.image_grande);
        }
    }

    public View getView(int posicao, View convertView, ViewGroup parent) {
        final Veiculo item = objects.get(posicao);
        View v;
        if (convertView == null)
            v = inflater.inflate(R.layout.lista_veiculos, parent, false);
        else
            v = convertView;
        
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Must be set before startActivity so the edit screen finds this vehicle in the
                // shared field.
                UsuarioRepositorio.VeiculoEditando = item;
                Intent meuIntent = new Intent(activity,EditarVeiculo.class);
                activity.startActivity(meuIntent);
            }
        });
        
        populateView(v, item);
        return v;
    }

    public int getCount() {
        return objects.size();
    }

    public Veiculo getItem(int posicao) {
        return objects.get(posicao);
    }

    public long getItemId(int posicao) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // a ListView requires at least one view type, even with an empty list
        return getCount() != 0 ? getCount() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own type, so a convertView passed back was built for this same
        // position. With 3 vehicles the types are 0, 1 and 2, matching the 3 from
        // getViewTypeCount.
        return position;
    }
}
