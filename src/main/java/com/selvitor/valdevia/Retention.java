/*
 * Reads the "retention" node once and shows, for each of eight funnel stages, the share of entries
 * whose value equals that stage. Each child holds a stage number from 1 to 8. The counts are
 * gathered in the database callback, and the eight rows are then built on the handler, each shaded
 * redder as its share grows.
 */
package com.selvitor.valdevia;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class Retention extends AppCompatActivity {

    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retention);

        handler = new Handler();

        FirebaseDatabase.getInstance().getReference().child("retention").addListenerForSingleValueEvent(
          new ValueEventListener() {
              @Override
              public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                  if(dataSnapshot.exists()){
                      // Slot v-1 counts the children whose value is v, so every value must lie in
                      // 1..8 to fit the array.
                      int[] counters = new int[8];
                      int counter = 0;
                      for(DataSnapshot idSnap: dataSnapshot.getChildren()){
                          counter++;
                          counters[idSnap.getValue(Integer.class)-1]++;
                      }
                      // Copied into an effectively final local so the lambda below can capture it.
                      int total = counter;
                      handler.post(()->{
                          LinearLayout linearLayout = findViewById(R.id.ret_linear);
                          linearLayout.removeAllViews();
                          for(int i=0;i<8;i++){
                              TextView textView = new TextView(Retention.this);
                              String titulo = "";
                              switch (i){
                                  case 0: titulo = "Primeira abertura"; break;
                                  case 1: titulo = "Conta Criada"; break;
                                  case 2: titulo = "Tutorial fechado"; break;
                                  case 3: titulo = "Jogar Online"; break;
                                  case 4: titulo = "Mesa selecionada"; break;
                                  case 5: titulo = "Mesa Iniciada"; break;
                                  case 6: titulo = "Rodada finalizada"; break;
                                  case 7: titulo = "Partida Finalizada"; break;
                              }
                              // Integer division truncates: 37 entries out of 120 gives 3700/120 =
                              // 30%.
                              int perc = counters[i]*100/total;
                              textView.setPadding(10,10,10,10);
                              // Color channels must stay within 0..255
                              int tom = Math.max(0, 255 - perc*3);
                              textView.setBackgroundColor(Color.rgb(255,tom,tom));
                              textView.setText(titulo + " - " + perc + "%");
                              linearLayout.addView(textView);
                          }
                      });
                  }
              }

              @Override
              public void onCancelled(@NonNull DatabaseError databaseError) {

              }
          }
        );
    }
}
