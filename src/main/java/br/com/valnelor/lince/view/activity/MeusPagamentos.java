/*
 * Lists the user's payments. Each time the screen resumes, pegarDados fetches them through
 * UsuarioRepositorio on a background thread and turns each JSON entry into a Pagamento. It then
 * swaps a new PagamentoAdapter into the list view on the UI thread.
 */
package br.com.valnelor.lince.view.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.model.Pagamento;
import br.com.valnelor.lince.model.Resposta;
import br.com.valnelor.lince.model.Usuario;
import br.com.valnelor.lince.service.UsuarioRepositorio;
import br.com.valnelor.lince.util.Utils;
import br.com.valnelor.lince.view.adapter.PagamentoAdapter;

import java.util.ArrayList;

import org.json.JSONArray;

public class MeusPagamentos extends BaseActivity {
    protected Usuario user;
    private ListView listaView;
    private ArrayList<Pagamento> listaItens;
    private PagamentoAdapter pagamentoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meuspagamentos);
        ((TextView) findViewById(R.id.topo_titulo)).setText(R.string.title_activity_meuspagamentos);
        // Looked up once here so pegarDados can set the adapter on it; onResume runs after
        // onCreate, so the view is ready before the first load.
        listaView = (ListView) findViewById(R.id.lista_pagamentos);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here refreshes the list each time the user comes back to this screen, not only
        // when it is first created.
        pegarDados();
    }

    public void pegarDados() {
        final ProgressDialog progDialog = Utils.Carregando("Carregando dados...", isto);

        new Thread(new Runnable() {
            public void run() {
                try {
                    Resposta res = UsuarioRepositorio.meusPagamentos();
                    progDialog.dismiss();
                    if (res.isSuccess()) {
                        JSONArray obj = res.getDataArr();

                        // The list is filled entirely on the background thread and handed over
                        // whole, so the UI thread never sees a partly built list.
                        final ArrayList<Pagamento> itens = new ArrayList<>();
                        int total = obj.length();
                        for (int i = 0; i < total; i++) {
                            itens.add(new Pagamento(obj.getJSONObject(i)));
                        }

                        isto.runOnUiThread(new Runnable() {
                            public void run() {
                                // Field assignment and adapter replacement happen together on the
                                // UI thread, which is the only thread that touches the list view.
                                listaItens = itens;
                                pagamentoAdapter = new PagamentoAdapter(isto, listaItens);
                                listaView.setAdapter(pagamentoAdapter);
                            }
                        });
                    } else {
                        Utils.Toast(res.getResponseMessage(), isto);
                        // An unsuccessful response closes the screen; an exception instead leaves
                        // it open and shows an error.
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
