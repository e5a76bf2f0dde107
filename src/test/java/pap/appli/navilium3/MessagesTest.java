/*
 * Drives the messaging, user search and deep-link screens end to end against the test server.
 * Accounts and messages are created with post calls before the app starts, then the app is
 * launched and logged in, and each step waits with Host.idleUntil for the asynchronous load it
 * triggered before asserting on views. twoUsers fills the shared fields that later posts and id
 * checks use, and anaReadsTwoMessages builds on it to open a received box holding two messages.
 * row and longPress address a grid by child index, so they only reach rows that are on screen.
 */
package pap.appli.navilium3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

public class MessagesTest extends AppTest {

    /**
     * Session ids, used as the MSID of posts made as each user; set only by twoUsers.
     */
    String ana, bob;
    /**
     * Server user ids, used as message receivers and as the ids the screens are expected to carry.
     */
    int anaId, bobId;

    /**
     * Must run before any post that reads the fields above; both accounts get the same password,
     * so logIn can sign in as either.
     */
    void twoUsers() throws Exception {
        JSONObject a = signUp("Ana", "Dupont", "ana@example.org", "secret1");
        JSONObject b = signUp("Bob", "Martin", "bob@example.org", "secret1");
        ana = a.getString("MSID");
        bob = b.getString("MSID");
        anaId = a.getInt("id");
        bobId = b.getInt("id");
    }

    /** Bob writes to Ana twice, a second apart. */
    FragmentMessages anaReadsTwoMessages() throws Exception {
        twoUsers();
        post("session/sendMessage", "MSID", bob, "receiver", anaId, "subject", "Premier", "body", "Bonjour Ana");
        // Waiting over a second gives the second message a later send time than the first, so the
        // newest-first order checked below is decided.
        Thread.sleep(1100);
        post("session/sendMessage", "MSID", bob, "receiver", anaId, "subject", "Second", "body", "Le port\nen 1950");
        launch();
        logIn("ana@example.org", "secret1");
        select(R.id.nav_messages);
        FragmentMessages messages = current(FragmentMessages.class);
        // action_delete is non-null only once the options menu exists, so waiting for it too keeps
        // later menu calls from reading null.
        Host.idleUntil(() -> messages.cont_messages.getChildCount() == 2 && messages.action_delete != null);
        return messages;
    }

    /**
     * i counts the grid's visible children, not adapter positions; the label is looked up inside
     * that one row.
     */
    static String row(GridView grid, int i, int id) {
        return ((TextView) grid.getChildAt(i).findViewById(id)).getText().toString();
    }

    void longPress(GridView grid, int i) {
        // Calls the listener directly with i as both child index and position, which agree only
        // while the grid is scrolled to the top; idle lets selection mode and the menu update.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(i), i, 0);
        idle();
    }

    @Test
    public void receivedBoxListsNewestFirstUnreadInBoldAndOpensAReply() throws Exception {
        FragmentMessages messages = anaReadsTwoMessages();
        GridView grid = messages.cont_messages;
        assertEquals("Second", row(grid, 0, R.id.lbl_subject));
        // The body's newline shows as a space in the preview, while the reply quote below keeps
        // it.
        assertEquals("Le port en 1950", row(grid, 0, R.id.lbl_preview));
        assertEquals("à l'instant", row(grid, 0, R.id.lbl_date));
        assertEquals("Bob Martin", row(grid, 0, R.id.lbl_fromto));
        // The message has not been opened yet, so its subject is bold.
        assertTrue(bold(grid, 0));

        // Ana has sent nothing, so the sent box is empty; waiting for 0 and then 2 rows proves
        // each switch refilled the grid.
        click(messages.btn_sent);
        Host.idleUntil(() -> grid.getChildCount() == 0);
        click(messages.btn_received);
        Host.idleUntil(() -> grid.getChildCount() == 2);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        FragmentViewMessage view = current(FragmentViewMessage.class);
        assertEquals("De : Bob Martin", view.lbl_fromto.getText().toString());
        assertEquals("Répondre", view.btn_answer.getText().toString());
        click(view.btn_answer);
        FragmentNewMessage reply = current(FragmentNewMessage.class);
        // A reply to a received message is addressed to its author.
        assertEquals(bobId, reply.passedUserId);
        assertEquals("RE: Second", reply.tv_subject.getText().toString());
        assertTrue(reply.tv_text.getText().toString().endsWith("Réponse au message précédent :\n\nLe port\nen 1950"));
    }

    static boolean bold(GridView grid, int i) {
        // A null typeface counts as not bold.
        Typeface t = ((TextView) grid.getChildAt(i).findViewById(R.id.lbl_subject)).getTypeface();
        return t != null && t.isBold();
    }

    @Test
    public void severalMessagesAreSelectedByLongPressAndDeleted() throws Exception {
        twoUsers();
        // Twelve received messages, more than the grid shows at once; Ana's one sent message gives
        // the sent box a row.
        for (int i = 1; i <= 12; i++)
            post("session/sendMessage", "MSID", bob, "receiver", anaId, "subject", "Message " + i, "body", "Bonjour");
        post("session/sendMessage", "MSID", ana, "receiver", bobId, "subject", "Merci", "body", "À bientôt");
        launch();
        logIn("ana@example.org", "secret1");
        select(R.id.nav_messages);
        FragmentMessages messages = current(FragmentMessages.class);
        GridView grid = messages.cont_messages;
        Host.idleUntil(() -> grid.getChildCount() > 0 && messages.action_delete != null);
        assertTrue(bold(grid, 0));
        longPress(grid, 0);
        assertTrue(messages.bSelectionMode);
        assertTrue(messages.action_delete.isVisible());
        // Back leaves selection mode but keeps the messages screen.
        main.onBackPressed();
        assertFalse(messages.bSelectionMode);
        assertTrue(main.currentFragment == messages);

        longPress(grid, 0);
        // the last row is only on screen once the list is scrolled
        assertTrue(grid.getChildCount() < 12);
        // setSelection scrolls position 11 into view; last turns it into a child index, e.g. a
        // first visible position of 4 gives child 7, and last > 0 makes last - 1 a valid
        // neighbour.
        grid.setSelection(11);
        idle();
        int last = 11 - grid.getFirstVisiblePosition();
        assertTrue(last > 0);
        grid.performItemClick(grid.getChildAt(last), 11, 0);
        // The tapped row takes the selection colour while its unselected neighbour keeps a zero
        // colour.
        assertEquals(0x40FF8000, ((ColorDrawable) grid.getChildAt(last).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) grid.getChildAt(last - 1).getBackground()).getColor());
        // The subjects of the two selected rows, 0 and 11, are kept so the server's list can be
        // checked after deletion.
        String first = messages.messages.getJSONObject(0).getString("subject");
        String eleventh = messages.messages.getJSONObject(11).getString("subject");
        main.onOptionsItemSelected(messages.action_delete);
        assertEquals("Supprimer ces 2 messages?", GalleryTest.shadowMessage());
        confirm();
        // 12 received minus the 2 selected leaves 10.
        Host.idleUntil(() -> messages.messagesAdapter.getCount() == 10);
        assertFalse(messages.action_delete.isVisible());
        String left = post("user/messages", "MSID", ana).getJSONArray("received").toString();
        assertFalse(left.contains("\"" + first + "\""));
        assertFalse(left.contains("\"" + eleventh + "\""));
        // Deleting from the received box leaves all 12 of the sender's copies in place.
        assertEquals(12, post("user/messages", "MSID", bob).getJSONArray("sent").length());

        // listed once, the messages are read: no row stays bold, in either box
        click(messages.btn_sent);
        assertFalse(bold(grid, 0));
        click(messages.btn_received);
        assertFalse(bold(grid, 0));
    }

    @Test
    public void aMessageIsDeletedAfterConfirmationAndASentOneLeadsToANewMessage() throws Exception {
        FragmentMessages messages = anaReadsTwoMessages();
        // Child 1 is the older message, "Premier".
        messages.cont_messages.performItemClick(messages.cont_messages.getChildAt(1), 1, 0);
        FragmentViewMessage view = current(FragmentViewMessage.class);
        click(view.btn_delete);
        // Confirming runs inside toastAfter so the toast it causes is caught.
        assertEquals("Message supprimé!", toastAfter(AppTest::confirm));
        assertTrue(current(MainFragmentBase.class) == messages);
        Host.idleUntil(() -> messages.cont_messages.getChildCount() == 1);

        post("session/sendMessage", "MSID", ana, "receiver", bobId, "subject", "Merci", "body", "À bientôt");
        // Going home and back reloads the same fragment instance, which then picks up the message
        // posted straight to the server.
        select(R.id.nav_home);
        select(R.id.nav_messages);
        Host.idleUntil(() -> messages.allMessages.optJSONArray("sent").length() == 1);
        click(messages.btn_sent);
        messages.cont_messages.performItemClick(messages.cont_messages.getChildAt(0), 0, 0);
        FragmentViewMessage sent = current(FragmentViewMessage.class);
        // Sent messages are labelled with their receiver ("À :"), received ones with their author
        // ("De :").
        assertEquals("À : Bob Martin", sent.lbl_fromto.getText().toString());
        click(sent.btn_answer);
        FragmentNewMessage next = current(FragmentNewMessage.class);
        assertEquals(bobId, next.passedUserId);
        // Answering a sent message opens a blank message to its receiver, with no "RE:" subject.
        assertEquals("", next.tv_subject.getText().toString());
    }

    @Test
    public void aNewMessageNeedsASubjectAndABodyThenReachesTheReceiver() throws Exception {
        twoUsers();
        launch();
        logIn("ana@example.org", "secret1");
        select(R.id.nav_search_user);
        FragmentSearchUser search = current(FragmentSearchUser.class);
        // A single letter sends no autocomplete request.
        search.tv_search.setText("B");
        idle();
        assertFalse(server.calls.contains("search/autoUsers"));
        search.tv_search.setText("Bo");
        Host.idleUntil(() -> search.cont_results.getChildCount() == 1);
        search.tv_search.setText("Bob");
        // Waits for a second autoUsers call, the one made for "Bob".
        Host.idleUntil(() -> server.calls.lastIndexOf("search/autoUsers") > server.calls.indexOf("search/autoUsers"));
        int asked = server.calls.size();
        search.tv_search.setText("Bo");
        idle();
        // Going back to "Bo" is answered from the cache: no new call.
        assertEquals(asked, server.calls.size());
        assertEquals("Bob Martin", row(search.cont_results, 0, R.id.lbl_name));
        // a reply that comes after the field was cleared is only kept for later
        search.tv_search.setText("Mar");
        search.tv_search.setText("");
        Host.idleUntil(() -> search.cache.containsKey("Mar"));
        assertEquals(0, search.cont_results.getCount());
        search.tv_search.setText("Bo");
        idle();

        search.cont_results.performItemClick(search.cont_results.getChildAt(0), 0, 0);
        FragmentUserGallery gallery = current(FragmentUserGallery.class);
        assertEquals(bobId, gallery.passedUserId);
        // The message action exists only once the gallery has loaded its menu.
        Host.idleUntil(() -> gallery.action_message != null && gallery.action_message.isVisible());
        main.onOptionsItemSelected(gallery.action_message);
        FragmentNewMessage message = current(FragmentNewMessage.class);
        click(message.btn_sendMessage);
        // The subject is checked before the body, so a message with neither reports the missing
        // subject.
        assertEquals("Aucun sujet!", toast());
        message.tv_subject.setText("Photos");
        click(message.btn_sendMessage);
        assertEquals("Message vide!", toast());
        message.tv_text.setText("As-tu des photos du port ?");
        assertEquals("Message envoyé!", toastAfter(message.btn_sendMessage::performClick));
        // After sending, the screen returns to the gallery it was opened from.
        assertTrue(current(MainFragmentBase.class) == gallery);
        JSONObject received = post("user/messages", "MSID", bob).getJSONArray("received").getJSONObject(0);
        assertEquals("Photos", received.getString("subject"));
        assertEquals(anaId, received.getInt("author"));
    }

    @Test
    public void photoAndUserLinksOpenTheirScreens() throws Exception {
        twoUsers();
        JSONObject img = upload(bob, "Le port", "1950", GalleryTest.GRENOBLE);
        // The photo link carries the user id and then the image id; no one is logged in yet.
        main = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("navilium://photo/" + bobId + "/" + img.getInt("id")))).get();
        FragmentPhoto photo = current(FragmentPhoto.class);
        Host.idleUntil(() -> photo.lbl_title.getText().toString().equals("Le port"));
        // A page opened by link gets home as its parent.
        assertTrue(photo.parent instanceof FragmentHome);

        main = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("navilium://user/" + bobId))).get();
        FragmentUserGallery gallery = current(FragmentUserGallery.class);
        Host.idleUntil(() -> gallery.lbl_userName.getText().toString().equals("Bob Martin"));

        // ?self: the own gallery, once the stored session is recovered
        logIn("ana@example.org", "secret1");
        main = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("navilium://user/" + anaId + "?self"))).get();
        Host.idleUntil(() -> main.currentFragment instanceof FragmentMyGallery);
        assertEquals(anaId, SessionManager.instance.getUserId());
        assertEquals(View.GONE, main.splashView.getVisibility());
    }
}
