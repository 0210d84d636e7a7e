/*
 * Edits the stored parking garage record. The form is filled from the repository's current record,
 * and dialogs set the times, days and state. A postal code lookup fills the address, an address
 * lookup moves the map marker, and Continuar sends the edited record to the server. The field user
 * refers to the repository's current record, and Latitude and Longitude are shared by
 * populateDados, LocalizarEndereco, onMapReady and Continuar. Network calls run on new threads and
 * hand screen updates back through runOnUiThread. verificarCampos must run before the address
 * lookup or the save, because it copies the form into user.
 */
package br.com.valnelor.lince.view.activity.garage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.custom.CustomScrollView;
import br.com.valnelor.lince.custom.MascaraDocumento;
import br.com.valnelor.lince.custom.ValorWatcher;
import br.com.valnelor.lince.model.Resposta;
import br.com.valnelor.lince.model.UsuarioGaragem;
import br.com.valnelor.lince.service.UsuarioRepositorioEstacionamento;
import br.com.valnelor.lince.util.Utils;
import br.com.valnelor.lince.view.activity.BaseActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.NumberFormat;

import org.json.JSONObject;

public class EditarEstacionamento extends BaseActivity implements OnMapReadyCallback {

    int TipoEstacionamento = 2;
    LinearLayout camposGaragem = null;
    EditText campoValorMensal = null;
    EditText campoCPF = null;

    EditText campoHorarioDe = null;
    EditText campoHorarioAte = null;
    EditText campoDiaDe = null;
    EditText campoDiaAte = null;

    private EditText opcoesEstado;
    private String Estado = "";

    public GoogleMap gmap;
    public MapFragment mapFragment;
    public Marker meuLocal;
    /**
     * These are the working coordinates of the marker. populateDados replaces these starting
     * values with the stored ones, and a successful address lookup overwrites them. Continuar
     * writes them back to user as strings.
     */
    double Latitude = -17.056785, Longitude = -45.351562;

    /**
     * This is the same object as UsuarioRepositorioEstacionamento.UsuarioCadastro, assigned in
     * populateDados, so every field write made in verificarCampos is visible through that static
     * reference straight away.
     */
    private UsuarioGaragem user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editarvaga);

        TextView titulo_topo = (TextView) findViewById(R.id.topo_titulo);
        titulo_topo.setText("Editar dados da garagem");

        Button botaoSalvar = (Button) findViewById(R.id.botaoSalvar);
        botaoSalvar.setText("Salvar");

        camposGaragem = (LinearLayout) findViewById(R.id.campos_garagem);
        campoValorMensal = (EditText) findViewById(R.id.cadastro_valor_mensal);
        campoCPF = (EditText) findViewById(R.id.cadastro_cpf);
        // The mask and value watchers are attached before populateDados runs, so the stored CPF
        // and value also pass through them when setText loads them.
        campoCPF.addTextChangedListener(MascaraDocumento.insert("###.###.###-##", campoCPF));
        campoValorMensal.addTextChangedListener(new ValorWatcher(campoValorMensal));

        campoHorarioDe = (EditText) findViewById(R.id.cadastro_horario_de);
        campoHorarioAte = (EditText) findViewById(R.id.cadastro_horario_ate);
        campoHorarioDe.setClickable(true);
        campoHorarioDe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogTime(campoHorarioDe);
            }
        });
        campoHorarioAte.setClickable(true);
        campoHorarioAte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogTime(campoHorarioAte);
            }
        });

        campoDiaDe = (EditText) findViewById(R.id.cadastro_dias_de);
        campoDiaAte = (EditText) findViewById(R.id.cadastro_dias_ate);
        campoDiaDe.setClickable(true);
        campoDiaDe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFiltroDias(campoDiaDe);
            }
        });
        campoDiaAte.setClickable(true);
        campoDiaAte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFiltroDias(campoDiaAte);
            }
        });

        opcoesEstado = (EditText) findViewById(R.id.cadastro_estado);
        opcoesEstado.setClickable(true);
        opcoesEstado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOpcoesEstado();
            }
        });

        // This local variable hides the mapFragment field, which stays null. The map reference the
        // rest of the class uses is gmap, set in onMapReady.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        CustomScrollView c = (CustomScrollView)findViewById(R.id.customscroll);
        c.addInterceptScrollView(findViewById(R.id.map));

        EditText campocep = (EditText) findViewById(R.id.cadastro_cep);

        campocep.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The lookup is triggered when the CEP field loses focus, not on each keystroke.
                if (hasFocus == false) {
                    LocalizarCEP(((EditText) findViewById(R.id.cadastro_cep)).getText().toString());
                }
            }
        });

        populateDados();
    }

    public void LocalizarCEP(final String CEP) {
        // Only a code with eight characters after trimming and removing hyphens is looked up. For
        // example, "01310-100" becomes "01310100", which has length 8. Any other length does
        // nothing.
        if (CEP.trim().replace("-", "").length() == 8)
        {
            final ProgressDialog progDialog = Utils.Carregando("Pesquisando CEP...", isto);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // This is a blocking network call, which is why it runs on a new thread. The
                    // result is then applied on the UI thread.
                    final JSONObject end = UsuarioRepositorioEstacionamento.getCEPEndereco(CEP);
                    progDialog.dismiss();
                    // An "erro" key in the response means the code was not found. Otherwise the
                    // keys logradouro, bairro, localidade and uf fill the address, district, city
                    // and state fields.
                    if (end.has("erro")) {
                        isto.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(isto, "CEP não encontrado! Por favor confira o CEP informado ou verifique no site dos correios.", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                                toast.show();
                            }
                        });
                    } else {
                        isto.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((EditText) findViewById(R.id.cadastro_endereco)).setText(end.optString("logradouro"));
                                ((EditText) findViewById(R.id.cadastro_bairro)).setText(end.optString("bairro"));
                                ((EditText) findViewById(R.id.cadastro_cidade)).setText(end.optString("localidade"));
                                ((EditText) findViewById(R.id.cadastro_estado)).setText(end.optString("uf"));
                                // The upper-cased state is also kept in Estado, the same field
                                // that the state picker writes.
                                Estado = end.optString("uf").toUpperCase();
                                // The keyboard is forced visible only if the number field actually
                                // took focus, so the user can type the house number next.
                                if (findViewById(R.id.cadastro_numero).requestFocus()) {
                                    getWindow().setSoftInputMode(
                                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    public void LocalizarEndereco(View view) {
        // verificarCampos copies the form into user and shows a message on the first invalid
        // field. Because of this, getEnderecoCompleto works on the values currently on screen.
        if (verificarCampos()) {
            final ProgressDialog progDialog = Utils.Carregando("Pesquisando endereço...", isto);
            new Thread(new Runnable() {
                public void run() {
                    final LatLng pos = UsuarioRepositorioEstacionamento.getLatitudeLongitude(user.getEnderecoCompleto());
                    progDialog.dismiss();
                    // A null result means the address could not be placed. The coordinates and
                    // marker are then left unchanged.
                    if (pos == null) {
                        Utils.Toast("Endereço inválido!", isto);
                    } else {
                        isto.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Latitude = pos.latitude;
                                Longitude = pos.longitude;
                                // meuLocal and gmap are set in onMapReady; before the map has
                                // loaded only the coordinates are kept.
                                if (gmap != null) {
                                    meuLocal.setPosition(pos);
                                    CameraUpdate cam = CameraUpdateFactory.newLatLngZoom(meuLocal.getPosition(), 13);
                                    gmap.animateCamera(cam);
                                }
                                // The scroll is queued on the UI thread's message queue, so it
                                // runs after the current task. It brings the bottom of the save
                                // button into view.
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        findViewById(R.id.customscroll).scrollTo(0, findViewById(R.id.botaoSalvar).getBottom());
                                    }
                                });
                            }
                        });
                    }
                }
            }).start();
        }
    }

    public void populateDados() {
        // The record's field values are used as stored. The text fields get them directly, and the
        // coordinates are parsed as numbers.
        user = UsuarioRepositorioEstacionamento.UsuarioCadastro;

        ((EditText)findViewById(R.id.cadastro_endereco)).setText(user.Endereco);
        ((EditText)findViewById(R.id.cadastro_numero)).setText(user.Numero);
        ((EditText)findViewById(R.id.cadastro_complemento)).setText(user.Complemento);
        ((EditText)findViewById(R.id.cadastro_bairro)).setText(user.Bairro);
        ((EditText)findViewById(R.id.cadastro_cidade)).setText(user.Cidade);
        ((EditText)findViewById(R.id.cadastro_estado)).setText(user.Estado);
        ((EditText)findViewById(R.id.cadastro_cep)).setText(user.CEP);

        // The coordinates are stored as strings. They are parsed here so that the map, once ready,
        // opens at the saved position.
        Latitude = Double.parseDouble(user.Latitude);
        Longitude = Double.parseDouble(user.Longitude);

        // The value is formatted as currency in the device's default locale. campoToDouble
        // reverses the thousands dot and decimal comma of such text.
        NumberFormat formatador = NumberFormat.getCurrencyInstance();

        ((EditText) findViewById(R.id.cadastro_valor_mensal)).setText(formatador.format(user.ValorGaragem));
        ((EditText) findViewById(R.id.cadastro_horario_de)).setText(user.HorarioDe);
        ((EditText) findViewById(R.id.cadastro_horario_ate)).setText(user.HorarioAte);
        ((EditText) findViewById(R.id.cadastro_dias_de)).setText(user.DiaDe);
        ((EditText) findViewById(R.id.cadastro_dias_ate)).setText(user.DiaAte);
        ((EditText) findViewById(R.id.cadastro_cpf)).setText(user.Documento);
    }

    public Double campoToDouble(String valor) {
        // The text "R$1.234,56" loses its dots to give "R$1234,56". The comma becomes a point to
        // give "R$1234.56", and the prefix is removed to give "1234.56", which parses to 1234.56.
        String s = valor.replaceAll("\\.", "").replaceAll(",", ".").replace("R$", "");
        Double val = 0.0;
        try {
            // Text that will not parse leaves the result at 0.0. verificarCampos then rejects 0.0
            // as a missing value.
            val = Double.parseDouble(s);
        } catch (Exception e) {

        }

        return val;
    }

    public boolean verificarCampos() {
        this.hideKeyboard();

        // The type is always set to 2 here, so the block of CPF, value, time and day checks below
        // always runs.
        user.TipoEstacionamento = 2;

        String cpf = campoCPF.getText().toString();

        user.HorarioDe = campoHorarioDe.getText().toString();
        user.HorarioAte = campoHorarioAte.getText().toString();
        user.DiaDe = campoDiaDe.getText().toString();
        user.DiaAte = campoDiaAte.getText().toString();

        user.Endereco = ((EditText)findViewById(R.id.cadastro_endereco)).getText().toString();
        user.Numero = ((EditText)findViewById(R.id.cadastro_numero)).getText().toString();
        user.Complemento = ((EditText)findViewById(R.id.cadastro_complemento)).getText().toString();
        user.Bairro = ((EditText)findViewById(R.id.cadastro_bairro)).getText().toString();
        user.Cidade = ((EditText)findViewById(R.id.cadastro_cidade)).getText().toString();
        user.Estado = ((EditText)findViewById(R.id.cadastro_estado)).getText().toString();
        user.CEP = ((EditText)findViewById(R.id.cadastro_cep)).getText().toString();

        try {
            user.ValorGaragem = campoToDouble(campoValorMensal.getText().toString());
        } catch (Exception e) {}

        // The checks run in a fixed order. The first failure shows one message and returns false,
        // so later fields are not checked. Values already copied into user stay there.
        if(user.TipoEstacionamento == 2) {

            if(!Utils.validacpf(cpf)) {
                Utils.Toast("Você deve preencher o campo CPF corretamente", this);
                return false;
            }

            // The comparison is against exactly zero, which covers both an empty field and
            // unparsable text.
            if(user.ValorGaragem == 0) {
                Utils.Toast("Você deve informar o valor para o aluguel de sua garagem!", this);
                return false;
            }

            if(user.HorarioDe.equals("") || user.HorarioAte.equals("")) {
                Utils.Toast("Você deve informar o horário em que a garagem está liberada!", this);
                return false;
            }

            if(user.DiaDe.equals("") || user.DiaAte.equals("")) {
                Utils.Toast("Você deve informar os dias em que a garagem está liberada!", this);
                return false;
            }

            // The CPF is stored on the record only after all the checks in this block have passed.
            user.Documento = cpf;

        }

        // An empty string is the only case that fails these checks. Text made only of spaces
        // passes.
        if(user.CEP.equals(""))
        {
            Utils.Toast("Você deve preencher o campo CEP", this);
            return false;
        }

        if(user.Endereco.equals("")) {
            Utils.Toast("Você deve preencher o campo Logradouro", this);
            return false;
        }

        if(user.Bairro.equals("")) {
            Utils.Toast("Você deve preencher o campo Bairro", this);
            return false;
        }

        if(user.Cidade.equals("")) {
            Utils.Toast("Você deve preencher o campo Cidade", this);
            return false;
        }

        if(user.Estado.equals("")) {
            Utils.Toast("Você deve preencher o campo Estado", this);
            return false;
        }

        return true;

    }

    public void Continuar(View view) {

        if(verificarCampos()) {

            // The coordinates are written to user only after validation passes. They are either
            // the ones loaded in populateDados or the result of the last successful address
            // lookup.
            user.Latitude = String.valueOf(Latitude);
            user.Longitude = String.valueOf(Longitude);

            final ProgressDialog progDialog = Utils.Carregando("Salvando...", isto);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Editar is a blocking call, so it runs off the UI thread.
                        Resposta res = UsuarioRepositorioEstacionamento.Editar(user);
                        progDialog.dismiss();
                        // A refusal is shown like an error, and the screen stays.
                        if (!res.isSuccess()) throw new Exception(res.getResponseMessage());
                        // A refused edit throws with the server's message. The catch block then
                        // closes the dialog and shows that message, and the screen stays open.
                        Utils.Toast("Dados editados com sucesso!", isto);
                        // Reassigned only when the server accepts the edit; on failure the
                        // dialog is closed and the message shown instead.
                        UsuarioRepositorioEstacionamento.UsuarioCadastro = user;
                        // The activity closes only after a successful save.
                        finish();

                    } catch(Exception e) {
                        progDialog.dismiss();
                        e.printStackTrace();
                        Utils.Erro(e.getMessage(), isto);
                    }
                }
            }).start();

        }

    }

    public void showDialogTime(final EditText campo) {
        int hour = 8;
        int minute = 0;

        String valorAtual = campo.getText().toString();
        // A non-empty field is expected to hold "HH:mm". For example, "07:30" opens the picker at
        // 7 and 30. An empty field opens it at 8:00.
        if(!valorAtual.equals("")) {
            String[] opa = valorAtual.split(":");
            hour = Integer.parseInt(opa[0]);
            minute = Integer.parseInt(opa[1]);
        }

        TimePickerDialog mTimePicker;
        // The final true selects the 24-hour picker, so selectedHour ranges from 0 to 23.
        mTimePicker = new TimePickerDialog(isto, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                String hour, min;
                // Both parts are padded to two digits. Choosing 7:05 writes "07:05", which
                // showDialogTime can parse again the next time the field is clicked.
                if(selectedHour < 10) hour = "0"+selectedHour;
                else hour = ""+selectedHour;
                if(selectedMinute < 10) min = "0"+selectedMinute;
                else min = ""+selectedMinute;
                campo.setText(hour +":"+min);
            }
        }, hour, minute, true);
        mTimePicker.setTitle("Selecione a hora");
        mTimePicker.show();
    }

    public void showFiltroDias(final EditText campo) {

        final Dialog d = new Dialog(this);
        d.setTitle("Selecione o dia");
        d.setContentView(R.layout.item_dialog);
        Button b1 = (Button) d.findViewById(R.id.button1);
        final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
        // The picker's indices run from 0 to length minus 1 and map one-to-one onto the day names
        // in the dias array. Its displayed text is the entries of that array.
        final String[] strings = getResources().getStringArray(R.array.dias);
        np.setMinValue(0);
        np.setMaxValue(strings.length - 1);
        np.setDisplayedValues(strings);
        // The picker always starts at the first day, whatever the field currently holds.
        np.setValue(0);
        // Blocking descendant focus stops the picker's inner text field from taking keyboard
        // input, so a day can only be chosen by scrolling.
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // With wrapping off, scrolling stops at the first and last day instead of cycling.
        np.setWrapSelectorWheel(false);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen name is copied into the field only when the button is pressed.
                // Dismissing the dialog another way leaves the field unchanged.
                String dia = strings[np.getValue()];
                campo.setText(dia);
                d.dismiss();
            }
        });
        d.show();
    }

    @Override
    public void onMapReady(GoogleMap map) {

        // The map opens at the coordinates held when the map becomes ready, at zoom 13. Until then
        // gmap and meuLocal stay null, which LocalizarEndereco checks for.
        LatLng posicao = new LatLng(Latitude, Longitude);
        this.gmap = map;
        map.setMyLocationEnabled(false);

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(posicao, 13));

        // meuLocal is the marker that a successful address lookup moves later.
        meuLocal = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.image_marker_eu))
                .title("Meu Local").position(posicao));
    }

    public void showOpcoesEstado() {
        AlertDialog.Builder builder = new AlertDialog.Builder(isto);
        final ListView listview = new ListView(isto);

        LinearLayout layout = new LinearLayout(isto);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(listview);
        builder.setView(layout);

        // The state names come from the estados array resource, shown one per row.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.estados, android.R.layout.simple_list_item_1);
        listview.setAdapter(adapter);

        builder.setTitle("Selecione");
        final AlertDialog alert = builder.create();

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                // The tapped item's text is written both to the field and to Estado, the same way
                // the postal code lookup does. The dialog is then closed.
                String estado = adapter.getAdapter().getItem(position).toString();
                opcoesEstado.setText(estado);
                Estado = estado;
                alert.dismiss();
            }
        });
        alert.show();

    }

}
