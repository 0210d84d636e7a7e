/*
 * Supplies a list of vehicles shown by plate, using the platform's simple_list_item_1 layout,
 * whose root is a single TextView. getView reuses the given view as that TextView or inflates a
 * new one, then sets the plate. BaseAdapter's getDropDownView falls back to getView, so dropdown
 * rows look the same.
 */
package br.com.valnelor.lince.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.valnelor.lince.model.Veiculo;

import java.util.ArrayList;
import java.util.List;

public class VeiculoSpinnerAdapter extends BaseAdapter {

    private List<Veiculo> objects;
    private LayoutInflater inflater;

    public VeiculoSpinnerAdapter(Context context, ArrayList<Veiculo> objs) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.objects = objs;
    }

    public View getView(int position, View convertView, ViewGroup parent){
        Veiculo item = objects.get(position);
        TextView tv;
        if(convertView != null){
            // The cast holds because every view this adapter creates is a simple_list_item_1
            // TextView.
            tv = (TextView) convertView;
        }else {
            tv = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        tv.setText(item.Placa);
        return tv;
    }

    @Override
    public int getCount() { return objects.size(); }

    @Override
    public Veiculo getItem(int position) { return objects.get(position); }

    /**
     * Every vehicle reports id 0.
     */
    @Override
    public long getItemId(int position) { return 0; }
}
