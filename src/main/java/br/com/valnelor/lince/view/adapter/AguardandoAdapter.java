/*
 * Builds the rows of a list of parking requests on the Home screen, one row per Estacionado, and
 * turns each row's buttons into server calls. getView inflates or reuses a row, populateView sets
 * its texts and picks which of the three buttons show from Status and AceitoGaragem, and getView
 * then wires those buttons to item.ID. The chat and confirm buttons call
 * UsuarioRepositorioEstacionamento on a new thread and, on success, show a message and call
 * Home.checkStatus. The cancel button opens the Cancelando screen. The list passed in is held, not
 * copied, so getCount and getView read its current contents.
 */
package br.com.valnelor.lince.view.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.model.Estacionado;
import br.com.valnelor.lince.model.Resposta;
import br.com.valnelor.lince.service.UsuarioRepositorioEstacionamento;
import br.com.valnelor.lince.util.Utils;
import br.com.valnelor.lince.view.activity.Home;
import br.com.valnelor.lince.view.activity.garage.Cancelando;

import java.text.NumberFormat;
import java.util.List;

public class AguardandoAdapter extends BaseAdapter {
    
    /**
     * Backing list, read by position in getView and getItem.
     */
    private List<Estacionado> objects;
    /**
     * Typed as Home rather than Activity so the click handlers can call checkStatus after a
     * successful request.
     */
    private Home activity;
    private LayoutInflater inflater;
    private int IDMarcado = 0;
    
    public AguardandoAdapter(Home context, List<Estacionado> objs) {
        this.objects = objs;
        this.activity = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only direct children of the group become transparent; deeper descendants keep their
     * backgrounds.
     */
    public void resetBackgrounds(ViewGroup objeto) {
        int tFilhos = objeto.getChildCount();
        for (int i = 0; i < tFilhos; i++) {
            objeto.getChildAt(i).setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
        }
    }

    public void populateView(View v, Estacionado item) {
        ((TextView) v.findViewById(R.id.aguardando_cliente)).setText(item.ClienteNome);
        ((TextView) v.findViewById(R.id.aguardando_email)).setText(item.ClienteEmail);
        ((TextView) v.findViewById(R.id.aguardando_telefone)).setText(item.ClienteTelefone);
        ((TextView) v.findViewById(R.id.aguardando_placa)).setText(item.VeiculoTipo+" - "+item.VeiculoPlaca);
        ((TextView) v.findViewById(R.id.aguardando_avaliacao)).setText("Avaliação cliente: "+item.AvaliacaoCliente);
        // All three buttons are first put back to a known state, because a reused row may carry
        // the visibility set for another item; the switch then shows only what the status allows.
        v.findViewById(R.id.botao_conversar).setVisibility(View.GONE);
        v.findViewById(R.id.botao_confirmar).setVisibility(View.GONE);
        v.findViewById(R.id.botao_cancelar).setVisibility(View.VISIBLE);
        // Uses the currency format of the device's default locale, applied to item.Valor in status
        // 2.
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        // For any Status other than 0, 1 or 2, or status 1 with AceitoGaragem neither 0 nor 1, the
        // situation text is not set here and keeps whatever the reused row held.
        switch(item.Status){
            case 0:
                ((TextView) v.findViewById(R.id.aguardando_situacao))
                        .setText("Aguardando início de conversas");
                v.findViewById(R.id.botao_conversar).setVisibility(View.VISIBLE);
                break;
            case 1:
                if(item.AceitoGaragem == 0){
                    ((TextView) v.findViewById(R.id.aguardando_situacao))
                        .setText("Aguardando sua confirmação");
                    v.findViewById(R.id.botao_confirmar).setVisibility(View.VISIBLE);
                }
                if(item.AceitoGaragem == 1){
                    ((TextView) v.findViewById(R.id.aguardando_situacao))
                        .setText("Aguardando confirmação do cliente");
                }
                break;
            // Example: Tempo "01:30" and Valor 12.5 give "Estacionado: 01:30 | Valor: " followed
            // by 12.5 in the locale's currency form.
            case 2:
                v.findViewById(R.id.botao_cancelar).setVisibility(View.GONE);
                ((TextView) v.findViewById(R.id.aguardando_situacao))
                        .setText("Estacionado: "+item.Tempo+" | Valor: "+formatter.format(item.Valor));
                break;
        }        
    }

    public View getView(int posicao, View convertView, ViewGroup parent) {
        View v;
        // item is final so the click handlers below keep this row's own record.
        final Estacionado item = objects.get(posicao);
        if (convertView == null)
            v = inflater.inflate(R.layout.lista_aguardando, parent, false);
        else
            v = convertView;
        populateView(v, item);

        // Listeners are set again on every call, replacing those of the item a reused row showed
        // before, so each button acts on the item.ID of the current position.
        v.findViewById(R.id.botao_conversar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The network call runs off the main thread. A thrown exception is shown in an
                // error dialog.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Resposta res = UsuarioRepositorioEstacionamento.iniciarConversa(item.ID);
                            // An unsuccessful response ends the thread with no message; only a
                            // thrown exception reaches the error dialog.
                            if(res.isSuccess()){
                                Utils.ToastComTempo("Entre em contato com o cliente para combinar a entrega da chave!",5000,activity);
                                activity.checkStatus();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Utils.Erro(e.getMessage(), activity);
                        }
                    }
                }).start();
            }
        });
        
        v.findViewById(R.id.botao_confirmar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Resposta res = UsuarioRepositorioEstacionamento.liberarGaragem(item.ID);
                            if(res.isSuccess()){
                                // The response's data object carries the new Status: 2 means the
                                // parking is now active, and any other value means the client
                                // still has to confirm. Both branches refresh through checkStatus.
                                if(res.getDataObj().getInt("Status") == 2) {
                                    Utils.ToastComTempo("Parabéns, sua garagem está em uso!", 5000, activity);
                                    activity.checkStatus();
                                }else{
                                    Utils.ToastComTempo("Aguardando confirmação do cliente!",5000, activity);
                                    activity.checkStatus();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Utils.Erro(e.getMessage(), activity);
                        }
                    }
                }).start();
            }
        });
        v.findViewById(R.id.botao_cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the client name as well, so the next screen receives it along with the
                // ID.
                encerrarEstacionamento(item.ID, item.ClienteNome);
            }
        });
        return v;
    }

    public int getCount() {
        return objects.size();
    }

    public Estacionado getItem(int posicao) {
        return objects.get(posicao);
    }

    public long getItemId(int posicao) {
        // Every row reports id 0, so the list cannot tell rows apart by id.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per item, and never fewer than one.
        return getCount() != 0 ? getCount() : 1;
    }
    
    /**
     * Asks whether the vehicle was parked. Sim sends status 2 and Não sends status 4 for the given
     * ID on a background thread, then refreshes through checkStatus. Errors are only printed as a
     * stack trace.
     */
    protected void situacaoEstacionado(final int ID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Deseja confirmar o estacionamento deste veículo?")
                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    UsuarioRepositorioEstacionamento.situacaoEstacionado(ID, 2);
                                    activity.checkStatus();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                        // The dialog closes at once, without waiting for the request thread to
                        // finish.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    UsuarioRepositorioEstacionamento.situacaoEstacionado(ID, 4);
                                    activity.checkStatus();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                        dialog.dismiss();
                    }
                });
        AlertDialog a = builder.create();
        a.show();
    }
    
    /**
     * Opens Cancelando with the parking ID under "ID" and the client name under "Cliente".
     */
    protected void encerrarEstacionamento(int ID,String Nome){
        Intent intent = new Intent(activity, Cancelando.class);
        Bundle b = new Bundle();
        b.putInt("ID", ID);
        b.putString("Cliente",Nome);
        intent.putExtras(b);
        activity.startActivity(intent);
    }
}
