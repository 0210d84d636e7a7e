/*
 * Collects a vehicle's plate and type and sends them to UsuarioRepositorio.AdicionarVeiculo. The
 * type is picked from R.array.tipo_veiculo in a list dialog that sets Tipo, which actionSalvar
 * reads together with the plate field. The checks run on the UI thread and the request on a
 * background thread. The screen closes only on a successful response.
 */
package br.com.valnelor.lince.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.model.Resposta;
import br.com.valnelor.lince.model.Veiculo;
import br.com.valnelor.lince.service.UsuarioRepositorio;
import br.com.valnelor.lince.util.Utils;

public class AdicionarVeiculo extends BaseActivity  {

    protected EditText opcoesTipo;
    protected EditText campoPlaca;
    protected Activity Self;
    /**
     * 1-based position in R.array.tipo_veiculo. 0 means no type is chosen and is rejected on save.
     */
    protected int Tipo = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_veiculo);

        TextView topoTitulo = (TextView) findViewById(R.id.topo_titulo);
        topoTitulo.setText(R.string.title_activity_adicionarveiculo);
        this.opcoesTipo = (EditText) findViewById(R.id.veiculo_tipo);
        this.opcoesTipo.setClickable(true);
        this.opcoesTipo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showOpcoesTipo();
            }
        });

        this.campoPlaca = (EditText) findViewById(R.id.veiculo_placa);
        this.campoPlaca.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the plate keyboard opens the type picker next.
                if(actionId==EditorInfo.IME_ACTION_DONE){
                    showOpcoesTipo();
                }
                return false;
            }
        });


        Self = this;

    }

    public void actionSalvar(View view)
    {
        hideKeyboard();

        final Veiculo veiculoSalvar = new Veiculo();

        veiculoSalvar.Placa = ((EditText) findViewById(R.id.veiculo_placa)).getText().toString();
        veiculoSalvar.Tipo = Tipo;

        // Checks run in order: empty plate, plate length, then type. Only the first failure is
        // shown.
        if(veiculoSalvar.Placa.trim().equals("")) {
            Utils.Toast("Você deve preencher o campo Placa", this);
        }
        else if(veiculoSalvar.Placa.trim().length() != 8) {
            Utils.Toast("Você deve preencher o campo Placa corretamente", this);
        }
        else if(veiculoSalvar.Tipo == 0) {
            Utils.Toast("Você deve preencher o campo Tipo do veículo", this);
        }
        else
        {
            final ProgressDialog progDialog = Utils.Carregando("Salvando...", isto);

            // The request runs off the UI thread, and the dialog is dismissed whether the call
            // returns or throws.
            new Thread(new Runnable(){
                @Override
                public void run() {
                    try {
                        Resposta res = UsuarioRepositorio.AdicionarVeiculo(veiculoSalvar);
                        progDialog.dismiss();
                        Utils.Toast(res.getResponseMessage(), isto);

                        // A failed response leaves the form open and shows the server's message.
                        if(res.isSuccess()) {
                            finish();
                        }

                    } catch (Exception e) {
                        progDialog.dismiss();
                        e.printStackTrace();
                        Utils.Erro(e.getMessage(), isto);
                    }
                }
            }).start();
        }
    }

    /**
     * Lists R.array.tipo_veiculo in a dialog. A tap writes the chosen name into opcoesTipo.
     */
    public void showOpcoesTipo(){
        AlertDialog.Builder builder = new AlertDialog.Builder(isto);
        ListView listview = new ListView(isto);
        LinearLayout layout = new LinearLayout(isto);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(listview);

        builder.setView(layout);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.tipo_veiculo,
                android.R.layout.simple_list_item_1);
        listview.setAdapter(adapter);
        builder.setTitle("Selecione");
        // The dialog is created before the listener is set so the click handler can dismiss it.
        final AlertDialog alert = builder.create();
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
            {
                String tipo = adapter.getAdapter().getItem(position).toString();
                opcoesTipo.setText(tipo);
                // Stored as position + 1, so the first entry becomes 1 and 0 stays free to mean
                // unset.
                Tipo = position + 1;
                alert.dismiss();
            }
        });

        alert.show();
    }
}
