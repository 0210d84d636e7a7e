/*
 * Registration form that collects a new user's name, email, phone and password twice, plus one
 * vehicle's plate and type. The phone field is prefilled from the device line number once READ_SMS
 * is granted, and name and email from intent extras. Cadastrar checks the fields in a fixed order
 * and toasts the first failure. When all checks pass, it sends the data through UsuarioRepositorio
 * on a worker thread. On success it stores the credentials in the repository's static login
 * fields, returns RESULT_OK and closes. Tipo is written only by the type picker and is read when
 * the form is submitted.
 */
package br.com.valnelor.lince.view.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.model.Resposta;
import br.com.valnelor.lince.model.Usuario;
import br.com.valnelor.lince.model.Veiculo;
import br.com.valnelor.lince.service.UsuarioRepositorio;
import br.com.valnelor.lince.util.Utils;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

public class Cadastrar extends BaseActivity  {

    /**
     * Tapping this field opens the type picker. Its text is only the shown label; the value
     * submitted comes from Tipo.
     */
    protected EditText opcoesTipo;

    /**
     * 0 means no type has been picked, and Cadastrar rejects that. Any other value is the 1-based
     * position chosen in the tipo_veiculo list.
     */
    protected int Tipo = 0;
    protected EditText campoPlaca;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastrar);

        ((TextView) findViewById(R.id.topo_titulo)).setText(R.string.title_activity_cadastrar);

        opcoesTipo = (EditText) findViewById(R.id.veiculo_tipo);
        opcoesTipo.setClickable(true);
        opcoesTipo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showOpcoesTipo();
            }
        });


        campoPlaca = (EditText) findViewById(R.id.veiculo_placa);
        // Pressing Done on the plate keyboard opens the type picker, so the user goes from plate
        // straight to type. Returning false leaves the action unconsumed, so the default handling
        // still runs.
        campoPlaca.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    showOpcoesTipo();
                }
                return false;
            }
        });


        // Extras are optional. Without them, name and email start empty.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){

            String nome = bundle.getString("Nome");
            String email = bundle.getString("Email");

            ((EditText)  findViewById(R.id.cadastro_nome)).setText(nome);
            ((EditText)  findViewById(R.id.cadastro_email)).setText(email);
        }

        checkPermissionTelefone();
    }

    /**
     * Prefilling the phone runs only in the granted callback. On denial the field is left for
     * manual entry. When a rationale would be shown, the pending request is cancelled instead.
     */
    private void checkPermissionTelefone(){
        // Check permissions first
        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                setDataTelefone();
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) { }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {

                token.cancelPermissionRequest();
            }
        };

        Dexter.checkPermission(permissionListener, Manifest.permission.READ_SMS);
    }

    /**
     * A null number, or one shorter than 13 characters, leaves the field unchanged. For example,
     * "+551112345678" (13 characters) becomes "(11) 1234-5678", and "+5511912345678" (14
     * characters) becomes "(11) 91234-5678". Any characters after the 14th are dropped.
     */
    private void setDataTelefone(){

        TelephonyManager tm;
        tm = (TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE);

        String telefone = tm.getLine1Number();
        // Skips the three-character prefix and formats as (DD) NNNN-NNNN or (DD) NNNNN-NNNN
        if(telefone != null && telefone.length() >= 13) {
            String telefoneFormatado;
            if(telefone.length() == 13)
                telefoneFormatado = "(" + telefone.substring(3, 5) + ") " + telefone.substring(5, 9) + "-" + telefone.substring(9, 13);
            else
                telefoneFormatado = "(" + telefone.substring(3, 5) + ") " + telefone.substring(5, 10) + "-" + telefone.substring(10, 14);
            ((EditText) findViewById(R.id.cadastro_telefone)).setText(telefoneFormatado);
        }
    }

    /**
     * Builds the user and vehicle fresh from the current field text on every call, so nothing from
     * an earlier attempt is reused.
     */
    public void Cadastrar(View view) {

        hideKeyboard();

        final Usuario user = new Usuario();
        final Veiculo veiculoSalvar = new Veiculo();

        user.setNome(((EditText) findViewById(R.id.cadastro_nome)).getText().toString());
        user.setEmail(((EditText) findViewById(R.id.cadastro_email)).getText().toString());
        user.setTelefone(((EditText) findViewById(R.id.cadastro_telefone)).getText().toString());
        user.setSenha(((EditText) findViewById(R.id.cadastro_senha)).getText().toString());
        user.setSenha2(((EditText) findViewById(R.id.cadastro_senha2)).getText().toString());

        veiculoSalvar.Placa = ((EditText) findViewById(R.id.veiculo_placa)).getText().toString();
        veiculoSalvar.Tipo = Tipo;

        // The checks run in order: name, email, phone, empty password, password shorter than 6
        // characters, password mismatch, empty plate, plate length, type. Only the first failing
        // check is reported. The phone rule removes spaces, parentheses and hyphens, then needs at
        // least 10 characters; "(11) 1234-5678" reduces to "1112345678" and passes. The plate must
        // be exactly 8 characters after trimming, such as "ABC-1234".
        if(user.getNome().equals(""))
            Utils.Toast("Você deve preencher o campo Nome",this);

        else if(user.getEmail().equals(""))
            Utils.Toast("Você deve preencher o campo Email",this);

        else if(user.getTelefone().replaceAll(" ","").replaceAll("\\(","").replaceAll("\\)","").replaceAll("-","").trim().equals("") || user.getTelefone().replaceAll(" ","").replaceAll("\\(","").replaceAll("\\)","").replaceAll("-","").trim().length() < 10)
            Utils.Toast("Você deve preencher o campo Telefone corretamente",this);

        else if(user.getSenha().equals(""))
            Utils.Toast("Você deve preencher o campo Senha",this);

        else if(user.getSenha().length() < 6)
            Utils.Toast("O campo senha precisar ter no mínimo 6 caracteres",this);

        else if(!user.getSenha().equals(user.getSenha2()))
            Utils.Toast("As duas senhas informadas não conferem",this);

        else if(veiculoSalvar.Placa.trim().equals(""))
            Utils.Toast("Você deve preencher o campo Placa",this);

        else if (veiculoSalvar.Placa.trim().length() != 8)
            Utils.Toast("Você deve preencher o campo Placa corretamente",this);


        else if(veiculoSalvar.Tipo == 0)
            Utils.Toast("Você deve preencher o campo Tipo do veículo",this);

        else {

            // The progress dialog is shown before the worker starts. The worker dismisses it on
            // both the success and the exception path.
            final ProgressDialog progDialog = Utils.Carregando("Cadastrando...",isto);

            Thread thread = new Thread(new Runnable() {

                public void run() {

                    try {
                        // The repository call runs off the UI thread. The dialog stays up until
                        // the call returns or throws.
                        Resposta res = UsuarioRepositorio.Cadastrar(user, veiculoSalvar);

                        progDialog.dismiss();

                        if(res.isSuccess()){


                            // The new credentials are copied into the repository's static login
                            // fields before the screen finishes. They are therefore already set
                            // when the caller receives RESULT_OK.
                            UsuarioRepositorio.LoginEmail = user.getEmail();
                            UsuarioRepositorio.LoginSenha = user.getSenha();

                            setResult(RESULT_OK);
                            finish();

                        }
                        else{
                            // On rejection the server's message is shown and the screen stays
                            // open, so the user can correct the form.
                            Utils.Toast(res.getResponseMessage(), isto);
                        }

                    }
                    catch (Exception e) {

                        progDialog.dismiss();

                        e.printStackTrace();
                        // Any exception shows an error dialog with the exception message and
                        // leaves the form open.
                        Utils.Erro(e.getMessage(), isto);

                    }
                }
            });

            thread.start();
        }
    }


    /**
     * Builds a dialog listing R.array.tipo_veiculo. A tap writes the label into the type field and
     * stores position + 1 in Tipo, so the first item gives 1 and 0 stays free for "not chosen".
     * The dialog then closes and the form scrolls to its bottom.
     */
    public void showOpcoesTipo(){

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(isto);

        ListView listview = new ListView(isto);
        LinearLayout layout = new LinearLayout(isto);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(listview);
        builder.setView(layout);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,  R.array.tipo_veiculo, android.R.layout.simple_list_item_1);

        listview.setAdapter(adapter);

        builder.setTitle("Selecione");
        final AlertDialog alert = builder.create();

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            public void onItemClick(AdapterView<?> adapter, View v, int position, long arg) {

                String tipo = adapter.getAdapter().getItem(position).toString();

                opcoesTipo.setText(tipo);

                Tipo = position + 1;

                alert.dismiss();

                final ScrollView scrollview = ((ScrollView) findViewById(R.id.scrollView));
                // post queues the scroll on the UI thread after the current work, which includes
                // the dialog dismissal.
                scrollview.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        });
        alert.show();
    }


    /**
     * Opens Texto with Tipo 1. showTermos2 below differs only in passing 3.
     */
    public void showTermos(View v){

        Intent i = new Intent(this,  Texto.class);
        Bundle b = new Bundle();
        b.putInt("Tipo", 1);
        i.putExtras(b);
        startActivity(i);
    }

    public void showTermos2(View v){

        Intent i = new Intent(this,  Texto.class);
        Bundle b = new Bundle();
        b.putInt("Tipo", 3);
        i.putExtras(b);
        startActivity(i);
    }
}
