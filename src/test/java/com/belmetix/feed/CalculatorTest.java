/*
 * Exercises the two calculators opened from the main drawer. The FI calculator turns income,
 * spending and net worth into years to retirement and assets needed. The Savings Accelerator is a
 * pager of household, chart and category pages. Values typed into either screen are stored locally
 * through CalcPrefs under numeric property ids and mirrored to the user's API record on
 * StandInServer, so the tests check the screen, the local store and the server record.
 * RetirementCalc is also called directly at the edges of its formula.
 */
package com.belmetix.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

    /**
     * Set by fromDrawer, so it only holds an app after a test has opened a screen.
     */
    private MMMApplication app;

    /** The screen the drawer entry navId opens. */
    private Intent fromDrawer(int navId) throws Exception {
        app = Host.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The started intent is read back from the shadow rather than launched, and the caller
        // builds the target activity from it.
        main.onNavItemSelected(navId, false);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Types text into a calculator field and presses Done, as the keyboard would. */
    private static void enter(EditText field, String text) {
        field.setText(text);
        // Done is sent after the text, so the field's editor-action handling runs with the new
        // value.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static String text(FICalculator calc, int id) {
        return ((TextView) calc.findViewById(id)).getText().toString();
    }

    /** The calculator properties the API server holds for this user, by id. */
    private static String serverProps() throws Exception {
        // Reads the record from the server on every call, so it can sit inside Host.waitFor. It
        // returns id=value pairs in the server's order, for example 3051=30000 9157=90000.
        JSONArray props = StandInServer.apiRecord(AppConfig.getForumOrAnonId()).getJSONArray("properties");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < props.length(); i++)
            out.append(props.getJSONObject(i).getInt("id")).append('=').append(props.getJSONObject(i).getInt("iVal")).append(' ');
        // trim drops the trailing space, and an empty array yields the empty string that the
        // deletion checks wait for.
        return out.toString().trim();
    }

    @Test
    public void theFiCalculatorGivesYearsAndAssetsAndKeepsItsValues() throws Exception {
        Intent opened = fromDrawer(R.id.nav_fi_calculator);
        FICalculator calc = Robolectric.buildActivity(FICalculator.class, opened).setup().get();
        enter(calc.findViewById(R.id.ficalc_incomeEditText), "100,000");
        enter(calc.findViewById(R.id.ficalc_spendEditText), "40000");
        enter(calc.findViewById(R.id.ficalc_netWorthEditText), "0");
        // S = 60,000 saved a year, T = 25 x 40,000: ln((S + 0.05 T) / S) / ln 1.05.
        assertEquals("12.4 years", text(calc, R.id.ficalc_retireInValue));
        // Assets needed are 25 x 40,000 = 1,000,000. For the years above, ln(110,000 / 60,000) =
        // 0.606, and 0.606 / ln 1.05 (0.0488) = 12.4.
        assertEquals("1.0 million", text(calc, R.id.ficalc_assetsRequiredValue));
        enter(calc.findViewById(R.id.ficalc_netWorthEditText), "2,000,000");
        // A net worth of 2,000,000 is past the 1,000,000 target, so the estimate drops below zero
        // and the screen shows 0 years.
        assertEquals("0 years", text(calc, R.id.ficalc_retireInValue));
        enter(calc.findViewById(R.id.ficalc_netWorthEditText), "0");
        enter(calc.findViewById(R.id.ficalc_spendEditText), "120000");
        // Spending 120,000 of a 100,000 income gives a negative saving, which the screen shows as
        // Never.
        assertEquals("Never", text(calc, R.id.ficalc_retireInValue));

        Switch monthly = calc.findViewById(R.id.ficalc_switchMonthly);
        monthly.setChecked(true);
        // The click handler is called after setChecked, as a real tap would do both. It turns the
        // yearly 100,000 and 120,000 into monthly 8,333 (8,333.3 shown without decimals) and
        // 10,000.
        calc.MonthlyOnClick(monthly);
        assertEquals("8,333", text(calc, R.id.ficalc_incomeEditText));
        assertEquals("10,000", text(calc, R.id.ficalc_spendEditText));

        // A second activity built from the same intent reads back what the first stored: the
        // monthly setting, the monthly income and the last net worth. It then recomputes Never
        // from those values.
        FICalculator again = Robolectric.buildActivity(FICalculator.class, opened).setup().get();
        assertTrue(((Switch) again.findViewById(R.id.ficalc_switchMonthly)).isChecked());
        assertEquals("8,333", text(again, R.id.ficalc_incomeEditText));
        assertEquals("0", text(again, R.id.ficalc_netWorthEditText));
        assertEquals("Never", text(again, R.id.ficalc_retireInValue));
    }

    @Test
    public void aStoredValueIsSentAndAnEmptyFieldDeletesItHereAndOnTheServer() throws Exception {
        FICalculator calc = Robolectric.buildActivity(FICalculator.class, fromDrawer(R.id.nav_fi_calculator)).setup().get();
        enter(calc.findViewById(R.id.ficalc_incomeEditText), "90000");
        enter(calc.findViewById(R.id.ficalc_spendEditText), "30,000");
        // Each value reaches the server in the background, so the test polls until both ids are
        // present.
        Host.waitFor(() -> serverProps().equals("3051=30000 9157=90000"));
        // An empty field removes the local property at once, and the server entry only later.
        enter(calc.findViewById(R.id.ficalc_spendEditText), "");
        assertNull(CalcPrefs.findIntProp(app, 3051));
        Host.waitFor(() -> serverProps().equals("9157=90000"));
        // Zero counts as no value: the field is cleared and the income entry is deleted from the
        // server as well.
        enter(calc.findViewById(R.id.ficalc_incomeEditText), "0");
        assertEquals("", text(calc, R.id.ficalc_incomeEditText));
        Host.waitFor(() -> serverProps().isEmpty());
    }

    /** The page of the Savings Accelerator at index, once the pager shows it. */
    private static android.view.View page(MiddleClassActivity accelerator, int index) {
        androidx.viewpager.widget.ViewPager pager = accelerator.findViewById(R.id.middle_class_container);
        // Passing false jumps to the page without a smooth scroll. Idling the main looper then
        // lets the pager attach that page's fragment.
        pager.setCurrentItem(index, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (androidx.fragment.app.Fragment fragment : accelerator.getSupportFragmentManager().getFragments())
            if (fragment.getArguments().getInt("section_number") == index) return fragment.getView();
        throw new AssertionError("no page " + index);
    }

    @Test
    public void theSavingsAcceleratorSetsTheHouseholdAndCategoriesAndChartsThemAndResets() throws Exception {
        MiddleClassActivity accelerator = Robolectric.buildActivity(MiddleClassActivity.class, fromDrawer(R.id.nav_savings_accelerator)).setup().get();
        android.view.View household = page(accelerator, 1);
        ((android.widget.Spinner) household.findViewById(R.id.adultsInputSpinner)).setSelection(1);
        ((android.widget.Spinner) household.findViewById(R.id.kidsInputSpinner)).setSelection(1);
        // Spinner selections reach their listeners through the main looper, so it is idled before
        // the income is typed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        enter(household.findViewById(R.id.incomeEditText), "80,000");
        assertEquals(Integer.valueOf(2), CalcPrefs.findIntProp(app, 824));
        assertEquals(Integer.valueOf(1), CalcPrefs.findIntProp(app, 199));

        // Housing for two adults and a child: 18,000 x 1.6 + 2,000, and 9,000 x 1.6 + half of 2,000.
        android.view.View housing = page(accelerator, 3);
        assertEquals("30,800", ((TextView) housing.findViewById(R.id.middleClassValue)).getText().toString());
        assertEquals("15,400", ((TextView) housing.findViewById(R.id.kickassValue)).getText().toString());
        enter(housing.findViewById(R.id.currentEditText), "20000");
        enter(housing.findViewById(R.id.goalEditText), "12000");
        assertEquals(Integer.valueOf(20000), CalcPrefs.findIntProp(app, 4001));
        // The first child of the links layout is a TextView, and its text is expected to carry
        // exactly one URL span.
        assertEquals(1, ((android.text.Spanned) ((TextView) ((android.view.ViewGroup) housing.findViewById(R.id.article_links_layout)).getChildAt(0)).getText()).getSpans(0, 1000, android.text.style.URLSpan.class).length);

        // Spending 57,700 of 80,000 (housing as entered, the rest middle-class).
        android.view.View chart = page(accelerator, 2);
        com.google.android.material.tabs.TabLayout tabs = chart.findViewById(R.id.pieChartTabs);
        assertEquals("Current", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        tabs.getTabAt(3).select();
        tabs.getTabAt(2).select();
        assertTrue(((com.github.mikephil.charting.charts.PieChart) chart.findViewById(R.id.summaryPieChart)).getCenterText().toString().startsWith("Savings\n"));
        // With 57,700 spent, the saving is 22,300, a rate of 0.279. By the FI formula, ln((0.279 +
        // 1.25 x 0.721) / 0.279) / ln 1.05 = 29.6 years, and 25 x 57,700 = 1,442,500 gives 1.4
        // million. The leading space is part of the shown text.
        assertEquals(" 29.6 years", ((TextView) chart.findViewById(R.id.yearsToRetirement)).getText().toString());
        assertEquals(" 1.4 million", ((TextView) chart.findViewById(R.id.amountNeeded)).getText().toString());
        tabs.getTabAt(0).select();
        // Back on tab 0, the needed amount is recomputed from that tab's spending.
        assertEquals(" 1.7 million", ((TextView) chart.findViewById(R.id.amountNeeded)).getText().toString());

        page(accelerator, 1).findViewById(R.id.resetAllValues).performClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirm button's work runs on the main looper, so it is idled before checking that
        // the stored values are gone. The server copy is cleared later.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(CalcPrefs.findIntProp(app, 4001));
        assertNull(CalcPrefs.findIntProp(app, 824));
        Host.waitFor(() -> serverProps().isEmpty());
    }

    @Test
    public void anIncomeLeftAtTheDefaultFollowsTheNumberOfAdults() throws Exception {
        MiddleClassActivity accelerator = Robolectric.buildActivity(MiddleClassActivity.class, fromDrawer(R.id.nav_savings_accelerator)).setup().get();
        android.view.View household = page(accelerator, 1);
        enter(household.findViewById(R.id.incomeEditText), "60,000");
        ((android.widget.Spinner) household.findViewById(R.id.adultsInputSpinner)).setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // 60,000 for one adult, raised by 60% for the second.
        assertEquals(Integer.valueOf(96000), CalcPrefs.findIntProp(app, 9157));
        // The field itself is rewritten too, so the raised figure is what the user sees.
        assertEquals("96,000", ((EditText) household.findViewById(R.id.incomeEditText)).getText().toString());
    }

    @Test
    public void aRebuiltCategoryPageShowsTheStoredValueNotItsOldText() throws Exception {
        MiddleClassActivity accelerator = Robolectric.buildActivity(MiddleClassActivity.class, fromDrawer(R.id.nav_savings_accelerator)).setup().get();
        enter(page(accelerator, 3).findViewById(R.id.currentEditText), "30,000");
        ((Switch) page(accelerator, 1).findViewById(R.id.switchMonthly)).setChecked(true);
        // Switching the household page to monthly must rebuild the category page from the stored
        // 30,000, giving 30,000 / 12 = 2,500, rather than keep its old text.
        assertEquals("2,500", ((EditText) page(accelerator, 3).findViewById(R.id.currentEditText)).getText().toString());
    }

    @Test
    public void theRetirementFormulasAtTheirEdges() {
        // Saving everything: retired already; saving half: about 16.6 years.
        assertEquals(0f, RetirementCalc.logScale(1f), 1e-6);
        // By the formula in the FI test, a rate s gives ln((s + 1.25 (1 - s)) / s) / ln 1.05. For
        // s = 0.5 that is ln 2.25 / 0.0488 = 16.6, and for s = 1 it is ln 1 = 0.
        assertEquals(16.6f, RetirementCalc.logScale(0.5f), 0.05);
        // A zero saving rate divides by zero inside the logarithm, giving an infinite number of
        // years rather than NaN.
        assertTrue(Float.isInfinite(RetirementCalc.logScale(0f)));
        // Spending more than the income never reaches FI; a net worth past the target already has.
        assertTrue(Float.isNaN(RetirementCalc.estimateYears(50000, 0, -0.2f)));
        assertTrue(RetirementCalc.estimateYears(100000, 2000000, 0.6f) < 0);
        // With income 100,000, no net worth and a rate of 0.6, this matches the screen test's 12.4
        // years.
        assertEquals(12.42f, RetirementCalc.estimateYears(100000, 0, 0.6f), 0.01);
    }
}
