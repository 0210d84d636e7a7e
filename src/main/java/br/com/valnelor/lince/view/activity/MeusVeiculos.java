/*
 * Lists the user's vehicles and offers a button to add one. pegarDados runs on every resume: it
 * fetches the array through UsuarioRepositorio on a background thread, builds a Veiculo per JSON
 * object, and installs a new VeiculoAdapter on the UI thread. Because adding happens in another
 * activity, the reload on resume is what brings the list up to date afterwards.
 */
package br.com.valnelor.lince.view.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.model.Resposta;
import br.com.valnelor.lince.model.Usuario;
import br.com.valnelor.lince.model.Veiculo;
import br.com.valnelor.lince.service.UsuarioRepositorio;
import br.com.valnelor.lince.util.Utils;
import br.com.valnelor.lince.view.adapter.VeiculoAdapter;

import java.util.ArrayList;

import org.json.JSONArray;

public class MeusVeiculos extends BaseActivity {
    protected Usuario user;
    private ListView listaView;
    private ArrayList<Veiculo> listaItens;
    private VeiculoAdapter veiculoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meusveiculos);
        ((TextView) findViewById(R.id.topo_titulo)).setText(R.string.title_activity_meusveiculos);
        // Stored for pegarDados, which replaces its adapter on each load.
        listaView = (ListView) findViewById(R.id.lista_veiculos);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display and again after returning from AdicionarVeiculo, so the list
        // reflects any vehicle added there.
        pegarDados();
    }

    /**
     * Opens the add-vehicle screen without finishing this one, so the back action returns here and
     * triggers onResume.
     */
    public void actionAdicionarVeiculo(View view){
        Intent meuIntent = new Intent(this, AdicionarVeiculo.class);
        startActivity(meuIntent);
    }

    public void pegarDados() {
        final ProgressDialog progDialog = Utils.Carregando("Carregando dados...", isto);

        new Thread(new Runnable() {
            public void run() {
                try {
                    Resposta res = UsuarioRepositorio.meusVeiculos();
                    progDialog.dismiss();
                    if (res.isSuccess()) {
                        JSONArray obj = res.getDataArr();

                        // Built off the UI thread and handed over complete; an empty array simply
                        // gives an empty list.
                        final ArrayList<Veiculo> itens = new ArrayList<>();
                        int total = obj.length();
                        for (int i = 0; i < total; i++) {
                            itens.add(new Veiculo(obj.getJSONObject(i)));
                        }

                        // Each load creates a new adapter instead of updating the old one, so the
                        // previous list and adapter are dropped.
                        isto.runOnUiThread(new Runnable() {
                            public void run() {
                                listaItens = itens;
                                veiculoAdapter = new VeiculoAdapter(isto, listaItens);
                                listaView.setAdapter(veiculoAdapter);
                            }
                        });
                    } else {
                        Utils.Toast(res.getResponseMessage(), isto);
                        // Closing on an unsuccessful response returns the user to the previous
                        // screen; exceptions instead leave this screen open with an error.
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
