/*
 * Shows a list of waiting entries fetched with UsuarioRepositorioEstacionamento.status(), a menu
 * that slides in by animating its top margin, and a flow for cancelling the garage account. Each
 * server call runs on a new Thread, and list results are handed back to the UI thread with
 * runOnUiThread. checkStatus runs in onCreate, on every resume, and for each message mHandler
 * receives; startTimer posts such a message every tempoTimer milliseconds. menuAberto,
 * menuTopOriginal and menuAnimator hold the menu state, which back handling, actionAbrirMenu and
 * the navigation handlers all share.
 */
package br.com.valnelor.lince.view.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.model.Estacionado;
import br.com.valnelor.lince.model.Resposta;
import br.com.valnelor.lince.model.Usuario;
import br.com.valnelor.lince.model.UsuarioGaragem;
import br.com.valnelor.lince.service.UsuarioRepositorio;
import br.com.valnelor.lince.service.UsuarioRepositorioEstacionamento;
import br.com.valnelor.lince.util.Utils;
import br.com.valnelor.lince.view.activity.garage.EditarBanco;
import br.com.valnelor.lince.view.activity.garage.EditarEstacionamento;
import br.com.valnelor.lince.view.adapter.AguardandoAdapter;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class Home extends BaseActivity {
    public static int CODIGO_LIDO = 20;
    public Activity Self;
    private ArrayList<Estacionado> listaItens;
    private LinearLayout menuView;
    /**
     * True from the moment an opening animation starts until a closing one starts; Back and every
     * menu action read it to choose the direction of the slide.
     */
    private boolean menuAberto = false;
    /**
     * Top margin of the closed menu, captured when opening begins and used as the target when
     * closing; it stays 0 until the menu is first opened.
     */
    private int menuTopOriginal = 0;
    /**
     * The last menu animation. A new toggle ends it first, so its margin is final.
     */
    private ValueAnimator menuAnimator;
    /**
     * Built in onCreate on the UI thread, so handleMessage runs there; any message, whatever its
     * what value, triggers checkStatus.
     */
    public Handler mHandler;
    private AguardandoAdapter aguardandoAdapter;
    private ListView listaView;
    public Timer timer;
    public boolean isTimerRunning = false;
    /**
     * Period for startTimer in milliseconds: 2 * 1000 = 2000, so one status refresh every two
     * seconds while the timer runs.
     */
    public int tempoTimer = 2 * 1000;

    @Override
    public void onBackPressed() {
        // With the menu open, Back slides the menu shut and keeps the activity; the default back
        // action runs only when the menu is closed.
        if (menuAberto)
            actionAbrirMenu(null);
        else
            super.onBackPressed();
    }

    public void actionAbrirMenu(View view) {
        // end() jumps the old animation to its last value, and its listener writes that value into
        // topMargin, so the new animation starts from a settled margin instead of from mid-slide.
        if (menuAnimator != null) menuAnimator.end();
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menuView.getLayoutParams();
        ValueAnimator animator;
        if (!menuAberto) {
            // Example: with a closed margin of -300, opening animates -300 to 0 and the next close
            // animates 0 back to -300.
            menuTopOriginal = params.topMargin;

            animator = ValueAnimator.ofInt(params.topMargin, 0);
            // The flag flips when the animation starts, not when it ends. A second tap during the
            // 300 ms first ends the running animation, then reverses from its end margin.
            menuAberto = true;
        } else {
            animator = ValueAnimator.ofInt(params.topMargin, menuTopOriginal);
            menuAberto = false;
        }

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // params is the live layout object of menuView, so each frame changes the margin
                // in place; requestLayout is what makes the new margin show.
                params.topMargin = (Integer) valueAnimator.getAnimatedValue();
                menuView.requestLayout();
            }
        });
        animator.setDuration(300);
        animator.start();
        menuAnimator = animator;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        this.timer = new Timer();
        this.Self = this;
        // Timer tasks run on a background thread; posting to this handler is how they hand work
        // back to the UI thread.
        this.mHandler = new Handler() {
            public void handleMessage(Message msg) {
                checkStatus();
            }
        };

        menuView = (LinearLayout) findViewById(R.id.menu);
        listaView = (ListView) findViewById(R.id.lista_aguardando);

        // onResume runs right after onCreate and calls checkStatus again, so a fresh start sends
        // two status requests.
        checkStatus();

        //Chamando método que carrega os dados da API
        pegarDados();
    }

    public void checkStatus() {
        // Inside the Runnable below, this refers to the Runnable, so the activity is captured here
        // to serve as the adapter's context.
        final Home home = this;
        Thread Tload = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A non-success answer leaves the current list as it is, and an exception is
                    // only printed.
                    final Resposta res = UsuarioRepositorioEstacionamento.status();

                    if (res.isSuccess()) {
                        if (!isTimerRunning) {
                        }

                        // Each element of the Aguardando array becomes one Estacionado; an empty
                        // array yields an empty list and an empty ListView.
                        JSONArray aguardando = res.getDataObj().getJSONArray("Aguardando");
                        final ArrayList<Estacionado> itens = new ArrayList<Estacionado>();
                        int total = aguardando.length();

                        for (int i = 0; i < total; i++) {
                            itens.add(new Estacionado(aguardando.getJSONObject(i)));
                        }

                        // Views may only be touched on the UI thread, so the new list and a new
                        // adapter are set there; the whole list is replaced, not merged.
                        isto.runOnUiThread(new Runnable() {
                            public void run() {
                                listaItens = itens;
                                aguardandoAdapter = new AguardandoAdapter(home,  listaItens);
                                listaView.setAdapter(aguardandoAdapter);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        Tload.start();
    }

    protected void startTimer() {
        if (!isTimerRunning) {
            isTimerRunning = true;

            timer = new Timer();
            // Fixed rate with no initial delay: the first refresh fires at once, then every
            // tempoTimer ms. The isTimerRunning check stops repeated calls from adding a second
            // schedule.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    mHandler.obtainMessage(1).sendToTarget();
                }
            }, 0, tempoTimer);
        }
    }

    protected void stopTimer() {
        if(isTimerRunning) {
            isTimerRunning = false;
            // cancel stops future runs, purge drops the cancelled task, and null lets onDestroy
            // skip this timer.
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The Timer made in onCreate runs a thread even with nothing scheduled.
        if (timer != null) timer.cancel();
    }

    public void onResume() {
        super.onResume();
        checkStatus();
    }

    public void abrirAvaliacao(View view) {
    }

    public void EditarEstacionamento(View v) {
        Intent meuIntent = new Intent(this, EditarEstacionamento.class);
        startActivity(meuIntent);

        // actionAbrirMenu toggles, so it closes the menu only when the menu is open; with the menu
        // closed, this call would slide it open.
        actionAbrirMenu(null);
    }

    public void EditarBanco(View v) {
        Intent meuIntent = new Intent(this, EditarBanco.class);
        startActivity(meuIntent);
        actionAbrirMenu(null);
    }

    public void actionMeusDados(View v) {
        Intent meuIntent = new Intent(this, ListaMeusDados.class);
        startActivity(meuIntent);
        actionAbrirMenu(null);
    }

    public void pegarDados() {
        ProgressDialog progDialog = Utils.Carregando("Carregando dados...", isto);

        Thread Tload = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Resposta res;
                    res = UsuarioRepositorioEstacionamento.meusDados();

                    progDialog.dismiss();
                    if (res.isSuccess()) {
                        // Stores the loaded garage data in the static UsuarioCadastro field,
                        // replacing any value loaded earlier.
                        UsuarioRepositorioEstacionamento.UsuarioCadastro = new UsuarioGaragem(res.getDataObj());
                    } else {
                        Utils.Toast(res.getResponseMessage(), isto);
                        // If the server refuses the request, the home screen closes after the
                        // toast.
                        finish();
                    }
                } catch (Exception e) {
                    progDialog.dismiss();
                    e.printStackTrace();
                    Utils.Erro(e.getMessage(), isto);
                }
            }
        });
        Tload.start();
    }

    public void CancelarContaGaragem(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Deseja realmente cancelar sua conta de garagem?")
                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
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

    public void actionCancelar() {
        final ProgressDialog progress = Utils.Carregando("Aguarde...", this);

        Thread Tcreate = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Resposta Res = UsuarioRepositorioEstacionamento.cancelarContaGaragem();

                    // Dismissed before the result is checked, so the dialog closes on success and
                    // on refusal alike.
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
                    // On this path nothing is shown to the user; the exception is only printed.
                    progress.dismiss();
                    e.printStackTrace();
                }
            }
        });
        Tcreate.start();
    }
}
