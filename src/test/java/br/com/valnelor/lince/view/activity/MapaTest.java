/*
 * Checks Mapa against the server's six spots: which get markers for the region in view, the marker
 * icon at each zoom, the filter by type, size and price view, address search, the nearest-spot
 * button, the details panel and the photos. Marker state is read two ways: the IDs in Mapa's
 * private marker map through reflection, and the map fragment's child views, where each ImageView
 * is a marker icon and each TextView an info window. Icons loaded from a resource are named by it;
 * price icons are drawn at run time and compared pixel by pixel with what Utils.writeOnDrawable
 * makes. abrirPerto must run first, since every helper uses mapa or gmap.
 */
package br.com.valnelor.lince.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.TesteBase;
import br.com.valnelor.lince.model.Estacionamento;
import br.com.valnelor.lince.service.UsuarioRepositorio;
import br.com.valnelor.lince.util.Utils;
import stubserver.ServidorLince;

/** Mapa: map, markers, filter, address search, nearest spot, spot details and photos. */
// Real drawing, so that the price written on the large marker icons can be compared.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapaTest extends TesteBase {

    // 78 m north of spot 1: at zoom 17 only spot 1 is in view
    static final double LAT = -23.5640, LNG = -46.6520;

    /**
     * Set by abrirPerto; gmap comes through getMapAsync and stays null until the map is ready.
     */
    Mapa mapa;
    GoogleMap gmap;

    @After
    public void pararMapa() {
        if (mapa != null) mapa.stopTimer(); // the polling timer would outlive the test
    }

    /** Opens Mapa with a fix there and waits until the spots around it are drawn. */
    void abrirPerto(double lat, double lng) {
        mapa = abrirMapa(null, lat, lng);
        ((SupportMapFragment) mapa.getSupportFragmentManager().findFragmentById(R.id.map_fragment)).getMapAsync(m -> gmap = m);
        // getLatestDialog is not checked for null, so this relies on Mapa having shown a dialog
        // while opening; it being closed is taken as the spots having loaded.
        esperar(() -> gmap != null && !ShadowDialog.getLatestDialog().isShowing());
    }

    void camera(double lat, double lng, float zoom) {
        gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
        // Idling the main looper lets the queued camera and marker work finish before the next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The IDs of the spots that have a marker (Mapa's marker map). */
    Set<Integer> vagas() throws Exception {
        // Reads Mapa's private field by its name, so renaming that field breaks this helper; only
        // the values, cast to Estacionamento, are used.
        Field f = Mapa.class.getDeclaredField("estacionamentoMarkerHash");
        f.setAccessible(true);
        Set<Integer> ids = new TreeSet<>();
        for (Object e : ((Map<?, ?>) f.get(mapa)).values()) ids.add(((Estacionamento) e).ID);
        return ids;
    }

    Set<Integer> ids(Integer... ids) {
        // A TreeSet, so expected and actual IDs print in the same order when an assertion fails.
        return new TreeSet<>(Arrays.asList(ids));
    }

    List<View> filhosDoMapa(Class<?> tipo) {
        ViewGroup vista = (ViewGroup) mapa.getSupportFragmentManager().findFragmentById(R.id.map_fragment).getView();
        List<View> lista = new ArrayList<>();
        // Only direct children of the fragment's view are scanned.
        for (int i = 0; i < vista.getChildCount(); i++) if (tipo.isInstance(vista.getChildAt(i))) lista.add(vista.getChildAt(i));
        return lista;
    }

    /** The drawable of each marker icon, sorted; "preco" for an icon drawn with a price. */
    List<String> icones() {
        List<String> nomes = new ArrayList<>();
        for (View v : filhosDoMapa(ImageView.class)) {
            // getCreatedFromResId is zero or below for a drawable not loaded from a resource,
            // which is how the drawn price icons are told apart.
            int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
            nomes.add(res > 0 ? mapa.getResources().getResourceEntryName(res) : "preco");
        }
        // Sorted so the comparison ignores the order in which views were added.
        Collections.sort(nomes);
        return nomes;
    }

    /** True when a marker shows that large icon with that text written on it. */
    boolean mostra(int desenho, String texto) {
        // Builds the expected bitmap with the same helper; sameAs then compares size, config and
        // every pixel, so both the icon and its text must match.
        Bitmap esperado = Utils.writeOnDrawable(mapa, desenho, texto);
        for (View v : filhosDoMapa(ImageView.class))
            if (((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().sameAs(esperado)) return true;
        return false;
    }

    /** The info windows' texts. */
    List<String> janelas() {
        List<String> textos = new ArrayList<>();
        for (View v : filhosDoMapa(TextView.class)) textos.add(((TextView) v).getText().toString());
        return textos;
    }

    /** Centres the map on the spot at zoom 17, where its marker is the only priced icon, and clicks it. */
    void tocarVaga(int id, String nome) {
        ServidorLince.Vaga v = servidor.estacionamentos.get(id);
        camera(v.Latitude, v.Longitude, 17);
        // The own marker's icon comes from a resource, so clicking every icon without one clicks
        // only this spot's price icon.
        for (View icone : filhosDoMapa(ImageView.class))
            if (shadowOf(((ImageView) icone).getDrawable()).getCreatedFromResId() <= 0) icone.performClick();
        esperar(() -> texto(R.id.estacionamento_nome).equals(nome));
    }

    String texto(int id) {
        return texto(mapa, id);
    }

    int visivel(int id) {
        return mapa.findViewById(id).getVisibility();
    }

    /** Opens the filter, opens the option's group and taps the option (tag "group-value"). */
    void filtrar(String opcao) {
        View filtro = mapa.findViewById(R.id.filtro);
        mapa.actionAbrirFiltro(null);
        // The group tag is the part before the dash: "3-1" opens group "3" and then taps its
        // option; idling lets the filtered markers redraw.
        filtro.findViewWithTag(opcao.split("-")[0]).performClick();
        filtro.findViewWithTag(opcao).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mapaMostraMeuLocalEAsVagasDaRegiaoVisivel() throws Exception {
        logar(EMAIL, SENHA);
        abrirPerto(LAT, LNG);

        // the server sends all six spots (within 10 km); only spot 1 is inside the 150 m in view
        assertEquals(ids(1), vagas());
        // At this zoom the own marker uses image_marker_eu_g and spot 1 a drawn price icon.
        assertEquals(Arrays.asList("image_marker_eu_g", "preco"), icones());
        assertTrue(mostra(R.drawable.marker_tempo_g, "")); // no price view chosen: no text
        assertEquals(Arrays.asList("Meu local"), janelas());

        camera(-23.56, -46.652, 13);
        assertEquals(ids(1, 2, 3, 4, 10, 11), vagas());
        // actionEu recentres on the device's location at zoom 18, so only spot 1 is in view again.
        mapa.actionEu(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LAT, gmap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(18, gmap.getCameraPosition().zoom, 0);
        assertEquals(ids(1), vagas());
    }

    @Test
    public void iconeDoMarcadorConformeZoomComOPrecoNoGrande() throws Exception {
        logar(EMAIL, SENHA);
        servidor.estacionamentos.get(4).AceitaCarro = false; // spot 4 then prices large vehicles only
        abrirPerto(LAT, LNG);

        // Each list holds the own marker plus two icons of each spot kind; zoom 12 gives the _m
        // icons, 10 the _p ones, 9.9 the plain ones and 15 the drawn price icons.
        camera(-23.56, -46.652, 12);
        assertEquals(Arrays.asList("image_marker_eu_m", "marker_garagem_m", "marker_garagem_m", "marker_simples_m",
                "marker_simples_m", "marker_tempo_m", "marker_tempo_m"), icones());
        camera(-23.56, -46.652, 10);
        assertEquals(Arrays.asList("image_marker_eu_p", "marker_garagem_p", "marker_garagem_p", "marker_simples_p",
                "marker_simples_p", "marker_tempo_p", "marker_tempo_p"), icones());
        camera(-23.56, -46.652, 9.9f);
        assertEquals(Arrays.asList("image_marker_eu", "marker_garagem", "marker_garagem", "marker_simples",
                "marker_simples", "marker_tempo", "marker_tempo"), icones());
        camera(-23.56, -46.652, 15);
        assertEquals(Arrays.asList("image_marker_eu_g", "preco", "preco", "preco"), icones()); // spots 1, 2 and 11 in view

        // The 1-hour price view sets the text written on each price icon.
        filtrar("2-2"); // 1 hour
        camera(-23.5647, -46.6520, 17);
        assertTrue(mostra(R.drawable.marker_tempo_g, "R$10")); // the car price wins over moto 5 and large 15
        camera(-23.5700, -46.6390, 17);
        // At spot 4's position the simple icon shows R$12, its large-vehicle price, as it takes no
        // cars.
        assertTrue(mostra(R.drawable.marker_simples_g, "R$12"));
        camera(-23.5635, -46.6700, 17);
        assertTrue(mostra(R.drawable.marker_garagem_g, "R$300")); // the monthly value, whatever the price view
    }

    @Test
    public void filtroEValorExibido() throws Exception {
        logar(EMAIL, SENHA);
        abrirPerto(LAT, LNG);
        camera(-23.56, -46.652, 13);

        mapa.actionAbrirFiltro(null);
        // Opening the filter hides the nearest-spot button as INVISIBLE, so it keeps its space.
        assertEquals(View.INVISIBLE, visivel(R.id.botao_estacionar_proximo));
        View filtro = mapa.findViewById(R.id.filtro);
        // Group "3" opens the type options and group "4" the size options.
        filtro.findViewWithTag("3").performClick();
        assertEquals(View.VISIBLE, visivel(R.id.filtro_opcoes_tipo));
        filtro.findViewWithTag("4").performClick(); // a group without a choice closes when another opens
        assertEquals(View.GONE, visivel(R.id.filtro_opcoes_tipo));
        assertEquals(View.VISIBLE, visivel(R.id.filtro_opcoes_tamanho));
        filtro.findViewWithTag("3").performClick();
        filtro.findViewWithTag("3-1").performClick();
        // The chosen option is marked, the filter closes, and only spots 1 and 2 remain at zoom
        // 13.
        assertEquals(View.VISIBLE, filtro.findViewWithTag("3-1").findViewById(R.id.filtro_selecionado).getVisibility());
        assertEquals(View.VISIBLE, visivel(R.id.botao_estacionar_proximo)); // the choice closes the filter
        assertEquals(ids(1, 2), vagas());
        mapa.actionAbrirFiltro(null);
        filtro.findViewWithTag("4").performClick();
        assertEquals(View.VISIBLE, visivel(R.id.filtro_opcoes_tipo)); // a group with a choice stays open

        tocar(mapa, R.id.filtro_valor);
        NumberPicker valores = (NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker1);
        // The picker lists R.array.valores; value 3 labels the field Diária and switches the icons
        // to daily prices.
        assertEquals(Arrays.asList(mapa.getResources().getStringArray(R.array.valores)), Arrays.asList(valores.getDisplayedValues()));
        valores.setValue(3);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertEquals("Diária", texto(R.id.filtro_valor));
        camera(-23.5535, -46.6535, 17);
        assertTrue(mostra(R.drawable.marker_tempo_g, "R$60")); // spot 2's daily price

        // Tapping the active type again drops it, so all six spots return.
        filtro.findViewWithTag("3-1").performClick(); // the active type again clears it
        camera(-23.56, -46.652, 13);
        assertEquals(ids(1, 2, 3, 4, 10, 11), vagas());
        mapa.actionAbrirFiltro(null);
        mapa.PesquisarPreco(null); // closes the filter
        assertEquals(View.VISIBLE, visivel(R.id.botao_estacionar_proximo));

        // A price chosen in the list and one set in the picker are the same filter: tapping the
        // active option clears either, and the field then reads empty.
        filtrar("2-1");
        filtrar("2-1"); // the active price again clears it
        tocar(mapa, R.id.filtro_valor);
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker1)).setValue(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        filtrar("2-1"); // the picker's price, chosen in the list, clears it too
        assertEquals("", texto(R.id.filtro_valor));
    }

    @Test
    public void filtroPorTipoETamanhoEscondeAPropriaGaragem() throws Exception {
        logar(EMAIL_DONO, SENHA_DONO); // owner of garage 10
        abrirPerto(LAT, LNG);
        camera(-23.56, -46.652, 13);
        // The owner's own garage 10 is left out even with no filter, so five spots show.
        assertEquals(ids(1, 2, 3, 4, 11), vagas());

        // Type 3-2 keeps only garage 11, and 3-3 only simple spots 3 and 4.
        filtrar("3-2");
        assertEquals(ids(11), vagas());
        filtrar("3-3");
        assertEquals(ids(3, 4), vagas());
        filtrar("4-1"); // moto
        assertEquals(ids(3), vagas());
        // Tapping the active 3-3 again clears the type, leaving the moto size alone: spots 1 and 3
        // pass it.
        filtrar("3-3");
        assertEquals(ids(1, 3, 11), vagas()); // the size does not apply to garages
        filtrar("4-3"); // large
        assertEquals(ids(1, 4, 11), vagas());
        // With the garage price view, only garage 11 remains and the field reads Garagem.
        filtrar("2-4"); // the garage price view keeps garages only
        assertEquals(ids(11), vagas());
        assertEquals("Garagem", texto(R.id.filtro_valor));
    }

    @Test
    public void pesquisaPorEndereco() throws Exception {
        logar(EMAIL, SENHA);
        abrirPerto(-22.9056, -47.0608); // Campinas: no spot within 10 km
        assertEquals(ids(), vagas());

        // Confirming an empty search shows a toast and closes the dialog without moving the map.
        mapa.showPesquisaEndereco(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Você deve informar um endereço!", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        mapa.showPesquisaEndereco(null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.endereco_campo)).setText("Praça da Sé, São Paulo");
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        // The search centres on the found point and loads the spots around it, here spot 3 only.
        esperar(() -> janelas().contains("Local Pesquisa"));
        assertEquals(ids(3), vagas());
        assertEquals(Arrays.asList("Local Pesquisa"), janelas()); // the own marker gives way to the searched point
        assertEquals(-23.5503, gmap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(Arrays.asList("image_marker_eu_g", "preco"), icones());

        // The looper advances ten seconds first, so the location below comes well after the
        // search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location fix = new Location(LocationManager.GPS_PROVIDER); // the device's next fix, 10 s on
        fix.setLatitude(-22.9056);
        fix.setLongitude(-47.0608);
        // Both timestamps are set to now, so the location carries current times.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-23.5503, gmap.getCameraPosition().target.latitude, 1e-9); // the search stays
        assertEquals(ids(3), vagas());
    }

    @Test
    public void estacionarNoMaisProximoQuePassaNoFiltro() throws Exception {
        logar(EMAIL, SENHA);
        abrirPerto(LAT, LNG);

        // The nearest simple spot is centred at zoom 15 and its details are opened.
        filtrar("3-3"); // simple spots: 4 is nearer than 3
        tocar(mapa, R.id.botao_estacionar_proximo);
        esperar(() -> texto(R.id.estacionamento_nome).equals("Estacionamento Liberdade"));
        assertEquals(-23.5700, gmap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(15, gmap.getCameraPosition().zoom, 0);

        // When no spot passes the filter, a toast is shown and the camera stays where it was.
        filtrar("2-4"); // simple and garage view: none passes
        tocar(mapa, R.id.botao_estacionar_proximo);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Não há estacionamentos próximos a você!"));
        assertEquals(-23.5700, gmap.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void dadosDaVagaAoTocarNoMarcador() throws Exception {
        logar(EMAIL, SENHA);
        // Set before opening, so the rating comes with the spot data.
        servidor.estacionamentos.get(1).Avaliacao = 4.5;
        abrirPerto(LAT, LNG);
        tocarVaga(1, "Estacionamento Paulista");

        assertEquals(View.VISIBLE, visivel(R.id.dadosestacionamento));
        assertEquals("Avenida Paulista 1000 ", texto(R.id.estacionamento_endereco1));
        assertEquals("Bela Vista São Paulo", texto(R.id.estacionamento_endereco2));
        assertEquals("Funciona das 07:00h até as 22:00h\nAberto de Segunda até Sábado", texto(R.id.estacionamento_funcionamento));
        assertEquals("4.5", texto(R.id.nota));
        assertEquals(View.VISIBLE, visivel(R.id.ratingBar));
        // LAT lies 78 m north of spot 1, so 0.078 km shows as 0.08km; the wait covers a distance
        // filled in later.
        esperar(() -> texto(R.id.estacionamento_distancia).equals("0.08km"));
        assertEquals(View.VISIBLE, visivel(R.id.botao_fotos));
        assertEquals(View.VISIBLE, visivel(R.id.painel_dados));
        assertEquals(View.VISIBLE, visivel(R.id.botao_estacionar));
        assertEquals(View.GONE, visivel(R.id.painel_garagem));

        // Without the Maps package the route opens its store page; once it is installed, a maps
        // URL from the device to spot 1 goes to Maps' MapsActivity.
        mapa.actionExibirRota(null); // no Maps app: its store page
        assertEquals("market://details?id=com.google.android.apps.maps", shadowOf(mapa).getNextStartedActivity().getDataString());
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        shadowOf(app.getPackageManager()).installPackage(maps);
        mapa.actionExibirRota(null);
        Intent rota = shadowOf(mapa).getNextStartedActivity();
        // The coordinates are written as plain doubles, so -46.6520 appears as -46.652.
        assertEquals("http://maps.google.com/maps?saddr=-23.564,-46.652&daddr=-23.5647,-46.652", rota.getDataString());
        assertEquals("com.google.android.maps.MapsActivity", rota.getComponent().getClassName());

        // The details are hidden once the looper runs.
        mapa.ocultarDadosEstacionamento(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, visivel(R.id.dadosestacionamento));
    }

    @Test
    public void botoesDeEstacionarConformeTipoEVagas() throws Exception {
        logar(EMAIL, SENHA);
        servidor.estacionamentos.get(2).Vagas = 0; // full
        abrirPerto(LAT, LNG);

        // Garage 11 shows the garage panel and its own park button instead of hours, photos and
        // the spot data; its monthly 250 is formatted in the default locale's currency.
        tocarVaga(11, "Garagem da Helena");
        assertEquals(View.VISIBLE, visivel(R.id.painel_garagem));
        assertEquals(View.GONE, visivel(R.id.painel_dados));
        assertEquals(View.GONE, visivel(R.id.estacionamento_funcionamento));
        assertEquals(View.VISIBLE, visivel(R.id.botao_estacionar2));
        assertEquals(View.GONE, visivel(R.id.botao_fotos));
        assertEquals("Tenho uma vaga de garagem para ser preenchida no horário de 00:00 até as 23:59 de domingo a sábado"
                + " pelo valor mensal de " + NumberFormat.getCurrencyInstance().format(250), texto(R.id.garagem_valor));

        // Spot 3 shows spot data but no park button.
        tocarVaga(3, "Zona Azul Sé");
        assertEquals(View.VISIBLE, visivel(R.id.painel_dados));
        assertEquals(View.GONE, visivel(R.id.botao_estacionar));

        // A spot with no free places hides the park button and says so in a toast.
        tocarVaga(2, "Estacionamento Augusta");
        assertEquals(View.GONE, visivel(R.id.botao_estacionar));
        assertEquals("Estacionamento no momento não possui vagas!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fotosDaVaga() throws Exception {
        logar(EMAIL, SENHA);
        abrirPerto(LAT, LNG);
        tocarVaga(1, "Estacionamento Paulista");

        tocar(mapa, R.id.botao_fotos);
        Intent intent = proxima(mapa);
        assertEquals(Fotos.class.getName(), intent.getComponent().getClassName());
        // Spot 1's two photos are stored in the repository before Fotos opens, and Fotos pages
        // through them.
        assertEquals(2, UsuarioRepositorio.FotosEstacionamento.length);
        Fotos fotos = abrir(Fotos.class, intent);
        ViewPager pagina = (ViewPager) fotos.findViewById(R.id.pager);
        assertEquals(2, pagina.getAdapter().getCount());
        // Waits until the first page's image has loaded.
        esperar(() -> pagina.getChildCount() > 0 && ((ImageView) pagina.getChildAt(0)).getDrawable() != null);
    }
}
