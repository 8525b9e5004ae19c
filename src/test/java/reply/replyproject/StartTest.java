/*
 * Checks the launcher's three slides, each with its caption and its own radio button checked, then
 * that the login button opens LoginActivity.
 */
package reply.replyproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static reply.replyproject.Screens.click;
import static reply.replyproject.Screens.next;
import static reply.replyproject.Screens.start;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theLauncherSwipesThroughThreeSlidesAndOpensLogIn() throws Exception {
        Screens.reset();
        MainActivity main = start(MainActivity.class, null);
        ViewPager pager = main.findViewById(R.id.slidesPager);
        String[] captions = {"Fun One on One conversations", "Send message and wait for a response",
                "Build up your friend community"};
        int[] radios = {R.id.rdSlideOne, R.id.rdSlideTwo, R.id.rdSlideThree};
        assertEquals(3, pager.getAdapter().getCount());
        for (int slide = 0; slide < 3; slide++) {
            // false jumps straight to the slide without a smooth scroll.
            pager.setCurrentItem(slide, false);
            Screens.idle();
            // The pager keeps neighbouring pages as children, in no fixed order, so the page is
            // found by its caption. If none matches, page stays null and the check below fails.
            View page = null;
            for (int i = 0; i < pager.getChildCount(); i++) {
                TextView caption = pager.getChildAt(i).findViewById(R.id.txtSlideText);
                if (caption.getText().toString().equals(captions[slide])) {
                    page = pager.getChildAt(i);
                }
            }
            assertTrue(((RadioButton) page.findViewById(radios[slide])).isChecked());
        }
        // next also asserts that the started screen is LoginActivity.
        click(main, R.id.btnToLogin);
        next(main, LoginActivity.class);
    }
}
