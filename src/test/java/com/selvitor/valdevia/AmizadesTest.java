/*
 * Robolectric tests of the friends screen, opened from MainActivity's button. Each test seeds
 * Bianca (b1) through ChatsTest.amigo and then either keeps the friendship or replaces it with a
 * pending request from her. The tests check both the views and the rows under social/amizades and
 * social/solicitacoes. They cover accepting from the request list, opening a friend's profile and
 * going on to Chats, sending a request from ViewPerfil, and accepting through the requester's
 * profile.
 */
package com.selvitor.valdevia;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import util.ViewPerfil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class AmizadesTest extends AppTestBase {
    /**
     * Id of the signed-in user, read after startMain has loaded it.
     */
    private String eu;

    /** Bianca, already a friend or with her request (as Social.addFriend on her client writes it). */
    private Amizades abreAmizades(boolean amiga) {
        MainActivity main = startMain();
        eu = MainActivity.user.getId();
        ChatsTest.amigo(eu, "b1", "Bianca");
        // Overwrites these two fields after amigo; 2 wins in 3 games is what the profile shows as
        // 66%, truncated.
        write("users/b1/partidas", 3);
        write("users/b1/vitorias", 2);
        if (!amiga) {
            // Clears the whole node, dropping both friendship rows amigo wrote, so Bianca is only
            // a requester.
            write("social/amizades", null);
            write("social/solicitacoes/" + eu + "/b1", true);
        }
        main.findViewById(R.id.main_amizades).performClick();
        // The button click started Amizades, and next builds it from that intent.
        return next(main, Amizades.class).get();
    }

    @Test
    public void acceptingARequestMakesBothFriends() {
        Amizades amizades = abreAmizades(false);
        LinearLayout pedidos = amizades.findViewById(R.id.amizades_solicitacoes);
        // A request row shows the name and then the accept button, which is child 1 of the row and
        // is clicked next.
        assertEquals("Bianca/Aceitar/", ChatsTest.textos(pedidos));
        ((LinearLayout) pedidos.getChildAt(0)).getChildAt(1).performClick();
        idle();
        // Accepting writes the friendship in both directions and removes the request, which also
        // empties the request list.
        assertEquals(true, read("social/amizades/" + eu + "/b1").getValue());
        assertEquals(true, read("social/amizades/b1/" + eu).getValue());
        assertNull(read("social/solicitacoes/" + eu + "/b1").getValue());
        assertEquals(0, pedidos.getChildCount());
        assertEquals("Bianca/", ChatsTest.textos(amizades.findViewById(R.id.amizades_amigos)));
    }

    @Test
    public void friendProfileSendsMessageAndOthersCanBeAdded() {
        Amizades amizades = abreAmizades(true);
        ((LinearLayout) amizades.findViewById(R.id.amizades_amigos)).getChildAt(0).performClick();
        idle();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bianca", ((TextView) dialogo.findViewById(R.id.perfil_nome)).getText().toString());
        // Points and chips come from the User record amigo wrote, 40 and 700.
        assertEquals("Pontos: 40\nFichas: $700", ((TextView) dialogo.findViewById(R.id.perfil_pontos)).getText().toString());
        assertEquals("Partidas: 3\nVitorias: 2 (66%)", ((TextView) dialogo.findViewById(R.id.perfil_partidas)).getText().toString());
        // Visible because Bianca is a friend; the message button then starts Chats with the send
        // bar shown.
        assertEquals(View.VISIBLE, dialogo.findViewById(R.id.showp_eamigo).getVisibility());
        dialogo.findViewById(R.id.showp_envia_mensagem).performClick();
        Chats chats = next(amizades, Chats.class).get();
        assertEquals(View.VISIBLE, chats.findViewById(R.id.chats_layout_enviar).getVisibility());

        // Carlos has no friendship and no request, so his profile offers the add button.
        write("users/c1", new valbevan.User("c1", "Carlos", null, 0, 2, 500, false));
        ViewPerfil perfil = new ViewPerfil(amizades, "c1", true);
        idle();
        perfil.getView().findViewById(R.id.showp_addamigo).performClick();
        idle();
        // Sending the request swaps the add button for the sent marker and writes the row under
        // Carlos's id first.
        assertEquals(View.VISIBLE, perfil.getView().findViewById(R.id.showp_sol_enviada).getVisibility());
        assertEquals(View.GONE, perfil.getView().findViewById(R.id.showp_addamigo).getVisibility());
        assertEquals(true, read("social/solicitacoes/c1/" + eu).getValue());
    }

    @Test
    public void requesterProfileAddsAsFriend() {
        Amizades amizades = abreAmizades(false);
        ((LinearLayout) amizades.findViewById(R.id.amizades_solicitacoes)).getChildAt(0).performClick();
        // Clicking the request row itself, not its accept button, opens her profile.
        idle();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bianca", ((TextView) dialogo.findViewById(R.id.perfil_nome)).getText().toString());
        TextView adicionar = dialogo.findViewById(R.id.showp_addamigo);
        assertEquals(View.VISIBLE, adicionar.getVisibility());
        assertEquals("Adicionar amigo", adicionar.getText().toString());
        // On a requester's profile the add button accepts directly and writes both friendship
        // rows.
        adicionar.performClick();
        idle();
        assertEquals(true, read("social/amizades/" + eu + "/b1").getValue());
        assertEquals(true, read("social/amizades/b1/" + eu).getValue());
    }
}
