/*
 * Drives the comment screens against the stub server: salon details opened with or without a
 * stylist, the comments list, adding a rated comment, and the my-comments page from the menu.
 * details builds the intent as search results do, AppointmentTest.count reads the server log to
 * prove a request was or was not sent, and AppointmentTest.call posts as the logged-in user to
 * make comments without the screens. Each test starts its own Host and, where a user is needed, a
 * fresh account through Accounts.loggedIn.
 */
package com.solvebex.laso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solvebex.laso.activities.AddCommentActivity;
import com.solvebex.laso.activities.BaseMenuActivity;
import com.solvebex.laso.activities.CommentsActivity;
import com.solvebex.laso.activities.HomeActivity;
import com.solvebex.laso.activities.SalonDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Comments on a salon or a stylist, adding a comment, my comments. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    @Test
    public void salonAndStylistComments() {
        Host host = new Host();
        // Without a stylist the details lead to the salon's comments, so the stylist's comment
        // must be absent.
        host.launch(details(1, -1));
        host.click(R.id.btn_comments);
        String texts = host.texts();
        assertTrue(texts, texts.contains("Great haircut and friendly staff.") && texts.contains("Good, but I waited a bit."));
        assertTrue(texts, texts.contains("Ana Popescu") && texts.contains("About the salon Studio Bella"));
        assertFalse(texts, texts.contains("Maria knows what she does."));

        // With a stylist the details open straight on that stylist's comments, without the
        // salon's.
        host.launch(details(1, 1));
        texts = host.texts();
        assertTrue(texts, texts.contains("Maria knows what she does.") && texts.contains("About the stylist Maria Ionescu"));
        assertFalse(texts, texts.contains("Great haircut"));

        // Turned, the screen still asks for the stylist's comments only.
        int salonComments = AppointmentTest.count("salon_comments");
        // Recreating the screen stands for turning the device; the unchanged count shows the
        // salon's comments are not asked for again.
        host.top().recreate();
        host.follow();
        assertEquals(salonComments, AppointmentTest.count("salon_comments"));
        assertTrue(host.texts(), host.texts().contains("Maria knows what she does."));
    }

    @Test
    public void addsARatedCommentOnce() {
        Host host = new Host();
        Accounts.loggedIn(host);
        host.launch(details(2, -1));
        Activity comments = host.click(R.id.btn_comments);
        shadowOf(comments).clickMenuItem(R.id.menu_add_comment);
        Activity add = host.follow();
        assertTrue(add instanceof AddCommentActivity);

        // Counted first so the refused attempt below can be shown to send nothing.
        int sent = AppointmentTest.count("create_comment");
        EditText text = add.findViewById(R.id.comment);
        // A two-letter text with no rating set is refused with an error on the field and no
        // request.
        text.setText("ok");
        host.click(R.id.add_coment_btn);
        assertEquals(add.getString(R.string.error_add_comment), text.getError().toString());
        assertEquals(sent, AppointmentTest.count("create_comment"));

        ((RatingBar) add.findViewById(R.id.ratingBar)).setRating(4);
        text.setText("Quick and tidy cut.");
        host.click(R.id.add_coment_btn);
        assertTrue(Host.dialogTexts(), Host.dialogTexts().contains("Thank you! Your comment about the salon has been posted."));
        AppointmentTest.ok(host);
        // Confirming the dialog returns to the very comments screen the test started from.
        assertTrue(host.top() == comments);

        host.launch(details(2, -1));
        host.click(R.id.btn_comments);
        assertTrue(host.texts(), host.texts().contains("Quick and tidy cut."));
        // Opened without extras, the comments screen lists the user's own comments, here with the
        // salon's name and the rating of 4.
        host.launch(CommentsActivity.class);
        assertTrue(host.texts(), host.texts().contains("Quick and tidy cut.") && host.texts().contains("About the salon Urban Cut"));
        assertEquals(4, ((RatingBar) host.top().findViewById(R.id.ratingBar)).getRating(), 0);

        // A second comment by the same user on the same salon is refused by the server with the
        // already-commented message.
        host.launch(details(2, -1));
        host.click(R.id.btn_comments);
        shadowOf(host.top()).clickMenuItem(R.id.menu_add_comment);
        add = host.follow();
        ((EditText) add.findViewById(R.id.comment)).setText("Second thoughts.");
        host.click(R.id.add_coment_btn);
        assertTrue(Host.dialogTexts(), Host.dialogTexts().contains(add.getString(R.string.error_already_commented)));
    }

    @Test
    public void myCommentsFromTheMenu() {
        Host host = new Host();
        Accounts.loggedIn(host);
        // The comment is made directly on the server, so the page opened from the menu must fetch
        // it.
        AppointmentTest.call("create_comment", "type=2&entity=4&rating=3.5&comment=Radu+was+fine.");
        host.launch(HomeActivity.class);
        HomeTest.menu(host, BaseMenuActivity.MainMenuItem.COMMENTS);
        assertTrue(host.top() instanceof CommentsActivity);
        String texts = host.texts();
        assertTrue(texts, texts.contains("Radu was fine.") && texts.contains("About the stylist Radu Stan"));
    }

    /** A comment longer than two lines can be opened from its first showing (text is measured with real fonts). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void longCommentOpens() {
        Host host = new Host();
        Accounts.loggedIn(host);
        // Twelve copies of the sentence make the text run well past two lines.
        AppointmentTest.call("create_comment", "type=2&entity=4&rating=4&comment=" + "Radu+cut+my+hair+well+and+on+time.+".repeat(12));
        Activity comments = host.launch(CommentsActivity.class);
        // The expand control is already shown at the first layout, not only after a later pass.
        assertEquals(View.VISIBLE, comments.findViewById(R.id.shrink_check).getVisibility());
        comments.findViewById(R.id.shrink_text).performClick();
        // Clicking the text lifts its line limit to Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, ((TextView) comments.findViewById(R.id.shrink_text)).getMaxLines());
    }

    /** Salon details as the search results open them; with a stylist, on that stylist's comments. */
    private static Intent details(long salon, long stylist) {
        Intent intent = new Intent(App.getInstance(), SalonDetailsActivity.class).putExtra(SalonDetailsActivity.EXTRA_SALON_ID, salon);
        // A negative stylist id means none, so only salon details are opened.
        if (stylist >= 0) {
            intent.putExtra(SalonDetailsActivity.EXTRA_NAVIGATE_COMMENTS, true).putExtra(SalonDetailsActivity.EXTRA_STYLIST_ID, stylist);
        }
        return intent;
    }
}
