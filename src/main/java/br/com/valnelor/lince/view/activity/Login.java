/*
 * Signs the user in by one of two routes: email and password, or a Facebook login. Both routes
 * send the credentials plus Utils.Token through UsuarioRepositorio. On success they store the
 * logged user and, when present, the card, then open Mapa. On the Facebook route, the SDK callback
 * triggers a Graph request for id, name and email, whose result becomes the Usuario passed to
 * LogarFacebook. Cadastrar is started for result under USUARIO_CADASTRADO, and a successful
 * registration leads to an automatic password login in onActivityResult.
 */
package br.com.valnelor.lince.view.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.model.Cartao;
import br.com.valnelor.lince.model.Resposta;
import br.com.valnelor.lince.model.Usuario;
import br.com.valnelor.lince.service.UsuarioRepositorio;
import br.com.valnelor.lince.util.Utils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Classe Login
 * Validar credenciais do usuário e logar o sistema.
 */
public class Login extends BaseActivity {
    private CallbackManager callbackManager;
    private LoginButton loginButton;
    /**
     * Request code for the Cadastrar screen, used by actionCadastrar and LogarFacebook;
     * onActivityResult matches on it.
     */
    static final int USUARIO_CADASTRADO = 10;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with Calligraphy so that inflated text views get the fonts it is
        // configured with.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Must exist before registerCallback below; onActivityResult passes every result to it so
        // that the login button's callback fires.
        callbackManager = CallbackManager.Factory.create();

        loginButton = (LoginButton) findViewById(R.id.login_facebook);
        List<String> permissions = new ArrayList<String>();
        // Without the email permission the Graph response has no email key, and optString then
        // yields an empty string for it.
        permissions.add("email");

        loginButton.setReadPermissions(permissions);
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {

                // Once the SDK reports success, a Graph me request fetches the profile, and its
                // completion builds the Usuario that LogarFacebook sends.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                Profile.getCurrentProfile();
                                Usuario user = new Usuario();

                                // optString returns an empty string for a missing key, so absent
                                // fields become empty strings rather than throwing.
                                user.setNome(object.optString("name"));
                                user.setEmail(object.optString("email"));
                                user.setFacebookID(object.optString("id"));
                                user.setFacebookToken(loginResult.getAccessToken().getToken());

                                LogarFacebook(user);
                            }
                        });
                Bundle parameters = new Bundle();
                // Limits the response to the three keys read in onCompleted.
                parameters.putString("fields", "id,name,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Utils.Toast("Login pelo facebook cancelado!", isto);
            }

            @Override
            public void onError(FacebookException exception) {
                Utils.Toast(exception.getMessage(), isto);
            }
        });

    }

    /**
     * Fills the two fields with fixed test credentials but does not submit them.
     */
    public void setLogin(View view) {
        ((EditText) findViewById(R.id.login_email)).setText("usuario.teste@exemplo.example");
        ((EditText) findViewById(R.id.login_senha)).setText("SENHA_DE_TESTE");
    }

    public void actionLogin(View view) {
        hideKeyboard();
        String Email, Senha;

        Email = ((EditText) findViewById(R.id.login_email)).getText().toString();
        Senha = ((EditText) findViewById(R.id.login_senha)).getText().toString();

        // Only an empty field is rejected; a value made of spaces passes and goes to the server.
        if (Email.equals("")) {
            Utils.Erro("Você deve informar o seu email!", isto);
        } else if (Senha.equals("")) {
            Utils.Erro("Você deve informar a sua senha!", isto);
        } else {
            Logar(Email, Senha);
        }
    }

    public void actionCadastrar(View view) {
        Intent meuIntent = new Intent(this, Cadastrar.class);
        startActivityForResult(meuIntent, USUARIO_CADASTRADO);
    }

    protected void Logar(final String Email, final String Senha) {
        final ProgressDialog progDialog = Utils.Carregando("Logando...", isto);

        Thread Tlogin = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Resposta res;
                    res = UsuarioRepositorio.Logar(Email, Senha, Utils.Token);
                    // Dismissed before the result is read, and again in the catch, so the dialog
                    // closes on every outcome.
                    progDialog.dismiss();

                    if (res.isSuccess()) {
                        Usuario User = new Usuario(res.getDataObj());
                        UsuarioRepositorio.setUsuarioLogado(User);


                        // Built from the same data object as the user; the card is stored only
                        // when its Token is not empty.
                        Cartao cartao = new Cartao(res.getDataObj());
                        if (!cartao.Token.equals(""))
                            UsuarioRepositorio.storeCartao(cartao);


                        Intent meuIntent = new Intent(Login.this, Mapa.class);
                        startActivity(meuIntent);
                        // finish after starting Mapa keeps Login off the back stack, so Back from
                        // the map does not return here.
                        finish();
                    } else {
                        Utils.Erro(res.getResponseMessage(), isto);
                    }
                } catch (Exception e) {
                    progDialog.dismiss();
                    e.printStackTrace();
                    Utils.Erro(e.getMessage(), isto);
                }
            }
        });
        Tlogin.start();
    }

    protected void LogarFacebook(final Usuario user) {
        final ProgressDialog progDialog = Utils.Carregando("Logando...", isto);

        Thread Tlogin = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Resposta res;
                    res = UsuarioRepositorio.LogarFacebook(user, Utils.Token);
                    progDialog.dismiss();

                    if (res.isSuccess()) {
                        Usuario User = new Usuario(res.getDataObj());
                        UsuarioRepositorio.setUsuarioLogado(User);


                        Cartao cartao = new Cartao(res.getDataObj());
                        if (!cartao.Token.equals(""))
                            UsuarioRepositorio.storeCartao(cartao);


                        Intent meuIntent = new Intent(Login.this, Mapa.class);
                        startActivity(meuIntent);
                        finish();
                    } else if(res.getResponseCode() == 10) {
                        Intent i = new Intent(Login.this, Cadastrar.class);

                        Bundle b = new Bundle();
                        b.putString("Nome", user.getNome());
                        b.putString("Email", user.getEmail());

                        i.putExtras(b);
                        // Login stays open, so a successful registration comes back through
                        // onActivityResult.
                        startActivityForResult(i, USUARIO_CADASTRADO);
                    } else {
                        Utils.Erro(res.getResponseMessage(), isto);
                    }
                } catch (Exception e) {
                    progDialog.dismiss();
                    e.printStackTrace();
                    Utils.Erro(e.getMessage(), isto);
                }
            }
        });
        Tlogin.start();
    }

    public void EsqueciSenha(View v) {
        Intent meuIntent = new Intent(this, EsqueciSenha.class);
        startActivity(meuIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded first for every request code, because the Facebook button's result also
        // arrives here and must reach the SDK.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == USUARIO_CADASTRADO && resultCode == Activity.RESULT_OK) {
            // Only RESULT_OK from Cadastrar reaches this line; it logs in with the credentials
            // held in UsuarioRepositorio.LoginEmail and LoginSenha.
            Logar(UsuarioRepositorio.LoginEmail, UsuarioRepositorio.LoginSenha);
        }
    }
}
