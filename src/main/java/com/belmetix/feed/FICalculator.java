/*
 * Shows a financial-independence calculator. Income, spending and net-worth inputs produce an
 * estimate of years to retirement and of the assets required. Each input is tagged with a property
 * id. An editor action or loss of focus passes the field to CalcPrefs and then recomputes from
 * IncomeCalculator defaults, the fields and RetirementCalc. In monthly mode, stored values are
 * divided by 12 for display and entered values are multiplied by 12 for calculation. onCreate must
 * find the views, set the tags and load the topics before loadDefaults and updateResults run.
 */
package com.belmetix.feed;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Locale;

import colors.ColorUtil;
import logging.Logger;

public class FICalculator extends AppCompatActivity {

    /**
     * Loaded once in onCreate and passed to IncomeCalculator for the default income and category
     * totals.
     */
    private ArrayList<Topic> incomeList;
    private Context activityContext;
    private FirebaseAnalytics analytics;
    private Switch monthlySwitch;
    private EditText incomeEdit;
    private EditText spendEdit;
    private EditText netWorthEdit;
    private TextView retireInView;
    private TextView assetsRequiredView;
    private TextView descriptionView;

    /**
     * Saves the switch state under the property id held in its Integer tag. It then reloads the
     * field texts and hints with the new divisor and recomputes.
     */
    public void MonthlyOnClick(View view)
    {
        Switch sw = (Switch)view;
        Logger.d("Monthly has been clicked");
        Integer tag = (Integer)view.getTag();
        CalcPrefs.saveBoolProp(view.getContext(), tag, sw.isChecked());
        loadDefaults();
        updateResults();
    }

    void updateResults()
    {
        // In monthly mode, income 5000 becomes 60000 and a spend entry of 2,000 becomes 24000, so
        // the savings rate is 1 - 24000/60000 = 0.6.
        int divisor = monthlySwitch.isChecked() ? 12 : 1;
        int income = IncomeCalculator.getIncome(this, incomeList) * divisor;
        // Commas are stripped so formatted numbers parse; an empty spend field falls back to the
        // category total.
        String spendText = spendEdit.getText().toString().replace(",","");
        int spent = (spendText.isEmpty() ? IncomeCalculator.getCategoryTotal(this, incomeList, "") : Integer.parseInt(spendText)) * divisor;
        // Zero or negative income gives a savings rate of 0 instead of a division by zero.
        float savingsRate = income > 0 ? 1 - (spent / (float)income) : 0;

        String netWorthText = netWorthEdit.getText().toString();
        if (netWorthText.isEmpty()){
            netWorthText = netWorthEdit.getHint().toString();

        }
        netWorthText = netWorthText.replace(",", "");
        int savedMoney = Integer.parseInt(netWorthText);
        float years = RetirementCalc.estimateYears(income, savedMoney, savingsRate);

        // A NaN from estimateYears shows as Never, and negative years show as 0 years.
        String retireIn = Float.isNaN(years) ? "Never" : String.format(Locale.US, "%.1f years", years);
        if (years < 0){ retireIn = "0 years"; }
        retireInView.setText(retireIn);
        int retireColor = ColorUtil.parseColor(Float.isNaN(years) ? "" : "");
        retireInView.setTextColor(retireColor);
        // Required assets are 25 times the spend figure, shown in millions: 24000 * 25 = 600000
        // displays as 0.6 million.
        float righteousnessQuotient = spent * 25.0F;
        assetsRequiredView.setText(String.format(Locale.US, "%.1f million", righteousnessQuotient / 1000000));


        // Wraps the clickable phrase in the description in an anchor to the link resource and
        // parses it with Html.fromHtml. It then installs the app's link handler so the link
        // responds to taps.
        String preFormatted = getResources().getString(R.string.fi_calculator_description);
        String clickableText = getResources().getString(R.string.shockingly_simple_text);
        String clickLink = getResources().getString(R.string.shockingly_simple_link);
        String clickAsLink = "<a href='"+clickLink+"'>"+clickableText+"";
        String fmtDescription = preFormatted.replace(clickableText, clickAsLink);
        Spanned formattedDesc = Html.fromHtml(fmtDescription);
        descriptionView.setText(formattedDesc);
        descriptionView.setMovementMethod(AppUtils.createLinkHandler(descriptionView.getContext()));

    }

    /**
     * CalcPrefs handles the action for the field, and results are recomputed regardless. The
     * returned flag tells the editor-action listener whether the action was consumed.
     */
    boolean handleTextEvent(View view, int actionId)
    {
        boolean result = CalcPrefs.onIncomeEditorAction((TextView)view, actionId);
        updateResults();
        return result;
    }

    /**
     * Fills the income and spend fields from stored properties divided for the current mode and
     * sets hints from computed defaults. Yearly income hints round to the nearest thousand (52499
     * gives 52000, 52500 gives 53000); monthly hints stay exact.
     */
    void loadDefaults()
    {
        boolean monthly = monthlySwitch.isChecked();
        int divisor = monthly ? 12 : 1;
        Integer incomeProp = CalcPrefs.findIntProp(this, IncomeCalculator.INCOME);
        if (incomeProp != null)
        {
            // Integer division truncates: a stored 50000 becomes 4166 in monthly mode.
            incomeEdit.setText(AppUtils.formatNumber(incomeProp / divisor));
        }

        int monthIncome = IncomeCalculator.getDefaultIncome(this, incomeList);
        Logger.d("default income is %d", monthIncome);
        int defaultIncome = monthly ?  monthIncome : Math.round(monthIncome / 1000f) * 1000;
        Logger.d("defaultIncome : %d", defaultIncome);
        incomeEdit.setHint(AppUtils.formatNumber(defaultIncome));

        Integer spendProp = CalcPrefs.findIntProp(this, 3051);
        if (spendProp != null)
        {
            spendEdit.setText(AppUtils.formatNumber(spendProp / divisor));
        }
        int categoryTotal = IncomeCalculator.getCategoryTotal(this, incomeList, "");
        spendEdit.setHint(AppUtils.formatNumber(categoryTotal));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ficalculator);
        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        activityContext = this;
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this, "ficalculator", "ficalculator");
        AppUtils.setPreferenceString("most_recent_activity", "FICalculator");

        monthlySwitch = findViewById(R.id.ficalc_switchMonthly);
        incomeEdit = findViewById(R.id.ficalc_incomeEditText);
        spendEdit = findViewById(R.id.ficalc_spendEditText);
        netWorthEdit = findViewById(R.id.ficalc_netWorthEditText);
        retireInView = findViewById(R.id.ficalc_retireInValue);
        assetsRequiredView = findViewById(R.id.ficalc_assetsRequiredValue);
        descriptionView = findViewById(R.id.ficalc_description);

        // each input is tagged with the id of the property it is stored under
        monthlySwitch.setTag(4245);
        netWorthEdit.setTag(8049);
        spendEdit.setTag(3051);
        incomeEdit.setTag(IncomeCalculator.INCOME);
        // A second tag slot keyed by R.id.ignoreTriggers starts false on every input; it is
        // separate from the property-id tag.
        monthlySwitch.setTag(R.id.ignoreTriggers, false);
        netWorthEdit.setTag(R.id.ignoreTriggers, false);
        spendEdit.setTag(R.id.ignoreTriggers, false);
        incomeEdit.setTag(R.id.ignoreTriggers, false);

        incomeList = IncomeCalculator.loadTopics();

        // The switch is restored before loadDefaults because the divisor there depends on it.
        boolean monthly = CalcPrefs.isFlagEnabled(this);
        monthlySwitch.setChecked(monthly);

        loadDefaults();

        Integer savedNetWorth = CalcPrefs.findIntProp(this, 8049);
        if (savedNetWorth != null)
        {
            netWorthEdit.setText(AppUtils.formatNumber(savedNetWorth));
        }
        // An empty net-worth field makes updateResults parse this hint, so it is treated as 0.
        netWorthEdit.setHint("0");

        incomeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                Logger.d("handle text change from onEditorAction");
                return handleTextEvent(view, actionId);
            }
        });

        // Losing focus counts as pressing Done, so leaving a field without the keyboard action
        // still saves and recalculates.
        incomeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                Logger.d("handle text change from onFocus: %d focusIs: %s", (int)view.getTag(), hasFocus ? "true" : "false");
                if (!hasFocus){
                    handleTextEvent(view, EditorInfo.IME_ACTION_DONE);
                }
            }
        });

        spendEdit.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                Logger.d("handle text change from onEditorAction");
                return handleTextEvent(view, actionId);
            }
        });

        spendEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                Logger.d("handle text change from onFocus: %d focusIs: %s", (int)view.getTag(), hasFocus ? "true" : "false");
                if (!hasFocus){
                    handleTextEvent(view, EditorInfo.IME_ACTION_DONE);
                }
            }
        });

        netWorthEdit.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                Logger.d("handle text change from onEditorAction");
                return handleTextEvent(view, actionId);
            }
        });

        netWorthEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                Logger.d("handle text change from onFocus: %d focusIs: %s", (int)view.getTag(), hasFocus ? "true" : "false");
                if (!hasFocus){
                    handleTextEvent(view, EditorInfo.IME_ACTION_DONE);
                }
            }
        });

        // Computes the first results once all fields, hints and listeners are in place.
        updateResults();
    }


}
