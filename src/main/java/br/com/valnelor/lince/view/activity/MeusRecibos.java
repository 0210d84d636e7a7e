/*
 * Lists the user's receipts as Estacionado entries. On every resume, pegarDados fetches the array
 * through UsuarioRepositorio on a background thread and converts each JSON object. A fresh
 * EstacionadoAdapter is then installed on the list view from the UI thread. The same progress
 * dialog and error handling are used as on the other list screens.
 */
package br.com.valnelor.lince.view.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.model.Estacionado;
import br.com.valnelor.lince.model.Resposta;
import br.com.valnelor.lince.model.Usuario;
import br.com.valnelor.lince.service.UsuarioRepositorio;
import br.com.valnelor.lince.util.Utils;
import br.com.valnelor.lince.view.adapter.EstacionadoAdapter;

import java.util.ArrayList;

import org.json.JSONArray;

public class MeusRecibos extends BaseActivity {
    protected Usuario user;
    private ListView listaView;
    private ArrayList<Estacionado> listaItens;
    private EstacionadoAdapter estacionadoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meusrecibos);
        ((TextView) findViewById(R.id.topo_titulo)).setText(R.string.title_activity_meusrecibos);
        // Kept as a field because the adapter is set later from the runnable posted in pegarDados.
        listaView = (ListView) findViewById(R.id.lista_recibos);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading in onResume rather than onCreate means the receipts are fetched again whenever
        // the screen returns to the foreground.
        pegarDados();
    }

    public void pegarDados() {
        final ProgressDialog progDialog = Utils.Carregando("Carregando dados...", isto);

        new Thread(new Runnable() {
            public void run() {
                try {
                    Resposta res = UsuarioRepositorio.meusRecibos();
                    progDialog.dismiss();
                    if (res.isSuccess()) {
                        JSONArray obj = res.getDataArr();

                        final ArrayList<Estacionado> itens = new ArrayList<>();
                        int total = obj.length();
                        for (int i = 0; i < total; i++) {
                            // An empty array gives an empty list and an empty adapter rather than
                            // an error; a malformed entry throws a JSON exception and ends in the
                            // catch below.
                            itens.add(new Estacionado(obj.getJSONObject(i)));
                        }

                        // The list view may only be changed on the UI thread, so the finished list
                        // is passed across here.
                        isto.runOnUiThread(new Runnable() {
                            public void run() {
                                listaItens = itens;
                                estacionadoAdapter = new EstacionadoAdapter(isto, listaItens);
                                listaView.setAdapter(estacionadoAdapter);
                            }
                        });
                    } else {
                        Utils.Toast(res.getResponseMessage(), isto);
                        // A failed response shows the server message and closes the screen, while
                        // an exception keeps it open.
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
