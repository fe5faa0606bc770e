/*
 * Shows the Messages array as RecyclerView rows, each with a popup menu to edit, delete or send
 * that message. Edit and delete rebuild both preference strings from the array, each entry
 * followed by char 15, commit them and refresh the list. Send writes "M" plus the body through the
 * shared Conexion's ws when it is open. showPopUp records the row in selectedPosition, which the
 * menu handler and the edit dialog read later. context is taken from the parent in
 * onCreateViewHolder, so at least one row must exist before any menu action.
 */
package com.weltenex.mpswifi_ws;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder> implements PopupMenu.OnMenuItemClickListener {

    /**
     * Array being shown; its indexes match adapter positions, and delete replaces it with a
     * shorter one.
     */
    Messages[] msg;
    /**
     * Taken from the parent in onCreateViewHolder; used for popups, dialogs, preferences and the
     * Toast.
     */
    Context context;
    Conexion con;
    /**
     * Row whose menu was opened last; set in showPopUp and read when a menu item or the edit
     * dialog's Aceptar is clicked.
     */
    int selectedPosition=0;
    /**
     * Ends every entry in both stored strings; the same char 15 the fragment splits on when
     * loading.
     */
    char separatorMessages=15;


    String msgToast="";

    Handler handler;
    Runnable run;

    public MessagesAdapter(Messages[] _msg){
        msg=_msg;
        con=Conexion.getInstance();
        handler=new Handler();

        // Shows msgToast as a short Toast with context whenever it is posted to handler.
        run=new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context,msgToast,Toast.LENGTH_SHORT).show();
            }
        };
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        public TextView titulo;
        public TextView cuerpo;
        public ImageButton btnOp;
        public RelativeLayout viewItemMessage;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            titulo=itemView.findViewById(R.id.tvTituloMensaje);
            cuerpo=itemView.findViewById(R.id.tvCuerpoMensaje);
            btnOp=itemView.findViewById(R.id.btnOpcionesMensaje);
            viewItemMessage=itemView.findViewById(R.id.viewItemMessage);
        }
    }

    @NonNull
    @Override
    public MessagesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context=parent.getContext();
        LayoutInflater inflater=LayoutInflater.from(context);

        View messagesView=inflater.inflate(R.layout.message_item,parent,false);
        return new ViewHolder(messagesView);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull final MessagesAdapter.ViewHolder holder, final int position) {

        // The click listener keeps the position from bind time, so its popup acts on that row.
        final Messages messages=msg[position];
        holder.titulo.setText(messages.messageTitle);
        holder.cuerpo.setText(messages.messageBody);


        holder.viewItemMessage.setBackground(context.getResources().getDrawable(R.drawable.mensaje_shape));
        holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        holder.btnOp.setBackgroundColor(Color.TRANSPARENT);


        holder.btnOp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showPopUp(v,position);

            }
        });



    }

    @Override
    public int getItemCount() {
        return msg.length;
    }


    /**
     * Stores pos before showing, since onMenuItemClick receives only the MenuItem and finds the
     * row through selectedPosition.
     */
    void showPopUp(View v, int pos){

        selectedPosition=pos;

        PopupMenu popup=new PopupMenu(context,v);
        popup.setOnMenuItemClickListener(this);
        popup.inflate(R.menu.menu_activity_control_layout);

        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {



        // The edit dialog is built for every menu item but shown only for editar; its fields start
        // with the selected row's text.
        final AlertDialog.Builder builder=new AlertDialog.Builder(context);
        LayoutInflater inf= LayoutInflater.from(context);
        View view= inf.inflate(R.layout.alert_dialog_nuevo_mensaje,null);

        final EditText tTitulo =view.findViewById(R.id.etTituloMensaje);
        final EditText tCuerpo=view.findViewById(R.id.etContenidoMensaje);

        tTitulo.setText(msg[selectedPosition].messageTitle);
        tCuerpo.setText(msg[selectedPosition].messageBody);
        tTitulo.requestFocus();
        builder.setTitle("Editar Mensaje");
        builder.setView(view);

        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences preferences=context.getSharedPreferences("Preferencias",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor=preferences.edit();
                String titulo=tTitulo.getText().toString();
                String cuerpo=tCuerpo.getText().toString();
                // Changes the object in place, so the array keeps its length and order.
                msg[selectedPosition].messageTitle=titulo;
                msg[selectedPosition].messageBody=cuerpo;

                StringBuilder sbTitulos=new StringBuilder();
                StringBuilder sbCuerpos=new StringBuilder();

                int i;
                // Rewrites both full strings with a separator after every entry, so titles A and B
                // become "A<15>B<15>".
                for (i=0; i<msg.length; i++){
                    sbTitulos.append(msg[i].messageTitle);
                    sbTitulos.append(separatorMessages);
                    sbCuerpos.append(msg[i].messageBody);
                    sbCuerpos.append(separatorMessages);
                }

                editor.putString("TitleMessages",sbTitulos.toString());
                editor.putString("BodyMessages",sbCuerpos.toString());
                editor.commit();

                // Rebinds all rows so the edited text appears.
                notifyDataSetChanged();



            }
        });

        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        final AlertDialog dialog=builder.create();


        // Only editar, eliminar and enviar do anything; any other item id leaves the data
        // unchanged.
        switch (item.getItemId()){
            case R.id.editar:



                dialog.show();

                break;
            case R.id.eliminar:

                SharedPreferences preferences=context.getSharedPreferences("Preferencias",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor=preferences.edit();
                StringBuilder sbTitulos=new StringBuilder();
                StringBuilder sbCuerpos=new StringBuilder();


                // Rebuild the stored lists without the selected message
                for (int i = 0; i < msg.length; i++) {
                    if (i!=selectedPosition){
                        sbTitulos.append(msg[i].messageTitle);
                        sbTitulos.append(separatorMessages);
                        sbCuerpos.append(msg[i].messageBody);
                        sbCuerpos.append(separatorMessages);
                    }
                }
                String tmpTitulos=sbTitulos.toString();
                String tmpCuerpos=sbCuerpos.toString();
                editor.putString("TitleMessages",tmpTitulos);
                editor.putString("BodyMessages",tmpCuerpos);
                editor.commit();


                // With two or more messages the array is rebuilt by splitting what was just
                // written: deleting B from A, B, C writes "A<15>C<15>", which splits into A, C and
                // an empty rest, giving two messages. With one message, nothing is left, so the
                // array becomes empty.
                if (msg.length>1) {
                    // The limit -1 keeps empty titles and bodies; the empty rest after the last
                    // separator is not a message.
                    String tituloMensajes[] = tmpTitulos.split(String.valueOf(separatorMessages), -1);
                    String cuerpoMensajes[] = tmpCuerpos.split(String.valueOf(separatorMessages), -1);
                    msg = new Messages[tituloMensajes.length - 1];
                    for (int i=0; i<msg.length; i++){
                        msg[i]=new Messages(tituloMensajes[i],cuerpoMensajes[i]);
                    }
                }
                else
                    msg=new Messages[0];
                notifyDataSetChanged();

                break;
            case R.id.enviar:
                // Sends the selected body prefixed with "M" only when the shared ws reports
                // isOpen; otherwise this item does nothing.
                if (con.ws.isOpen())
                con.ws.sendText("M"+msg[selectedPosition].messageBody);
                break;
        }


        // Returning false reports the click as not handled by this listener.
        return false;
    }
}
