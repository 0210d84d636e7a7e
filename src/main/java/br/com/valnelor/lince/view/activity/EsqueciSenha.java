/*
 * Password reset request screen. It reads an email and sends it through
 * UsuarioRepositorio.EsqueciSenha on a worker thread, behind a progress dialog. On success it
 * toasts the server message and closes; otherwise an error dialog appears and the screen stays
 * open.
 */
package br.com.valnelor.lince.view.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.model.Resposta;
import br.com.valnelor.lince.service.UsuarioRepositorio;
import br.com.valnelor.lince.util.Utils;

public class EsqueciSenha extends BaseActivity  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_esquecisenha);
    }

    public void actionLogin(View view){

        hideKeyboard();

        final String Email = ((EditText) findViewById(R.id.login_email)).getText().toString();

        // Only an empty string is rejected here. A value of only spaces passes and is sent
        // unchanged.
        if(Email.equals(""))
            Utils.Erro("Você deve informar o seu email!", isto);
        else {

            final ProgressDialog progDialog = Utils.Carregando("Enviando...",isto);

            Thread thread = new Thread(new Runnable() {

                public void run() {

                    try {
                        Resposta res = UsuarioRepositorio.EsqueciSenha(Email);

                        progDialog.dismiss();
                        // Success and failure both show the server's message: success as a toast,
                        // failure as an error dialog.
                        if(res.isSuccess()){
                            Utils.Toast(res.getResponseMessage(), isto);
                            finish();
                        }
                        else{
                            Utils.Erro(res.getResponseMessage(), isto);
                        }

                    }
                    catch (Exception e) {

                        progDialog.dismiss();

                        e.printStackTrace();
                        Utils.Erro(e.getMessage(), isto);

                    }
                }
            });

            thread.start();
        }
    }

}
