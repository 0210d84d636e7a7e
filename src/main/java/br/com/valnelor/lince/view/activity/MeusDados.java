/*
 * Shows the logged-in user's profile and lets them edit name, email and phone, change the
 * password, or delete the account. Each action reads the form on the UI thread and runs its
 * UsuarioRepositorio call on a new background thread while the progress dialog from
 * Utils.Carregando is up. It then reports the Resposta message, and any view changes are posted
 * back through runOnUiThread. The profile loads once in onCreate, and the loaded Usuario is kept
 * in user for the runnable that fills the form.
 */
package br.com.valnelor.lince.view.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.model.Resposta;
import br.com.valnelor.lince.model.Usuario;
import br.com.valnelor.lince.service.UsuarioRepositorio;
import br.com.valnelor.lince.util.Utils;

import com.facebook.login.LoginManager;

public class MeusDados extends BaseActivity {
    /**
     * Assigned by pegarDados from the server response and read only inside the UI runnable that
     * copies it into the form.
     */
    protected Usuario user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meusdados);
        ((TextView) findViewById(R.id.topo_titulo)).setText(R.string.title_activity_meusdados);
        // In this class pegarDados is called only from onCreate, so the form is filled once per
        // creation rather than on every resume.
        pegarDados();
    }

    public void pegarDados() {
        final ProgressDialog progDialog = Utils.Carregando("Carregando dados...", isto);

        // The repository call runs off the UI thread; the dialog is dismissed on both the response
        // path and the exception path.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Resposta res = UsuarioRepositorio.meusDados();
                    progDialog.dismiss();
                    if (res.isSuccess()) {
                        // Built from the response's data object; the runnable below reads this
                        // field, so it must be assigned before that runnable is posted.
                        user = new Usuario(res.getDataObj());

                        isto.runOnUiThread(new Runnable() {
                            public void run() {
                                ((EditText) findViewById(R.id.cadastro_nome)).setText(user.getNome());
                                ((EditText) findViewById(R.id.cadastro_email)).setText(user.getEmail());
                                ((EditText) findViewById(R.id.cadastro_telefone)).setText(user.getTelefone());
                            }
                        });
                    } else {
                        // An unsuccessful response shows its message and closes the screen, since
                        // there is no profile to edit.
                        Utils.Toast(res.getResponseMessage(), isto);
                        finish();
                    }
                } catch (Exception e) {
                    progDialog.dismiss();
                    e.printStackTrace();
                    // An exception leaves the screen open and reports the exception message
                    // through Utils.Erro instead of closing it.
                    Utils.Erro(e.getMessage(), isto);
                }
            }
        }).start();
    }

    /**
     * Button handler that checks name, email and phone in that order and shows a toast for the
     * first one that fails; nothing is sent until all three pass.
     */
    public void actionEditar(View view) {
        hideKeyboard();
        final Usuario usuarioEditar = new Usuario();

        usuarioEditar.setNome(((EditText) findViewById(R.id.cadastro_nome)).getText().toString());
        usuarioEditar.setEmail(((EditText) findViewById(R.id.cadastro_email)).getText().toString());
        usuarioEditar.setTelefone(((EditText) findViewById(R.id.cadastro_telefone)).getText().toString());

        if (usuarioEditar.getNome().equals("")) {
            Utils.Toast("Você deve preencher o campo Nome", this);
        } else if (usuarioEditar.getEmail().equals("")) {
            Utils.Toast("Você deve preencher o campo Email", this);
        } else if (usuarioEditar.getTelefone().replaceAll(" ", "").replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("-", "").trim().equals("") || usuarioEditar.getTelefone().replaceAll(" ", "").replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("-", "").trim().length() < 10) {
            Utils.Toast("Você deve preencher o campo Telefone corretamente", this);
        } else {
            final ProgressDialog progDialog = Utils.Carregando("Salvando...", isto);

            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Only name, email and phone are set on usuarioEditar; the response
                        // message is shown whether or not the update succeeded.
                        Resposta res = UsuarioRepositorio.Editar(usuarioEditar);
                        progDialog.dismiss();

                        Utils.Toast(res.getResponseMessage(), isto);
                    } catch (Exception e) {
                        progDialog.dismiss();
                        e.printStackTrace();
                        Utils.Erro(e.getMessage(), isto);
                    }
                }
            }).start();
        }
    }

    public void actionAlterarSenha(View view) {
        hideKeyboard();

        final String SenhaAtual = ((EditText) findViewById(R.id.cadastro_senhaatual)).getText().toString();
        final String Senha = ((EditText) findViewById(R.id.cadastro_senha)).getText().toString();
        final String Senha2 = ((EditText) findViewById(R.id.cadastro_senha2)).getText().toString();

        // Only the new password and its confirmation are compared here; the current password goes
        // to AlterarSenha with no local check, together with both copies of the new one.
        if (!Senha.equals(Senha2)) {
            Utils.Toast("As duas senhas informadas não conferem!", this);
        } else {
            final ProgressDialog progDialog = Utils.Carregando("Alterando senha...", isto);

            new Thread(new Runnable() {
                public void run() {
                    try {
                        Resposta res = UsuarioRepositorio.AlterarSenha(SenhaAtual, Senha, Senha2);
                        progDialog.dismiss();
                        // The three password fields are cleared only on success, so after a
                        // failure the user can correct the entry without retyping everything.
                        if (res.isSuccess()) {
                            isto.runOnUiThread(new Runnable() {
                                public void run() {
                                    ((EditText) findViewById(R.id.cadastro_senhaatual)).setText("");
                                    ((EditText) findViewById(R.id.cadastro_senha)).setText("");
                                    ((EditText) findViewById(R.id.cadastro_senha2)).setText("");
                                }
                            });
                        }
                        Utils.Toast(res.getResponseMessage(), isto);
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
     * Asks for confirmation first; the removal request is made only when the positive button is
     * tapped.
     */
    public void actionRemover(View view) {
        hideKeyboard();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Deseja realmente remover sua conta? Esta é uma ação irreversível!")
                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final ProgressDialog progDialog = Utils.Carregando("Removendo...", isto);

                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Resposta res = UsuarioRepositorio.Remover();
                                    progDialog.dismiss();

                                    Utils.Toast(res.getResponseMessage(), isto);

                                    // Local cleanup and the return to Login happen only after a
                                    // successful removal; otherwise the user stays on this screen.
                                    if (res.isSuccess()) {
                                        // A failure to unregister the device token is logged and
                                        // ignored, so the local logout below still runs.
                                        try {
                                            UsuarioRepositorio.RemoverDevice(Utils.Token);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // Clears the stored user and ends the Facebook session
                                        // before opening Login and closing this screen.
                                        UsuarioRepositorio.clearUsuarioLogado();

                                        LoginManager.getInstance().logOut();
                                        Intent intent = new Intent(getApplicationContext(), Login.class);
                                        startActivity(intent);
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
                }).setNegativeButton("Não", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Declining just closes the dialog, and no request is sent.
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
