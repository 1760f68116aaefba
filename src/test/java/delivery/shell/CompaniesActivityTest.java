/*
 * Checks the companies screen when no company is saved: the list is empty, the full-list notice is
 * hidden, and the enabled add button starts CodeActivity with the add-company action.
 */
package delivery.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The companies list on a phone that holds none. */
@RunWith(RobolectricTestRunner.class)
public class CompaniesActivityTest {

    @Test
    public void listsNoneAndAddOpensTheCodeScreenForANewCompany() {
        CompaniesActivity companies = Robolectric.buildActivity(CompaniesActivity.class).setup().get();
        assertEquals(0, ((ViewGroup) companies.findViewById(R.id.companies_list)).getChildCount());
        assertEquals(View.GONE, companies.findViewById(R.id.companies_full).getVisibility());
        View add = companies.findViewById(R.id.companies_add);
        assertTrue(add.isEnabled());
        // performClick runs the click listener at once, so the shadow has already recorded the
        // started intent when the next line reads it.
        add.performClick();
        Intent code = shadowOf(companies).getNextStartedActivity();
        assertEquals(CodeActivity.class.getName(), code.getComponent().getClassName());
        assertEquals("delivery.shell.action.ADD_COMPANY", code.getAction());
    }
}
