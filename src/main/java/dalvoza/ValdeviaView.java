/*
 * Draws and drives the table of a card game for up to four seats: it builds the card, player, chat
 * and timer views on top of JogoDimens, keeps each card's ImageView in step with its Carta, and
 * turns touches into moves. A background frame loop runs while jogo.isRunning, calls play when the
 * refresh flag is set, then hands one animation frame at a time to the UI thread through handler.
 * With partida_id null, moves change the Jogo directly and a second thread paces AI turns.
 * Otherwise each move is pushed as a record under partidas/ativas/<partida_id>/<partida_ativa>/j,
 * and last_push_id holds input and the frame loop until that write completes. Online matches also
 * run threadTimer, which draws the turn bars and reports timed-out turns, and show chat text and
 * queued audio at each seat's screen position.
 */
package dalvoza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import valdevia.AI;
import valdevia.Carta;
import valdevia.Jogo;
import valdevia.JogoDimens;
import valdevia.Mao;

import valbevan.ImageLoader;
import valbevan.Tools;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.selvitor.valdevia.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import social.AudioStorage;

import util.RecordAudio;

/**
 * The per-seat view arrays below (t_pontos, im_player, tnome_player, toff, barras, textochat,
 * viewAudio, players_visu) are indexed by screen position. Position 0 is this player, and a seat i
 * maps to (i - getEu() + 4) % 4, or to 2 for the opponent when there are only two hands.
 * silenciados and mapnomes are indexed by seat instead.
 */
@SuppressWarnings("deprecation")
public class ValdeviaView extends JogoDimens{
	public static boolean[] players = {false, true, true, true};
	/**
	 * isMoving is set on any finger-down on a card or on the discard placeholder and cleared on
	 * finger-up. While it is set, the frame loop only relayouts cards and skips reordering the
	 * children of base.
	 */
	private boolean canBaterFora = true,isMoving = false;
    private Activity context;
    private int width, height;
    /**
     * Animation speed factor, (stored preference + 5) / 10: the default preference 5 gives 1.0,
     * which the settings dialog shows as 100%.
     */
    private float vel_jogo;
    /**
     * Time of the previous tap on base, compared with the next tap to detect a double tap within
     * 300 ms.
     */
    private long lastClick = 0;
    /**
     * Stake per player; a restart sets the pot to apostas * 4.
     */
    private int apostas;
    private SharedPreferences prefs;
    /**
     * Card built with id 999 that only serves as the key for the touch listener of the
     * empty-discard image. It has no entry in map, so getTouch never looks up layout params for
     * it.
     */
    private Carta descarteBase;
    /**
     * Card sizes in pixels: cartaW/cartaH for normal cards, cartaWS/cartaHS for small ones, and
     * cartaWM/cartaHM, which go only to the image loader.
     */
    private int cartaW, cartaH, cartaWS, cartaHS, cartaWM, cartaHM;
    private ImageLoader images;
    private Handler handler;
    private RelativeLayout view, base;
    private LinearLayout leu;
    /**
     * Each card from getCartas() gets its ImageView here in the constructor. The frame loop calls
     * map.get(c) for every card with no null check, so a card without an entry would make that
     * lookup return null.
     */
    private Map<Carta, ImageView> map;
    public ImageView imcf;
    private ImageView im_next;
    private TextView pote;
    private TextView[] t_pontos = new TextView[4];
    /**
     * For each screen position, the views that refresh() shows or hides together: table panel,
     * avatar, name and points, plus the time bar and its fill in online matches.
     */
    List<List<View>> players_visu = new ArrayList<>();
	private ImageView[] im_player = new ImageView[4];
	private TextView[] tnome_player = new TextView[4];

    private String partida_id;
    private LinearLayout[] barras = new LinearLayout[4];
	private TextView[] textochat = new TextView[4];
	private View[] viewAudio = new View[4];
	private TextView[] toff = new TextView[4];
	/**
	 * Mute flags indexed by seat, set from the settings dialog checkboxes and read by setChatText.
	 */
	private boolean[] silenciados = { false, false, false, false };
	/**
	 * Seat to name, filled by setJogador; the settings dialog offers a mute checkbox only for
	 * seats present here.
	 */
	HashMap<Integer, String> mapnomes = new HashMap<Integer, String>();
	private boolean chatVisible = false;
    /**
     * Key of this match's chat under partidas/chatsp. The send button does nothing until it is
     * set, while enviaAudio uses it directly.
     */
    private String chatStr;
    private MediaPlayer mPlayer;

    /**
     * Audio playback queue of {local path, screen position as text}. The entry at index 0 is the
     * one playing, and it is removed by identity when it ends, fails or is stopped.
     */
    private List<String[]> audiosPaths = new ArrayList<>();

    /**
     * Builds the whole screen before any thread starts: view is the root, and base holds the
     * discard placeholder at child 0 followed by one ImageView per card, with the table panels
     * beneath it. Several controls are fetched from the Activity by id (valdevia_image_configs,
     * partida_edit, partida_envia, partida_button), so its layout must already be set. A null
     * partida_id means a local match; non-null enables chat, audio, time bars and the timeout
     * thread.
     */
    public ValdeviaView(final Activity context, final Jogo jogo, int width, int height, int apostas, String[] names, int[] pictures, String partida_id) {
        super(jogo);
        this.width = width;
        this.height = height;
    	this.context = context;
        this.apostas = apostas;
        this.partida_id = partida_id;
        descarteBase = new Carta(999);
        prefs = context.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE);
        vel_jogo = (prefs.getInt("velocidade", 5) + 5) / 10f;
        // When the first turn belongs to an AI hand, the refresh flag makes the frame loop call
        // play on its first pass.
        if (jogo.getMao(jogo.getVez()).isAi()) jogo.setRefresh(true);
        im_next = new ImageView(context);
        im_next.setLayoutParams(new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        map = new HashMap<>();
        handler = new Handler();
        view = new RelativeLayout(context);
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        base = new RelativeLayout(context);
        RelativeLayout.LayoutParams par3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        // Negative right and bottom margins let base extend 1000 px past the parent's right and
        // bottom edges.
        par3.setMargins(0,0,-1000,-1000);
        base.setLayoutParams(par3);
        // A tap anywhere on base goes to getClickTela, which calls bate on a double tap.
        base.setOnClickListener(getClickTela());
        leu = new LinearLayout(context);
        RelativeLayout.LayoutParams par2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 10);
        par2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        leu.setLayoutParams(par2);
        view.addView(leu);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setGravity(Gravity.NO_GRAVITY);
        view.addView(linearLayout);
        // Card sizes scale with screen width. Example at width 1080: cartaW 171 and cartaH 239,
        // cartaWS 120 and cartaHS 168, cartaWM 108 and cartaHM 151.
        cartaW = (int) (width / 6.3f);
        cartaH = (int) (cartaW / 0.7134146f);
        cartaWS = (int) (width / 9f);
        cartaHS = (int) (cartaWS / 0.7134146f);
        cartaWM = (int) (width / 10f);
        cartaHM = (int) (cartaWM / 0.7134146f);
        // setDimens receives the normal and small sizes only. mesas, imp, descartex and descartey,
        // read further down, are inherited fields.
        setDimens(width, height, cartaW, cartaH, cartaWS, cartaHS);
        images = new ImageLoader();
        images.load(width, height, cartaW, cartaH, cartaWS, cartaHS, cartaWM, cartaHM, context);
        view.setBackgroundDrawable(new BitmapDrawable(context.getResources() ,images.fundo));

        imcf = (ImageView) context.findViewById(R.id.valdevia_image_configs);
        imcf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings dialog with a speed slider, close, leave, restart and per-seat mute.
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                final View cview = context.getLayoutInflater().inflate(R.layout.configs, null);
                alert.setView(cview);
                final SeekBar s = (SeekBar) cview.findViewById(R.id.config_vel);
                s.setProgress(prefs.getInt("velocidade", 5));
                ((TextView)cview.findViewById(R.id.config_vt)).setText((prefs.getInt("velocidade", 5) + 5) * 10 + "%");
                final AlertDialog alerta = alert.create();
                alerta.show();
                cview.findViewById(R.id.config_x).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alerta.dismiss();
                    }
                });
                s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        ((TextView) cview.findViewById(R.id.config_vt)).setText((progress + 5) * 10 + "%");
                        // Saved and applied at once: the frame loop and the AI clock thread read
                        // vel_jogo on their next pass.
                        vel_jogo = (progress + 5) / 10f;
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("velocidade", progress);
                        editor.apply();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                cview.findViewById(R.id.config_s).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alerta.dismiss();
                        // Leaving goes through the Activity's own back handling.
                        context.onBackPressed();
                    }
                });
                // Restart is offered only in local matches, and the mute section only in online
                // ones.
                if (ValdeviaView.this.partida_id != null) {
                	cview.findViewById(R.id.config_r).setVisibility(View.INVISIBLE);
                }
                if (ValdeviaView.this.partida_id == null) {
                	cview.findViewById(R.id.layout_silenciar).setVisibility(View.INVISIBLE);
                	cview.findViewById(R.id.txtsilenciar).setVisibility(View.INVISIBLE);
                } else {
                    for (int i = 0; i < 4; i++) {
                		if (i != ValdeviaView.this.jogo.getEu()) {
                            // Converts the seat to screen position 1, 2 or 3 to pick its checkbox;
                            // this player's own seat is skipped because it maps to 0.
                            int quem = (i - ValdeviaView.this.jogo.getEu() + 4) % 4;
                            int ids = quem == 1 ? R.id.silenciar1 : quem == 2 ? R.id.silenciar2 : R.id.silenciar3;
                			final CheckBox cb = (CheckBox)cview.findViewById(ids); 
                			if (mapnomes.containsKey(i)) {
	                			cb.setText("Silenciar " + mapnomes.get(i));
                                final int index = i;
	                			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	                				
	                				@Override
	                				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        silenciados[index] = isChecked;
	                				}
	                			});
	                			// Restores the stored mute state. The listener is already
	                			// attached, so this writes the same value back into silenciados.
	                			handler.post(new Runnable() {
									
									@Override
									public void run() {
										cb.setChecked(silenciados[index]);
									}
								});
                			} else {
                				// Seats with no known name get no checkbox.
                				handler.post(new Runnable() {
									
									@Override
									public void run() {
										cb.setVisibility(View.GONE);
									}
								});
                			}
                		}
                	}
                }
                cview.findViewById(R.id.config_r).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder alert1 = new AlertDialog.Builder(context);
                        alert1.setMessage("Deseja realmente recomeçar a partida?");
                        alert1.setPositiveButton("Recomeçar", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Restart gives every player 5 points and sets the pot to four
                                // stakes, e.g. 40 for apostas 10. reset() then saves and redraws.
                                getJogo().pontos = new int[]{5, 5, 5, 5};
                                getJogo().pote = ValdeviaView.this.apostas * 4;
                                reset();
                                alerta.dismiss();
                            }
                        });
                        alert1.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        alert1.show();
                    }
                });
            }
        });

        // Placeholder image for the discard spot. It is added first, so it is child 0 of base and
        // cards start at child 1, which the frame loop's indexOf(c) + 1 relies on.
        ImageView im_d = new ImageView(context);
        im_d.setImageBitmap(images.descarte);
        im_d.setOnTouchListener(getTouch(descarteBase));
        base.addView(im_d);
        // Calls the superclass refresh for this player's seat before descartex and descartey are
        // read.
        refresh(jogo.getEu());
        RelativeLayout.LayoutParams parm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        parm.setMargins(descartex, descartey,0,0);
        base.updateViewLayout(im_d, parm);
        // Each card starts face down, turned 90 degrees, at margin 0,0. The frame loop later sets
        // its bitmap, tint, position and angle to match the Carta.
        for (Carta c: getCartas()) {
            ImageView im = new ImageView(context);
            im.setImageBitmap(images.carta_fundo);
            im.setRotation(90);
            im.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            base.addView(im);
            map.put(c, im);
            im.setOnTouchListener(getTouch(c));
        }
        for (int i = 0; i < 4; i++) {
            // One translucent rounded panel per screen position, placed from mesas[i] as x, y,
            // width, height. The panels are added to view before base, so cards draw above them.
            RelativeLayout mesa = new RelativeLayout(context);
            players_visu.add(new ArrayList<View>());
            players_visu.get(i).add(mesa);
            int cw = mesas[i][2];
            int ch = mesas[i][3];
            RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(cw, ch);
            mesa.setLayoutParams(parms);
            parms.setMargins(mesas[i][0], mesas[i][1], 0, 0);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setColor(Color.argb(10, 255, 255, 255));
            shape.setCornerRadius(width / 60);
            mesa.setBackground(shape);
            view.addView(mesa);
        }
        view.addView(base);
        // Avatar size and a spacing unit taken from the width, e.g. 1080 gives iw 90 and dip 15.
        int iw = width / 12, dip = width / 70;
        Typeface tf = Typeface.createFromAsset(context.getApplicationContext().getAssets(), String.format(Locale.US, "fonts/%s", "seguisb.ttf"));
        TextView t_info_bater = new TextView(context);
        t_info_bater.setText("Dois cliques\npara bater");
        t_info_bater.setTextSize(20f);
        t_info_bater.setTextColor(Color.WHITE);
        t_info_bater.setAlpha(0.15f);
        t_info_bater.setTypeface(tf);
        t_info_bater.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The hint sits two card heights above the bottom, the same line a dragged card must cross
        // to be discarded.
        lp.setMargins(0, height - cartaH * 2, 0, 0);
        t_info_bater.setLayoutParams(lp);
        view.addView(t_info_bater);
        for (int i = 0; i < 4; i++) {
        	im_player[i] = new ImageView(context);
            players_visu.get(i).add(im_player[i]);
        	Tools.getPP(pictures[i], iw, im_player[i], context);
            // IF LOCAL
            if (partida_id == null && pictures[0] == 20) {
                try {
                    Tools.getPP(20, FirebaseAuth.getInstance().getCurrentUser().getUid(), iw, im_player[0], context);
                } catch (Exception ignored) {}
            }
        	im_player[i].setAdjustViewBounds(true);
        	im_player[i].setMaxWidth(iw);
        	switch (i) {
			case 0:
				im_player[i].setId(R.id.impid1);
				break;
			case 1:
				im_player[i].setId(R.id.impid2);
				break;
			case 2:
				im_player[i].setId(R.id.impid3);
				break;
			case 3:
				im_player[i].setId(R.id.impid4);
				break;

			default:
				break;
			}
        	RelativeLayout.LayoutParams lq = new RelativeLayout.LayoutParams(iw, iw);
        	// imp[i] is the avatar's anchor: positions 2 and 3 shift left by iw, and positions 0
        	// and 3 shift up by iw. Example: iw 90 and imp[3] = {1000, 1800} give margins 910 and
        	// 1710.
        	lq.setMargins(imp[i][0] - (i > 1 ? iw : 0), imp[i][1] - ((i == 0 || i == 3) ? iw : 0), 0, 0);
        	im_player[i].setLayoutParams(lq);
        	view.addView(im_player[i]);
        	// Container stacked on the avatar with the same box. It holds the red offline label,
        	// which refresh shows for seats whose status is false.
        	LinearLayout offo = new LinearLayout(context);
            RelativeLayout.LayoutParams lqq = new RelativeLayout.LayoutParams(iw, iw);
            lqq.setMargins(lq.leftMargin, lq.topMargin, 0, 0);
        	offo.setLayoutParams(lqq);
        	offo.setGravity(Gravity.CENTER);
        	view.addView(offo);
        	toff[i] = new TextView(context);
        	// Text sizes are worked out in pixels and divided by scaledDensity to get sp. Example:
        	// iw 90 gives 22 px, which is 7.33 sp at scaledDensity 3.
        	toff[i].setTextSize(iw / 4 / context.getResources().getDisplayMetrics().scaledDensity);
        	toff[i].setTypeface(tf);
        	toff[i].setGravity(Gravity.CENTER);
        	toff[i].setText("off\nline");
        	toff[i].setBackgroundColor(Color.RED);
            toff[i].setTextColor(Color.WHITE);
            int padding = dip2px(context, 1);
        	toff[i].setPadding(padding, padding, padding, padding);
        	toff[i].setVisibility(View.INVISIBLE);
        	offo.addView(toff[i]);
        	LinearLayout linearLayouto = new LinearLayout(context);
        	// Name and points column beside the avatar, aligned left for positions 0 and 1 and
        	// right for 2 and 3, and inset by the avatar width plus two spacing units.
        	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, iw);
            if (i < 2)
            	params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            else
            	params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        	params.setMargins(dip * 2 + iw, imp[i][1] - ((i == 0 || i == 3) ? iw : 0), dip * 2 + iw, 0);
        	linearLayouto.setLayoutParams(params);
        	if (i >= 2)
        	linearLayouto.setGravity(Gravity.RIGHT);
        	linearLayouto.setOrientation(LinearLayout.VERTICAL);
        	tnome_player[i] = new TextView(context);
            players_visu.get(i).add(tnome_player[i]);
        	tnome_player[i].setText(names[i]);
        	tnome_player[i].setTextSize((iw / 3) / context.getResources().getDisplayMetrics().scaledDensity);
        	tnome_player[i].setIncludeFontPadding(false);
        	tnome_player[i].setTextColor(Color.WHITE);
        	LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 1);
        	tnome_player[i].setLayoutParams(lp2);
        	tnome_player[i].setGravity(Gravity.TOP);
        	tnome_player[i].setTypeface(tf);
        	linearLayouto.addView(tnome_player[i]);
        	
    		t_pontos[i] = new TextView(context);
            players_visu.get(i).add(t_pontos[i]);
    		t_pontos[i].setText(jogo.getPontos()[i] + " pontos");
    		t_pontos[i].setTextSize((iw / 3) / context.getResources().getDisplayMetrics().scaledDensity);
    		tnome_player[i].setIncludeFontPadding(false);
    		t_pontos[i].setTextColor(Color.WHITE);
        	LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 1);
        	t_pontos[i].setGravity(Gravity.BOTTOM);
        	t_pontos[i].setLayoutParams(lp3);
        	t_pontos[i].setGravity(Gravity.TOP);
        	t_pontos[i].setTypeface(tf);
        	linearLayouto.addView(t_pontos[i]);

        	view.addView(linearLayouto);
        	// Turn bars and chat views exist only online. Code that touches barras or textochat
        	// assumes an online match.
        	if (partida_id != null) {
            	LinearLayout linearLayout2 = new LinearLayout(context);
                players_visu.get(i).add(linearLayout2);
            	linearLayout2.setWeightSum(100f);
            	linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
            	// Time bar two and a half avatar widths long, e.g. 225 px for iw 90, and 2 dp
            	// tall, placed 4 dp below the avatar.
            	double larguraBarra = iw;
            	larguraBarra *= 2.5;
            	int dp = dip2px(context, 2);
                RelativeLayout.LayoutParams paramsBarra = new RelativeLayout.LayoutParams((int) (larguraBarra), dp);
                paramsBarra.setMargins(i < 2 ? lq.leftMargin : 0, lq.topMargin + iw + dip2px(context, 4), i >= 2 ? params.rightMargin - iw : 0, 0);

            	if (i >= 2) paramsBarra.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				linearLayout2.setBackgroundColor(Color.argb(100, 255, 255, 255));

            	linearLayout2.setLayoutParams(paramsBarra);
            	view.addView(linearLayout2);
            	// Fill of the bar, with weight 0 out of a weight sum of 100, so setTimePlayer can
            	// set the weight straight to a percentage.
            	LinearLayout lt = new LinearLayout(context);
            	lt.setLayoutParams(new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.MATCH_PARENT,0));
            	lt.setBackgroundColor(Color.YELLOW);
            	linearLayout2.addView(lt);
            	barras[i] = lt;
                players_visu.get(i).add(barras[i]);
            	textochat[i] = new TextView(context);
            	textochat[i].setMaxWidth(width / 2);
            	textochat[i].setLayoutDirection(View.LAYOUT_DIRECTION_INHERIT);
            	textochat[i].setPadding(dip2px(context, 8), dip2px(context, 4), dip2px(context, 8), dip2px(context, 4));
            	textochat[i].setBackground(context.getResources().getDrawable(R.drawable.chat_partida));
            		
            	RelativeLayout.LayoutParams lb = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            	if (i < 2)
                	lb.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                else
                	lb.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            	lb.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin);
            	textochat[i].setLayoutParams(lb);
            	textochat[i].setVisibility(View.INVISIBLE);
            	
            	// Audio player bubble, half the screen width wide, placed where the text bubble
            	// is; runNext shows one and hides the other.
            	viewAudio[i] = context.getLayoutInflater().inflate(R.layout.mediaplayerview, null);
                viewAudio[i].setPadding(Tools.dip2px(context, 4), Tools.dip2px(context, 4), Tools.dip2px(context, 4), Tools.dip2px(context, 4));
           		viewAudio[i].setLayoutDirection(View.LAYOUT_DIRECTION_INHERIT);
            	RelativeLayout.LayoutParams lv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            	if (i < 2)
                	lv.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                else
                	lv.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            	lv.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin);
            	lv.width = width / 2;
            	viewAudio[i].setLayoutParams(lv);
            		viewAudio[i].setBackground(context.getResources().getDrawable(R.drawable.chat_partida));
            		
            	viewAudio[i].setVisibility(View.INVISIBLE);
        		
        		view.addView(textochat[i]);
        		view.addView(viewAudio[i]);
            }
        }        
        final ImageView partida_button = (ImageView) context.findViewById(R.id.partida_button);
        
    	final EditText edit = (EditText) context.findViewById(R.id.partida_edit);
    	edit.setMaxEms(70);
    	edit.setVisibility(View.INVISIBLE);
    	
    	edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// Losing focus on the chat field hides the keyboard.
					hideSoftKeyboard(context);
				}
			}
		});
    	
    	final Button bchat = (Button) context.findViewById(R.id.partida_envia);
    	bchat.setVisibility(View.INVISIBLE);
    	
    	bchat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends {quem: own seat, t: text} under partidas/chatsp/<chatStr>, but only once
				// chatStr is known and the field is not empty.
				if (chatStr != null && edit.getText().toString().length() > 0) {
					Map<String, Object> map = new HashMap<>();
		    		map.put("quem", ValdeviaView.this.jogo.getEu());
		    		map.put("t", edit.getText().toString());
		    		FirebaseDatabase.getInstance().getReference()
		    		.child("partidas").child("chatsp").child(chatStr)
		    		.push().setValue(map);
		    		edit.setText("");
		    		hideSoftKeyboard(context);
				}
				
			}
		});
    	
        // Toggles the chat input and the send button together.
        partida_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (chatVisible) {
		            chatVisible = false;
		            edit.setVisibility(View.INVISIBLE);
		            bchat.setVisibility(View.INVISIBLE);
				} else {
                    chatVisible = true;
                    edit.setVisibility(View.VISIBLE);
					bchat.setVisibility(View.VISIBLE);
				}
			}
		});
        if (partida_id == null) {
        	partida_button.setVisibility(View.INVISIBLE);
        }
        pote = new TextView(context);
        pote.setTextSize(iw / 3 / context.getResources().getDisplayMetrics().scaledDensity);
        pote.setTextColor(Color.WHITE);
        pote.setTypeface(tf);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The pot label sits one card height above the vertical middle.
        lp.setMargins(0, height / 2 - cartaH, 0, 0);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        pote.setLayoutParams(lp);
        pote.setText("Pote:\n$" + jogo.pote); 
        pote.setGravity(Gravity.CENTER);
        view.addView(pote);
        // Frame loop on its own thread. Each pass may run a game step, then posts one frame to the
        // UI thread and polls every 4 ms until that frame sets ready, so frames never overlap.
        Runnable r = new Runnable() {
			boolean ready = false;
			long lastTime;
            @Override
            public void run() {
            	
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                lastTime = System.currentTimeMillis();
                while (ValdeviaView.this.jogo.isRunning) {
                	// While a push is unconfirmed, the loop shows the sending dot and idles at
                	// about 30 passes per second. lastTime is reset on each idle pass so that,
                	// when frames resume, the wait does not count as animation time.
                	if (ValdeviaView.this.jogo.last_push_id != null) {
                		handler.post(new Runnable() {
							
							@Override
							public void run() {
		                    	context.findViewById(R.id.pontinho_sending).setVisibility(View.VISIBLE);
							}
						});
                		
                		try {
                            Thread.sleep(33);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    	lastTime = System.currentTimeMillis();
                    	continue;
                	}
                	// Speed in pixels per millisecond, e.g. width 1080 and vel_jogo 1.0 give 1.8.
                	float vel = (width * vel_jogo) / 600f;
                	ready = false;
                    // The refresh flag is consumed here: play runs unless isBatendoFora, then the
                    // view refreshes.
                    if (ValdeviaView.this.jogo.isRefresh()) {
                    	ValdeviaView.this.jogo.setRefresh(false);
						if (!ValdeviaView.this.jogo.isBatendoFora()) {
							ValdeviaView.this.jogo.play(context);
						}
                        refresh();
                    }
                    	handler.post(new Runnable() {

							@Override
							public void run() {
		                    	context.findViewById(R.id.pontinho_sending).setVisibility(View.INVISIBLE);
								long current = System.currentTimeMillis();
                        	// ti is the time since the previous frame and scales this frame's
                        	// step.
                        	int ti = (int)(current - lastTime);
                        	// Iterates over a copy of the card list.
                        	List<Carta> cartas = new ArrayList<Carta>(getCartas());
                        	Carta s =null;
                        	for (Carta c : cartas) {
                        		
                        		// A color of -1 means no tint; any other value is multiplied into
                        		// the image.
                        		if (c.getColor()!=-1) {
                        			map.get(c).setColorFilter(c.getColor(), PorterDuff.Mode.MULTIPLY);
                        		} else {
                        			map.get(c).clearColorFilter();
                        		}
                        		if (c.isMostra()) {
                        			Bitmap bitmap;
                        			if (c.isSmall())
                        				bitmap = images.cartasSmall[c.getValor()];
                        			else
                        				bitmap = images.cartas[c.getValor()];
                        			// The bitmap is replaced only when precisaTrocar sees a
                        			// different one; small cards use the small bitmaps.
                        			if (precisaTrocar(map.get(c), bitmap))
                        				map.get(c).setImageBitmap(bitmap);
                        		} else {
                        			Bitmap bitmap;
                        			if (c.isSmall())
                        				bitmap = images.carta_fundo_small;
                        			else
                        				bitmap = images.carta_fundo;
                        			if (precisaTrocar(map.get(c), bitmap))
                        				map.get(c).setImageBitmap(bitmap);
                        		}
                        	
                        		RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) map.get(c).getLayoutParams();
                        		boolean moveu = false;
	                        	// A card being dragged stays where the finger puts it; all other
	                        	// cards move toward (getX, getY).
	                        	if (!c.isMoving() && (parms.leftMargin != c.getX() || parms.topMargin != c.getY())) {
	                        		moveu = true;
	                        		double distancia = Math.sqrt(Math.pow(Math.abs(c.getX() - parms.leftMargin), 2) + Math.pow(Math.abs(c.getY() - parms.topMargin), 2));
	                        		int px, py;
	                        		float angle;
									
	                        		// Snaps to the target position and angle when the remaining
	                        		// distance fits in this frame's step. Otherwise it moves the
	                        		// fraction (vel * ti) / distancia of the way. Example: distance 100
	                        		// px, vel 1.8, ti 16 ms gives a step of 28.8, so the card
	                        		// moves about 28.8 px and turns by the same fraction.
	                        		if (distancia < ti * vel) {
	                                    px = c.getX();
	                                    py = c.getY();
		                        		angle = c.getAngle();
	                                } else {
	                                    px = (int) (parms.leftMargin + ((c.getX() - parms.leftMargin) / ((distancia / (vel * ti)))));
	                                    py = (int) (parms.topMargin + ((c.getY() - parms.topMargin) / ((distancia / (vel * ti)))));
	                                    angle = (float) (map.get(c).getRotation() + ((c.getAngle() - map.get(c).getRotation()) / ((distancia / (vel * ti)))));
	                                }
	                        		parms.setMargins(px, py, 0, 0);
									map.get(c).setRotation(angle);
	                        	}
	                        	// During a drag, every card's layout is applied as is, and the
	                        	// dragged card is remembered so it can be raised after the loop.
	                        	if (isMoving) {
	                        		if (c.isMoving())
	                        			s = c;
	                        		base.updateViewLayout(map.get(c), map.get(c).getLayoutParams());
	                        	} else if ((base.getChildAt(getCartas().indexOf(c) + 1) != map.get(c) || moveu!= false) && base.getChildAt(getCartas().indexOf(c) + 1) != null) {
	                        		base.removeView(map.get(c));
	                        		try {
	                        			base.addView(map.get(c), getCartas().indexOf(c)+1);
	                        		} catch (Exception e) {
	                        			base.addView(map.get(c));
	                        		}
	                        	}
	                        }
	                        // The dragged card is raised last, so no card handled later in this
	                        // frame covers it.
	                        if (s != null)
	                        	base.bringChildToFront(map.get(s));
	                        lastTime = current;
	                        ready = true;
							}
                    	});
                    	while (!ready) {
                    		try {
                                Thread.sleep(4);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                    	}
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
        // The turn timer runs only online; the AI clock below runs only locally.
        if (partida_id != null)
        	threadTimer.start();
        if (partida_id == null) {
        	// AI clock for local matches. On an AI turn it waits 1000 / vel_jogo ms when
        	// isPescaOuPega is true and 1300 / vel_jogo ms otherwise, e.g. 1000 and 1300 at speed
        	// 1.0, then sets the refresh flag so the frame loop calls play. On a human turn it
        	// just polls every 50 ms. Exceptions from the checks are swallowed.
        	Runnable r2 = new Runnable() {

				@Override
				public void run() {
					while (ValdeviaView.this.jogo.isRunning) {
						try {
							Thread.sleep(ValdeviaView.this.jogo.getMao(ValdeviaView.this.jogo.getVez()).isAi() ? (ValdeviaView.this.jogo.isPescaOuPega() ? (long) (1000f / ValdeviaView.this.vel_jogo) : (long) (1300f / ValdeviaView.this.vel_jogo)) : 50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try {
							if (ValdeviaView.this.jogo.getMao(ValdeviaView.this.jogo.getVez()).isAi() && !ValdeviaView.this.jogo.bateu) {
				        		ValdeviaView.this.jogo.refresh = true;
				        	}
						} catch (Exception e) {}
					}
					
				}
				
			};
			Thread t2 = new Thread(r2);
			t2.start();
        }
    }

	/**
	 * Sends an audio reference as a chat message whose text is "|audio|" + partida_id + "/" +
	 * path, which setChatText splits on "|" into three parts and treats as audio. Example:
	 * partida_id P and path F give "|audio|P/F". chatStr must already be set.
	 */
	public void enviaAudio(String path) {
		Map<String, Object> map = new HashMap<>();
		map.put("quem", getJogo().getEu());
		map.put("t", "|audio|" + partida_id + "/" + path);
		FirebaseDatabase.getInstance().getReference()
		.child("partidas").child("chatsp").child(chatStr)
		.push().setValue(map);
	}

	public void setChatStr(String chatStr) {
		this.chatStr = chatStr;
	}

	// True when the view has no drawable or shows a different bitmap
	private boolean precisaTrocar(ImageView imageView, Bitmap bitmap) {
		Drawable drawable = imageView.getDrawable();
		boolean diferente = false;
		// A drawable that is neither null nor a BitmapDrawable counts as no change, so no bitmap
		// is set over it.
		if (drawable != null && drawable instanceof BitmapDrawable)
		    diferente = ((BitmapDrawable)drawable).getBitmap() != bitmap;
		else
			diferente = drawable == null;
		return diferente;
	}

    /**
     * Builds the touch listener for one card; each listener keeps its own touch offset (ox, oy),
     * drag flag and layout params. It always returns true, so the touch sequence stays with this
     * view, and it ignores every touch while a push awaits confirmation.
     */
    private View.OnTouchListener getTouch(final Carta c) {

        return new View.OnTouchListener() {
            int ox, oy;
            boolean moveu = false;
            RelativeLayout.LayoutParams params = null;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (jogo.last_push_id != null) return true;
                // A touch while this player is marked offline pushes a record with j VOLTOU and
                // sets this player's online flag.
                if (!jogo.status[jogo.getEu()]) {
                	Map<String, Object> map = new HashMap<>();
                	map.put("j", Jogo.VOLTOU);
                	map.put("t", ServerValue.TIMESTAMP);
                	map.put("quem", jogo.getEu());
                	FirebaseDatabase.getInstance().getReference()
	    			.child("partidas").child("ativas").child(partida_id)
	    			.child("" + partida_ativa).child("j").push().setValue(map);
	    			FirebaseDatabase.getInstance().getReference()
    				.child("partidas").child("ativas").child(partida_id)
    				.child("d").child("users").child("" + jogo.getEu())
    				.child("online").setValue(true);
                }
                if (c != descarteBase)
        			params = (RelativeLayout.LayoutParams) map.get(c).getLayoutParams();
                // The offset is recorded only for cards in this player's hand, the only ones that
                // can be dragged. isMoving is set for any card so the frame loop stops reordering.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    moveu = false;
                    if (jogo.getMao(jogo.getEu()).getCartas().contains(c)) {
                        ox = (int) event.getX();
                        oy = (int) event.getY();
                    }
                    isMoving = true;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (jogo.getMao(jogo.getEu()).getCartas().contains(c)) {
                        // The new position keeps the finger on the same point of the card. The
                        // drag starts only once the card has moved more than width / 50 on either
                        // axis, e.g. 21 px at width 1080; after that it follows freely.
                        int x = (int) (params.leftMargin + event.getX() - ox), y = (int) (params.topMargin + event.getY() - oy);
                        if (moveu || (Math.abs(x - params.leftMargin) > width / 50 || Math.abs(y - params.topMargin) > width / 50)) {
                            moveu = true;
                            base.bringChildToFront(map.get(c));
                            params.setMargins(x, y, 0, 0);
                            base.updateViewLayout(map.get(c), params);
                            c.setMoving(true);
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // On release, a card in the discard pile calls pega and a card in the deck
                    // calls pesca, both only when podePescar allows and isBatendoFora is false. A
                    // dragged hand card calls descarta when its top is above height - 2 * cartaH,
                    // e.g. 1920 - 478 = 1442, and podeDescartar allows.
                    if (jogo.getDescarte().getCartas().contains(c)) {
                    	if (jogo.podePescar(jogo.getEu()) && !jogo.isBatendoFora())
                    		pega(c);
                    } else if (jogo.getBaralho().getCartas().contains(c)) {
                    	if (jogo.podePescar(jogo.getEu()) && !jogo.isBatendoFora())
                    		pesca();
                    } else if (jogo.getMao(jogo.getEu()).getCartas().contains(c) && moveu && params.topMargin < height - (cartaH * 2) &&  jogo.podeDescartar(jogo.getEu())) {
	                    descarta(c);
                    }
                    // For a card still in the hand, only the drop X is stored; orderByX then
                    // re-sorts the hand by it. The game is saved after each release unless
                    // isBatendoFora is true.
                    if (jogo.getMao(jogo.getEu()).getCartas().contains(c)) {
                        int x = (int) (params.leftMargin + event.getX() - ox);
                        c.setX(x);
                    }
                    c.setMoving(false);
                    isMoving = false;
                    jogo.getMao(jogo.getEu()).orderByX();
                    refresh();

                    if (!jogo.isBatendoFora())
                        jogo.save(context);

                }

                return true;
            }
        };
    }
    /**
     * Double-tap detector: a tap within 300 ms of the previous one calls bate, unless jogo.bateu
     * is already set. Taps at 0 and 250 ms trigger, 0 and 400 ms do not. lastClick is updated on
     * every tap, so taps at 0, 250 and 500 ms trigger twice.
     */
    private View.OnClickListener getClickTela() {
		
    	return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				long current = System.currentTimeMillis();
	            if (current - lastClick < 300) {
					if (!jogo.bateu) {
	                    bate();
					} else {
						Toast.makeText(context, "Alguém já bateu", Toast.LENGTH_LONG).show();
					}
	            }
				lastClick = current;
				if (!jogo.isBatendoFora())
					jogo.save(context);
			}
		};
	}

	@Override
	public void reset() {
        // canBaterFora is set before the superclass reset runs; the game is saved and redrawn
        // after it.
        canBaterFora = true;
        super.reset();
        jogo.save(context);
        refresh();
    }

    /**
     * Posts the UI part to the main thread, then runs the superclass refresh for this player's
     * seat on the calling thread without waiting for that post.
     */
    public void refresh() {
        handler.post(new Runnable() {
			
			@Override
			public void run() {
		    	for (int i = 0; i < 4; i++) {
		    		// Points and pot text are written here only in local matches; online they come
		    		// through setJogador and setPote.
		    		if (partida_id == null)
		    			t_pontos[i].setText(jogo.getPontos()[i] + " pontos");

                    // Position 0 is always shown, and with two hands position 2 is shown too.
                    // Otherwise position i is shown while the hand count exceeds (getEu() + i) %
                    // 4. Example: 3 hands and getEu() 1 show positions 0, 1 and 3 and hide 2.
                    if (jogo.getMaos().size() == 2 && i == 2 || i == 0 || jogo.getMaos().size() != 2 && jogo.getMaos().size() > (jogo.getEu() + i) % 4) {
                            	for (View v : players_visu.get(i)) {
                        			v.setVisibility(View.VISIBLE);
                    			}
                    } else {
                    	for (View v : players_visu.get(i)) {
                			v.setVisibility(View.INVISIBLE);
            			}
                    }
		    	}
		    	if (partida_id == null)
		    		pote.setText("Pote:\n$" + jogo.pote);
		    	// Shows the offline label at each seat's screen position while that seat's status
		    	// flag is false.
		    	for (int i = 0; i < jogo.getMaos().size(); i++) {
		    		int quem;
		    		if (jogo.getMaos() != null && jogo.getMaos().size() == 2 && i != jogo.getEu()) {
		    			quem = 2;
		    		} else {
		    			quem = (i - jogo.getEu() + 4) % 4;
		    		}
	    			if (!jogo.status[i])
	    				toff[quem].setVisibility(View.VISIBLE);
	    			else
	    				toff[quem].setVisibility(View.INVISIBLE);
		    	}
				// isOn ends true when any seat other than this player's is online.
				boolean isOn = false;
				
				for (Mao m: jogo.getMaos()) {
					if (jogo.status[jogo.getMaos().indexOf(m)]) {
						if (jogo.getMaos().indexOf(m) != jogo.getEu())
							isOn = true;
					}			
				}
				// When every other player is offline while this one is online, a 30 s countdown
				// dialog opens that cannot be cancelled. Its thread ticks each second, rewrites
				// the message while time is left, and pushes a record with j 100 once the count
				// reaches exactly 0. It keeps ticking below 0 without pushing until isAlertaShow
				// is cleared.
				if (!isOn && !isAlertaShow && jogo.status[jogo.getEu()]) {
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alerta_time = 30;
					alert.setTitle("Todos os jogadores saíram");
					alert.setMessage("Se ninguém voltar, você ganhará esta rodada e a partida em " + alerta_time + "s");
					alert.setCancelable(false);
					alerta_finaliza = alert.create();
					alerta_finaliza.show();
					isAlertaShow = true;
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							while (isAlertaShow) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								alerta_time--;
								if (alerta_time == 0) {
									Map<String, Object> map = new HashMap<>();
				                	map.put("j", 100);
				                	map.put("t", ServerValue.TIMESTAMP);
				                	map.put("quem", jogo.getEu());
				                	FirebaseDatabase.getInstance().getReference()
					    			.child("partidas").child("ativas").child(partida_id)
					    			.child("" + partida_ativa).child("j").push().setValue(map);
								} else if (alerta_time > 0) {
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											alerta_finaliza.setMessage("Se ninguém voltar, você ganhará esta rodada e a partida em " + alerta_time + "s");
										}
									});
								}
							}
						}
					}).start();
				}
				// The countdown closes as soon as another player is online again or jogo.bateu is
				// set.
				if ((isOn || jogo.bateu)&& isAlertaShow) {
					isAlertaShow = false;
	                try {
	                	alerta_finaliza.dismiss();
	                } catch (Exception e) {}
				}
			}
		});
    	super.refresh(jogo.getEu());
    }

    boolean isAlertaShow = false;
    /**
     * alerta_time is set to 30 each time the countdown opens. partida_ativa is the path segment
     * under the match id where move records are pushed.
     */
    private int alerta_time = 60, partida_ativa = 0;

    AlertDialog alerta_finaliza;

    public RelativeLayout getView() {
        return view;
    }

    /**
     * Stops the frame loop, the AI clock and the turn timer, which each test jogo.isRunning before
     * their next pass; the countdown and audio threads do not check it.
     */
    public void finish() {
        jogo.isRunning = false;
    }

    public void setPartida_ativa(int partida_ativa) {
        this.partida_ativa = partida_ativa;
    }

    /**
     * Offline, the hand takes from the deck at once. Online, a record {j PESCA, t, quem} is pushed
     * instead. last_push_id is set to the new key before the write, which blocks touches and
     * pauses the frame loop. The completion clears it only if no later push has replaced it, then
     * reloads the online game state and refreshes.
     */
    private void pesca() {
    	if (partida_id == null) {
	        jogo.getMao(jogo.getEu()).pesca(jogo.getBaralho());
	        refresh();
		} else {
			Map<String, Object> map = new HashMap<>();
			map.put("j", Jogo.PESCA);
			map.put("t", ServerValue.TIMESTAMP);
        	map.put("quem", jogo.getEu());
	    	final DatabaseReference pushRef = FirebaseDatabase.getInstance().getReference().child("partidas").child("ativas").child(partida_id).child("" + partida_ativa).child("j").push();
            jogo.last_push_id = pushRef.getKey();
	    	pushRef.setValue(map,new DatabaseReference.CompletionListener() {
                public void onComplete(DatabaseError error, DatabaseReference reference) {
                	if (jogo.last_push_id.equals(pushRef.getKey())) {
                		jogo.last_push_id = null;
						jogo.setDataOnlineGame(jogo.getMaos().size(), partida_id, partida_ativa);
                		refresh();
                	}
                }
            });
        }
    }
    /**
     * Offline, it acts only when the discard pile has a last card: that card moves to the hand and
     * the hand is marked as pescou. Online it pushes {j PEGA, c card id, t, quem}, with the same
     * last_push_id handling as pesca.
     */
    private void pega(Carta c) {
    	if (partida_id == null) {
	        if (jogo.getDescarte().getLast() != null) {
	            jogo.getMao(jogo.getEu()).addCarta(jogo.getDescarte().resgata());
	            jogo.getMao(jogo.getEu()).setPescou(true);
	            refresh();
	        }
    	} else {
    		Map<String, Object> map = new HashMap<>();
			map.put("j", Jogo.PEGA);
			map.put("c", c.getId());
			map.put("t", ServerValue.TIMESTAMP);
        	map.put("quem", jogo.getEu());
	    	final DatabaseReference pushRef = FirebaseDatabase.getInstance().getReference().child("partidas").child("ativas").child(partida_id).child("" + partida_ativa).child("j").push();
            jogo.last_push_id = pushRef.getKey();
	    	pushRef.setValue(map, new DatabaseReference.CompletionListener() {
                public void onComplete(DatabaseError error, DatabaseReference reference) {
	            	if (jogo.last_push_id.equals(pushRef.getKey())) {
	            		jogo.last_push_id = null;
						jogo.setDataOnlineGame(jogo.getMaos().size(), partida_id, partida_ativa);
	            		refresh();
	            	}
                }
    	    });
    	}
    }

    /**
     * Offline, the card goes to the discard pile, is remembered as lastDescarte, and next()
     * advances the turn; the touch handler refreshes afterwards. Online it pushes {j DESCARTA, c
     * card id} with the same last_push_id handling.
     */
    private void descarta(Carta c) {
    	if (partida_id == null) {
	        jogo.getMao(jogo.getEu()).descarta(jogo.getDescarte(), c);
	        jogo.lastDescarte = c;
	        jogo.next();
	    } else {
	    	Map<String, Object> map = new HashMap<>();
			map.put("j", Jogo.DESCARTA);
        	map.put("quem", jogo.getEu());
			map.put("t", ServerValue.TIMESTAMP);
        	map.put("c", c.getId());
	    	final DatabaseReference pushRef = FirebaseDatabase.getInstance().getReference().child("partidas").child("ativas").child(partida_id).child("" + partida_ativa).child("j").push();
            jogo.last_push_id = pushRef.getKey();
	    	pushRef.setValue(map, new DatabaseReference.CompletionListener() {
                public void onComplete(DatabaseError error, DatabaseReference reference) {
            		if (jogo.last_push_id.equals(pushRef.getKey())) {
                		jogo.last_push_id = null;
						jogo.setDataOnlineGame(jogo.getMaos().size(), partida_id, partida_ativa);
                		refresh();
                		
                	}
                }
            });
	    }
    }

	/**
	 * Applies one seat's data from the online match: points, online flag and name are stored by
	 * seat, then avatar, name and points are shown at its screen position on the UI thread. Once
	 * per view, when the game has ended or this player has 0 points, runAcabaOnline is posted 3 s
	 * later, so it must be assigned before that.
	 */
	public void setJogador(final int i, final String nome, final int picture, final int pontos, final int total, final String id, boolean online) {
		jogo.pontos[i] = pontos;
		jogo.status[i] = online;
		mapnomes.put(i, nome);
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				int index;
				if (total == 2 && i != jogo.getEu())
					index = 2;
				else
					index = (i - jogo.getEu() + 4) % 4;
				
				Tools.getPP(picture, id, width / 12, im_player[index], context);
				tnome_player[index].setText(nome);
				t_pontos[index].setText(pontos + " pontos");
			}
		});
        if (partida_id != null && (jogo.acabou() || jogo.getPontos()[jogo.getEu()] == 0) && !startouRunOnline) {
        	startouRunOnline = true;
        	new Timer().schedule(new TimerTask() {

				@Override
				public void run() {
					handler.post(runAcabaOnline);
				}
			}, 3000);
        }
	}

	private void bate() {
		// In the map from isBateu, lastDescarte is passed only if the hand has not pescou. Key b
		// equal to 0 rejects the bate, and 2 marks it as duplo; key d is a card, and key o holds
		// the new hand contents.
		HashMap bateu = AI.isBateu(jogo.getMao(jogo.getEu()).getCartas(), jogo.getMao(jogo.getEu()).isPescou() ? null : jogo.lastDescarte);
		int b = (Integer) bateu.get("b");
		if (b == 0) {
			Toast.makeText(context, "Você não bateu", Toast.LENGTH_SHORT).show();
			return;
		}
		final Carta lastDescarte = jogo.lastDescarte;
		if (partida_id == null) {
			if (jogo.getVez() != jogo.getEu())
				jogo.saver_ld.goBack(jogo);
			jogo.bateu = true;
			jogo.bateu_duplo = ((Integer) bateu.get("b")).intValue() == 2;
			jogo.quemBateu = jogo.getEu();
			// If the hand has not pescou and d is not the last discard, the last discard is moved
			// into the hand before d goes from the hand onto the pile; the hand is then replaced
			// by o.
			if (!jogo.getMao(jogo.getEu()).isPescou() && bateu.get("d") != jogo.getDescarte().getLast())
				jogo.getMao(jogo.getEu()).getCartas().add(jogo.getDescarte().resgata());
			if (bateu.get("d") != null) {
				jogo.getMao(jogo.getEu()).getCartas().remove(bateu.get("d"));
				jogo.getDescarte().addCarta((Carta) bateu.get("d"));
			}
			jogo.getMao(jogo.getEu()).getCartas().clear();
			jogo.getMao(jogo.getEu()).getCartas().addAll((Collection) bateu.get("o"));
			refresh();
		} else if (jogo.lastDescarte == lastDescarte && jogo.podeBater() && !jogo.isBatendoFora()) {
			Map<String, Object> map = new HashMap<>();
			map.put("j", Jogo.BATE);
			map.put("duplo", bateu.get("b"));
			map.put("quem", jogo.getEu());
			map.put("t", ServerValue.TIMESTAMP);
			// The card id is sent only when isBateu chose a card to discard and the round has a discard.
			if (bateu.get("d") != null && lastDescarte != null)
				map.put("c", lastDescarte.getId());
			final DatabaseReference pushRef = FirebaseDatabase.getInstance().getReference().child("partidas").child("ativas").child(partida_id).child("" + partida_ativa).child("j").push();
			jogo.last_push_id = pushRef.getKey();
			pushRef.setValue(map, new DatabaseReference.CompletionListener() {
				public void onComplete(DatabaseError error, DatabaseReference reference) {
					if (jogo.last_push_id.equals(pushRef.getKey())) {
						jogo.last_push_id = null;
						jogo.setDataOnlineGame(jogo.getMaos().size(), partida_id, partida_ativa);
						refresh();
					}
				}
			});
		} else {
			Toast.makeText(context, "Sua chance de bater com aquela carta passou =/", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Stores the pot and updates its label on the UI thread, so it can be called from any thread.
	 */
	public void setPote(final int p) {
		jogo.pote = p;
		handler.post(new Runnable() {

			@Override
			public void run() {
				pote.setText("Pote:\n$" + p);
			}
		});
	}

	/**
	 * Posted by setJogador 3 s after an online game ends; it is assigned from outside.
	 */
	public Runnable runAcabaOnline = null;

	/**
	 * Ensures runAcabaOnline is scheduled at most once.
	 */
	private boolean startouRunOnline = false;

	/**
	 * Chat bubbles stay visible 10 s after the latest text message.
	 */
	private int timeChat = 10000;

	private long lastTimeChat;

	/**
	 * True from a successful start until the current audio ends, fails or is stopped.
	 */
	private boolean isMediaPlaying = false;
	
	/**
	 * Callback for a finished download: queues the file for its screen position and starts
	 * playback if nothing is playing.
	 */
	private Runnable runAudioSuccess(final String string, final int i) {
		return new Runnable() {
			
			@Override
			public void run() {
				audiosPaths.add(new String[]{string, "" + i});
				if (!isMediaPlaying) {
					runNext();
				}
			}
		};
	}

	/**
	 * Plays the head of the queue on the UI thread. When playback ends, when prepare or start
	 * fails, or when the stop button is pressed, the head is removed and runNext runs again, so
	 * files play one at a time in queue order. A thread updates the seek bar and time label every
	 * 33 ms while that entry is still the head.
	 */
	private void runNext() {
		if (audiosPaths.size() > 0) {
			final int quem = Integer.parseInt(audiosPaths.get(0)[1]);
			final String path = audiosPaths.get(0)[0];
			final View viewp = viewAudio[quem];
			final String[] atual = audiosPaths.get(0);
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					mPlayer = new MediaPlayer();
					mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.release();
							viewp.setVisibility(View.INVISIBLE);
							audiosPaths.remove(atual);
							isMediaPlaying = false;
							runNext();
						}
					});
			        try {
			            mPlayer.setDataSource(RecordAudio.getFilename(path, context));
			            mPlayer.prepare();
			            mPlayer.start();
						isMediaPlaying = true;
			        } catch (Exception e) {
			            e.printStackTrace();
			            mPlayer.release();
			            audiosPaths.remove(atual);
			            isMediaPlaying = false;
			            runNext();
			            return;
			        }
					// The text bubble at this position is hidden while its audio bubble is shown,
					// since both occupy the same spot.
					textochat[quem].setText("");
					textochat[quem].setVisibility(View.GONE);
					viewp.setVisibility(View.VISIBLE);
					int lengthAudio = AudioStorage.getLengthAudio(path, context);
					final TextView text = (TextView) viewp.findViewById(R.id.playertime);
					final SeekBar seek = (SeekBar) viewp.findViewById(R.id.player_seek);
					ImageView imageview = (ImageView) viewp.findViewById(R.id.playerplay);
					imageview.setImageResource(R.drawable.stop);
					text.setText(Tools.getStringTime(lengthAudio));
					seek.setMax(lengthAudio);
					imageview.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try {
								mPlayer.stop();
								mPlayer.release();
							} catch (Exception e) {
								e.printStackTrace();
							}
							audiosPaths.remove(atual);
							viewp.setVisibility(View.INVISIBLE);
				            isMediaPlaying = false;
				            runNext();
						}
					});
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							// Compares by identity, so the loop ends once this entry leaves index
							// 0, even if an equal path is queued.
							while (audiosPaths.size() > 0 && atual == audiosPaths.get(0)) {
								try {
									Thread.sleep(33);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										if (isMediaPlaying) {
											try {
												seek.setProgress(mPlayer.getCurrentPosition());
												text.setText(Tools.getStringTime(mPlayer.getCurrentPosition()));												
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								});
							}
						}
					}).start();
				}
			});
		}
	}

	/**
	 * Shows a chat message at the sender's screen position, ignoring muted seats and games with no
	 * hands. A text that splits on "|" into more than two parts is audio. From others, the file
	 * named by the last "/" part is downloaded and queued unless it is already stored, in which
	 * case nothing plays; the sender's own audio shows as text. Example: "|audio|P/F" splits into
	 * "", "audio" and "P/F", so the file is F.
	 */
	public void setChatText(String msg, int quem) {
		if (!silenciados[quem] && jogo.getMaos().size() > 0) {
			int posicao;
			if (jogo.getMaos().size() == 2 && quem != jogo.getEu()) {
				posicao = 2;
			} else {
				posicao = (quem - jogo.getEu() + 4) % 4;
			}
			String[] enviado = msg.split("\\|");
			if (enviado.length > 2 && quem != jogo.getEu()) {
				String[] divido = enviado[2].split("/");
				String path = divido[divido.length - 1];
				if (!AudioStorage.hasAudio(path, context)) {
					String url = enviado[2];
					AudioStorage.download(url, runAudioSuccess(path, posicao), new Runnable() {
						
						@Override
						public void run() {
							
						}
					}, context);
				} else {
					Log.d("TAGAUDIO", "tem áudio");
				}
			} else {
				textochat[posicao].setVisibility(View.VISIBLE);
				textochat[posicao].setText(enviado.length > 2 ? "Áudio enviado" : msg);
				// Each text message resets lastTimeChat and starts a waiter thread. Waiters poll
				// every 100 ms until 10 s have passed since the latest message, then hide every
				// bubble. Example: messages at 0 and 6 s both stay until 16 s.
				lastTimeChat = System.currentTimeMillis();
				new Thread(new Runnable() {
					@Override
					public void run() {
						while (System.currentTimeMillis() - lastTimeChat < timeChat) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								for (int i = 0; i < 4; i++) {
									textochat[i].setVisibility(View.INVISIBLE);
								}
							}
						});
					}
				}).start();
			}
		}
		
	}

    // Updates the turn time bars and reports the player whose turn timed out
    private Thread threadTimer = new Thread() {
        public void run() {
            // checks counts passes for the offset refresh; turnsOff counts 300 ms ticks past the
            // turn's deadline.
            int checks = 0;
            int turnsOff = 0;
            while (jogo.isRunning) {
                try {
                    // The server clock offset is requested while it is still unknown (-1) and
                    // every 500 passes, about every 150 s at 300 ms per pass; the listener fills
                    // timeOffSet asynchronously.
                    if (timeOffSet == -1 || checks % 500 == 0) {
                        DatabaseReference offsetRef = FirebaseDatabase.getInstance().getReference("/.info/serverTimeOffset");
                        offsetRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {
                                timeOffSet = snapshot.getValue(Double.class);
                            }

                            @Override
                            public void onCancelled(DatabaseError error) {
                            }
                        });
                    }
                    checks++;
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Nothing is updated while the everyone-left countdown is shown.
                    if (isAlertaShow) continue;
                    long clientNow = System.currentTimeMillis();
                    final long estimatedServerNow = (long) (clientNow + timeOffSet);
					boolean isOn = false;

					// Here isOn counts any online seat, this player's included.
					if (jogo.getMaos().size() > 0) {
						for (Mao m: jogo.getMaos()) {
							int ix = jogo.getMaos().indexOf(m);
							if (ix >= 0 && ix <= 4 && jogo.status[ix]) isOn = true;
						}
					}
					int time_off;
                    // An online current player gets timeToPlay; an offline one gets timeOff.
                    if (jogo.status[jogo.getVez()]) {
                    	time_off = Jogo.timeToPlay;
                    } else {
                    	time_off = Jogo.timeOff;
                	}
					// Percent of the turn left, measured on the server-estimated clock. Example:
					// time_off 30000 ms and a turn that began 10000 ms ago give 66; after 30000 ms
					// the value turns negative.
					int porcentagem = (int) (((time_off - estimatedServerNow) + jogo.lastTime) * 100 / (double) time_off);
                	// The bar shows 0 once bateu is set, and negative values are clamped to 0.
                	setTimePlayer(jogo.bateu ? 0 : Math.max(0, porcentagem));
					// A timeout is reported only when the turn is someone else's, another player
					// is online, and this client is online itself. turnsOff counts 300 ms ticks
					// past expiry. A report is sent only once turnsOff exceeds twice this client's
					// seat distance to the current player, so nearer seats report first. Example:
					// 4 hands, eu 0, vez 3 gives distancia 3, so the report fires on the 7th tick.
					if (porcentagem < 0 && !jogo.bateu && isOn && jogo.getVez() != jogo.getEu() && jogo.status[jogo.getEu()]) {
						turnsOff++;
						if (jogo.getMaos().size() > 0) {
							int distancia = jogo.getVez() - jogo.getEu();
							distancia += jogo.getMaos().size();
							distancia %= jogo.getMaos().size();
							if (distancia * 2 >= turnsOff)
								continue;
						} else {
							continue;
						}
						// After a report, turnsOff drops to -5, so the next report from this
						// client waits five more ticks: at distance 3 that is 12 ticks, about 3.6
						// s.
						turnsOff = -5;
						Map<String, Object> map = new HashMap<>();
						map.put("j", Jogo.PULA_VEZ);
						map.put("t", ServerValue.TIMESTAMP);
						map.put("quemp", jogo.getVez());
						map.put("quem", jogo.getEu());
						// When the current player may still draw, jj is PESCA_DESCARTA. Otherwise jj is
						// DESCARTA with a card id: the last card that is no joker, or the first card if
						// every card is a joker.
						if (jogo.podePescar(jogo.getVez())) {
							map.put("jj", Jogo.PESCA_DESCARTA);
						} else {
							map.put("jj", Jogo.DESCARTA);
							int cd = jogo.getMao(jogo.getVez()).getCartas().get(0).getId();
							for (Carta c: jogo.getMao(jogo.getVez()).getCartas()) {
								if (!c.isCoringa())
									cd = c.getId();
							}
							map.put("c", cd);
						}
		                final DatabaseReference pushRef = FirebaseDatabase.getInstance().getReference()
		                        .child("partidas").child("ativas").child(partida_id)
		                        .child("" + partida_ativa).child("j").push();
		                // Both ids take the new key; last_push_id also pauses input and the frame
		                // loop until the write completes.
		                jogo.last_push_id = pushRef.getKey();
		                jogo.last_off_id = pushRef.getKey();
		                pushRef.setValue(map, new DatabaseReference.CompletionListener() {
		                    @Override
		                    public void onComplete(DatabaseError error, DatabaseReference reference) {
		                        if (jogo.last_push_id.equals(pushRef.getKey())) {
		                            jogo.last_push_id = null;
									jogo.setDataOnlineGame(jogo.getMaos().size(), partida_id, partida_ativa);
		                            refresh();
		                        }
		                    }
		                });
					} else {
						// no timed-out turn to report: start counting again
						turnsOff = 0;
					}
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
	/**
	 * Stays -1 until the first offset reply arrives, which makes the timer request the offset on
	 * every pass until then.
	 */
	private double timeOffSet = -1;

	/**
	 * Fills the current player's bar with the given percentage and empties the others; at 0 or
	 * below, that bar turns full and red. With two hands the current player maps to position 0 if
	 * it is this player and to 2 otherwise. barras exists only in online matches.
	 */
	private void setTimePlayer(final int porcentagem) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				int quem = jogo.getVez();
				if (jogo.getMaos().size() == 2) {
					if (quem == jogo.getEu())
						quem = 0;
					else
						quem = 2;
				} else {
					quem = (quem - jogo.getEu() + 4) % 4;
				}
				for (int i = 0; i < 4; i++) {
					barras[i].setBackgroundColor(Color.YELLOW);
					((LinearLayout.LayoutParams)barras[i].getLayoutParams()).weight = i == quem ? porcentagem : 0;
					if (quem == i && porcentagem <= 0) {
						barras[i].setBackgroundColor(Color.RED);
						((LinearLayout.LayoutParams)barras[i].getLayoutParams()).weight = 100f;
					}
					((LinearLayout)barras[i].getParent()).updateViewLayout(barras[i], barras[i].getLayoutParams());
				}
				
			}
		});
	}

	/**
	 * Converts dp to px by adding 0.5 and truncating, e.g. 2 dp at density 3 gives (int) 6.5 = 6.
	 */
	public static int dip2px(Context context, float dpValue) {
	    final float scale = context.getResources().getDisplayMetrics().density;
	    return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Hides the keyboard if a view has focus, then reapplies the full-screen immersive flags on
	 * the decor view, ignoring any failure there.
	 */
	private static void hideSoftKeyboard(Activity activity) {
	    InputMethodManager inputMethodManager = 
	        (InputMethodManager) activity.getSystemService(
	            Activity.INPUT_METHOD_SERVICE);
	    View cf = activity.getCurrentFocus();
	    if (cf != null) {
		    inputMethodManager.hideSoftInputFromWindow(
		        cf.getWindowToken(), 0);
	    }
	    try {
	    	activity.getWindow().getDecorView().setSystemUiVisibility(
		            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		            | View.SYSTEM_UI_FLAG_FULLSCREEN);
	    } catch (Exception e) {
	    	
	    }
	    
	}
}
