package com.selvitor.valdevia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import dalvoza.ValdeviaView;
import valdevia.Jogo;

/**
 * The table screen. Without a "pid" extra the match is offline: the user in seat 0 against the
 * three AI seats of ValdeviaView.players, resumed from the preferences when unfinished.
 */
public class Partida extends AppCompatActivity {
    public static final int APOSTA = 10;

    ValdeviaView valdevia;
    Jogo jogo;
    private Handler handler;
    private String[] nomes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The table is laid out on the whole display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_partida);
        handler = new Handler();
        if (getIntent().getStringExtra("pid") == null) comecaOffline();
    }

    private void comecaOffline() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        nomes = new String[]{MainActivity.user.getNome(), "Ana", "Bento", "Clara"};
        int[] fotos = {MainActivity.user.getPp(), 1, 2, 3};
        jogo = new Jogo(ValdeviaView.players, 0, APOSTA, this, true, true);
        valdevia = new ValdeviaView(this, jogo, dm.widthPixels, dm.heightPixels, APOSTA, nomes, fotos, null);
        ((FrameLayout) findViewById(R.id.partida_mesa)).addView(valdevia.getView());
        valdevia.runBate = new Runnable() {
            @Override
            public void run() {
                pontua();
            }
        };
        // A round saved after it was scored (the screen closed on the result) goes on to the next.
        if (jogo.bateu) proximaRodada();
    }

    /**
     * Scores the round that just ended (it runs on the thread that saw the end), saves it and
     * shows the result; its button deals the next round or, when one seat is left, a new match.
     */
    private void pontua() {
        int[] p = jogo.pontos;
        String msg;
        if (jogo.quemBateu != 999) {
            msg = nomes[jogo.quemBateu] + (jogo.bateu_duplo ? " bateu duplo!" : " bateu!");
            for (int i = 0; i < p.length; i++)
                if (i != jogo.quemBateu && p[i] > 0) p[i] = Math.max(0, p[i] - (jogo.bateu_duplo ? 2 : 1));
        } else {
            // Nobody went out before the deck ran out: the most points left in hand lose one.
            msg = "O baralho acabou";
            int max = 0;
            for (int i = 0; i < p.length; i++)
                if (p[i] > 0) max = Math.max(max, jogo.getMao(i).getPontos());
            for (int i = 0; i < p.length; i++)
                if (p[i] > 0 && jogo.getMao(i).getPontos() == max) p[i]--;
        }
        for (int i = 0; i < p.length; i++) msg += "\n" + nomes[i] + ": " + p[i] + " pontos";
        final boolean acabou = jogo.acabou();
        if (acabou)
            for (int i = 0; i < p.length; i++)
                if (p[i] > 0) msg += "\n" + nomes[i] + " ganhou o pote de $" + jogo.pote;
        jogo.save(this);
        final String texto = msg;
        handler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(Partida.this).setMessage(texto).setCancelable(false)
                        .setPositiveButton(acabou ? "Nova partida" : "Próxima rodada", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                proximaRodada();
                            }
                        }).show();
            }
        });
    }

    private void proximaRodada() {
        if (jogo.acabou()) {
            jogo.pontos = new int[]{5, 5, 5, 5};
            jogo.pote = APOSTA * 4;
        }
        jogo.quemBateu = 999;
        valdevia.reset();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (valdevia != null) valdevia.finish();
    }
}
