/*
 * Builds a user's profile card and keeps its buttons in step with the friendship status. The
 * constructor inflates the layout, wires the buttons and starts two asynchronous reads: the
 * friendship status through Social, and the profile data under users/<id>. Their results are
 * posted through a Handler to the thread that built the card, where setState chooses which buttons
 * show. The caller places getView in a dialog and passes that dialog to setAlert so the OK button
 * can close it.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import valbevan.Tools;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selvitor.valdevia.Chats;
import com.selvitor.valdevia.MainActivity;
import com.selvitor.valdevia.R;

import social.OnAmizadeSituacaoRun;
import social.Social;

public class ViewPerfil {
    private View view;
    private AlertDialog alert;
    /**
     * When true, the send-message button is shown in the friends state (0); otherwise it stays
     * hidden.
     */
    private boolean enviarMensagem;
    private Handler handler;

    public ViewPerfil(final Activity context, final String id, boolean enviarMensagem) {
        this.enviarMensagem = enviarMensagem;
        handler = new Handler();
        view = LayoutInflater.from(context).inflate(R.layout.layout_showperfil, null);
        view.findViewById(R.id.perfil_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until setAlert has been called.
                if (alert != null)
                    alert.dismiss();
            }
        });
        final Handler handler = new Handler();
        view.findViewById(R.id.showp_addamigo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add-friend click is ignored while the signed-in user has no id.
                if (MainActivity.user.getId() != null) {
                    // 999 matches no case in setState, so it shows the progress indicator until
                    // addFriend's callback switches to state 1, "request sent".
                    setState(999);
                    Social.addFriend(MainActivity.user.getId(), id, new Runnable() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setState(1);
                                }
                            });
                        }
                    });
                }
            }
        });
        Social.getAmizadeSituacao(MainActivity.user.getId(), id, new OnAmizadeSituacaoRun() {
            @Override
            public void OnAmizadeSituacaoRun(final int valor) {
                // The status callback may arrive off the view's thread, so the view change is
                // posted through the Handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setState(valor);
                    }
                });
            }
        });
        view.findViewById(R.id.showp_envia_mensagem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the chat screen with the "startid" extra set to this profile's id.
                Intent intent = new Intent(context, Chats.class);
                intent.putExtra("startid", id);
                context.startActivity(intent);
            }
        });
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        mDatabase.child("users").child(id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) view.findViewById(R.id.perfil_pontos)).setText("Pontos: " + dataSnapshot.child("pontos").getValue(Integer.class) + "\nFichas: $" + dataSnapshot.child("fichas").getValue(Integer.class));
                        ((TextView) view.findViewById(R.id.perfil_nome)).setText(dataSnapshot.child("nome").getValue(String.class));
                        // Passes a size of 48dp, converted to pixels, for the profile image.
                        Tools.getPP(dataSnapshot.child("pp").getValue(Integer.class), id, Tools.dip2px(context, 48), (ImageView) view.findViewById(R.id.perfil_img), context);
                        if (dataSnapshot.hasChild("partidas")) {
                            // A missing "vitorias" counts as 0. The statistics line is written
                            // only when "partidas" exists.
                            int vitorias = dataSnapshot.hasChild("vitorias") ? dataSnapshot.child("vitorias").getValue(Integer.class) : 0;
                            int partidas = dataSnapshot.child("partidas").getValue(Integer.class);
                            ((TextView) view.findViewById(R.id.perfil_partidas)).setText("Partidas: " + partidas + "\nVitorias: " + vitorias + " (" + (vitorias * 100 / partidas) + "%)");
                        }
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // chip history is only available to the admin account
        if(user!=null && user.getUid().equals("ADMIN_UID_PLACEHOLDER")) {
            // The entries button is made visible only for this account, otherwise it keeps its
            // layout visibility.
            view.findViewById(R.id.show_perfil_fichas).setVisibility(View.VISIBLE);
            view.findViewById(R.id.show_perfil_fichas).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click builds a new HistoricoFichas, which reads the data again and
                    // opens it in a new dialog.
                    HistoricoFichas historicoFichas = new HistoricoFichas(context, id);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setView(historicoFichas.getView());
                    builder.show();
                }
            });
        }
    }

    /**
     * Sets which buttons show for a status. 0 shows the friend marker, plus the message button if
     * enabled. 1 shows "request sent". 2 shows the add-friend button. Any other value shows only
     * the progress indicator.
     */
    private void setState(int state) {
        switch (state) {
            case 0:
                view.findViewById(R.id.showp_envia_mensagem).setVisibility(enviarMensagem ? View.VISIBLE : View.GONE);
                view.findViewById(R.id.showp_eamigo).setVisibility(View.VISIBLE);
                view.findViewById(R.id.showp_addamigo).setVisibility(View.GONE);
                view.findViewById(R.id.showp_sol_enviada).setVisibility(View.GONE);
                view.findViewById(R.id.showp_progress).setVisibility(View.GONE);
                break;
            case 1:
                view.findViewById(R.id.showp_envia_mensagem).setVisibility(View.GONE);
                view.findViewById(R.id.showp_eamigo).setVisibility(View.GONE);
                view.findViewById(R.id.showp_addamigo).setVisibility(View.GONE);
                view.findViewById(R.id.showp_sol_enviada).setVisibility(View.VISIBLE);
                view.findViewById(R.id.showp_progress).setVisibility(View.GONE);
                break;
            case 2:
                view.findViewById(R.id.showp_envia_mensagem).setVisibility(View.GONE);
                view.findViewById(R.id.showp_eamigo).setVisibility(View.GONE);
                view.findViewById(R.id.showp_addamigo).setVisibility(View.VISIBLE);
                view.findViewById(R.id.showp_sol_enviada).setVisibility(View.GONE);
                view.findViewById(R.id.showp_progress).setVisibility(View.GONE);
                break;
            default:
                view.findViewById(R.id.showp_envia_mensagem).setVisibility(View.GONE);
                view.findViewById(R.id.showp_eamigo).setVisibility(View.GONE);
                view.findViewById(R.id.showp_addamigo).setVisibility(View.GONE);
                view.findViewById(R.id.showp_sol_enviada).setVisibility(View.GONE);
                view.findViewById(R.id.showp_progress).setVisibility(View.VISIBLE);
                break;
        }
    }

    public void setAlert(AlertDialog alert) {
        this.alert = alert;
    }

    /**
     * Replaces the default OK listener, so closing the dialog then falls to the given listener.
     */
    public void setOnClick(View.OnClickListener listener) {
        view.findViewById(R.id.perfil_ok).setOnClickListener(listener);
    }

    public View getView() {
        return view;
    }
}
