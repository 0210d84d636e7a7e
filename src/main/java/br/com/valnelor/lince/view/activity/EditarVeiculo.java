/*
 * Edits or deletes the vehicle held in UsuarioRepositorio.VeiculoEditando, which must be set
 * before this screen starts. The form is prefilled from that vehicle and uses the same plate and
 * type checks as registration. Saving sends a new Veiculo under the original ID. Removing asks for
 * confirmation first. Both calls run on worker threads; each toasts the server's message and
 * closes the screen only on success.
 */
package br.com.valnelor.lince.view.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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

public class EditarVeiculo extends BaseActivity {

    protected EditText opcoesTipo;

    /**
     * Starts as the vehicle's stored type, copied by pegarDados. The picker replaces it with
     * position + 1.
     */
    protected int Tipo = 0;
    protected EditText campoPlaca;
    /**
     * Supplies the ID for the save and remove calls. Saving builds a separate Veiculo and leaves
     * this one unchanged.
     */
    protected Veiculo veiculo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_veiculo);

        ((TextView) findViewById(R.id.topo_titulo)).setText(R.string.title_activity_editarveiculo);

        opcoesTipo = (EditText) findViewById(R.id.veiculo_tipo);
        opcoesTipo.setClickable(true);
        opcoesTipo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showOpcoesTipo();
            }
        });

        campoPlaca = (EditText) findViewById(R.id.veiculo_placa);
        // Pressing Done on the plate keyboard opens the type picker. Returning false does not
        // consume the action.
        campoPlaca.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    showOpcoesTipo();
                }
                return false;
            }
        });

        // Makes the remove button visible, so the vehicle can be deleted from this screen.
        findViewById(R.id.botao_remover).setVisibility(View.VISIBLE);

        pegarDados();
    }

    /**
     * Copies the shared vehicle into this screen's fields. If VeiculoEditando is null, the first
     * field access throws.
     */
    public void pegarDados() {
        veiculo = UsuarioRepositorio.VeiculoEditando;

        ((EditText)  findViewById(R.id.veiculo_placa)).setText(veiculo.Placa);
        ((EditText) findViewById(R.id.veiculo_tipo)).setText(veiculo.getTipoTexto());
        // Keeps Tipo in step with the shown label, so saving without opening the picker re-sends
        // the stored type. A stored 0 fails the type check in actionSalvar.
        Tipo = veiculo.Tipo;

    }

    /**
     * Only the "Sim" button of the confirmation dialog starts the removal request. "Não" just
     * closes the dialog.
     */
    public void actionRemover(View view){

        hideKeyboard();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Deseja realmente remover este veículo?")
                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        final ProgressDialog progDialog = Utils.Carregando("Removendo...",isto);

                        Thread thread = new Thread(new Runnable() {

                            public void run() {

                                try {
                                    // The vehicle is removed by ID alone. The field values play no
                                    // part.
                                    Resposta res = UsuarioRepositorio.RemoverVeiculo(veiculo.ID);

                                    progDialog.dismiss();

                                    // The message is toasted whatever the outcome. The screen
                                    // closes only when the response reports success.
                                    Utils.Toast(res.getResponseMessage(), isto);

                                    if(res.isSuccess())
                                        finish();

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
                })
                .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * The checks run in order: empty plate, plate not exactly 8 characters after trimming, type
     * still 0. The first failure is toasted. Otherwise the new data is sent under the edited
     * vehicle's ID.
     */
    public void actionSalvar(View view){

        hideKeyboard();
        final Veiculo veiculoSalvar = new Veiculo();

        veiculoSalvar.Placa = ((EditText) findViewById(R.id.veiculo_placa)).getText().toString();
        veiculoSalvar.Tipo = Tipo;

        if(veiculoSalvar.Placa.trim().equals(""))
            Utils.Toast("Você deve preencher o campo Placa",this);

        else if (veiculoSalvar.Placa.trim().length() != 8)
            Utils.Toast("Você deve preencher o campo Placa corretamente",this);


        else if(veiculoSalvar.Tipo == 0)
            Utils.Toast("Você deve preencher o campo Tipo do veículo",this);

        else {

            final ProgressDialog progDialog = Utils.Carregando("Salvando...",isto);

            Thread thread = new Thread(new Runnable() {

                public void run() {

                    try {
                        Resposta res = UsuarioRepositorio.EditarVeiculo(veiculo.ID, veiculoSalvar);

                        progDialog.dismiss();

                        Utils.Toast(res.getResponseMessage(), isto);

                        if(res.isSuccess())
                            finish();

                    }
                    catch (Exception e) {

                        // The progress dialog is dismissed on the exception path too, then the
                        // error message is shown.
                        progDialog.dismiss();

                        e.printStackTrace();
                        Utils.Erro(e.getMessage(), isto);

                    }
                }
            });

            thread.start();
        }
    }

    /**
     * Same picker as registration: a tap stores the label in the field and position + 1 in Tipo,
     * so the third item gives 3. Unlike registration, it does not scroll afterwards.
     */
    public void showOpcoesTipo() {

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

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapter, View v, int position, long arg) {

                String tipo = adapter.getAdapter().getItem(position).toString();

                opcoesTipo.setText(tipo);


                Tipo = position + 1;

                alert.dismiss();

            }
        });
        alert.show();
    }
}
