/*
 * Collects the bank name, agency and account for the registration record held in the static
 * UsuarioRepositorioEstacionamento.UsuarioCadastro and submits that record. The bank field opens a
 * dialog listing the R.array.bancos entries. Continuar copies the three fields into the shared
 * record and stops at the first empty one. It then calls UsuarioRepositorioEstacionamento.Editar
 * on a worker thread behind a progress dialog. On success the user goes to Mapa; otherwise the
 * server message or the exception text is shown. The record must already exist when Continuar
 * runs, because its fields are assigned directly.
 */
package br.com.valnelor.lince.view.activity.garage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.model.Resposta;
import br.com.valnelor.lince.model.UsuarioGaragem;
import br.com.valnelor.lince.service.UsuarioRepositorioEstacionamento;
import br.com.valnelor.lince.util.Utils;
import br.com.valnelor.lince.view.activity.BaseActivity;
import br.com.valnelor.lince.view.activity.Mapa;
import br.com.valnelor.lince.view.activity.Texto;

public class CadastroBanco extends BaseActivity {

    private EditText opcoesBanco;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastrobanco);

        TextView titulo = (TextView) findViewById(R.id.topo_titulo);
        titulo.setText(R.string.title_activity_cadastrar);

        // The bank field acts as a button: tapping it opens the picker, whose choice is written
        // back into this same field and later read by Continuar.
        opcoesBanco = (EditText) findViewById(R.id.cadastro_banco);
        opcoesBanco.setClickable(true);
        opcoesBanco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOpcoesBanco();
            }
        });
    }

    public void Continuar(View view) {

        hideKeyboard();

        // The shared record is changed in place, so the typed values are stored on it even when a
        // check below fails and the method returns.
        UsuarioGaragem user = UsuarioRepositorioEstacionamento.UsuarioCadastro;
        user.Banco = ((EditText) findViewById(R.id.cadastro_banco)).getText().toString();
        user.Agencia = ((EditText) findViewById(R.id.cadastro_agencia)).getText().toString();
        user.Conta = ((EditText) findViewById(R.id.cadastro_conta)).getText().toString();

        // Checks run in field order and stop at the first empty one, showing its message; a value
        // made only of spaces is not empty and passes.
        if (user.Banco.equals("")) {
            Utils.Toast("Você deve preencher o campo Banco", this);
            return;
        }
        if (user.Agencia.equals("")) {
            Utils.Toast("Você deve preencher o campo Agência", this);
            return;
        }
        if (user.Conta.equals("")) {
            Utils.Toast("Você deve preencher o campo Conta", this);
            return;
        }
        UsuarioRepositorioEstacionamento.UsuarioCadastro = user;

        // The network call runs off the main thread, and the progress dialog is dismissed on both
        // the success path and the exception path before any message is shown.
        final ProgressDialog progDialog = Utils.Carregando("Cadastrando...", isto);
        new Thread(new Runnable() {
            public void run() {
                try
                {
                    //Envia o cadastro
                    Resposta res = UsuarioRepositorioEstacionamento.Editar(UsuarioRepositorioEstacionamento.UsuarioCadastro);

                    progDialog.dismiss();
                    if (res.isSuccess()) {
                        //Em caso de cadastro com sucesso volta para o mapa
                        Utils.Toast("Cadastro realizado com sucesso! Vamos analizar os seus dados e assim que ativado você poderá acessar nosso sistema!", isto);
                        Intent intent = new Intent(getApplicationContext(), Mapa.class);
                        // With CLEAR_TOP, if a Mapa instance is already in the task, the
                        // activities above it, this one included, are finished rather than left on
                        // the back stack.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                    } else {
                        Utils.Toast(res.getResponseMessage(), isto);
                    }

                }catch(Exception e){
                    progDialog.dismiss();
                    e.printStackTrace();
                    Utils.Erro(e.getMessage(), isto);
                }
            }
        }).start();
    }

    public void showOpcoesBanco(){
        AlertDialog.Builder builder = new AlertDialog.Builder(isto);


        ListView listview = new ListView(isto);
        LinearLayout layout = new LinearLayout(isto);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(listview);
        builder.setView(layout);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.bancos, android.R.layout.simple_list_item_1);
        listview.setAdapter(adapter);

        // Get the AlertDialog from create()
        builder.setTitle("Selecione");
        // The dialog is built before the click listener is set so the listener can capture it and
        // dismiss it once an item is picked.
        final AlertDialog alert = builder.create();
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
                String banco = adapter.getAdapter().getItem(position).toString();
                opcoesBanco.setText(banco);
                alert.dismiss();
            }
        });
        alert.show();

    }


    public void showTermos(View v) {
        // The two terms handlers differ only in the Tipo extra passed to Texto: 2 here and 3 in
        // showTermos2.
        Intent i = new Intent(this, Texto.class);
        Bundle b = new Bundle();
        b.putInt("Tipo", 2);

        i.putExtras(b);
        startActivity(i);

    }
    public void showTermos2(View v) {
        Intent i = new Intent(this, Texto.class);
        Bundle b = new Bundle();
        b.putInt("Tipo", 3);

        i.putExtras(b);
        startActivity(i);

    }
}
