/*
 * Checks the messages page, whose list lives in two preferences, TitleMessages and BodyMessages,
 * each a run of entries, each entry followed by character 15, with titles and bodies paired by
 * position. Tests seed the preferences before launch, act through the add button or a row's popup
 * menu, then check the stored strings, the rows and, for sending, the device.
 */
package com.weltenex.mpswifi_ws;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

/** The messages page: jobs 17 to 21 of ../shared/JOBS.md. */
public class MessagesTest extends DeviceHarness {
    /**
     * Ends every stored entry, the last included, so a list of n entries holds n separators.
     */
    static final String SEP = String.valueOf((char) 15);

    void launchWithTwo() throws Exception {
        prefs.edit().putString("TitleMessages", "Hola" + SEP + "Aviso" + SEP)
                .putString("BodyMessages", "Buenos días" + SEP + "Cerrado" + SEP).commit();
        launch();
    }

    String row(int position, int id) {
        RecyclerView list = view(R.id.messages_view);
        // Waits until the row is laid out, as holders exist only for bound rows.
        until(() -> list.findViewHolderForAdapterPosition(position) != null);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    int rows() {
        return ((RecyclerView) view(R.id.messages_view)).getAdapter().getItemCount();
    }

    void menu(int position, int item) {
        RecyclerView list = view(R.id.messages_view);
        // Read first so the row's holder is bound before its options button is pressed.
        row(position, R.id.tvTituloMensaje);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.btnOpcionesMensaje).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void listsTheSavedMessages() throws Exception {
        launchWithTwo();
        assertEquals(2, rows());
        assertEquals("Aviso", row(1, R.id.tvTituloMensaje));
        assertEquals("Cerrado", row(1, R.id.tvCuerpoMensaje));
    }

    @Test
    public void anEmptyLastBodyIsListedAndSurvivesADelete() throws Exception {
        prefs.edit().putString("TitleMessages", "Hola" + SEP + "Aviso" + SEP)
                .putString("BodyMessages", "Buenos días" + SEP + SEP).commit();
        launch();
        assertEquals(2, rows());
        // An empty body before the final separator still counts as an entry, keeping titles and
        // bodies paired.
        assertEquals("", row(1, R.id.tvCuerpoMensaje));
        menu(0, R.id.eliminar);
        // Deleting the first entry leaves the empty second body as a lone separator, not an empty
        // string.
        assertEquals(SEP, prefs.getString("BodyMessages", ""));
        assertEquals(1, rows());
        until(() -> row(0, R.id.tvTituloMensaje).equals("Aviso"));
    }

    @Test
    public void aNewMessageFollowsOneWithAnEmptyTitle() throws Exception {
        prefs.edit().putString("TitleMessages", "Hola" + SEP + SEP)
                .putString("BodyMessages", "Buenos días" + SEP + "Sin título" + SEP).commit();
        launch();
        assertEquals("Sin título", row(1, R.id.tvCuerpoMensaje));
        view(R.id.btnNuevoMensaje).performClick();
        ((TextView) dialog().findViewById(R.id.etTituloMensaje)).setText("Oferta");
        ok();
        // The empty title is kept and the new entry follows it, making three entries.
        assertEquals("Hola" + SEP + SEP + "Oferta" + SEP, prefs.getString("TitleMessages", ""));
        assertEquals(3, rows());
    }

    @Test
    public void newMessageIsSavedAndListed() throws Exception {
        launch();
        assertEquals(0, rows());
        view(R.id.btnNuevoMensaje).performClick();
        ((TextView) dialog().findViewById(R.id.etTituloMensaje)).setText("Oferta");
        ((TextView) dialog().findViewById(R.id.etContenidoMensaje)).setText("2x1 hoy");
        ok();
        assertEquals("Oferta" + SEP, prefs.getString("TitleMessages", ""));
        assertEquals("2x1 hoy" + SEP, prefs.getString("BodyMessages", ""));
        assertEquals("2x1 hoy", row(0, R.id.tvCuerpoMensaje));
    }

    @Test
    public void editChangesTheMessageInPlace() throws Exception {
        launchWithTwo();
        menu(0, R.id.editar);
        // The edit dialog opens with the row's current body.
        assertEquals("Buenos días", ((TextView) dialog().findViewById(R.id.etContenidoMensaje)).getText().toString());
        ((TextView) dialog().findViewById(R.id.etContenidoMensaje)).setText("Buenas tardes");
        ok();
        // The body is replaced at its position, and the second entry is untouched.
        assertEquals("Buenas tardes" + SEP + "Cerrado" + SEP, prefs.getString("BodyMessages", ""));
        until(() -> row(0, R.id.tvCuerpoMensaje).equals("Buenas tardes"));
    }

    @Test
    public void deleteRemovesTheMessage() throws Exception {
        launchWithTwo();
        menu(0, R.id.eliminar);
        // Deleting row 0 removes its title, leaving Aviso alone with its separator.
        assertEquals("Aviso" + SEP, prefs.getString("TitleMessages", ""));
        assertEquals(1, rows());
        until(() -> row(0, R.id.tvTituloMensaje).equals("Aviso"));
        menu(0, R.id.eliminar);
        // The default x shows the last delete stores an empty string rather than leaving the key
        // absent.
        assertEquals("", prefs.getString("TitleMessages", "x"));
        assertEquals(0, rows());
    }

    @Test
    public void sendShowsTheBodyOnTheDisplay() throws Exception {
        launchWithTwo();
        menu(1, R.id.enviar);
        // The frame is M followed by the body alone; the title is not sent.
        sent("MCerrado");
        assertEquals("Cerrado", device.shown);
    }
}
