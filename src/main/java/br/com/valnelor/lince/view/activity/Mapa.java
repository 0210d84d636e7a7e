/*
 * The main map screen. Once Play Services and fine location are confirmed, startMap builds a
 * Google API client, requests fused location updates and loads the map. Parking spots fetched
 * around minhaLocalizacao or a searched address are stored in estacionamentos, and each camera
 * change redraws the filtered, visible ones as markers. While resumed, a Timer hands ticks to
 * mHandler, which runs checkStatus to rebuild estacionados, their plate rows and the stay panel.
 * Payment, cancel and confirm actions stop that timer, call UsuarioRepositorio on a worker thread,
 * and restart it.
 */
package br.com.valnelor.lince.view.activity;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.custom.CustomLocationListener;
import br.com.valnelor.lince.model.Estacionado;
import br.com.valnelor.lince.model.Estacionamento;
import br.com.valnelor.lince.model.Resposta;
import br.com.valnelor.lince.model.Veiculo;
import br.com.valnelor.lince.service.UsuarioRepositorio;
import br.com.valnelor.lince.util.Utils;
import br.com.valnelor.lince.view.activity.garage.CadastroEndereco;
import br.com.valnelor.lince.view.adapter.MapWindowAdapter;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.net.URI;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Mapa extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {


    //definições gerais
    GoogleApiClient mGoogleApiClient;
    /**
     * Built by createLocationRequest inside startMap. It must exist before
     * createLocationSettingsRequest or startLocationUpdates reads it.
     */
    LocationRequest mLocationRequest;
    /**
     * The same instance is passed to requestLocationUpdates and removeLocationUpdates, so stopping
     * updates removes exactly the listener that was registered.
     */
    CustomLocationListener mlocListener;
    /**
     * Null until onMapReady. startLocationUpdates checks for that, but showEstacionamentos,
     * addMarker and the marker icon methods dereference it directly, so they must run only after
     * the map is ready.
     */
    private GoogleMap gmap;
    /**
     * Own-position marker. It is null before the first fix, and updateLocalPesquisa sets it back
     * to null when an address search removes it.
     */
    private Marker meuLocal = null;
    /**
     * Searched-address marker. updateDistancia and actionExibirRota test it after meuLocal, so
     * when both exist the searched point is the origin they use.
     */
    private Marker localPesquisa = null;
    /**
     * Last fix passed to updateMeuLocal. onResume refetches spots only when this is non-null.
     */
    private Location minhaLocalizacao;
    /**
     * Replaced as a whole by getEstacionamentos and getEstacionamentosEndereco.
     * showEstacionamentos and Estacionar read it.
     */
    private ArrayList<Estacionamento> estacionamentos = new ArrayList<>();
    /**
     * Kept in step with estacionamentoMarkerHash: addMarker adds to both and clearMarkers empties
     * both. The hash lets a tapped marker find its spot.
     */
    private ArrayList<Marker> markers = new ArrayList<>();
    private HashMap<Marker, Estacionamento> estacionamentoMarkerHash = new HashMap<>();
    /**
     * The spot whose details are showing. It is replaced by the server copy in
     * getDadosEstacionamento and cleared by ocultarDadosEstacionamento. estacionarVeiculo,
     * loadVeiculos, actionExibirRota and actionExibirFotos all read it.
     */
    private Estacionamento estacionamentoSelecionadoObj;
    private Marker estacionamentoSelecionado;
    /**
     * Request codes checked in onActivityResult. On RESULT_OK, REQUEST_SALDO reruns
     * actionPagarEstacionamento and REQUEST_ESTACIONARSALDO reruns estacionarVeiculo.
     */
    private int REQUEST_SALDO = 1000;
    private int REQUEST_ESTACIONARSALDO = 2000;
    /**
     * Passed to startResolutionForResult when the location settings check reports that a
     * resolution is required.
     */
    private int REQUEST_CHECK_SETTINGS = 3000;
    /**
     * Stays keyed by ID. checkStatus replaces this map whole, and it is modified under the
     * activity monitor that addEstacionado and updateEstacionados also lock.
     */
    private HashMap<Integer, Estacionado> estacionados = new HashMap<>();
    /**
     * One inflated row per stay ID inside listaEstacionados. checkStatus does not reset this map,
     * so a stay returned by every poll is inflated only once.
     */
    private HashMap<Integer, LinearLayout> listaPlacas = new HashMap<>();
    /**
     * Set by showEstaNoEstacionamento or showOpcoesVeiculo just before estacionarVeiculo runs. It
     * is cleared only after parking succeeds, so a retry after a balance top-up still has it.
     */
    private Veiculo veiculoSelecionado;
    /**
     * Set by exibirDadosEstacionado; removerPlaca and ocultarDadosEstacionamento set it to null.
     * The pay, cancel, confirm and code actions all use its ID.
     */
    private Estacionado estacionadoAtual = null; // veiculo estacionado atualmente
    /**
     * Guards startTimer and stopTimer so repeated resumes and action threads never stack a second
     * Timer.
     */
    public boolean isTimerRunning = false; // rotina de checagem status
    /**
     * Poll period in milliseconds. With 5000 the first poll runs at once and then one runs every 5
     * s.
     */
    public int tempoTimer = 5000;
    public Timer timer;
    /**
     * Created in onCreate on the main thread. Every message it receives calls checkStatus, which
     * moves the Timer's ticks onto the main looper.
     */
    public Handler mHandler;

    //design
    private RelativeLayout painelDados;
    private RelativeLayout painelGaragem;
    private RelativeLayout painelEstacionado;
    private LinearLayout painelAguardando;
    private RelativeLayout estacionadoView;
    private LinearLayout menuView;
    private LinearLayout filtroView;
    private LinearLayout listaEstacionados;
    /**
     * menuTopOriginal and filtroRightOriginal keep the margin a panel had before opening, and
     * closing animates back to that value.
     */
    private boolean menuAberto = false;
    private int menuTopOriginal = 0;
    private boolean filtroAberto = false;
    private int filtroRightOriginal = 0;
    // The last menu and filter animations. A new toggle ends its own first, so the margin is final.
    private ValueAnimator menuAnimator;
    private ValueAnimator filtroAnimator;
    private LinearLayout filtroPreco;
    private LinearLayout filtroTamanho;
    private LinearLayout filtroTipo;
    /**
     * Chosen filter values; 0 means no filter. In filtrarEstacionamento, opcaoTipo 1 to 3 is
     * compared with TipoEstacionamento and opcaoTamanho 1 to 3 selects AceitaMoto, AceitaCarro or
     * AceitaGrande.
     */
    private int opcaoPreco = 0;
    private int opcaoTamanho = 0;
    private int opcaoTipo = 0;
    /**
     * Tick images of the chosen option in each filter group. A null means no tick is shown for
     * that group.
     */
    private ImageView tamanhoSelecionada = null;
    private ImageView tipoSelecionada = null;
    private ImageView precoSelecionada = null;
    /**
     * A stay ID taken from a notification extra. checkStatus adds it to the poll, and
     * updateEstacionados shows that stay once and then resets this to 0.
     */
    public int EstacionadoIDMostrar = 0;
    /**
     * Assigned in onCreate after initViews. Dialogs and worker threads use it as their context, so
     * it is null before that point.
     */
    public Activity Self;
    /**
     * Set once the permission is permanently denied, so the rationale dialog is not stacked on top
     * of the settings dialog.
     */
    private boolean isOpenDialogConfig = false;
    /**
     * -1 means no period is chosen. Values 0 to 3 pick the 15 min, 30 min, 1 h or daily price
     * shown on markers, and 4 limits the map to garages. showFiltroValor also uses it as the
     * picker index.
     */
    int valoresExibir = -1;

    // Posição inicial da câmera antes de obter a localização atual
    private static final LatLng BRASIL = new LatLng(-17.056785, -45.351562);
    /**
     * ID of the newest distance request. A response is drawn only if its ID still matches, so a
     * slow reply for a spot the user has left is dropped.
     */
    protected int IDDistancia = 0;


    /**
     * High-accuracy updates about every 10 s, delivered no more often than every 5 s.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Wraps mLocationRequest for the settings check, so it must run after createLocationRequest,
     * as startMap orders.
     */
    public LocationSettingsRequest createLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        return builder.build();
    }

    /**
     * Wrapping the base context lets Calligraphy apply its fonts to every view inflated by this
     * activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Back closes the topmost layer in this order: menu, then filter, then detail panel. Only when
     * none is open does it ask to quit. The action methods toggle, so calling them here closes
     * what is open.
     */
    @Override
    public void onBackPressed() {
        if(menuAberto) {
            actionAbrirMenu(null);
        } else if(filtroAberto) {
            actionAbrirFiltro(null);
        } else if(estacionadoView.getVisibility() == View.VISIBLE) {
            ocultarDadosEstacionamento(null);
        } else {
            desejaFechar();
        }
    }

    /**
     * Calls the superclass directly; calling the overridden onBackPressed would show the quit
     * dialog again instead of finishing.
     */
    public void Fechar() { super.onBackPressed(); }

    /**
     * Non-cancelable yes/no dialog built on Self. Yes finishes through Fechar and no only
     * dismisses. It needs onCreate to have set Self already.
     */
    public void desejaFechar() {
        final Mapa mapa = this;
        (new MaterialDialog.Builder(Self))
            .title(R.string.app_name)
            .content("Deseja fechar o aplicativo?")
            .positiveText(android.R.string.yes)
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    dialog.dismiss();
                    mapa.Fechar();
                }
            })
            .cancelable(false)
            .negativeText(android.R.string.no)
            .onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    dialog.dismiss();
                }
            })
            .show();
    }

    /**
     * Aviso 1, 3 and 4 store the ID so the next poll fetches and shows that stay. Aviso 9 opens
     * Home. Any other value, including a missing extra (0), does nothing.
     */
    protected void checkExtraFromNotification() {
        int Aviso = getIntent().getIntExtra("Aviso", 0);
        int ID = getIntent().getIntExtra("ID", 0);

        switch (Aviso) {
            case 1:
            case 3:
            case 4:
                EstacionadoIDMostrar = ID;
                break;
            case 9:
                Intent meuIntent = new Intent(this, Home.class);
                startActivity(meuIntent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Utils gets its context and loads preferences before super.onCreate and before any view
        // work that may use them.
        Utils.context = getApplicationContext();
        Utils.loadPrefs(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapa);
        // initViews needs the layout set on the line above, and updateValoresExibir needs the
        // filtro_valor view that layout provides.
        initViews();
        updateValoresExibir();

        Self = this;
        // The handler must exist before onResume calls startTimer, since every tick posts to it;
        // onCreate always runs before onResume.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                checkStatus();
            }
        };

        checkExtraFromNotification();
        // Permission is asked for, and the map started, only when Play Services is ready.
        // Otherwise checkPlayServices has already shown an error dialog or finished the activity.
        if(checkPlayServices()) {
            checkPermission();
        }

    }

    private void initViews() {

        // Sets up the shared ImageLoader with default settings before any view can ask it for
        // images.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);
        // Starts with the tick inside the third child (index 2) of the price options row.
        precoSelecionada = (ImageView) ((LinearLayout) findViewById(R.id.filtro_opcoes_preco)).getChildAt(2).findViewById(R.id.filtro_selecionado);
        menuView = (LinearLayout) findViewById(R.id.menu);
        filtroView = (LinearLayout) findViewById(R.id.filtro);
        filtroPreco = (LinearLayout) findViewById(R.id.filtro_opcoes_preco);
        filtroTamanho = (LinearLayout) findViewById(R.id.filtro_opcoes_tamanho);
        filtroTipo = (LinearLayout) findViewById(R.id.filtro_opcoes_tipo);
        listaEstacionados = (LinearLayout) findViewById(R.id.lista_estacionados);
        estacionadoView = (RelativeLayout) findViewById(R.id.dadosestacionamento);
        painelEstacionado = (RelativeLayout) findViewById(R.id.painel_estacionado);
        painelDados = (RelativeLayout) findViewById(R.id.painel_dados);
        painelAguardando = (LinearLayout) findViewById(R.id.painel_aguardando);
        painelGaragem = (RelativeLayout) findViewById(R.id.painel_garagem);
    }

    /**
     * Does nothing while Dexter already has a request running. When granted, it starts the map. On
     * a plain denial it asks again at once. On a permanent denial it shows the settings dialog,
     * and returning from settings (request 147) calls this method again.
     */
    private void checkPermission(){
        if (!Dexter.isRequestOngoing()) {
            Dexter.checkPermission(new PermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                    startMap();
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse response) {
                    if (response.isPermanentlyDenied()) {
                        isOpenDialogConfig = true;
                        showDialogConfig();
                    } else {
                        checkPermission();
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                    if (!isOpenDialogConfig) {
                        showDialogPermissionMap(token);
                    }
                }
            }, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /**
     * The order matters. The client needs mlocListener and mLocationRequest before it connects.
     * The settings check is queued on that client, and the map loads last through getMapAsync.
     */
    private void startMap() {
        // Start Maps
        try {
            // A failure to initialize is ignored, and the map still loads below.
            MapsInitializer.initialize(this);
        } catch (Exception e1) {

        }

        // Create an instance of LocationListener
        mlocListener = new CustomLocationListener(this);
        // Create a new global location parameters object
        createLocationRequest();
        // Recria o Google Client
        mGoogleApiClient = new GoogleApiClient.Builder(this)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build();
        mGoogleApiClient.connect();
        // On this path the call has no effect, since gmap is still null and the client is not yet
        // connected. onConnected and onMapReady repeat it once their own part is ready.
        startLocationUpdates();

        // Check location settings
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi
            .checkLocationSettings(mGoogleApiClient, createLocationSettingsRequest());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();

                // Only RESOLUTION_REQUIRED acts, by showing the system dialog to enable location.
                // Any other status, SUCCESS included, is left alone, and a failure to send the
                // intent is ignored.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(Mapa.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException ignored) {

                        }
                        break;
                    default:
                        break;
                }
            }
        });

        SupportMapFragment map = (SupportMapFragment) getSupportFragmentManager()
            .findFragmentById(R.id.map_fragment);
        // onMapReady is called later on the main thread, once the fragment's map is ready.
        map.getMapAsync(this);
    }

    /**
     * Sets the flag here as well, so showing this dialog by itself also blocks the rationale
     * dialog. Ok opens the app's settings, and the dialog cannot be dismissed any other way.
     */
    private void showDialogConfig() {
        isOpenDialogConfig = true;
        new MaterialDialog.Builder(this)
            .content(R.string.msg_permissao_localizacao)
            .positiveText("Ok")
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    openSettings();
                }
            })
            .cancelable(false)
            .show();
    }

    /**
     * Clears the flag and then asks the user to continue the pending permission request.
     */
    private void showDialogPermissionMap(final PermissionToken token) {
        isOpenDialogConfig = false;
        new MaterialDialog.Builder(this)
            .content(R.string.msg_permissao_localizacao)
            .positiveText("Ok")
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    token.continuePermissionRequest();
                }
            })
            .cancelable(false)
            .show();
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Until the first fix, the camera shows BRASIL at zoom 13.
        gmap = googleMap;

        try {
            CameraUpdate cam = CameraUpdateFactory.newLatLngZoom(BRASIL, 13);
            gmap.animateCamera(cam);
        } catch (Exception e) {
            e.printStackTrace();
        }

        gmap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                estacionamentoSelecionado = marker;
                getDadosEstacionamento(marker);
                return true;
            }
        });

        gmap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition pos) {
                showEstacionamentos();
                updateMeuMarkerImage();
                updateLocalPesquisaImage();
            }
        });

        // The second of the three calls; it takes effect when the client connected before the map
        // was ready.
        startLocationUpdates();
    }

    /**
     * Returns false for any non-SUCCESS code. A recoverable error shows the Play Services dialog
     * with request 9000; any other error shows a toast and finishes the activity.
     */
    private boolean checkPlayServices() {
        boolean pronto = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            } else {
                Toast.makeText(getApplicationContext(), "This device is not supported.", Toast.LENGTH_LONG).show();
                finish();
            }
            pronto = false;
        }
        return pronto;
    }

    /**
     * Polls the server with the IDs of the stays held locally and of the stay a notification
     * names. If the user has no vehicle
     * (Veiculos 0), it opens AdicionarVeiculo. It replaces the stays with the returned list,
     * copies balance, parking type and status into the logged user, and then refreshes the panels.
     * Response code 99 logs out. Any other failure is thrown and only logged.
     */
    public void checkStatus() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // One poll at a time: the stays and their rows are rebuilt here, and
                // addEstacionado and updateEstacionados share the lock.
                synchronized (Mapa.this) {
                    try {

                        // Builds a comma-separated ID list. For example, held stays 7 and 12 plus
                        // EstacionadoIDMostrar 30 give "7,12,30" or "12,7,30", since HashMap order
                        // is not fixed.
                        String IDEstacionado = "";
                        if(estacionados.size() > 0) {
                            for (Integer key : estacionados.keySet()) {
                                IDEstacionado += key + ",";
                            }
                            // Drops the trailing comma left by the loop. The size check guards
                            // this, so an empty map never reaches substring.
                            IDEstacionado = IDEstacionado.substring(0, IDEstacionado.length() - 1);
                        }
                        // Adds the notification's stay only when it is not held already, with a
                        // comma only if the list is non-empty.
                        if (EstacionadoIDMostrar != 0 && !estacionados.containsKey(EstacionadoIDMostrar)) {
                            IDEstacionado += (IDEstacionado.isEmpty() ? "" : ",") + EstacionadoIDMostrar;
                        }

                        Resposta res = UsuarioRepositorio.status(IDEstacionado);
                        if (res.isSuccess()) {

                            JSONObject obj = res.getDataObj();
                            // optInt returns 0 for a missing key, so a response without "Veiculos"
                            // also sends the user to AdicionarVeiculo.
                            int tem = obj.optInt("Veiculos");
                            if(tem == 0) {
                                Utils.Toast("Para usar o app você precisar cadastrar pelo menos um veículo.", Self);
                                Intent meuIntent = new Intent(Mapa.this,AdicionarVeiculo.class);
                                Mapa.this.startActivity(meuIntent);
                            }

                            // Without an "Estacionado" key, estacionados keeps its previous
                            // contents.
                            if(obj.has("Estacionado")) {
                                JSONArray jsonArr = obj.getJSONArray("Estacionado");

                                int l = jsonArr.length();
                                // A fresh map replaces the old one, so only stays the server still
                                // returns remain in estacionados.
                                estacionados = new HashMap<>();
                                for (int i = 0; i < l; i++) {
                                    JSONObject temp = jsonArr.getJSONObject(i);
                                    Estacionado est = new Estacionado(temp);
                                    addEstacionado(est);
                                }
                            }

                            // Dados da conta
                            if(obj.has("Saldo")) {
                                // Each account field is copied only when its key is present, and
                                // the stored user is saved once after all of them.
                                UsuarioRepositorio.getUsuarioLogado().setSaldo(obj.optDouble("Saldo", 0));
                            }

                            // Garagem troca do gestao
                            if(obj.has("TipoEstacionamento")) {
                                UsuarioRepositorio.getUsuarioLogado().setTipoEstacionamento(obj.optInt("TipoEstacionamento", 0));
                            }

                            if(obj.has("Status")) {
                                UsuarioRepositorio.getUsuarioLogado().setStatus(obj.optInt("Status", 0));
                            }

                            UsuarioRepositorio.storeUsuarioLogado();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Same test as actionGaragem: TipoEstacionamento 2 with Status
                                    // 1 gets the management label, and everything else gets the
                                    // rent label.
                                    if (UsuarioRepositorio.getUsuarioLogado().getTipoEstacionamento() == 2 && UsuarioRepositorio.getUsuarioLogado().getStatus() == 1) {
                                        ((TextView) findViewById(R.id.texto_alugue)).setText("GESTÃO DE GARAGEM");
                                    } else {
                                        ((TextView) findViewById(R.id.texto_alugue)).setText("ALUGAR MINHA GARAGEM");
                                    }

                                }
                            });
                            // Runs on this worker while the monitor is already held. Java monitors
                            // are reentrant, so the synchronized method enters without blocking.
                            updateEstacionados();


                        } else {
                            // Response code 99 logs out. Any other failure is thrown, caught just
                            // below, and only printed, with nothing shown to the user.
                            if (res.getResponseCode() == 99) {
                                // usuario nao logado.
                                Logout();
                            } else {
                                throw new Exception(res.getResponseMessage());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

        }).start();

    }

    /**
     * The period is tempoTimer with no initial delay. The TimerTask runs on the Timer's own thread
     * and only posts message 1, and checkStatus then starts a fresh worker thread on each tick.
     */
    protected void startTimer() {
        if (!isTimerRunning) {
            isTimerRunning = true;
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    mHandler.obtainMessage(1).sendToTarget();
                }
            }, 0, tempoTimer);
        }
    }

    /**
     * Cancel and purge stop future ticks. A message already posted to mHandler may still run one
     * last checkStatus.
     */
    protected void stopTimer() {
        if (isTimerRunning) {
            isTimerRunning = false;
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Synchronized on the activity, the same monitor checkStatus takes, so a poll and a new
     * check-in cannot rebuild the map at the same time. An existing entry is overwritten, but its
     * row is kept rather than inflated again.
     */
    public synchronized void addEstacionado(final Estacionado est) {

        Integer id = est.ID;
        estacionados.put(id, est);
        if (!listaPlacas.containsKey(id)) {

            final LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_estacionado, null);
            TextView placa = (TextView) layout.findViewById(R.id.placa);
            placa.setText(est.Veiculo.Placa);
            placa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The stay is looked up by ID at click time, so the row opens whatever object
                    // the latest poll stored, not the one captured when the row was made.
                    exibirDadosEstacionado(estacionados.get(est.ID));
                }
            });

            listaPlacas.put(id, layout);
            // Called from worker threads, so only the view insertion is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listaEstacionados.addView(layout);
                }
            });

        }

    }

    /**
     * estacionadoAtual and the row's entry in listaPlacas are cleared right away, on the calling
     * thread. The row's view removal and panel hiding are posted. remove returns null when no row
     * exists for the ID, so the null check covers stays that never had a row.
     */
    public void removerPlaca(int ID) {
        estacionadoAtual = null;
        final LinearLayout placa = listaPlacas.remove(ID);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (placa != null) { // placa nao existe - nao é ativo
                    listaEstacionados.removeView(placa);
                }
                // Hides the detail panel whatever it was showing, even a spot that is not this
                // stay.
                ocultarDadosEstacionamento(null);
            }
        });

    }

    /**
     * Runs under the activity monitor. Stays with Status 3, 4 or 5 are removed from the map and
     * from the row list. The others may replace the stay on screen, or be opened because a
     * notification asked for them.
     */
    public synchronized void updateEstacionados() {

        if (estacionados.size() > 0) {

            Iterator<Map.Entry<Integer, Estacionado>> it = estacionados.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Estacionado> pair = it.next();
                final Estacionado temp = pair.getValue();
                switch (temp.Status) {
                    case 3: // foi concluido pedir avaliação
                        // No break follows this case, so after the rating screen is opened a stay
                        // with Status 3 is also removed, just like 4 and 5.
                        UsuarioRepositorio.estacionadoObj = temp;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                abrirAvaliacao(null);
                            }
                        });
                    case 4:
                    case 5:
                        // Removing through the iterator is the only way to drop the entry while
                        // iterating over estacionados; calling remove on the map here would
                        // throw ConcurrentModificationException.
                        it.remove(); // avoids a ConcurrentModificationException
                        // removerPlaca sets estacionadoAtual to null, so the check below does not
                        // show a stay that was just removed again.
                        removerPlaca(temp.ID);
                        break;
                }

                // After a poll the objects in the map are new instances. This swaps the shown stay
                // for its fresh copy and redraws the panel, for example when Status changes from 1
                // to 2.
                if (estacionadoAtual != null && estacionadoAtual.ID == temp.ID) {
                    estacionadoAtual = temp;

                    exibirDadosEstacionado(estacionadoAtual);
                }

                // Once the poll returns the notification's stay, it is shown one time and the ID
                // is reset, so later polls neither ask for it nor open it again.
                if (EstacionadoIDMostrar == temp.ID) {
                    estacionadoAtual = temp;

                    exibirDadosEstacionado(estacionadoAtual);
                    EstacionadoIDMostrar = 0;
                }
            }
        }

    }

    /**
     * Picks the closest spot among those passing filtrarEstacionamento, using the server's
     * Distancia; a tie keeps the earlier one. For example, distances 0.8, 0.3 and 0.5 select 0.3.
     * It then adds a marker for that spot and fetches its details as if it had been tapped.
     */
    public void Estacionar(View v) {

        Estacionamento estTemp = null;
        // Starting at MAX_VALUE lets any real distance win. An empty list, or one where every spot
        // is filtered out, leaves estTemp null.
        double distancia = Double.MAX_VALUE;
        double distanciaObj;
        for (Estacionamento e: estacionamentos) {
            if(filtrarEstacionamento(e)) {
                distanciaObj = e.Distancia;

                if (distanciaObj < distancia) {
                    estTemp = e;
                    distancia = distanciaObj;
                }
            }
        }

        if(estTemp == null) {
            Utils.Toast("Não há estacionamentos próximos a você! Para eles aparecerem ligue o GPS ou pesquise um endereço!", Self);
        } else {
            LatLng pos = new LatLng(estTemp.Latitude, estTemp.Longitude);
            Marker marker = addMarker(estTemp);
            // Set at once from the list; getDadosEstacionamento replaces it with the server copy
            // when the fetch returns.
            estacionamentoSelecionadoObj = estTemp;

            // exibe os dados do estacionamento
            getDadosEstacionamento(marker);

            CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(pos, 15);
            // The camera move fires the change listener, which redraws all markers, including the
            // one just added.
            gmap.animateCamera(yourLocation);
        }

    }

    /**
     * The origin is localPesquisa when it exists, otherwise meuLocal. With neither, only the
     * spinner is hidden and no request is sent. The server distance is shown with two decimals,
     * with a comma turned into a point; for example 1.234 becomes "1.23km".
     */
    public void updateDistancia(final int ID) {

        // Recorded before the thread starts, so the UI check below compares against the newest
        // request even if an older one finishes later.
        IDDistancia = ID;
        if (meuLocal == null && localPesquisa == null) {
            findViewById(R.id.estacionamento_loadingdistancia).setVisibility(View.GONE);
        } else {
            LatLng posTemp = null;

            if (meuLocal != null) {
                posTemp = meuLocal.getPosition();
            }

            if (localPesquisa != null) {
                posTemp = localPesquisa.getPosition();
            }
            final LatLng pos = posTemp;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (pos != null) {
                            final Resposta Res = UsuarioRepositorio.getDistancia(ID, pos.latitude, pos.longitude);
                            if (Res.isSuccess()) {
                                final Double distancia = Res.getDataObj().getDouble("distancia");
                                Self.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // A reply for a spot that is no longer the latest request
                                        // is ignored, leaving the newer spot's spinner or value
                                        // alone.
                                        if (IDDistancia == ID) {
                                            findViewById(R.id.estacionamento_distancia).setVisibility(View.VISIBLE);
                                            ((TextView) findViewById(R.id.estacionamento_distancia)).setText(String.format("%.2f", distancia).replace(",", ".") + "km");
                                            findViewById(R.id.estacionamento_loadingdistancia).setVisibility(View.GONE);
                                        }
                                    }
                                });

                            } else {
                                // A failed response or an exception only shows a toast and hides
                                // the spinner; the distance view stays hidden.
                                Utils.Toast("Erro ao calcular distância!", Self);
                                Self.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        findViewById(R.id.estacionamento_loadingdistancia).setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        Utils.Toast("Erro ao calcular distância!", Self);
                        Self.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                findViewById(R.id.estacionamento_loadingdistancia).setVisibility(View.GONE);
                            }
                        });
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Posts to the UI thread and ignores null. Every panel and button is hidden first, then turned
     * back on by status. For example, Status 2 with Valor 12 and ValorPago 5 at TipoEstacionamento
     * 1 shows the parked panel and the pay button; with ValorPago 12 the pay button stays hidden.
     */
    public void exibirDadosEstacionado(final Estacionado estacionadoObj) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (estacionadoObj != null) {
                    estacionadoAtual = estacionadoObj;
                    // Uses the default locale's currency format for the amounts below.
                    NumberFormat formatter = NumberFormat.getCurrencyInstance();
                    painelAguardando.setVisibility(View.GONE);
                    painelEstacionado.setVisibility(View.GONE);
                    painelDados.setVisibility(View.GONE);
                    painelGaragem.setVisibility(View.GONE);
                    findViewById(R.id.estacionado_botaogerarcodigo).setVisibility(View.GONE);
                    findViewById(R.id.botoes_extra).setVisibility(View.GONE);
                    findViewById(R.id.botao_confirmargaragem).setVisibility(View.GONE);
                    findViewById(R.id.estacionado_botaopagar).setVisibility(View.GONE);
                    findViewById(R.id.estacionado_cancelar).setVisibility(View.GONE);
                    findViewById(R.id.ratingBar).setVisibility(View.INVISIBLE);
                    ((TextView)findViewById(R.id.nota)).setText("");
                    estacionadoView.setVisibility(View.VISIBLE);

                    ((TextView) findViewById(R.id.estacionamento_nome)).setText(estacionadoObj.Estacionamento.Nome);
                    ((TextView) findViewById(R.id.estacionamento_endereco1)).setText(estacionadoObj.Estacionamento.Endereco + " " + estacionadoObj.Estacionamento.Numero + " " + estacionadoObj.Estacionamento.Complemento);
                    ((TextView) findViewById(R.id.estacionamento_endereco2)).setText(estacionadoObj.Estacionamento.Bairro + " " + estacionadoObj.Estacionamento.Cidade);
                    findViewById(R.id.estacionamento_distancia).setVisibility(View.GONE);
                    findViewById(R.id.estacionamento_loadingdistancia).setVisibility(View.VISIBLE);
                    // The distance request uses Estacionamento_ID, the spot the stay belongs to,
                    // not the stay's own ID.
                    updateDistancia(estacionadoObj.Estacionamento_ID);
                    ((TextView) findViewById(R.id.estacionado_placa)).setText(estacionadoObj.Veiculo.Placa);
                    ((TextView) findViewById(R.id.estacionado_tempo)).setText(estacionadoObj.Tempo);

                    // The rating row becomes visible only for a rating above 0. It was cleared
                    // above, so a spot without a rating shows none.
                    if(estacionadoAtual.Estacionamento.Avaliacao > 0) {
                        ((TextView)findViewById(R.id.nota)).setText("" + estacionadoAtual.Estacionamento.Avaliacao);
                        findViewById(R.id.ratingBar).setVisibility(View.VISIBLE);
                        ((RatingBar) findViewById(R.id.ratingBar)).setRating((float)estacionadoAtual.Estacionamento.Avaliacao);
                    }

                    // A garage (TipoEstacionamento 2) also shows the waiting panel at Status 0;
                    // other spot types do so only at Status 1.
                    if ((estacionadoObj.Status == 1) ||
                        (estacionadoObj.Status == 0 && estacionadoObj.Estacionamento.TipoEstacionamento == 2)) {
                        painelAguardando.setVisibility(View.VISIBLE);
                        findViewById(R.id.botao_estacionar).setVisibility(View.INVISIBLE);
                    }

                    if (estacionadoObj.Status == 2) {
                        painelEstacionado.setVisibility(View.VISIBLE);
                        findViewById(R.id.botao_estacionar).setVisibility(View.INVISIBLE);
                        ((TextView) findViewById(R.id.estacionado_valorpago)).setText(formatter.format(estacionadoObj.ValorPago));
                        ((TextView) findViewById(R.id.estacionado_valorpagar)).setText(formatter.format(estacionadoObj.Valor));

                        // CodigoPagamento can hold the text "null" as well as an empty string, and
                        // both count as having no code. Garages never show the code or pay
                        // buttons.
                        if (!estacionadoObj.CodigoPagamento.equals("") && !estacionadoObj.CodigoPagamento.equals("null") && estacionadoObj.Estacionamento.TipoEstacionamento != 2) {
                            findViewById(R.id.estacionado_botaogerarcodigo).setVisibility(View.VISIBLE);
                        }

                        if (estacionadoObj.Valor > 0 && estacionadoObj.Valor != estacionadoObj.ValorPago && estacionadoObj.Estacionamento.TipoEstacionamento != 2) {
                            findViewById(R.id.estacionado_botaopagar).setVisibility(View.VISIBLE);
                        }
                    }

                    // Shows the confirm button only when the garage has accepted and the client
                    // has not: AceitoGaragem 1 and AceitoCliente 0, at Status 1.
                    if (estacionadoObj.Estacionamento.TipoEstacionamento == 2 && estacionadoObj.Status == 1 && estacionadoObj.AceitoCliente == 0 && estacionadoObj.AceitoGaragem == 1) {
                        findViewById(R.id.botao_confirmargaragem).setVisibility(View.VISIBLE);
                    }

                    if (estacionadoObj.Estacionamento.TipoEstacionamento == 2 && estacionadoObj.Status == 2) {
                        findViewById(R.id.estacionado_cancelar).setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Markers not in the hash, such as one already removed by a redraw, do nothing. Otherwise the
     * spot is fetched by ID on a worker thread behind a progress dialog, and a 99 response logs
     * out.
     */
    public void getDadosEstacionamento(Marker marker) {
        Estacionamento estTemp = estacionamentoMarkerHash.get(marker);
        if (estTemp != null) {
            final int ID = estTemp.ID;
            final ProgressDialog progress = Utils.Carregando("Aguarde...", this);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Resposta Res = UsuarioRepositorio.getEstacionamento(ID);
                        progress.dismiss();
                        if (Res.isSuccess()) {
                            // Stored before exibirDadosEstacionamento posts its UI work, so the
                            // posted runnable reads the new copy.
                            estacionamentoSelecionadoObj = new Estacionamento(Res.getDataObj());
                            exibirDadosEstacionamento();
                        } else {

                            if (Res.getResponseCode() == 99) {
                                // usuario nao logado.
                                Logout();
                            } else {
                                throw new Exception(Res.getResponseMessage());
                            }
                        }
                    } catch (Exception e) {
                        progress.dismiss();
                        e.printStackTrace();
                    }

                    progress.dismiss();
                }

            }).start();

        }
    }

    /**
     * Posts to the UI thread and does nothing if the selection has already been cleared. It resets
     * every panel, fills name and address, builds the opening-hours text, and then chooses either
     * the garage panel or the data panel, along with the park buttons, by TipoEstacionamento and
     * Disponivel.
     */
    public void exibirDadosEstacionamento() {
        final Activity mapa = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (estacionamentoSelecionadoObj != null) {
                    findViewById(R.id.botoes_extra).setVisibility(View.VISIBLE);
                    NumberFormat formatter = NumberFormat.getCurrencyInstance();
                    findViewById(R.id.estacionamento_distancia).setVisibility(View.GONE);
                    findViewById(R.id.estacionamento_loadingdistancia).setVisibility(View.VISIBLE);
                    updateDistancia(estacionamentoSelecionadoObj.ID);

                    painelAguardando.setVisibility(View.GONE);
                    painelEstacionado.setVisibility(View.GONE);
                    painelDados.setVisibility(View.GONE);
                    painelGaragem.setVisibility(View.GONE);
                    findViewById(R.id.botao_fotos).setVisibility(View.GONE);
                    findViewById(R.id.estacionamento_funcionamento).setVisibility(View.VISIBLE);

                    findViewById(R.id.botao_estacionar).setVisibility(View.VISIBLE);
                    findViewById(R.id.botao_estacionar2).setVisibility(View.VISIBLE);

                    ((TextView) findViewById(R.id.estacionamento_nome)).setText(estacionamentoSelecionadoObj.Nome);
                    ((TextView) findViewById(R.id.estacionamento_endereco1)).setText(estacionamentoSelecionadoObj.Endereco + " " + estacionamentoSelecionadoObj.Numero + " " + estacionamentoSelecionadoObj.Complemento);
                    ((TextView) findViewById(R.id.estacionamento_endereco2)).setText(estacionamentoSelecionadoObj.Bairro + " " + estacionamentoSelecionadoObj.Cidade);

                    String horarioFuncionamento = "";
                    Boolean temHorario = false;
                    // Each field must be non-empty and not the text "null". For example, HorarioDe
                    // "8" and HorarioAte "18" give "Funciona das 8h até as 18h".
                    if(!estacionamentoSelecionadoObj.HorarioDe.equals("") && !estacionamentoSelecionadoObj.HorarioAte.equals("") && !estacionamentoSelecionadoObj.HorarioDe.equals("null") && !estacionamentoSelecionadoObj.HorarioAte.equals("null")) {
                        horarioFuncionamento += "Funciona das " + estacionamentoSelecionadoObj.HorarioDe + "h até as " + estacionamentoSelecionadoObj.HorarioAte + "h";
                        temHorario = true;
                    }

                    if(!estacionamentoSelecionadoObj.DiaDe.equals("") && !estacionamentoSelecionadoObj.DiaAte.equals("") && !estacionamentoSelecionadoObj.DiaDe.equals("null") && !estacionamentoSelecionadoObj.DiaAte.equals("null")) {
                        // The newline is added only when an hours line came first, so a days-only
                        // text has no leading blank line.
                        if(temHorario) {
                            horarioFuncionamento += "\n";
                        }

                        horarioFuncionamento += "Aberto de " + estacionamentoSelecionadoObj.DiaDe + " até " + estacionamentoSelecionadoObj.DiaAte;
                    }

                    // Neither line available hides the view instead of showing an empty label.
                    if(horarioFuncionamento.equals("")) {
                        findViewById(R.id.estacionamento_funcionamento).setVisibility(View.GONE);
                    } else {
                        ((TextView) findViewById(R.id.estacionamento_funcionamento)).setText(horarioFuncionamento);
                    }

                    estacionadoView.setVisibility(View.VISIBLE);
                    findViewById(R.id.ratingBar).setVisibility(View.INVISIBLE);
                    ((TextView)findViewById(R.id.nota)).setText("");


                    if(estacionamentoSelecionadoObj.Avaliacao > 0) {
                        ((TextView)findViewById(R.id.nota)).setText("" + estacionamentoSelecionadoObj.Avaliacao);
                        findViewById(R.id.ratingBar).setVisibility(View.VISIBLE);
                        ((RatingBar) findViewById(R.id.ratingBar)).setRating((float)estacionamentoSelecionadoObj.Avaliacao);
                    }

                    if(estacionamentoSelecionadoObj.PossuiFoto > 0) {
                        findViewById(R.id.botao_fotos).setVisibility(View.VISIBLE);
                    }

                    // Garages hide the hours view and instead show one sentence with hours,
                    // weekdays in lower case, and ValorGaragem as the monthly price.
                    if (estacionamentoSelecionadoObj.TipoEstacionamento == 2) {
                        findViewById(R.id.estacionamento_funcionamento).setVisibility(View.GONE);
                        painelGaragem.setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.garagem_valor)).setText(
                            "Tenho uma vaga de garagem para ser preenchida no horário de " +
                            estacionamentoSelecionadoObj.HorarioDe + " até as " +
                            estacionamentoSelecionadoObj.HorarioAte + " de " +
                            estacionamentoSelecionadoObj.DiaDe.toLowerCase() + " a " +
                            estacionamentoSelecionadoObj.DiaAte.toLowerCase() + " pelo valor mensal de " +
                            formatter.format(estacionamentoSelecionadoObj.ValorGaragem));
                    } else {
                        painelDados.setVisibility(View.VISIBLE);
                    }

                    // TipoEstacionamento 3 never shows the park buttons. Any other type shows them
                    // only while Disponivel is non-zero, and with 0 a 5 s toast is shown instead.
                    if(estacionamentoSelecionadoObj.TipoEstacionamento == 3) {
                        findViewById(R.id.botao_estacionar).setVisibility(View.GONE);
                        findViewById(R.id.botao_estacionar2).setVisibility(View.GONE);
                    }

                    if (estacionamentoSelecionadoObj.TipoEstacionamento != 3 && estacionamentoSelecionadoObj.Disponivel == 0) {
                        findViewById(R.id.botao_estacionar).setVisibility(View.GONE);
                        findViewById(R.id.botao_estacionar2).setVisibility(View.GONE);
                        Utils.ToastComTempo("Estacionamento no momento não possui vagas!", 5000, mapa);
                    }
                }
            }
        });
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The third call: this runs once the client connects. If the map is not ready yet, the
        // call from onMapReady starts the updates instead.
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Location updates are requested only on a connected client once the map is ready; before
     * startMap the client is null and this is a no-op. onMapReady asks again.
     */
    protected void startLocationUpdates() {
        if (gmap != null && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mlocListener);
        }
    }

    /**
     * The guard makes this safe when called from onPause before startMap has created the client.
     */
    protected void stopLocationUpdates() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mlocListener);
        }
    }

    @Override
    public void onPause() {
        // Location updates and status polling both stop while the activity is not in the
        // foreground.
        super.onPause();
        stopLocationUpdates();
        stopTimer(); // Parar o update status
    }

    @Override
    public void onResume() {
        super.onResume();
        // The timer starts on every resume, the first one included, even before permission is
        // granted and startMap has run.
        startTimer(); // Começar o update status

        if(mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                startLocationUpdates();
            }
            // Reloads spots around the last fix when coming back, for example from AdicionarSaldo.
            // It is skipped when the client is null, that is, before startMap has run.
            if(minhaLocalizacao != null) {
                getEstacionamentos();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Conecta no serviço do Google
        if (mGoogleApiClient != null) {
            // On the first start the client does not exist yet, and startMap connects it. Later
            // starts reconnect after onStop disconnected it.
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if(mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    public void clearMarkers() {
        // remove os marcadores do mapa
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
            int total = markers.size();
            Marker temp;
            // Walking from the last index down means remove(i) never shifts entries that have not
            // been visited yet.
            for (int i = total - 1; i >= 0; i--) {

                temp = markers.get(i);
                temp.remove();
                markers.remove(i);

            }

            estacionamentoMarkerHash.clear();
            }
        });

    }

    /**
     * Sends the shown stay's CodigoPagamento and ID to Codigo. The button is visible only while a
     * stay is shown, which keeps estacionadoAtual non-null here.
     */
    public void actionGerarCodigo(View v) {
        Intent intent = new Intent(this, Codigo.class);
        Bundle b = new Bundle();
        b.putString("Codigo", estacionadoAtual.CodigoPagamento);
        b.putInt("ID", estacionadoAtual.ID);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * The timer stops so a poll cannot replace estacionados or clear estacionadoAtual mid-request.
     * Success merges the returned stay into estacionadoAtual and redraws it. Code 1001 opens
     * AdicionarSaldo with the server's Diferenca, and on RESULT_OK onActivityResult pays again.
     */
    public void actionPagarEstacionamento(View v) {
        final ProgressDialog progress = Utils.Carregando("Aguarde...", this);
        // pausa a checagem de status durante a operação
        stopTimer();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Resposta Res = UsuarioRepositorio.pagar(estacionadoAtual.ID);
                    progress.dismiss();
                    if (Res.isSuccess()) {
                        JSONObject obj = Res.getDataObj();
                        // The paid stay comes back nested under "Estacionado", and update copies
                        // it into the object already on screen.
                        estacionadoAtual.update(new Estacionado(obj.getJSONObject("Estacionado")));
                        Utils.Toast(Res.getResponseMessage(), Self);
                        exibirDadosEstacionado(estacionadoAtual);
                    } else {

                        if (Res.getResponseCode() == 1001) {

                            Utils.Toast(Res.getResponseMessage(), Self);
                            Intent i = new Intent(Mapa.this, AdicionarSaldo.class);
                            Bundle b = new Bundle();
                            b.putDouble("Valor", Res.getDataObj().optDouble("Diferenca"));
                            i.putExtras(b);
                            startActivityForResult(i, REQUEST_SALDO);

                        } else {
                            Utils.Toast(Res.getResponseMessage(), Self);
                        }
                    }

                } catch (Exception e) {

                    progress.dismiss();
                    Utils.Toast(e.getMessage(), Self);
                    e.printStackTrace();
                }
                // Reached on success, on failure and after an exception, so polling always
                // resumes.
                startTimer();
            }

        }).start();
    }

    /**
     * Success copies the returned stay into both the shown object and the map entry.
     * updateEstacionados then applies the new status, which can remove the row, and the panel is
     * hidden.
     */
    public void actionCancelarEstacionamento(View v) {

        final ProgressDialog progress = Utils.Carregando("Aguarde...", this);
        // pausa a checagem de status durante a operação
        stopTimer();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sent with an empty reason string.
                    Resposta Res = UsuarioRepositorio.cancelarEstacionamento(estacionadoAtual.ID, "");
                    progress.dismiss();
                    if (Res.isSuccess()) {
                        JSONObject obj = Res.getDataObj();
                        estacionadoAtual.update(new Estacionado(obj.getJSONObject("Estacionado")));
                        estacionados.get(estacionadoAtual.ID).update(estacionadoAtual);
                        Utils.Toast(Res.getResponseMessage(), Self);
                        updateEstacionados();
                        ocultarDadosEstacionamento(null);
                    } else {
                        Utils.Toast(Res.getResponseMessage(), Self);
                    }

                } catch (Exception e) {
                    progress.dismiss();
                    Utils.Toast(e.getMessage(), Self);
                    e.printStackTrace();
                }
                startTimer();
            }

        }).start();
    }

    /**
     * The response object itself is parsed as the stay; unlike pay and cancel, it is not nested
     * under "Estacionado". Status 2 afterwards means the garage is usable, and any other status
     * means it is still waiting.
     */
    public void actionConfirmarGaragem(View v) {

        final ProgressDialog progress = Utils.Carregando("Aguarde...", this);
        // pausa a checagem de status durante a operação
        stopTimer();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Resposta Res = UsuarioRepositorio.confirmarGaragem(estacionadoAtual.ID);
                    progress.dismiss();
                    if (Res.isSuccess()) {
                        JSONObject obj = Res.getDataObj();
                        estacionadoAtual.update(new Estacionado(obj));
                        estacionados.get(estacionadoAtual.ID).update(estacionadoAtual);
                        Utils.Toast(Res.getResponseMessage(),Self);
                        if(estacionadoAtual.Status == 2) {
                            Utils.ToastComTempo("Parabéns, você já pode utilizar a garagem!", 5000, Self);
                        } else {
                            Utils.ToastComTempo("Aguardando confirmação da garagem!", 5000, Self);
                        }
                        updateEstacionados();
                    } else {
                        Utils.Toast(Res.getResponseMessage(),Self);
                    }

                } catch (Exception e) {
                    progress.dismiss();
                    Utils.Toast(e.getMessage(), Self);
                    e.printStackTrace();
                }
                startTimer();
            }

        }).start();
    }

    /**
     * The dialog shows ValorMulta in local currency before asking. On yes, the request runs with
     * polling paused. Success only shows a toast, and the stay's new state arrives with the next
     * poll once the timer restarts.
     */
    public void actionCancelarAluguel(View v) {
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        Double valorMulta = estacionadoAtual.ValorMulta;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Deseja realmente cancelar o aluguel desta garagem? Será descontado de sua conta metade do valor pago dos dias restantes como multa.\nValor da multa: "+formatter.format(valorMulta)+"\nDeseja continuar?")
            .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    dialog.dismiss();

                    final ProgressDialog progress = Utils.Carregando("Aguarde...", Self);
                    // pausa a checagem de status durante a operação
                    stopTimer();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Resposta Res = UsuarioRepositorio.cancelarAluguel(estacionadoAtual.ID);
                                progress.dismiss();
                                if (Res.isSuccess()) {
                                    Utils.ToastComTempo("Aluguel de garagem cancelado com sucesso!", 5000, Self);
                                } else {
                                    Utils.Toast(Res.getResponseMessage(), Self);
                                }

                            } catch (Exception e) {
                                progress.dismiss();
                                Utils.Toast(e.getMessage(), Self);
                                e.printStackTrace();
                            }
                            startTimer();
                        }

                    }).start();
                }
            })
            .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        builder.create().show();

    }

    /**
     * Only the hide is posted. Both selections are cleared at once on the calling thread, so a
     * worker calling this sees them null immediately.
     */
    public void ocultarDadosEstacionamento(View v) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                estacionadoView.setVisibility(View.GONE);
            }
        });
        estacionadoAtual = null;
        estacionamentoSelecionadoObj = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_SALDO && resultCode == RESULT_OK) {
            actionPagarEstacionamento(null);
        }

        if (requestCode == REQUEST_ESTACIONARSALDO && resultCode == RESULT_OK) {
            estacionarVeiculo();
        }

        // 147 is the request code used by openSettings. The permission is checked again whatever
        // the result code, since the settings screen returns none that matters.
        if (requestCode == 147) {
            checkPermission();
        }
    }

    /**
     * Needs estacionamentoSelecionadoObj and veiculoSelecionado set. On success, the hide and the
     * show are posted in that order, so the stay panel ends up visible. Code 1001 asks for a
     * top-up of 10, and 1000 asks for the server's Valor. Both come back here through
     * REQUEST_ESTACIONARSALDO with the same selection.
     */
    public void estacionarVeiculo() {

        final ProgressDialog progress = Utils.Carregando("Aguarde...", this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    Resposta Res = UsuarioRepositorio.IniciarEstacionamento("" + estacionamentoSelecionadoObj.ID, "" + veiculoSelecionado.ID);
                    progress.dismiss();
                    if (Res.isSuccess()) {

                        Utils.Toast(Res.getResponseMessage(),Self);
                        JSONObject obj = Res.getDataObj();

                        Estacionado temp = new Estacionado(obj.getJSONObject("Estacionado"));

                        // Adds the row and entry right away rather than waiting for the next poll
                        // to return the new stay.
                        addEstacionado(temp);
                        ocultarDadosEstacionamento(null);
                        exibirDadosEstacionado(temp);
                        updateEstacionados();
                        veiculoSelecionado = null;
                    } else {

                        Utils.Toast(Res.getResponseMessage(),Self);

                        if (Res.getResponseCode() == 1001) {
                            Intent i = new Intent(Mapa.this, AdicionarSaldo.class);
                            Bundle b = new Bundle();
                            b.putDouble("Valor", 10);
                            i.putExtras(b);
                            startActivityForResult(i, REQUEST_ESTACIONARSALDO);
                        } else if (Res.getResponseCode() == 1000) {
                            // Não possui saldo na carteira
                            Intent i = new Intent(Mapa.this, AdicionarSaldo.class);
                            Bundle b = new Bundle();
                            b.putDouble("Valor", Res.getDataObj().optDouble("Valor"));
                            i.putExtras(b);
                            startActivityForResult(i, REQUEST_ESTACIONARSALDO);
                        } else {
                            throw new Exception(Res.getResponseMessage());
                        }
                    }

                } catch (Exception e) {

                    progress.dismiss();
                    e.printStackTrace();
                }
            }

        }).start();
    }

    /**
     * Zoom 18 on the own marker. It does nothing after a search has removed that marker and before
     * a new fix arrives.
     */
    public void actionEu(View view) {

        CameraUpdate yourLocation;
        if (meuLocal != null) {
            yourLocation = CameraUpdateFactory.newLatLngZoom(meuLocal.getPosition(), 18);
            gmap.animateCamera(yourLocation);
        }
    }

    /**
     * Managers, tested the same way as the menu label, go to Home and everyone else to
     * CadastroEndereco. The menu is then toggled, which closes it when this is tapped from the
     * open menu.
     */
    public void actionGaragem(View view) {
        Intent meuIntent;
        if (UsuarioRepositorio.getUsuarioLogado().getTipoEstacionamento() == 2 && UsuarioRepositorio.getUsuarioLogado().getStatus() == 1) {
            meuIntent = new Intent(this, Home.class);
        } else {
            meuIntent = new Intent(this, CadastroEndereco.class);
        }
        startActivity(meuIntent);
        actionAbrirMenu(null);
    }

    /**
     * Each menu item opens its screen and then toggles the menu closed.
     */
    public void actionMeusDados(View view) {
        Intent meuIntent = new Intent(this, MeusDados.class);
        startActivity(meuIntent);
        actionAbrirMenu(null);
    }

    public void actionMeusVeiculos(View view) {
        Intent meuIntent = new Intent(this, MeusVeiculos.class);
        startActivity(meuIntent);
        actionAbrirMenu(null);
    }

    public void actionMeusRecibos(View view) {
        Intent meuIntent = new Intent(this, MeusRecibos.class);
        startActivity(meuIntent);
        actionAbrirMenu(null);
    }

    public void actionMeusPagamentos(View view) {
        Intent meuIntent = new Intent(this, MeusPagamentos.class);
        startActivity(meuIntent);
        actionAbrirMenu(null);
    }

    /**
     * Opens AdicionarSaldo with no preset amount and no request code, so nothing runs when it
     * returns.
     */
    public void actionAdicionarSaldo(View view) {
        Intent meuIntent = new Intent(this, AdicionarSaldo.class);
        startActivity(meuIntent);
    }

    /**
     * updateEstacionados stores the finished stay in UsuarioRepositorio.estacionadoObj before
     * calling this.
     */
    public void abrirAvaliacao(View view) {
        Intent meuIntent = new Intent(Mapa.this, Avaliacao.class);
        startActivity(meuIntent);
    }

    public void actionSair(View view) {

        new MaterialDialog.Builder(this)
            .content("Deseja realmente sair?")
            .positiveText("Sim")
            .negativeText("Não")
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    Logout();
                }
            })
            .show();
    }

    /**
     * Device removal and clearing the stored user run on a worker thread. A failed removal is
     * printed and the user is still cleared. Polling stops and the Facebook session ends before
     * Login replaces this screen.
     */
    public void Logout() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    UsuarioRepositorio.RemoverDevice(Utils.Token);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                UsuarioRepositorio.clearUsuarioLogado();
            }
        }).start();

        // Stops polling directly rather than through stopTimer; timer keeps its cancelled
        // instance.
        isTimerRunning = false;
        if (timer != null) timer.cancel();

        LoginManager.getInstance().logOut();
        Intent intent = new Intent(getApplicationContext(), Login.class);
        startActivity(intent);
        finish();
    }

    public void actionAbrirMenu(View view) {

        if (menuAnimator != null) menuAnimator.end();
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menuView.getLayoutParams();
        ValueAnimator animator;
        if(!menuAberto) {
            // Opening records the current margin and animates to 0 over 300 ms, and closing
            // animates back. For example, a menu hidden at -400 slides to 0 and later returns to
            // -400.
            menuTopOriginal = params.topMargin;
            animator = ValueAnimator.ofInt(params.topMargin, 0);
            menuAberto = true;
        } else {
            animator = ValueAnimator.ofInt(params.topMargin, menuTopOriginal);
            menuAberto = false;
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                // Each frame writes the margin into the shared params, and requestLayout makes the
                // change take effect.
                params.topMargin = (Integer) valueAnimator.getAnimatedValue();
                menuView.requestLayout();
            }
        });
        animator.setDuration(300);
        animator.start();
        menuAnimator = animator;
    }

    /**
     * Destination is the selected spot. The origin is the search marker if any, otherwise the own
     * marker, otherwise 0.0,0.0. The intent is pinned to the Maps app class. If building it
     * throws, or Maps is missing, the store listing opens instead, and a failing startActivity is
     * only printed.
     */
    public void actionExibirRota(View view) {
        Intent intent;

        if (isGoogleMapsInstalled()) {

            try {

                LatLng pos = new LatLng(estacionamentoSelecionadoObj.Latitude, estacionamentoSelecionadoObj.Longitude);
                Double lat = 0.0, lng = 0.0;

                if(meuLocal != null) {
                    lat = meuLocal.getPosition().latitude;
                    lng = meuLocal.getPosition().longitude;
                }

                if(localPesquisa != null) {
                    lat = localPesquisa.getPosition().latitude;
                    lng = localPesquisa.getPosition().longitude;
                }

                intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?saddr=" + lat + "," + lng + "&daddr=" + pos.latitude + "," + pos.longitude));
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

            } catch (Exception e) {

                e.printStackTrace();
                Utils.Toast("Por favor instale o Google Maps para utilizar esta função.", this);
                intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));

            }
        } else {

            Utils.Toast("Por favor instale o Google Maps para utilizar esta função.", this);
            intent = new Intent(android.content.Intent.ACTION_VIEW,
            Uri.parse("market://details?id=com.google.android.apps.maps"));
        }

        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isGoogleMapsInstalled() {
        boolean instalado = false;
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, which
            // leaves instalado false.
            getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
            instalado = true;
        } catch(PackageManager.NameNotFoundException e){}
        return instalado;
    }

    public void actionAbrirFiltro(View view) {

        // The menu closes first, so the two panels are never open together.
        if(menuAberto) {
            actionAbrirMenu(null);
        }

        if (filtroAnimator != null) filtroAnimator.end();
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) filtroView.getLayoutParams();
        ValueAnimator animator;
        if(!filtroAberto) {
            filtroRightOriginal = params.rightMargin;
            animator = ValueAnimator.ofInt(params.rightMargin, 0);
            filtroAberto = true;

            // Opening raises the filter above sibling views and hides the nearest-spot button;
            // closing shows the button again.
            filtroView.bringToFront();
            filtroView.getParent().requestLayout();
            filtroView.invalidate();

            findViewById(R.id.botao_estacionar_proximo).setVisibility(View.INVISIBLE);
        } else {
            animator = ValueAnimator.ofInt(params.rightMargin, filtroRightOriginal);
            filtroAberto = false;
            findViewById(R.id.botao_estacionar_proximo).setVisibility(View.VISIBLE);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                params.rightMargin = (Integer) valueAnimator.getAnimatedValue();
                filtroView.requestLayout();
            }
        });
        animator.setDuration(300);
        animator.start();
        filtroAnimator = animator;
    }

    /**
     * The clicked view's tag is the group number: 2 price, 3 type, 4 size. Groups with nothing
     * chosen are hidden, then the clicked one is shown. A null view hides the empty groups and
     * shows none.
     */
    public void actionAbrirOpcaoFiltro(View v) {

        int opcao = 0;
        if(v != null) {
            opcao = Integer.parseInt(v.getTag().toString());
        }

        if(opcaoTamanho == 0) {
            filtroTamanho.setVisibility(View.GONE);
        }
        if(opcaoTipo == 0) {
            filtroTipo.setVisibility(View.GONE);
        }
        if(opcaoPreco == 0) {
            filtroPreco.setVisibility(View.GONE);
        }


        switch (opcao) {
            case 2: // preco
                filtroPreco.setVisibility(View.VISIBLE);
                break;
            case 3: // tipo
                filtroTipo.setVisibility(View.VISIBLE);
                break;
            case 4: // tamanho
                filtroTamanho.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The tag is "group-value"; for example "3-2" picks type 2, and tapping it again clears it.
     * After any choice the filter panel closes and the markers are redrawn.
     */
    public void actionSelecionarOpcaoFiltro(View v) {

        String[] tag = v.getTag().toString().split("-");
        int opcao = Integer.parseInt(tag[0]);
        int valor = Integer.parseInt(tag[1]);
        switch (opcao) {
            case 2: // preco
                if(valor == valoresExibir) {
                    valoresExibir = -1;
                    // The number picker sets valoresExibir without a tick, so there may be none.
                    if(precoSelecionada != null) {
                        precoSelecionada.setVisibility(View.INVISIBLE);
                    }
                    precoSelecionada = null;
                } else {
                    if(precoSelecionada != null) {
                        precoSelecionada.setVisibility(View.INVISIBLE);
                    }
                    valoresExibir = valor;
                    precoSelecionada = (ImageView) v.findViewById(R.id.filtro_selecionado);
                    precoSelecionada.setVisibility(View.VISIBLE);
                }
                showEstacionamentos();
                break;
            case 3: // tipo
                if (valor == opcaoTipo) {
                    opcaoTipo = 0;
                    // opcaoTipo becomes non-zero only together with a tick, so a clear always has
                    // one to hide; the same holds for the size group.
                    tipoSelecionada.setVisibility(View.INVISIBLE);
                    tipoSelecionada = null;
                } else {
                    if(tipoSelecionada != null) {
                        tipoSelecionada.setVisibility(View.INVISIBLE);
                    }
                    opcaoTipo = valor;
                    tipoSelecionada = (ImageView)v.findViewById(R.id.filtro_selecionado);
                    tipoSelecionada.setVisibility(View.VISIBLE);
                }
                break;
            case 4: // tamanho
                if(valor == opcaoTamanho) {
                    opcaoTamanho = 0;
                    tamanhoSelecionada.setVisibility(View.INVISIBLE);
                    tamanhoSelecionada = null;
                } else {
                    if(tamanhoSelecionada != null) {
                        tamanhoSelecionada.setVisibility(View.INVISIBLE);
                    }
                    opcaoTamanho = valor;
                    tamanhoSelecionada = (ImageView)v.findViewById(R.id.filtro_selecionado);
                    tamanhoSelecionada.setVisibility(View.VISIBLE);
                }
                break;
        }

        actionAbrirFiltro(null);
        showEstacionamentos();
    }

    /**
     * Toggles the filter panel and redraws with the current filters.
     */
    public void PesquisarPreco(View v) {
        actionAbrirFiltro(null);
        showEstacionamentos();
    }

    /**
     * Hides a spot whose ID equals the logged user's ID and, with valoresExibir 4, every
     * non-garage. The size filter does not apply to garages. For example, opcaoTamanho 1 drops a
     * type 1 spot without AceitaMoto but keeps a garage.
     */
    public boolean filtrarEstacionamento(Estacionamento obj) {

        boolean resultado = false, excluir = false;

        if(UsuarioRepositorio.getUsuarioLogado().getID() == obj.ID || (valoresExibir == 4 && obj.TipoEstacionamento != 2)) {
            return resultado;
        }

        if (opcaoTipo == 1) {
            excluir = obj.TipoEstacionamento != 1;
        } else if (opcaoTipo == 2) {
            excluir = obj.TipoEstacionamento != 2;
        } else if (opcaoTipo == 3) {
            excluir = obj.TipoEstacionamento != 3;
        }

        if (!excluir) {

            if(obj.TipoEstacionamento != 2) {
                if (opcaoTamanho == 1) {
                    excluir = !obj.AceitaMoto;
                } else if (opcaoTamanho == 2) {
                    excluir = !obj.AceitaCarro;
                } else if (opcaoTamanho == 3) {
                    excluir = !obj.AceitaGrande;
                }
            }

            resultado = !excluir;
        }

        return resultado;
    }

    public void getEstacionamentos() {
        // The old markers are cleared before the request. A failure leaves the map empty until the
        // next redraw, which draws from the old list.
        final ProgressDialog progress = Utils.Carregando("Carregando estacionamentos...", this);
        final Activity mapa = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    clearMarkers();
                    // Searches around minhaLocalizacao. onResume and updateMeuLocal call this only
                    // when it is set.
                    Resposta Res = UsuarioRepositorio.buscarEstacionamentos(minhaLocalizacao);
                    if (Res.isSuccess()) {
                        JSONArray obj = Res.getDataArr();

                        // Filled apart and swapped in whole: the camera listener reads the list.
                        ArrayList<Estacionamento> lista = new ArrayList<>();
                        Estacionamento temp;
                        int total = obj.length();
                        for (int i = 0; i < total; i++) {
                            temp = new Estacionamento(obj.getJSONObject(i));
                            lista.add(temp);
                        }
                        estacionamentos = lista;

                        // exibe os estacionamentos
                        mapa.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showEstacionamentos();
                            }
                        });

                        progress.dismiss();
                    } else {

                        if (Res.getResponseCode() == 99) {
                            // usuario nao logado.
                            Logout();
                        } else {
                            throw new Exception(Res.getResponseMessage());
                        }
                    }

                } catch (Exception e) {
                    progress.dismiss();
                    e.printStackTrace();
                }

                progress.dismiss();
            }
        }).start();
    }

    /**
     * Must run on the UI thread, since it reads the map projection. Only spots that pass the
     * filter and lie inside the visible bounds get markers, so panning changes the set.
     */
    public void showEstacionamentos() {
        clearMarkers();
        LatLngBounds bounds = gmap.getProjection().getVisibleRegion().latLngBounds;
        LatLng pos;
        for (Estacionamento estacionamento : estacionamentos) {

            if(filtrarEstacionamento(estacionamento)) {
                pos = new LatLng(estacionamento.Latitude, estacionamento.Longitude);
                if (bounds.contains(pos)) {
                    addMarker(estacionamento);
                }
            }
        }

        // Exibe o valor do estacionamento
        updateValoresExibir();
    }

    /**
     * The icon is chosen for the zoom at creation time. Registering the marker in both structures
     * lets clearMarkers remove it and a tap find its spot.
     */
    public Marker addMarker(Estacionamento estacionamento) {
        MarkerOptions opt = new MarkerOptions()
        .position(new LatLng(estacionamento.Latitude, estacionamento.Longitude))
        .title(estacionamento.Nome)
        .draggable(false);
        setImageIDByZoom(estacionamento, opt);
        Marker buf = gmap.addMarker(opt);
        estacionamentoMarkerHash.put(buf, estacionamento);
        markers.add(buf);
        return buf;
    }

    /**
     * Zoom 15 or more gives a large icon with the price drawn on it; 12 or more medium; 10 or more
     * small; anything lower the base icon. For example, zoom 13.5 picks the medium icon. Other
     * types leave the default marker icon.
     */
    public void setImageIDByZoom(Estacionamento est, MarkerOptions m) {
        switch(est.TipoEstacionamento) {
            case 1: // pago hora
                if (gmap.getCameraPosition().zoom >= 15) {
                    m.icon(BitmapDescriptorFactory.fromBitmap(Utils.writeOnDrawable(this, R.drawable.marker_tempo_g, getValor(est))));
                } else if (gmap.getCameraPosition().zoom >= 12) {
                    m.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_tempo_m));
                } else if (gmap.getCameraPosition().zoom >= 10) {
                    m.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_tempo_p));
                } else {
                    m.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_tempo));
                }
                break;
            case 2: // garagem
                if (gmap.getCameraPosition().zoom >= 15) {
                    m.icon(BitmapDescriptorFactory.fromBitmap(Utils.writeOnDrawable(this, R.drawable.marker_garagem_g, getValorGaragem(est))));
                } else if (gmap.getCameraPosition().zoom >= 12) {
                    m.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_garagem_m));
                } else if (gmap.getCameraPosition().zoom >= 10) {
                    m.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_garagem_p));
                } else {
                    m.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_garagem));
                }
                break;
            case 3: // simples
                if (gmap.getCameraPosition().zoom >= 15) {
                    m.icon(BitmapDescriptorFactory.fromBitmap(Utils.writeOnDrawable(this, R.drawable.marker_simples_g, getValor(est))));
                } else if (gmap.getCameraPosition().zoom >= 12) {
                    m.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_simples_m));
                } else if (gmap.getCameraPosition().zoom >= 10) {
                    m.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_simples_p));
                } else {
                    m.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_simples));
                }
                break;
        }
    }

    /**
     * A value of 0 gives an empty label, so the icon carries no text. Otherwise "R$" is followed
     * by at most one decimal: 150.0 gives "R$150", and 7.25 gives "R$7.2" under the default
     * half-even rounding, with the locale's separator.
     */
    public String getValorGaragem(Estacionamento est) {
        Double valor;
        try {
            valor = est.ValorGaragem;
        } catch(Exception e) {
            valor = 0.0;
        }

        if(valor == 0.0) {
            return "";
        } else {
            DecimalFormat decimalFormat = new DecimalFormat("#.#");
            return "R$" + decimalFormat.format(valor);
        }
    }

    /**
     * valoresExibir 0 to 3 reads the key "15", "30", "60" or "D". Large, motorcycle and car are
     * checked in that order and each overwrites the last, so the car price wins when accepted.
     * With -1, 4 or a JSON error the value is 0, which gives an empty label.
     */
    public String getValor(Estacionamento est) {
        Double valor = 0.0;
        try {
            switch (valoresExibir) {
                case 0: // 15 min
                    if (est.AceitaGrande && est.ValorGrande.has("15")) {
                        valor = est.ValorGrande.getDouble("15");
                    }
                    if (est.AceitaMoto && est.ValorMoto.has("15")) {
                        valor = est.ValorMoto.getDouble("15");
                    }
                    if (est.AceitaCarro && est.ValorCarro.has("15")) {
                        valor = est.ValorCarro.getDouble("15");
                    }
                    break;
                case 1: // 30 min
                    if (est.AceitaGrande && est.ValorGrande.has("30")) {
                        valor = est.ValorGrande.getDouble("30");
                    }
                    if (est.AceitaMoto && est.ValorMoto.has("30")) {
                        valor = est.ValorMoto.getDouble("30");
                    }
                    if (est.AceitaCarro && est.ValorCarro.has("30")) {
                        valor = est.ValorCarro.getDouble("30");
                    }
                    break;
                case 2: // 1 hora
                    if (est.AceitaGrande && est.ValorGrande.has("60")) {
                        valor = est.ValorGrande.getDouble("60");
                    }
                    if (est.AceitaMoto && est.ValorMoto.has("60")) {
                        valor = est.ValorMoto.getDouble("60");
                    }
                    if (est.AceitaCarro && est.ValorCarro.has("60")) {
                        valor = est.ValorCarro.getDouble("60");
                    }
                    break;
                case 3: // Diaria
                    if (est.AceitaGrande && est.ValorGrande.has("D")) {
                        valor = est.ValorGrande.getDouble("D");
                    }
                    if (est.AceitaMoto && est.ValorMoto.has("D")) {
                        valor = est.ValorMoto.getDouble("D");
                    }
                    if (est.AceitaCarro && est.ValorCarro.has("D")) {
                        valor = est.ValorCarro.getDouble("D");
                    }
                    break;
            }
        } catch(Exception e) {
            valor = 0.0;
        }

        if(valor == 0.0) {
            return "";
        } else {
            DecimalFormat decimalFormat = new DecimalFormat("#.#");
            return "R$" + decimalFormat.format(valor);
        }
    }

    /**
     * -1 leaves the label empty, and 4 shows the garage label.
     */
    public void updateValoresExibir() {

        String texto = "";
        switch(valoresExibir) {
            case 0: // 15 min
                texto = "15 minutos";
                break;
            case 1: // 30 min
                texto = "30 minutos";
                break;
            case 2: // 1 hora
                texto = "1 hora";
                break;
            case 3: // Diaria
                texto = "Diária";
                break;
            case 4: // Garagem
                texto = "Garagem";
                break;
        }
        ((TextView)findViewById(R.id.filtro_valor)).setText(texto);
    }

    /**
     * The first fix creates the own marker, zooms to 17, installs the info window adapter and
     * loads nearby spots; after an address search it only creates the marker. Later fixes only
     * move the marker; the camera does not follow.
     * minhaLocalizacao is what getEstacionamentos and onResume search around.
     */
    public void updateMeuLocal(Location loc) {

        if (loc != null) {
            // Stored before the marker work, so getEstacionamentos below and later resumes search
            // around this fix.
            minhaLocalizacao = loc;

            CameraUpdate yourLocation;
            if (meuLocal == null) {
                meuLocal = gmap.addMarker(new MarkerOptions()
                .position(new LatLng(loc.getLatitude(), loc.getLongitude()))
                .title("Meu local")
                .draggable(false)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.image_marker_eu)));

                yourLocation = CameraUpdateFactory.newLatLngZoom(meuLocal.getPosition(), 17);
                gmap.setInfoWindowAdapter(new MapWindowAdapter(Self));
                // After an address search the camera and the spots found there stay.
                if (localPesquisa == null) {
                    gmap.animateCamera(yourLocation);

                    // pega todos os estacionamentos do local
                    getEstacionamentos();
                }

            } else {
                meuLocal.setPosition(new LatLng(loc.getLatitude(), loc.getLongitude()));
            }
            // Resizes the marker for the current zoom and shows its info window again after every
            // fix.
            updateMeuMarkerImage();
        }
    }

    /**
     * The own marker is removed so that distances and routes use the searched point. A later
     * location fix creates meuLocal again through updateMeuLocal, leaving the camera and spots.
     */
    public void updateLocalPesquisa(LatLng loc) {

        if (loc != null) {

            if (meuLocal != null) {
                meuLocal.remove();
                meuLocal = null;
            }

            CameraUpdate yourLocation;
            if (localPesquisa == null) {
                localPesquisa = gmap.addMarker(new MarkerOptions()
                .position(loc)
                .title("Local Pesquisa")
                .draggable(false)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.image_marker_eu)));

                yourLocation = CameraUpdateFactory.newLatLngZoom(localPesquisa.getPosition(), 17);
                gmap.setInfoWindowAdapter(new MapWindowAdapter(Self));
                gmap.animateCamera(yourLocation);

            } else {
                // A repeat search moves the existing marker and the camera to the new point.
                yourLocation = CameraUpdateFactory.newLatLngZoom(loc, 17);
                gmap.animateCamera(yourLocation);
                localPesquisa.setPosition(loc);
            }
            updateLocalPesquisaImage();
        }
    }

    /**
     * Uses the same zoom thresholds as the spot markers, and shows the info window again on every
     * camera change.
     */
    public void updateMeuMarkerImage() {
        if (meuLocal != null) {

            if (gmap.getCameraPosition().zoom >= 15) {
                meuLocal.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.image_marker_eu_g));
            } else if (gmap.getCameraPosition().zoom >= 12) {
                meuLocal.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.image_marker_eu_m));
            } else if (gmap.getCameraPosition().zoom >= 10) {
                meuLocal.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.image_marker_eu_p));
            } else {
                meuLocal.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.image_marker_eu));
            }
            meuLocal.showInfoWindow();
        }
    }

    /**
     * Same sizing as updateMeuMarkerImage, applied to the search marker.
     */
    public void updateLocalPesquisaImage() {
        if (localPesquisa != null) {

            if (gmap.getCameraPosition().zoom >= 15) {
                localPesquisa.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.image_marker_eu_g));
            } else if (gmap.getCameraPosition().zoom >= 12) {
                localPesquisa.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.image_marker_eu_m));
            } else if (gmap.getCameraPosition().zoom >= 10) {
                localPesquisa.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.image_marker_eu_p));
            } else {
                localPesquisa.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.image_marker_eu));
            }
            localPesquisa.showInfoWindow();
        }
    }

    /**
     * Loads the user's vehicles. When the spot is TipoEstacionamento 1, it drops vehicles whose
     * Tipo (1 motorcycle, 2 car, 3 large) the spot does not take. A parse error stops the loop,
     * keeping the vehicles read before it. The rest goes to the check-in dialog.
     */
    public void loadVeiculos(View v) {

        final ProgressDialog progDialog = Utils.Carregando("Aguarde...", Self);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Resposta res = UsuarioRepositorio.meusVeiculos(true);
                    progDialog.dismiss();
                    if (res.isSuccess()) {
                        Self.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JSONArray obj = res.getDataArr();

                                ArrayList<Veiculo> listaItens = new ArrayList<Veiculo>();
                                int total = obj.length();
                                for (int i = 0; i < total; i++) {
                                    try {
                                        Veiculo temp = new Veiculo(obj.getJSONObject(i));
                                        listaItens.add(temp);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        break;
                                    }
                                }

                                if(listaItens.size() == 0) {
                                    Utils.Toast("Todos os seus veículos já estão estacionados!", Self);
                                } else {

                                    // Read on the UI thread after the request returns, so it
                                    // relies on the spot panel still being open.
                                    if(estacionamentoSelecionadoObj.TipoEstacionamento == 1) {
                                        Iterator<Veiculo> iterator = listaItens.iterator();
                                        Veiculo temp;
                                        while (iterator.hasNext()) {
                                            temp = iterator.next();

                                            if((temp.Tipo == 1 && !estacionamentoSelecionadoObj.AceitaMoto) ||
                                               (temp.Tipo == 2 && !estacionamentoSelecionadoObj.AceitaCarro) ||
                                               (temp.Tipo == 3 && !estacionamentoSelecionadoObj.AceitaGrande)) {
                                                iterator.remove();
                                            }
                                        }
                                    }

                                    if(listaItens.size() == 0) {
                                        Utils.Toast("Este estacionamento não atende nenhum veículo seu cadastrado!", Self);
                                    } else {
                                        showEstaNoEstacionamento(listaItens);
                                    }
                                }
                            }
                        });

                    } else {
                        Utils.Toast(res.getResponseMessage(), Self);
                    }
                } catch (Exception e) {
                    progDialog.dismiss();
                    e.printStackTrace();
                    Utils.Erro(e.getMessage(), Self);
                }
            }
        }).start();
    }

    /**
     * Check-in starts only after the user confirms being inside. A single vehicle is parked
     * directly; more than one opens the plate chooser.
     */
    public void showEstaNoEstacionamento(final ArrayList<Veiculo> listaVeiculos) {
        (new MaterialDialog.Builder(Self))
            .title(R.string.app_name)
            .content("Você está dentro do estacionamento?")
            .positiveText(android.R.string.yes)
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    dialog.dismiss();

                    if(listaVeiculos.size() == 1) { // so possui 1 veiculo, utilizar ele
                        veiculoSelecionado = listaVeiculos.get(0);
                        estacionarVeiculo();
                    } else {
                        showOpcoesVeiculo(listaVeiculos);
                    }
                }
            })
            .cancelable(false)
            .negativeText(android.R.string.no)
            .onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    Toast.makeText(Self, "Faça o seu check-in apenas quando estiver dentro do estacionamento para iniciar a cobrança", Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                }
            })
            .show();
    }

    /**
     * The plate list is built in list order, so the chosen position indexes straight back into
     * listaVeiculos.
     */
    public void showOpcoesVeiculo(final ArrayList<Veiculo> listaVeiculos) {

        CharSequence[] veiculos = new CharSequence[listaVeiculos.size()];
        for(int i=0; i < listaVeiculos.size(); i++) {
            veiculos[i] = listaVeiculos.get(i).Placa;
        }

        (new MaterialDialog.Builder(this))
            .title(R.string.app_name)
            .content("Selecione a placa do veículo para fazer o check-in e iniciar a cobrança")
            .items(veiculos)
            .itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dialog, View view, int position, CharSequence text) {
                    veiculoSelecionado = listaVeiculos.get(position);
                    estacionarVeiculo();
                    dialog.dismiss();
                }
            })
            .show();
    }

    /**
     * The picker shows R.array.valores, and the chosen index becomes valoresExibir directly. The
     * array order must therefore match the meanings 0 to 4 used by getValor, updateValoresExibir
     * and filtrarEstacionamento.
     */
    public void showFiltroValor(View v) {

        final Dialog d = new Dialog(this);
        d.setTitle("Selecione o valor");
        d.setContentView(R.layout.item_dialog);
        Button b1 = (Button) d.findViewById(R.id.button1);
        final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
        String[] strings = getResources().getStringArray(R.array.valores);
        np.setMinValue(0);
        np.setMaxValue(strings.length - 1);
        np.setDisplayedValues(strings);
        np.setValue(valoresExibir);
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        np.setWrapSelectorWheel(false);
        b1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                valoresExibir = np.getValue();
                d.dismiss();
                showEstacionamentos();
            }
        });
        d.show();
    }

    public void showPesquisaEndereco(View v) {
        final Dialog d = new Dialog(this);
        d.setTitle("Pesquisar");
        d.setContentView(R.layout.item_endereco);
        Button b1 = (Button) d.findViewById(R.id.button1);
        final EditText campoEndereco = (EditText) d.findViewById(R.id.endereco_campo);
        b1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String endereco = campoEndereco.getText().toString();
                // An empty field only shows a toast and closes the dialog; no search is sent.
                if(endereco.equals("")) {
                    Utils.Toast("Você deve informar um endereço!", Self);
                    d.dismiss();
                } else {
                    getEstacionamentosEndereco(endereco);
                    d.dismiss();
                }
            }
        });
        d.show();
    }

    /**
     * The response holds "itens" plus the "lat" and "lng" of the address. On the UI thread the
     * markers are drawn first, then the search marker is placed and the camera moved, and that
     * move triggers another redraw at the new position.
     */
    public void getEstacionamentosEndereco(final String endereco) {
        final ProgressDialog progress = Utils.Carregando("Pesquisando estacionamentos...", this);
        final Activity mapa = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    clearMarkers();
                    Resposta Res = UsuarioRepositorio.buscarEnderecoEstacionamentos(endereco);
                    if (Res.isSuccess()) {
                        JSONObject dataObj = Res.getDataObj();
                        JSONArray obj = dataObj.getJSONArray("itens");

                        // Filled apart and swapped in whole: the camera listener reads the list.
                        ArrayList<Estacionamento> lista = new ArrayList<>();
                        Estacionamento temp;
                        int total = obj.length();
                        for (int i = 0; i < total; i++) {
                            temp = new Estacionamento(obj.getJSONObject(i));
                            lista.add(temp);
                        }
                        estacionamentos = lista;
                        final LatLng loc = new LatLng(dataObj.getDouble("lat"), dataObj.getDouble("lng"));

                        // exibe os estacionamentos
                        mapa.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showEstacionamentos();
                                updateLocalPesquisa(loc);
                            }
                        });

                        progress.dismiss();
                    } else {

                        if (Res.getResponseCode() == 99) {
                            // usuario nao logado.
                            Logout();
                        } else {
                            throw new Exception(Res.getResponseMessage());
                        }
                    }

                } catch (Exception e) {
                    progress.dismiss();
                    e.printStackTrace();
                }

                progress.dismiss();
            }
        }).start();
    }

    /**
     * Each photo URL is rebuilt through the multi-argument URI constructor with the scheme set to
     * "http". That constructor quotes characters not allowed in a URI, so a space in the path
     * becomes %20. The list is stored in UsuarioRepositorio.FotosEstacionamento before Fotos
     * opens.
     */
    public void actionExibirFotos(View v) {
        final ProgressDialog progDialog = Utils.Carregando("Aguarde...", Self);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Resposta res = UsuarioRepositorio.getFotos(estacionamentoSelecionadoObj.ID);
                    progDialog.dismiss();
                    if (res.isSuccess()) {

                        JSONArray obj = res.getDataArr();
                        String[] Fotos = new String[obj.length()];
                        int total = obj.length();
                        for (int i = 0; i < total; i++) {
                            String urlStr = obj.getString(i);
                            URL url = new URL(urlStr);
                            URI uri = new URI("http", url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
                            Fotos[i] = uri.toURL().toString();
                        }
                        UsuarioRepositorio.FotosEstacionamento = Fotos;
                        Self.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(Mapa.this, Fotos.class);
                                startActivity(intent);
                            }
                        });

                    } else {
                        Utils.Toast(res.getResponseMessage(), Self);
                    }
                } catch (Exception e) {
                    progDialog.dismiss();
                    e.printStackTrace();
                    Utils.Erro(e.getMessage(), Self);
                }
            }
        }).start();
    }

    /**
     * Opens this app's details page in system settings. Returning there with request 147 makes
     * onActivityResult check the permission again.
     */
    private void openSettings() {
        Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + getPackageName()));
        startActivityForResult(myAppSettings, 147);
    }
}
