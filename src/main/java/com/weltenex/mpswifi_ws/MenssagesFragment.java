/*
 * Loads saved messages from the "Preferencias" preferences into a Messages array and shows it in a
 * RecyclerView through MessagesAdapter. Titles and bodies are stored as two strings, each entry
 * ending in char 15. A floating button opens a dialog whose Aceptar appends a new message,
 * rewrites both strings and hands the longer array to the adapter. After creation the adapter's
 * array is the one that counts, since the adapter's own edit and delete may replace it.
 */
package com.weltenex.mpswifi_ws;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class MenssagesFragment extends Fragment{

    private static MenssagesFragment instance;
    Context context;
    SharedPreferences preferences;
    /**
     * Array read at view creation and passed to the adapter; the add handler replaces it with a
     * copy one entry longer.
     */
    Messages[] msg;

    /**
     * Creates the fragment on the first call and returns that same object on every later call;
     * synchronized so two threads cannot each create one.
     */
    synchronized static MenssagesFragment getInstance(){
        if (instance==null)
            instance=new MenssagesFragment();
        return instance;
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){



        RelativeLayout rl=(RelativeLayout) inflater.inflate(R.layout.message_layout,container,false);

        final FloatingActionButton btnNuevoMensaje=rl.findViewById(R.id.btnNuevoMensaje);

        preferences=getContext().getSharedPreferences("Preferencias",Context.MODE_PRIVATE);
        // Kept for the dialog handler, which reopens the preferences through it after this method
        // has returned.
        context=getContext();

        preferences.edit();

        String tituloMensajes=preferences.getString("TitleMessages","");

        String cuerpoMensajes=preferences.getString("BodyMessages","");



        // Titles and bodies are stored as separate strings delimited by char 15. The limit -1 keeps
        // empty titles and bodies; the empty rest after the last char 15 is not a message.
        String vectorTituloMensajes[]=tituloMensajes.split(String.valueOf((char)15),-1);
        String vectorCuerpoMensajes[]=cuerpoMensajes.split(String.valueOf((char)15),-1);

        // Each split part but the last is one message: a stored title string "A<15>B<15>" splits
        // into A, B and an empty rest, so two messages, while an empty body string gives one part
        // and zero messages.
        msg=new Messages[vectorCuerpoMensajes.length-1];
        // An empty title string means nothing is saved, so the loop is skipped and the array is
        // left empty.
        if (!tituloMensajes.equals("")) {

            for (int i=0; i<msg.length; i++) {
                msg[i] = new Messages(vectorTituloMensajes[i], vectorCuerpoMensajes[i]);

            }
        }
        else
            msg=new Messages[0];



        RecyclerView recyclerView =rl.findViewById(R.id.messages_view);


        final MessagesAdapter adapter=new MessagesAdapter(msg);

        // Tells RecyclerView that its own size does not depend on the adapter's contents.
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager=new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);


        // The dialog and its two fields are built once per view creation and reused on every
        // button press.
        final AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        builder.setTitle("Nuevo Mensaje");
        LayoutInflater inf= LayoutInflater.from(getContext());
        View view= inf.inflate(R.layout.alert_dialog_nuevo_mensaje,null);

        final EditText tTitulo =view.findViewById(R.id.etTituloMensaje);
        final EditText tCuerpo=view.findViewById(R.id.etContenidoMensaje);

        builder.setView(view);
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Copies from adapter.msg rather than the field, because the adapter's delete may
                // have replaced its array; with 2 messages the new array has 3 slots and the new
                // message goes at index 2.
                msg=new Messages[adapter.msg.length+1];
                int i;
                for (i=0; i<adapter.msg.length; i++){
                    msg[i]=adapter.msg[i];

                }
                msg[i]=new Messages(tTitulo.getText().toString(),tCuerpo.getText().toString());

                preferences=context.getSharedPreferences("Preferencias",Context.MODE_PRIVATE);

                SharedPreferences.Editor editor=preferences.edit();
                StringBuilder sbTitulos=new StringBuilder();
                StringBuilder sbCuerpos=new StringBuilder();

                // Both stores are rewritten in full from the array; the empty rest after the
                // last char 15 is skipped again when reading.
                if (msg.length>0 ) {
                    for (i = 0; i < msg.length; i++) {
                        sbTitulos.append(msg[i].messageTitle);
                        sbTitulos.append((char)15);
                        sbCuerpos.append(msg[i].messageBody);
                        sbCuerpos.append((char)15);
                    }
                }
                editor.putString("TitleMessages",sbTitulos.toString());
                editor.putString("BodyMessages",sbCuerpos.toString());
                // commit writes both keys synchronously before the adapter is refreshed.
                editor.commit();

                // The adapter takes the new array so that later edits, deletes and adds all work
                // on it.
                adapter.msg=msg;
                adapter.notifyDataSetChanged();
            }
        });

        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        final AlertDialog dialog=builder.create();
        btnNuevoMensaje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are cleared before each show because the same dialog view is reused.
                tTitulo.setText("");
                tCuerpo.setText("");
                tTitulo.requestFocus();
                dialog.show();

            }
        });

        return rl;
    }
}
