/*
 * Loads the garage data into the static UsuarioRepositorioEstacionamento.UsuarioCadastro field on
 * create, and offers buttons that open the screens for editing personal data, address, parking and
 * bank. The load and the account cancel each run on a new Thread behind a progress dialog, and
 * that dialog is dismissed before the result is handled. A refused load closes the screen. A
 * confirmed cancel that succeeds sets the logged user's tipoEstacionamento to 0 and closes the
 * screen as well.
 */
package br.com.valnelor.lince.view.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.model.Resposta;
import br.com.valnelor.lince.model.Usuario;
import br.com.valnelor.lince.model.UsuarioGaragem;
import br.com.valnelor.lince.service.UsuarioRepositorio;
import br.com.valnelor.lince.service.UsuarioRepositorioEstacionamento;
import br.com.valnelor.lince.util.Utils;
import br.com.valnelor.lince.view.activity.garage.EditarBanco;
import br.com.valnelor.lince.view.activity.garage.EditarEndereco;
import br.com.valnelor.lince.view.activity.garage.EditarEstacionamento;

/**
 * Classe ListaMeusDados
 * Lista com os dados do usuário (Meus dados, endereço, estacionamento e banco)
 */
public class ListaMeusDados extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listameusdados);

        TextView topoTitulo = (TextView) findViewById(R.id.topo_titulo);
        // The title is set in code on the layout's topo_titulo view.
        topoTitulo.setText("Garagem");

        // Runs the same load as Home.pegarDados, so the screen that loads last decides what
        // UsuarioCadastro holds.
        pegarDados();
    }

    public void pegarDados() {
        ProgressDialog progDialog = Utils.Carregando("Carregando dados...", isto);

        Thread Tload = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Resposta res;
                    res = UsuarioRepositorioEstacionamento.meusDados();

                    // Dismissed before the result is checked, so the dialog closes on success and
                    // on refusal alike.
                    progDialog.dismiss();
                    if (res.isSuccess()) {
                        UsuarioRepositorioEstacionamento.UsuarioCadastro = new UsuarioGaragem(res.getDataObj());
                    } else {
                        Utils.Toast(res.getResponseMessage(), isto);
                        // A refused load shows the server message and then closes this screen.
                        finish();
                    }
                } catch (Exception e) {
                    progDialog.dismiss();
                    e.printStackTrace();
                    // The dialog was already dismissed above, so only the error is left on screen.
                    Utils.Erro(e.getMessage(), isto);
                }
            }
        });
        Tload.start();
    }

    public void EditarDados(View v) {
        Intent meuIntent = new Intent(this, MeusDados.class);
        // The edit screens are started without a request code, and this class loads data only in
        // onCreate, so returning from them triggers no reload here.
        startActivity(meuIntent);
    }

    public void EditarEndereco(View v) {
        Intent meuIntent = new Intent(this, EditarEndereco.class);
        startActivity(meuIntent);
    }

    public void EditarEstacionamento(View v) {
        Intent meuIntent = new Intent(this, EditarEstacionamento.class);
        startActivity(meuIntent);
    }

    public void EditarBanco(View v) {
        Intent meuIntent = new Intent(this, EditarBanco.class);
        startActivity(meuIntent);
    }

    public void CancelarContaGaragem(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Deseja realmente cancelar sua conta de garagem?")
                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // The confirmation dialog is dismissed before actionCancelar opens its own
                        // progress dialog.
                        actionCancelar();
                    }
                })
                .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Cancels the garage account. On success, it resets tipoEstacionamento to 0 on the logged
     * user, stores the user back and closes the screen. On refusal, it shows the server message.
     * An exception is shown in an error dialog.
     */
    public void actionCancelar() {
        final ProgressDialog progress = Utils.Carregando("Aguarde...", this);

        Thread Tcreate = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Resposta Res = UsuarioRepositorioEstacionamento.cancelarContaGaragem();

                    progress.dismiss();
                    if (Res.isSuccess()) {
                        Utils.Toast(Res.getResponseMessage(), isto);

                        // Read, change and store back: only tipoEstacionamento changes on the
                        // logged user.
                        Usuario user = UsuarioRepositorio.getUsuarioLogado();
                        user.setTipoEstacionamento(0);
                        UsuarioRepositorio.setUsuarioLogado(user);

                        finish();
                    } else
                        Utils.Toast(Res.getResponseMessage(), isto);
                } catch (Exception e) {
                    progress.dismiss();
                    e.printStackTrace();
                    Utils.Erro(e.getMessage(), isto);
                }
            }
        });
        Tcreate.start();
    }
}
