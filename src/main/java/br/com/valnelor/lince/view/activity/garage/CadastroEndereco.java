/*
 * Gathers the address part of a registration and passes control to CadastroEstacionamento. It
 * resets the shared UsuarioRepositorioEstacionamento.UsuarioCadastro record, fills address fields
 * from a postal-code lookup and geocodes the full address onto a map. Leaving the CEP field
 * triggers LocalizarCEP, whose worker thread fetches a JSON address and fills the street,
 * district, city and state fields on the UI thread. LocalizarEndereco and Continuar both run
 * verificarCampos first, which copies the form into the shared record. LocalizarEndereco then
 * geocodes the address into Latitude and Longitude, which Continuar writes to the record as
 * strings, while onMapReady supplies the gmap and meuLocal that a geocoding result moves.
 */
package br.com.valnelor.lince.view.activity.garage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.custom.CustomScrollView;
import br.com.valnelor.lince.model.UsuarioGaragem;
import br.com.valnelor.lince.service.UsuarioRepositorio;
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

import org.json.JSONObject;

public class CadastroEndereco extends BaseActivity implements OnMapReadyCallback {

    /**
     * Mirrors the state chosen in the picker or returned by the postal-code lookup, in upper case
     * when it comes from the lookup.
     */
    private String Estado = "";
    private EditText opcoesEstado;
    public GoogleMap gmap;
    public Marker meuLocal;
    public MapFragment mapFragment;
    /**
     * Set only by a successful LocalizarEndereco; if that never succeeds, Continuar stores 0 for
     * both, as the string 0.0.
     */
    double Latitude = 0;
    double Longitude = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastroendereco);

        TextView titulo = (TextView) findViewById(R.id.topo_titulo);
        titulo.setText(R.string.title_activity_cadastrar);

        opcoesEstado = (EditText) findViewById(R.id.cadastro_estado);
        opcoesEstado.setClickable(true);
        opcoesEstado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOpcoesEstado();
            }
        });

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // The map loads asynchronously and onMapReady is called later with the GoogleMap, so gmap
        // and meuLocal stay null until then.
        mapFragment.getMapAsync(this);

        CustomScrollView c = (CustomScrollView) findViewById(R.id.customscroll);
        c.addInterceptScrollView(findViewById(R.id.map));

        EditText cep = (EditText) findViewById(R.id.cadastro_cep);
        // The postal-code lookup fires when the CEP field loses focus, using whatever text the
        // field then holds.
        cep.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    LocalizarCEP(((EditText) findViewById(R.id.cadastro_cep)).getText().toString());
                }
            }
        });

        // Each creation of this screen replaces the shared record with a new empty one, so the
        // later steps fill a fresh registration.
        UsuarioRepositorioEstacionamento.UsuarioCadastro = new UsuarioGaragem();

    }

    public boolean verificarCampos(){
        hideKeyboard();
        boolean state = true;
        // Every field is written into the shared record before checking, so the record reflects
        // the form even when this returns false; Numero and Complemento are copied but not
        // required.
        UsuarioGaragem user = UsuarioRepositorioEstacionamento.UsuarioCadastro;
        user.Endereco = ((EditText) findViewById(R.id.cadastro_endereco)).getText().toString();
        user.Numero =  ((EditText) findViewById(R.id.cadastro_numero)).getText().toString();
        user.Complemento = ((EditText) findViewById(R.id.cadastro_complemento)).getText().toString();
        user.Bairro = ((EditText) findViewById(R.id.cadastro_bairro)).getText().toString();
        user.Cidade = ((EditText) findViewById(R.id.cadastro_cidade)).getText().toString();
        user.Estado = ((EditText) findViewById(R.id.cadastro_estado)).getText().toString();
        user.CEP = ((EditText) findViewById(R.id.cadastro_cep)).getText().toString();

        // Only the first missing field is reported: for example, an empty CEP hides an empty
        // Bairro until the CEP is filled.
        if (user.CEP.equals("")) {
            Utils.Toast("Você deve preencher o campo CEP", this);
            state = false;
        }else if (user.Endereco.equals("")) {
            Utils.Toast("Você deve preencher o campo Logradouro", this);
            state = false;
        }else if (user.Bairro.equals("")) {
            Utils.Toast("Você deve preencher o campo Bairro", this);
            state = false;
        }else if (user.Cidade.equals("")) {
            Utils.Toast("Você deve preencher o campo Cidade", this);
            state = false;
        }else if (user.Estado.equals("")) {
            Utils.Toast("Você deve preencher o campo Estado", this);
            state = false;
        }else{
            // On success the same record object is also published as
            // UsuarioRepositorio.UsuarioCadastroGaragem.
            UsuarioRepositorio.UsuarioCadastroGaragem = user;
        }
        return state;
    }

    public void LocalizarCEP(final String CEP){
        // Only a code with exactly 8 characters after trimming and removing hyphens is looked up.
        // For example, 12345-678 becomes 12345678 and proceeds, while 1234-567 becomes 7
        // characters and returns silently. The original string, hyphen included, is what is sent.
        if(CEP.trim().replace("-","").length() != 8){
            return;
        }

        final ProgressDialog progDialog = Utils.Carregando("Pesquisando CEP...", isto);

        new Thread(new Runnable() {

            @Override
            public void run() {
                final JSONObject end = UsuarioRepositorioEstacionamento.getCEPEndereco(CEP);

                progDialog.dismiss();
                // A response containing an erro key means the code was not found; the toast is
                // built and shown on the UI thread, at the top of the screen.
                if(end.has("erro")){
                    isto.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Toast toast = Toast.makeText(isto, "CEP não encontrado! Por favor confira o CEP informado ou verifique no site dos correios.",Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                            toast.show();
                        }
                    });
                }else{
                    // View updates must run on the UI thread, hence runOnUiThread; optString gives
                    // an empty string for any key missing from the response.
                    isto.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((EditText) findViewById(R.id.cadastro_endereco)).setText(end.optString("logradouro"));//Logradouro

                            ((EditText) findViewById(R.id.cadastro_bairro)).setText(end.optString("bairro"));    //Bairro
                            ((EditText) findViewById(R.id.cadastro_cidade)).setText(end.optString("localidade"));   //Cidade
                            ((EditText) findViewById(R.id.cadastro_estado)).setText(end.optString("uf"));    //Estado

                            Estado = end.optString("uf").toUpperCase();

                            // After filling, focus moves to the number field, which the lookup
                            // cannot supply, and the keyboard is forced visible if that field
                            // actually took focus.
                            if (findViewById(R.id.cadastro_numero).requestFocus()) {
                                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    public void LocalizarEndereco(View view) {
        // Validation also refreshes the shared record from the form, so getEnderecoCompleto below
        // builds the address from the current text.
        if(!verificarCampos()){
            return;
        }

        final ProgressDialog progDialog = Utils.Carregando("Pesquisando endereço...", isto);

        new Thread(new Runnable() {

            public void run() {
                final UsuarioGaragem user = UsuarioRepositorioEstacionamento.UsuarioCadastro;
                final LatLng pos = UsuarioRepositorioEstacionamento.getLatitudeLongitude(user.getEnderecoCompleto());

                progDialog.dismiss();
                // A null position means the address could not be geocoded; the stored coordinates
                // and the marker are then left unchanged.
                if (pos == null) {
                    Utils.Toast("Endereço inválido!", isto);
                } else {
                    isto.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Latitude = pos.latitude;
                            Longitude = pos.longitude;
                            // meuLocal and gmap exist once onMapReady has run; before that only
                            // the coordinates are kept.
                            if (gmap != null) {
                                meuLocal.setPosition(pos);

                                // Zoom level 13 matches the initial camera set in onMapReady.
                                CameraUpdate cam = CameraUpdateFactory.newLatLngZoom(meuLocal.getPosition(), 13);
                                gmap.animateCamera(cam);
                            }
                            // Posting the scroll queues it behind the work already on the main
                            // thread; it scrolls to the vertical offset of the save button's
                            // bottom edge.
                            Handler h = new Handler();
                            h.post(new Runnable() {
                                @Override
                                public void run() {
                                    View s = findViewById(R.id.customscroll);
                                    View b = findViewById(R.id.botaoSalvar);
                                    s.scrollTo(0, b.getBottom());
                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }

    public void Continuar(View view){

        if(!verificarCampos()){ return; }

        // Coordinates are stored as text; without a successful address search they are 0.0 and
        // 0.0.
        UsuarioRepositorioEstacionamento.UsuarioCadastro.Latitude = String.valueOf(Latitude);
        UsuarioRepositorioEstacionamento.UsuarioCadastro.Longitude = String.valueOf(Longitude);

        Intent meuIntent = new Intent(this,CadastroEstacionamento.class);
        startActivity(meuIntent);

    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The camera and marker start at this fixed point until LocalizarEndereco moves them.
        final LatLng posicao = new LatLng(-17.056785, -45.351562);
        gmap = map;

        map.setMyLocationEnabled(false);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(posicao, 13));

        // The marker handle is kept so LocalizarEndereco can reposition this one marker instead of
        // adding another.
        meuLocal = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.image_marker_eu)).title("Meu Local").position(posicao));
    }
    public void showOpcoesEstado(){
        AlertDialog.Builder builder = new AlertDialog.Builder(isto);


        ListView listview = new ListView(isto);
        LinearLayout layout = new LinearLayout(isto);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(listview);
        builder.setView(layout);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.estados, android.R.layout.simple_list_item_1);
        listview.setAdapter(adapter);

        // Get the AlertDialog from create()
        builder.setTitle("Selecione");
        // Created before the listener is attached so the click handler can dismiss it after
        // writing the choice into both the field and Estado.
        final AlertDialog alert = builder.create();
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
                String estado = adapter.getAdapter().getItem(position).toString();
                opcoesEstado.setText(estado);


                Estado = estado;

                alert.dismiss();
            }
        });
        alert.show();

    }

}
