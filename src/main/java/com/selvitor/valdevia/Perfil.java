/*
 * Shows the signed-in user's profile, read live from the realtime database, and lets them change
 * it: link an email and password, change the nickname, step through preset avatar indices, or
 * upload a custom round avatar. onCreate wires the buttons that need no data and keeps the screen
 * immersive; onStart adds vuser on users/<uid>, whose callback fills the header and calls
 * refresh_ui to wire the controls that need user data. For uploads, uploadPhoto checks the storage
 * permission, shows a dialog and opens the picker, and onActivityResult loads bm_img. Drag and
 * pinch gestures move the crop circle, adjustmargins clamps it and refresh_circle redraws the
 * mask. OK crops one PNG per size in Tools.ppsizes and uploads each, counting completions in
 * sucessos.
 */
package com.selvitor.valdevia;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import valbevan.Tools;
import valbevan.User;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import util.HistoricoFichas;

public class Perfil extends AppCompatActivity {
    FirebaseAuth mAuth;
    Handler handler;
    FirebaseUser fUser;
    /**
     * Index of the preset avatar shown in perfilpp. refresh_ui sets it from the stored pp, and the
     * two arrow buttons step it modulo Tools.MAX_PP.
     */
    int pselect;

    /**
     * Makes the Retention redirect happen at most once per activity instance, because onStart runs
     * again each time the activity returns to the foreground.
     */
    private boolean start = false;

    /**
     * Listens on users/<uid>. It fires once with the current data and again after every change,
     * including this activity's own writes to nome and pp, so refresh_ui runs again and rewires
     * its listeners each time.
     */
    private ValueEventListener vuser = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            if (snapshot.exists() && snapshot != null) {
                // The whole user node is mapped to User and stored in the field that refresh_ui
                // and every click handler read.
                user = snapshot.getValue(User.class);
                if (user != null) {
                    // The header update is posted to handler, which was created on the main thread
                    // in onCreate, so the views are touched on that thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // An exception from the header views or Tools.getPP is only printed,
                            // so refresh_ui below still runs.
                            try {
                                ((TextView)findViewById(R.id.headnomep)).setText(user.getNome());
                                ((TextView)findViewById(R.id.headpontosp)).setText(user.getPontos()+" pontos");
                                Tools.getPP(user.getPp(),user.getId(), Tools.dip2px(Perfil.this,40),findViewById(R.id.headppp),Perfil.this);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                    // Runs directly in the callback, not through handler, so it can run before the
                    // posted header update.
                    refresh_ui();
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {

        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Read on every start. With nobody signed in, nothing below is wired and no listener is
        // added.
        fUser = mAuth.getCurrentUser();
        if (fUser != null){
            // A single hard-coded account id opens Retention, and only the first time onStart runs
            // for this instance.
            if (fUser.getUid().equals("lo4W7xZannP1CzjuaPOrDDeDz9f2") && !start){
                start = true;
                startActivity(new Intent(this, Retention.class));
            }
            // Opens a dialog whose content is a HistoricoFichas view built for the current uid.
            findViewById(R.id.perfil_historico).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HistoricoFichas hf = new HistoricoFichas(Perfil.this,fUser.getUid());
                    AlertDialog.Builder builder = new AlertDialog.Builder(Perfil.this);
                    builder.setView(hf.getView());
                    builder.show();
                }
            });
            DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
            // Once the first snapshot has filled user, later onStart calls skip this, so vuser is
            // not added again while the earlier registration stays active until onDestroy.
            if (user==null)
                mDatabase.child("users").child(fUser.getUid()).addValueEventListener(vuser);
        }
    }

    User user;
    /**
     * Becomes true when a second pointer shows up during a drag. It stops one-finger moves until
     * the next ACTION_DOWN, so lifting one finger after a pinch does not make the circle jump.
     */
    boolean isMultiple = false;
    private View mDecorView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil);

        mAuth = FirebaseAuth.getInstance();
        // Created on the main thread, so every Runnable posted to it runs on that thread.
        handler = new Handler();
        mDecorView = getWindow().getDecorView();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        findViewById(R.id.voltap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Perfil.this.finish();
            }
        });
        // Puts the immersive flags back after layout passes, because a layout change can make the
        // system bars reappear.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        Rect r = new Rect();
                        //r will be populated with the coordinates of your view that area still visible.
                        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

                        // Worked example: root height 2000 and visible bottom 1400 give heightDiff
                        // 600. That is above 15% of 2000 (300), so the keyboard counts as open and
                        // the flags are left alone.
                        int heightDiff = getWindow().getDecorView().getRootView()
                                .getHeight() - r.bottom;

                        if (heightDiff > getWindow().getDecorView().getRootView()
                                .getHeight()*0.15) { // if more than 15% of the screen, its probably a keyboard...
                            //...do nothing
                        }else{

                            mDecorView.setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION   // hide nav bar
                                            | View.SYSTEM_UI_FLAG_FULLSCREEN    // hide status bar
                                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                        }
                    }
                });
        // Must be created before the upload dialog's touch listener passes events to it.
        scaleGestureDetector = new ScaleGestureDetector(this,new MyOnScaleGestureListener());
        findViewById(R.id.perfil_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks do nothing until the first snapshot has loaded user. Only subscribers, or
                // users with the cphoto flag, can upload. Everyone else gets a buy_subs broadcast
                // and this activity closes, leaving the purchase to whichever receiver handles it.
                if(user!=null){
                    if(user.isSubs() || user.isCphoto()){
                        uploadPhoto();
                    }else {
                        Intent intent = new Intent("buy_subs");
                        sendBroadcast(intent);
                        finish();
                    }
                }
            }
        });
        findViewById(R.id.perfil_compra).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Purchase of fichas is also handed off by broadcast, and the profile screen
                // closes.
                Intent intent = new Intent("buy_fichas");
                sendBroadcast(intent);
                finish();
            }
        });

    }

    /**
     * Needs fUser and user to be non-null. vuser calls it after every snapshot, so it fills the
     * values again and replaces the click listeners each time.
     */
    private void refresh_ui() {
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        // The email and password panel stays visible only while the account has no email.
        if (fUser.getEmail()!= null && fUser.getEmail().length()>0){
            findViewById(R.id.emailsenhapanel).setVisibility(View.GONE);
        }
        ((TextView)findViewById(R.id.perfil_p)).setText(user.getPontos()+"");
        ((TextView)findViewById(R.id.perfil_f)).setText("$"+user.getFichas());
        // One Save click runs two independent steps: linking an email, only when the account has
        // none, and changing the nickname. The nickname check runs even when the email step was
        // rejected.
        findViewById(R.id.perfil_salva).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(fUser.getEmail()==null || fUser.getEmail().length()<=0){
                    String email = ((EditText)findViewById(R.id.perfil_e)).getText().toString();
                    String senha = ((EditText)findViewById(R.id.perfil_s)).getText().toString();
                    if (Perfil.isValidEmail(email)){
                        // More than 6 means at least 7 characters: "abcdef" is refused and
                        // "abcdefg" goes on.
                        if (senha.length()>6){
                            AuthCredential credential =
                                    EmailAuthProvider.getCredential(email,senha);
                            // Attaches the email and password to the current account. Because the
                            // listener is bound to this activity, its callback is dropped once the
                            // activity stops.
                            mAuth.getCurrentUser().linkWithCredential(credential)
                                    .addOnCompleteListener(Perfil.this, new OnCompleteListener<AuthResult>() {
                                        @Override
                                        public void onComplete(@NonNull Task<AuthResult> task) {
                                            if (task.isSuccessful()) {
                                                findViewById(R.id.emailsenhapanel).setVisibility(View.GONE);
                                                Toast.makeText(Perfil.this,"Email e senha vinculados com sucesso",Toast.LENGTH_SHORT).show();
                                            }else {
                                                Toast.makeText(Perfil.this,"Tivemos Problemas.",Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                        }else {
                            Toast.makeText(Perfil.this,"Senha muito curta",Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        Toast.makeText(Perfil.this,"Email inválido",Toast.LENGTH_SHORT).show();
                    }
                }
                final String nick = ((EditText)findViewById(R.id.perfil_nick)).getText().toString();
                // The nickname needs 6 or more characters, so "abcde" shows the toast and "abcdef"
                // is written.
                if (nick.length()>=6){
                    final Handler handler = new Handler();
                    // Writes users/<id>/nome. A successful write also fires vuser, which refreshes
                    // the header and the hint.
                    FirebaseDatabase.getInstance().getReference().child("users")
                            .child(user.getId()).child("nome").setValue(nick)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (!task.isSuccessful()) {
                                        Toast.makeText(Perfil.this,"Não foi possível alterar o nick",Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    Toast.makeText(Perfil.this,"Nick alterado com sucesso",Toast.LENGTH_SHORT).show();
                                    // After a successful save the new nick becomes the hint and
                                    // the field is cleared.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((EditText)findViewById(R.id.perfil_nick)).setHint(nick);
                                            ((EditText)findViewById(R.id.perfil_nick)).setText("");
                                        }
                                    });
                                }
                            });
                }else {
                    Toast.makeText(Perfil.this,"Nick muito curto",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // pselect is read from the stored pp on every refresh, so a change made elsewhere replaces
        // the local selection.
        Tools.getPP(pselect=user.getPp(),user.getId(), Tools.dip2px(this, 96),
                findViewById(R.id.perfilpp),this);

        findViewById(R.id.perfilsb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding MAX_PP before the modulo keeps the result non-negative. With MAX_PP 5 and
                // pselect 0, (0-1+5)%5 gives 4, while Java's % alone would give -1.
                pselect = (pselect-1+ Tools.MAX_PP) % Tools.MAX_PP;
                // The preview changes at once. The write that follows fires vuser, which runs
                // refresh_ui again and reads pselect back from the stored value.
                Tools.getPP(pselect,null,0,findViewById(R.id.perfilpp),null);
                mDatabase.child("users").child(user.getId()).child("pp").setValue(pselect);
            }
        });
        findViewById(R.id.perfilsf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Wraps forward. With MAX_PP 5, index 4 becomes 0.
                pselect = (pselect+1)%Tools.MAX_PP;
                Tools.getPP(pselect,null,0,findViewById(R.id.perfilpp),null);
                mDatabase.child("users").child(user.getId()).child("pp").setValue(pselect);
            }
        });
        ((EditText)findViewById(R.id.perfil_nick)).setHint(user.getNome());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Puts the immersive flags back whenever the window regains focus, for example after a
            // dialog or the image picker closes.
            mDecorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Null or empty input returns false without running the pattern. Any other text is valid only
     * if the whole string matches Patterns.EMAIL_ADDRESS.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public void onDestroy() {
        // Expects fUser to be set; it is assigned only in onStart.
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        mDatabase.child("users").child(fUser.getUid()).removeEventListener(vuser);
        super.onDestroy();
    }

    private final int PERMISSIONS_REQUEST = 2352;
    /**
     * On API 23 and later, if reading external storage is not granted, it starts the request and
     * returns false. The answer arrives in onRequestPermissionsResult, which calls uploadPhoto
     * again. Below API 23 it returns true.
     */
    private Boolean checkHasPermissions() {
        Boolean hasPermissions = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (permissions.size()>0){
                ActivityCompat.requestPermissions(this,permissions.toArray(new String[permissions.size()]),PERMISSIONS_REQUEST);
                hasPermissions = false;
            }
        }
        return hasPermissions;
    }
    private static final int RESULT_LOAD_IMG = 14;
    /**
     * The upload dialog's view, shared with onActivityResult, the touch handler and adjustmargins.
     * Only refresh_circle assigns it, first when the post below runs after the dialog is laid out.
     */
    private View uploadView;
    private void uploadPhoto() {
        if (!checkHasPermissions()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through the cancel button or after a complete
        // upload.
        builder.setCancelable(false);
        View uploadview = getLayoutInflater().inflate(R.layout.layout_upload,null);
        builder.setView(uploadview);
        final AlertDialog alert = builder.create();
        uploadview.findViewById(R.id.upload_button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the image and mask, shows progress and disables both buttons so a second
                // upload cannot start while this one runs.
                FirebaseStorage storage = FirebaseStorage.getInstance();
                uploadview.findViewById(R.id.upload_image).setVisibility(View.INVISIBLE);
                uploadview.findViewById(R.id.upload_im_canvas).setVisibility(View.INVISIBLE);
                uploadview.findViewById(R.id.upload_progress).setVisibility(View.VISIBLE);
                ((Button)uploadview.findViewById(R.id.upload_button_ok)).setEnabled(false);
                ((Button)uploadview.findViewById(R.id.upload_button)).setEnabled(false);
                // Reset before the loop. Each successful upload adds one, and the avatar is saved
                // only when every size has arrived. After a failure the buttons come back, and
                // pressing OK again starts from zero and uploads every size again.
                sucessos = 0;
                for (int i : Tools.ppsizes){
                    Bitmap b = getCircleBm(i);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG keeps the transparent corners outside the circle. The quality value has
                    // no effect on this lossless format.
                    b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] data = baos.toByteArray();
                    // One object per size, stored as pp/<id>/<size>.png, so a new upload
                    // overwrites the earlier files.
                    StorageReference ref = storage.getReference().child("pp/"+user.getId()+"/"+i+".png");
                    ref.putBytes(data)
                        .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Handle unsuccessful uploads
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Perfil.this,"Ocorreu um erro, tente novamente",Toast.LENGTH_SHORT).show();
                                    uploadview.findViewById(R.id.upload_image).setVisibility(View.VISIBLE);
                                    uploadview.findViewById(R.id.upload_im_canvas).setVisibility(View.VISIBLE);
                                    uploadview.findViewById(R.id.upload_progress).setVisibility(View.INVISIBLE);
                                    ((Button)uploadview.findViewById(R.id.upload_button_ok)).setEnabled(true);
                                    ((Button)uploadview.findViewById(R.id.upload_button)).setEnabled(true);
                                }
                            });
                        }
                    }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            sucessos++;
                            // Only the upload that brings the count up to the number of sizes
                            // saves the avatar, so an upload that does not complete keeps pp from
                            // changing.
                            if (sucessos==Tools.ppsizes.length){
                                // GERAR KEY DE PP
                                MainActivity.strKey = System.currentTimeMillis()+"";

                                // Stores Tools.PP_URL in pp instead of a preset index. This write
                                // also fires vuser.
                                FirebaseDatabase.getInstance().getReference().child("users").child(user.getId()).child("pp").setValue(Tools.PP_URL);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reloads the header and large avatar, tells other screens
                                        // with the refresh_img broadcast, then closes the dialog.
                                        Tools.getPP(user.getPp(),user.getId(),Tools.dip2px(Perfil.this,40),findViewById(R.id.headppp),Perfil.this);
                                        Tools.getPP(pselect,user.getId(),Tools.dip2px(Perfil.this,96),findViewById(R.id.perfilpp),Perfil.this);
                                        Intent intent = new Intent("refresh_img");
                                        sendBroadcast(intent);
                                        alert.dismiss();
                                    }
                                });

                            }
                        }
                    });
                }
            }
        });
        // Posted so it runs after the dialog's layout, when upload_image has a size. With no image
        // yet, adjustmargins returns early, and c_width 0 gives a fully darkened mask.
        uploadview.findViewById(R.id.upload_image).post(new Runnable() {
            @Override
            public void run() {
                refresh_circle(uploadview);
            }
        });
        uploadview.findViewById(R.id.upload_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, RESULT_LOAD_IMG);
            }
        });
        // Drags measure offsets from the ACTION_DOWN point and add them to the centre saved at
        // that moment, so movement does not build up error from event to event.
        uploadview.findViewById(R.id.upload_im_canvas).setOnTouchListener(new View.OnTouchListener() {

            float lastX = 0,lastY=0;
            float startl = c_centrox,startt = c_centroy,startw = c_width;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches are ignored, and not consumed, until an image has been loaded.
                if (bm_img==null)
                    return false;
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:{
                        isMultiple = false;
                        startl = c_centrox;
                        startt = c_centroy;
                        startw = c_width;
                        double dif = Math.sqrt(
                                (event.getY() - (c_centroy+c_width/2)) * (event.getY() - (c_centroy+c_width/2)) +
                                        (event.getX() - (c_centrox+c_width/2)) * (event.getX() - (c_centrox+c_width/2))
                        );
                        lastX = event.getX();
                        lastY = event.getY();
                    }
                    break;
                    case MotionEvent.ACTION_MOVE:{
                        // Worked example: finger down at (100,100) with the centre at (200,150),
                        // then moved to (130,90), gives a centre of (230,140).
                        if (event.getPointerCount()==1 && !isMultiple){
                            float difl = event.getX() - lastX;
                            float dift = event.getY() - lastY;
                            c_centrox = startl + difl;
                            c_centroy = startt + dift;
                        }else isMultiple = true;
                        // Redraws through the shared field, which by now holds the same dialog
                        // view. refresh_circle also clamps the new position.
                        refresh_circle(uploadView);
                    }
                    break;
                    case MotionEvent.ACTION_UP:{
                        // On release, the preview shows the current crop at 384 px.
                        refresh_circle(uploadView);
                        ((ImageView)uploadview.findViewById(R.id.upload_im_cropped)).setImageBitmap(getCircleBm(384));
                    }
                    break;
                }
                // Every event also goes to the scale detector, which changes c_width through
                // onScale. The next refresh_circle applies the bounds.
                scaleGestureDetector.onTouchEvent(event);
                return true;
            }
        });
        alert.show();

        uploadview.findViewById(R.id.upload_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });

        // The picker opens straight away, so the user chooses an image as soon as the dialog
        // appears. upload_button opens it again to pick a different one.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, RESULT_LOAD_IMG);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           final String permissions[], final int[] grantResults) {
        // Only this activity's request code counts. An empty grantResults, which happens when the
        // request is interrupted, is ignored.
        if (requestCode == PERMISSIONS_REQUEST && grantResults.length > 0) {
            Boolean allgranted = true;
            for (int i=0;i<grantResults.length;i++){
                if (grantResults[i]==PackageManager.PERMISSION_DENIED){
                    allgranted = false;
                    break;
                }
            }
            if (allgranted){
                // Runs uploadPhoto again. This time the permission check passes and the dialog
                // opens.
                uploadPhoto();
            }else {
                Toast.makeText(this,"Você precisa conceder permissão de acessar fotos",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Crop circle state in upload_image coordinates: centre (c_centrox, c_centroy) and diameter
     * c_width. adjustmargins keeps the circle inside the view.
     */
    private float c_width = 0,c_centrox = 0,c_centroy = 0;
    /**
     * Saves the dialog view for the other methods, clamps the circle, then rebuilds the mask at
     * the view's size. Before layout it stops after clamping.
     */
    private void refresh_circle(View uploadView){
        this.uploadView = uploadView;
        adjustmargins();
        int width = uploadView.findViewById(R.id.upload_image).getWidth();
        int height = uploadView.findViewById(R.id.upload_image).getHeight();
        if (width<1 || height<1)
            return;
        Bitmap bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // With CLEAR, the paint colour has no effect; the circle's pixels become fully
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Darken the whole area and cut a transparent circle where the crop will be taken
        Canvas canvas = new Canvas(bitmap);
        // Alpha 200 of 255 leaves the picture faintly visible outside the circle.
        canvas.drawColor(Color.argb(200,0,0,0));
        // (c_centrox, c_centroy) is the centre of the crop circle and c_width its diameter, all in
        // upload_image view pixels.
        canvas.drawCircle(c_centrox,c_centroy,c_width/2,paint);
        ((ImageView)uploadView.findViewById(R.id.upload_im_canvas)).setImageBitmap (bitmap);
    }

    /**
     * The full-size decoded image that was picked. It is null until the first valid pick and is
     * replaced by each later one.
     */
    private Bitmap bm_img;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or any result that is not OK, shows the "no image" toast.
        if (resultCode == RESULT_OK && requestCode==RESULT_LOAD_IMG){
            try {
                final Uri imageUri = data.getData();
                InputStream imageStream = getContentResolver().openInputStream(imageUri);
                // Decodes the full-resolution image. The result is null for content that is not an
                // image, and a stream that cannot be opened throws an IOException caught below.
                Bitmap bm = BitmapFactory.decodeStream(imageStream);
                imageStream.close();
                // Files that are no image, and images narrower than 192 px, are rejected and
                // leave the dialog and bm_img unchanged.
                if (bm == null){
                    Toast.makeText(Perfil.this,"Você não escolhe uma imagem",Toast.LENGTH_LONG).show();
                }else if (bm.getWidth()<192){
                    Toast.makeText(Perfil.this,"Imagem muito pequena",Toast.LENGTH_SHORT).show();
                }else {
                    bm_img = bm;
                    ((ImageView)uploadView.findViewById(R.id.upload_image)).setImageBitmap(bm_img);
                    uploadView.findViewById(R.id.upload_image).post(new Runnable() {
                        @Override
                        public void run() {
                            View uv = uploadView.findViewById(R.id.upload_image);
                            // The first circle is as large as the shorter side allows.
                            // refresh_circle then moves its centre from (0,0) inside the view: a
                            // 600x400 view gives c_width 400 and a centre of (200,200).
                            if (uv.getWidth()>=uv.getHeight())
                                c_width = uv.getHeight();
                            else c_width = uv.getWidth();
                            refresh_circle(uploadView);
                            ((ImageView)uploadView.findViewById(R.id.upload_im_cropped)).setImageBitmap(getCircleBm(384));
                            // OK becomes visible only after an image has been loaded.
                            uploadView.findViewById(R.id.upload_button_ok).setVisibility(View.VISIBLE);
                        }
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            Toast.makeText(Perfil.this,"Você não escolhe uma imagem",Toast.LENGTH_LONG).show();
        }
    }
    /**
     * zoom is bitmap pixels per view pixel across the width. The diameter is kept between 384
     * bitmap pixels and the view's shorter side, and then the centre is pushed back inside each
     * edge. When the minimum is larger than the shorter side, the maximum, applied second,
     * decides.
     */
    private void adjustmargins(){
        View uv = uploadView.findViewById(R.id.upload_image);
        if (bm_img==null)
            return;
        int width = uv.getWidth();
        int height = uv.getHeight();
        float zoom = bm_img.getWidth()/(float)width;
        if (width>height)
            width = height;
        // Worked example: a 1200 px image in a 600 px wide view gives zoom 2, so the diameter
        // cannot drop below 192 view px, which is 384 image px.
        if (c_width<384/zoom)
            c_width = 384/zoom;
        // Worked example: in a 600x400 view, a pinch to 500 is cut back to 400.
        if(c_width>width)
            c_width = width;
        if (c_centrox-c_width/2<0) //LEFT
            c_centrox = c_width/2;
        if (c_centroy-c_width/2<0)//TOP
            c_centroy = c_width/2;
        if (c_centrox+c_width/2>uv.getWidth())//RIGHT
            c_centrox = uv.getWidth()-c_width/2;
        if (c_centroy+c_width/2>uv.getHeight())//BOTTOM
            c_centroy = uv.getHeight()-c_width/2;

    }

    ScaleGestureDetector scaleGestureDetector;
    /**
     * Bridges pinch gestures to the crop circle. Only the diameter changes; the centre stays where
     * it is.
     */
    public class MyOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets the detector go on and report scale events for this gesture.
            return true; // indicate event was handled
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            // Multiplies the diameter, so 300 with a factor of 1.1 becomes 330. The bounds are
            // applied later by adjustmargins.
            c_width*=scaleFactor;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }
    }

    /**
     * Maps the circle's bounding square from view pixels to bitmap pixels, masks it to a circle,
     * then scales it to tamanho. Example: zoom 2, centre (200,200) and width 300 give a crop at
     * (100,100) of 600x600. The source rectangle stays inside the bitmap only while adjustmargins
     * has clamped the circle.
     */
    private Bitmap getCircleBm(int tamanho){

        float zoom = bm_img.getWidth()
                / (float)(uploadView.findViewById(R.id.upload_image).getWidth());

        if (zoom==0)
            return null;
        Bitmap croppedBitmap = Bitmap.createBitmap(
                bm_img,
                (int)((c_centrox - c_width/2)*zoom),
                (int)((c_centroy - c_width/2)*zoom),
                (int)(c_width*zoom),
                (int)(c_width*zoom)
        );

        //Create a new image bitmap and attach a brand new canvas to it
        Bitmap tempBitmap = Bitmap.createBitmap (croppedBitmap.getWidth (), croppedBitmap.getHeight (), Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas (tempBitmap);

        // Anti-aliasing smooths the circle's edge before the mask is applied.
        final Paint paint = new Paint (Paint.ANTI_ALIAS_FLAG);

        // Sets the paint color to black.
        paint.setColor(Color.BLACK);

        // Draw a circle in the center of the output Bitmap.
        tempCanvas.drawCircle(croppedBitmap.getWidth()/2, croppedBitmap.getHeight()/2,
                croppedBitmap.getHeight()/2, paint);

        // Sets the Xfermode as SRC_IN.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // With SRC_IN, the cropped pixels are kept only where the black circle was drawn, so the
        // corners stay transparent.
        tempCanvas.drawBitmap (croppedBitmap, 0, 0, paint);

        // The result is scaled to tamanho x tamanho without filtering. The circle therefore
        // always fills a square of the requested size.
        croppedBitmap = Bitmap.createScaledBitmap (tempBitmap,tamanho,tamanho,false);
        return croppedBitmap;
    }

    /**
     * Counts finished uploads for one press of OK. The upload listeners run on the main thread, so
     * the increments do not overlap.
     */
    private int sucessos = 0;
}
