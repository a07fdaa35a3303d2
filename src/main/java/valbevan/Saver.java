/*
 * Captures a Jogo as a JSON snapshot of card ids and later puts it back into a Jogo. save turns
 * hands, deck and discard into id arrays and adds the scalar fields, and save with a Context also
 * writes that text to the private preferences under "jogo". recuperaPrefs reads it back into
 * estado only while at least two seats still have points. goBack rebuilds the lists by mapping
 * each id to a Carta already in the game. estado is the state all of them share, and goBack does
 * nothing until save or recuperaPrefs has filled it.
 */
package valbevan;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import valdevia.Carta;
import valdevia.Jogo;
import valdevia.Mao;

/**
 * Snapshot of a Jogo by card ids: hands (with pescou), deck, discard, turn, points, pot, last
 * discard and who went out. Kept in memory, and in the preferences by save(Jogo, Context).
 */
public class Saver {
    /**
     * Last snapshot taken or loaded; null until save succeeds or recuperaPrefs returns true.
     */
    private JSONObject estado;

    public void save(Jogo jogo) {
        try {
            JSONObject o = new JSONObject();
            // maos, pescou and pontos are parallel by seat index, and goBack relies on this when
            // it reads entry i of each.
            JSONArray maos = new JSONArray(), pescou = new JSONArray(), pontos = new JSONArray();
            for (Mao m : jogo.getMaos()) {
                maos.put(ids(m.getCartas()));
                pescou.put(m.isPescou());
            }
            for (int p : jogo.pontos) pontos.put(p);
            o.put("maos", maos).put("pescou", pescou).put("pontos", pontos);
            o.put("baralho", ids(jogo.getBaralho().getCartas()));
            o.put("descarte", ids(jogo.getDescarte().getCartas()));
            o.put("vez", jogo.getVez()).put("pote", jogo.pote).put("bateu", jogo.bateu).put("quemBateu", jogo.quemBateu);
            // -1 marks that there is no last discard, since card ids are written as plain ints.
            o.put("lastDescarte", jogo.lastDescarte == null ? -1 : jogo.lastDescarte.getId());
            // Assigned only after the whole object is built, so a JSONException leaves the
            // previous snapshot in place.
            estado = o;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void save(Jogo jogo, Context context) {
        save(jogo);
        // Nothing is written while no snapshot exists.
        if (estado != null)
            prefs(context).edit().putString("jogo", estado.toString()).apply();
    }

    /**
     * Loads the stored match; true when there was one that no seat has won yet.
     */
    public boolean recuperaPrefs(Context context) {
        try {
            String s = prefs(context).getString("jogo", null);
            if (s == null) return false;
            JSONObject o = new JSONObject(s);
            JSONArray pontos = o.getJSONArray("pontos");
            // Counts the seats with positive points: [10, 0, 5] gives 2 and loads, while [0, 12,
            // 0] gives 1 and leaves estado untouched.
            int vivos = 0;
            for (int i = 0; i < pontos.length(); i++)
                if (pontos.getInt(i) > 0) vivos++;
            if (vivos < 2) return false;
            estado = o;
            return true;
        } catch (JSONException e) {
            // Unparseable text or a missing pontos array counts as no saved match.
            return false;
        }
    }

    /**
     * Puts the snapshot back into the Jogo, reusing its Carta objects found by id.
     */
    public void goBack(Jogo jogo) {
        if (estado == null) return;
        try {
            // Pool of every Carta now in hands, deck and discard, built before any list is cleared
            // so the same objects can be placed again.
            HashMap<Integer, Carta> todas = new HashMap<>();
            for (Mao m : jogo.getMaos()) guarda(todas, m.getCartas());
            guarda(todas, jogo.getBaralho().getCartas());
            guarda(todas, jogo.getDescarte().getCartas());
            JSONArray maos = estado.getJSONArray("maos");
            // Stops at the shorter of the saved and current seat counts, so extra current seats
            // keep their cards and points.
            for (int i = 0; i < maos.length() && i < jogo.getMaos().size(); i++) {
                Mao m = jogo.getMaos().get(i);
                m.getCartas().clear();
                m.getCartas().addAll(cartas(todas, maos.getJSONArray(i)));
                m.setPescou(estado.getJSONArray("pescou").getBoolean(i));
                jogo.pontos[i] = estado.getJSONArray("pontos").getInt(i);
            }
            jogo.getBaralho().getCartas().clear();
            jogo.getBaralho().getCartas().addAll(cartas(todas, estado.getJSONArray("baralho")));
            jogo.getDescarte().getCartas().clear();
            jogo.getDescarte().getCartas().addAll(cartas(todas, estado.getJSONArray("descarte")));
            // Also reaches cards that carta created for ids not in the pool, because carta adds
            // them to todas.
            for (Carta c : todas.values()) c.setNoDescarte(false);
            jogo.setVez(estado.getInt("vez"));
            jogo.pote = estado.getInt("pote");
            jogo.bateu = estado.getBoolean("bateu");
            jogo.quemBateu = estado.getInt("quemBateu");
            int ld = estado.getInt("lastDescarte");
            // Looked up in the same pool, so when its id is there lastDescarte is the very object
            // now sitting in one of the lists.
            jogo.lastDescarte = ld < 0 ? null : carta(todas, ld);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE);
    }

    private static JSONArray ids(List<Carta> cartas) {
        JSONArray a = new JSONArray();
        for (Carta c : cartas) a.put(c.getId());
        return a;
    }

    private static void guarda(HashMap<Integer, Carta> todas, List<Carta> cartas) {
        for (Carta c : cartas) if (c != null) todas.put(c.getId(), c);
    }

    /**
     * Returns the pooled card for id, or makes and pools new Carta(id), so a repeated id always
     * yields the same object.
     */
    private static Carta carta(HashMap<Integer, Carta> todas, int id) {
        Carta c = todas.get(id);
        if (c == null) todas.put(id, c = new Carta(id));
        return c;
    }

    private static List<Carta> cartas(HashMap<Integer, Carta> todas, JSONArray a) throws JSONException {
        List<Carta> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(carta(todas, a.getInt(i)));
        return l;
    }
}
